/*
 * Loads a raw resource as text in the background and shows it as HTML in a TextView.
 * doInBackground reads the whole resource into a string unless the view is tagged "readraw", and
 * onPostExecute renders the trimmed text with Html.fromHtml. A null result leaves the view
 * untouched.
 */
package com.galreza.stumblr.tasks;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.widget.TextView;

import java.io.InputStream;

public class ReadRaw extends AsyncTask<Void, Void, String> 
{
	protected int resourceId;
	protected TextView textView;
	protected Context context;	
	
	public ReadRaw(Context context,TextView textView, int resourceId)
	{
		this.textView = textView;
		this.resourceId = resourceId;
		this.context = context;
	}
	
    @Override
    protected String doInBackground(Void... args) 
    {
        String result = null;
        // A view tagged "readraw" is skipped: null is returned, so onPostExecute leaves its text
        // as it is.
        if(!"readraw".equals(textView.getTag()))
        {
            InputStream is = null;
            try
            {
                Resources res = context.getResources();
                is = res.openRawResource(resourceId);
                // The buffer is sized by available() and filled with one read call; the bytes
                // become a String in the platform's default charset.
                byte[] buffer = new byte[is.available()];
                is.read(buffer);
                result = new String(buffer);
            }
            catch(Throwable x)
            {
                // Any failure, such as an unknown resource id, is logged and yields null.
                Log.e(this.getClass().getName(),"run",x);
            }
            finally 
            {
                if(is != null)
                {
                    try 
                    {
                        is.close();
                    }
                    catch(Exception x)
                    {
                        // ignore silently
                    }
                }
            }
        }
        return result;
    }
    
    @Override
    protected void onPostExecute(String html)
    {
        if(html != null)
        {
            try
            {
                textView.setText(Html.fromHtml(html.trim()));
            } 
            catch(Exception x) 
            {
                // silent ignore
            }
        }
    }
}
