/*
 * Reblogs a post for the signed-in user through JTumblr, optionally into the queue, and reports
 * the outcome. onPreExecute shows a wait dialog when finish is set, or else only a message.
 * doInBackground calls reblog with the user and the "post.twitteroverride" setting and treats any
 * meta status other than "201" as a failure. onPostExecute dismisses the dialog, shows a message
 * chosen by the outcome, and closes the activity when finish is set. setFinish has to be called
 * before execute, because onPreExecute reads the flag.
 */
package com.galreza.stumblr.tasks;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.util.Log;

import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.MetaResponse;
import com.lorverio.jtumblr.TumblrObject;
import com.lorverio.jtumblr.User;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.BasicActivity;
import com.galreza.stumblr.util.AnalyticsUtils;

import org.apache.http.auth.AuthenticationException;

/**
 * Execute a reblog.
 */
public class ReblogTask extends AsyncTask<Void, Void, Exception>
{ 
    private Activity context;
    private Dialog dialog;
    
    private String id;
    private String reblogKey;
    private String caption;
    
    private boolean queue;
    
    /**
     * Defaults to true, which means a wait dialog followed by closing the calling activity.
     */
    private boolean finish = true;
    
    public ReblogTask(Activity context, String id, String reblogKey, String caption, boolean queue)
    {
        this.id = id;
        this.reblogKey = reblogKey;
        this.caption = caption;
        
        this.context = context;
        this.queue = queue;
    }
    
    public boolean isFinish()
    {
        return finish;
    }

    public void setFinish(boolean finish)
    {
        this.finish = finish;
    }

    @Override
    protected Exception doInBackground(Void... arg0)
    {
        Exception exception = null;
        try
        {
            User user = Session.getUser(context);
            // The setting defaults to false when it has never been stored.
            boolean twitterOverride = Session.getSettings(context).getBoolean("post.twitteroverride",false);
            MetaResponse metaResponse = 
                JTumblr.instance.reblog(user,id,reblogKey,caption,twitterOverride, queue);
            TumblrObject.Meta meta = metaResponse.getMeta();
            Log.d("reblog", meta.getMsg());
            // The status is compared as a string; any other value, even another 2xx, becomes an
            // AuthenticationException that carries the server's message, so that text is shown to
            // the user.
            if(!"201".equals(meta.getStatus()))
            {
                throw new AuthenticationException(meta.getMsg());
            }
            // Tracking runs only after a confirmed 201; if it throws, the exception is still
            // returned and the reblog is reported as failed.
            AnalyticsUtils.getInstance(context).trackEvent("Posts", "Reblog", this.id, 1L);
        }
        catch(Exception x)
        {
            Log.e(getClass().getName(),"background",x);
            exception = x;
        }
        return exception;
    }
    
    @Override
    protected void onPreExecute()
    {
        if(finish)
        {
            dialog = BasicActivity.showProgressDialog(context, "", context.getString(R.string.pleasewait));
        }
        else
        {
            BasicActivity.showMessage(context,R.string.reblogging);
        }
    }
    
    @Override
    protected void onPostExecute(Exception x)
    {
        try
        {
            // dialog stays null when finish was false, because onPreExecute then showed only a
            // message.
            if(dialog != null)
            {
                dialog.dismiss();
            }
        }
        catch(Exception _x)
        {
            // swallow silently
        }
        if(x == null)
        {
            BasicActivity.showMessage(context,R.string.reblogged);
        }
        else if(x instanceof AuthenticationException)
        {
            BasicActivity.showMessage(context,x.getMessage());
        }
        else
        {
            BasicActivity.showMessage(context,R.string.reblogfailed);
        }
        // finish is read again here, so changing it while the task runs changes whether the
        // activity closes.
        if(finish)
        {
            context.finish();
        }
    }
    
}
