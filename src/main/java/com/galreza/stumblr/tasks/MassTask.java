/*
 * Saves an array of blogs as "mass.json" in the cache directory on a background thread, with a
 * please-wait dialog shown. When the write succeeded, it then starts the Mass activity with the
 * namespace number as an extra. Otherwise, or if the launch throws, it shows a generic error.
 */
package com.galreza.stumblr.tasks;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.lorverio.jtumblr.Blog;
import com.lorverio.jtumblr.JTumblr;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.prime.BasicActivity;
import com.galreza.stumblr.prime.Mass;

import java.io.File;

public class MassTask extends AsyncTask<Void, Void, Void>
{
    public static final int FOLLOW_ALL = 0;
    public static final int QUEUE_ALL = 1;

    private Dialog dialog;
    private Blog[] value;
    private Context context;
    private int namespace;
    /**
     * Set only after toFile returns, so it stays false after any failure; it is read on the UI
     * thread in onPostExecute, which runs after doInBackground.
     */
    private boolean written;

    public MassTask(Context context, int namespace, Blog[] value)
    {
        this.value = value;
        this.context = context;
        this.namespace = namespace;
    }

    @Override
    protected Void doInBackground(Void... arg0)
    {
        try
        {
            File file = new File(context.getCacheDir(), "mass.json");
            // A write failure is logged, and Mass is then not started.
            JTumblr.instance.toFile(file, value);
            written = true;
        }catch(Throwable e){Log.e(getClass().getName(),e.getMessage(),e);}
        return null;
    }

    @Override
    protected void onPreExecute()
    {
        dialog = BasicActivity.showProgressDialog(context, "", context.getString(R.string.pleasewait));
    }

    @Override
    protected void onPostExecute(Void arg0)
    {
        try
        {
            // Dismissing can throw once the dialog's window is gone, which is why the call sits in
            // a try block.
            if(dialog.isShowing()) dialog.dismiss();
        }catch(Exception e){}
        if(!written)
        {
            BasicActivity.showErrorMessage(context, R.string.error, new Object[0]);
            return;
        }
        try
        {
            Intent intent = new Intent(context, Mass.class);
            // The receiving activity gets only the namespace number; the blogs are passed through
            // the file written above.
            intent.putExtra("namespace", namespace);
            context.startActivity(intent);
        }
        catch (Exception e)
        {
            BasicActivity.showErrorMessage(context, R.string.error, new Object[0]);
        }
    }

}
