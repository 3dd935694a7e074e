package com.galreza.stumblr.prime;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.tasks.RegisterTask;

/**
 * First cloud sync screen: links this device to an existing sync account, or creates one, then
 * opens Sync.
 */
public class SyncIntro extends BasicActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.syncintro);
        findViewById(R.id.link).setOnClickListener(this);
        findViewById(R.id.createaccount).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        String username = ((EditText) findViewById(R.id.username)).getText().toString();
        String password = ((EditText) findViewById(R.id.password)).getText().toString();
        // An email address makes RegisterTask create the account; without one it links.
        String email = null;
        if (view.getId() == R.id.createaccount) {
            email = ((EditText) findViewById(R.id.email)).getText().toString();
        }
        Intent next = new Intent(this, Sync.class);
        new RegisterTask(this, username, password, email, next).execute();
    }
}
