/*
 * Links the device to an account in the background and then syncs. doInBackground creates an
 * account or registers an existing one through RegistrationHelper. If the helper's status is "OK",
 * ignoring case, it runs a SyncService sync with the "settings" preferences. onPostExecute
 * dismisses the wait dialog; on OK it registers sync, shows a message, starts the next intent and
 * finishes, and otherwise it shows the helper's message. Exceptions are only logged, so the
 * outcome rests entirely on the helper's status.
 */
package com.galreza.stumblr.tasks;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.mobile.sync.RegistrationHelper;
import com.galreza.stumblr.mobile.sync.SyncService;
import com.galreza.stumblr.prime.BasicActivity;

/**
 * Registers or creates an account for the device and syncs on success.
 */
public class RegisterTask extends AsyncTask<Void, Void, Void>
{ 
    private BasicActivity activity;
    private String username;
    private String password;
    private String emailAddress;
    private Intent next;
    private Dialog dialog;
    private RegistrationHelper helper;
    
    public RegisterTask(BasicActivity activity, String username, String password, String emailAddress, Intent next)
    {
        this.activity = activity;
        this.username = username;
        this.password = password;
        this.emailAddress = emailAddress;
        this.helper = new RegistrationHelper(activity);
        this.next = next;
    }

    
    @Override
    protected Void doInBackground(Void... arg0)
    {
        try
        {
            // For example, (u, null, null) and (u, pw, email) both go to create; only a non-null
            // password with a null email goes to register.
            if(password == null || emailAddress != null)
            {
                helper.create(username, password, emailAddress);
            }
            else
            {
                helper.register(username, password);
            }
            // Sync runs here on the background thread, before onPostExecute; if the sync throws,
            // the exception is logged, the status stays OK, and the UI still reports success.
            if("OK".equalsIgnoreCase(helper.getStatus()))
            {
                // Mode 0 is Context.MODE_PRIVATE.
                SharedPreferences settings = activity.getSharedPreferences("settings", 0);
                SyncService syncService = new SyncService();
                syncService.sync(activity,settings);
            }
        }
        catch(Exception x)
        {
            Log.e(getClass().getName(),"register",x);
        }
        return null;
    }
    
    @Override
    protected void onPreExecute()
    {
        dialog = BasicActivity.showProgressDialog(activity, "", activity.getString(R.string.pleasewait));
    }

    @Override
    protected void onPostExecute(Void request)
    {
        try
        {
            if(dialog.isShowing())
            {
                dialog.dismiss();
            }
        }
        catch(Exception x)
        {
            // silent ignore
        }
        // The same status check as in doInBackground decides which branch the UI takes, because no
        // result value is passed back.
        if("OK".equalsIgnoreCase(helper.getStatus()))
        {
            BasicActivity.registerSync(activity.getApplicationContext());
            activity.showMessage(R.string.linked);
            activity.startActivity(next);
            activity.finish();
        }
        else
        {
            BasicActivity.showErrorMessage(activity, helper.getMessage());
        }
    }
}
