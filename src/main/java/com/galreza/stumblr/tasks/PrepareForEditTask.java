/*
 * Prepares a photo for the image editor and then launches it. In the background it copies the
 * given local file into the cache directory, under a name built from the photo's original URL, and
 * creates the uploads directory. Back on the UI thread it starts FeatherActivity on that copy with
 * a caption crediting the current user, and the source post when there is one. The editor writes
 * its JPEG result to a file of the same name in the uploads directory. The outcome comes back to
 * the activity through startActivityForResult with ACTION_REQUEST_PICK_FILE. If the source file is
 * missing or the copy fails, an error message is shown instead.
 */
package com.galreza.stumblr.tasks;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.lorverio.android.util.FileUtil;
import com.lorverio.android.util.Strings;
import com.lorverio.jtumblr.Post;
import com.lorverio.jtumblr.User;
import com.aviary.android.feather.FeatherActivity;
import com.aviary.android.feather.library.filters.FilterLoaderFactory;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.BasicActivity;

import java.io.File;

public class PrepareForEditTask extends AsyncTask<Void, Void, Void>
{
    private BasicActivity activity;
    private Dialog dialog;
    /**
     * file is the source; editFile is the cache copy the editor opens; outFile is where the editor
     * writes its result.
     */
    private File file, editFile, outFile;
    private MobilePhoto mobilePhoto;

    public PrepareForEditTask(BasicActivity activity, MobilePhoto mobilePhoto, File file)
    {
        this.file = file;
        this.activity = activity;
        this.mobilePhoto = mobilePhoto;
    }

    @Override
    protected Void doInBackground(Void... arg0)
    {
        try
        {
            // When the source is missing, editFile stays null, which onPostExecute turns into the
            // share-file error.
            if (file.exists())
            {
                // The uploads directory is created up front so the editor can write outFile there.
                Session.uploadsDir.mkdirs();
                editFile = new File(activity.getCacheDir(), Strings.getFileName(mobilePhoto.getOriginalUrl(), ".jpg"));
                outFile = new File(Session.uploadsDir, Strings.getFileName(mobilePhoto.getOriginalUrl(), ".jpg"));
                FileUtil.copyFile(file, editFile, 4096L, true);
            }
        }catch(Throwable e){Log.e(getClass().getName(),e.getMessage(),e); if(editFile!=null) editFile.delete(); editFile=null;}
        return null;
    }

    @Override
    protected void onPreExecute()
    {
        dialog = BasicActivity.showProgressDialog(activity, "", activity.getString(R.string.pleasewait));
    }

    @Override
    protected void onPostExecute(Void arg0)
    {
        try
        {
            if(dialog.isShowing()) dialog.dismiss();
        }catch(Exception e){}
        try
        {
            if (editFile!=null && editFile.exists())
            {
                Intent newIntent = new Intent(activity, FeatherActivity.class);

                Post p = mobilePhoto.getPost();
                try
                {
                    // If the user lookup fails, the caption extra is left out but the editor is
                    // still launched.
                    User user = Session.getUser(activity);
                    // A photo without a post gets a credit to the user plus its own caption when
                    // Strings.isNull reports a caption; a photo with a post is credited to the
                    // user and linked to the post URL and blog name.
                    if(p==null)
                    {
                        if(Strings.isNull(mobilePhoto.getCaption()))
                        newIntent.putExtra("captionextra", "Remixed by <a href=\"http://"+user.getName()+".tumblr.com\">"+user.getName()+"</a>");
                        else
                        newIntent.putExtra("captionextra", "Remixed by <a href=\"http://"+user.getName()+".tumblr.com\">"+user.getName()+"</a><br/><br/>"+mobilePhoto.getCaption());
                    }
                    else
                    {
                        newIntent.putExtra("captionextra", "Remixed by <a href=\"http://"+user.getName()+".tumblr.com\">"+user.getName()+"</a> from <a href=\""+p.getPost_url()+"\">"+p.getBlog_name()+"</a>");
                    }
                }catch(Exception e){}

                // The editor works on the cache copy, so the source file is not modified.
                newIntent.setData(Uri.fromFile(editFile));

                newIntent.putExtra("API_KEY", "YOUR_AVIARY_API_KEY");

                newIntent.putExtra("output", Uri.fromFile(outFile));
                // Output is JPEG at the full quality of 100.
                newIntent.putExtra("output-format", Bitmap.CompressFormat.JPEG.name());
                newIntent.putExtra("output-quality", 100);
                newIntent.putExtra("effect-enable-fast-preview", true);
                newIntent.putExtra("tools-vibration-disabled", true);
                newIntent.putExtra("effect-enable-external-pack", false);
                newIntent.putExtra("stickers-enable-external-pack", false);
                // These tools are passed to the editor as its tool list.
                String[] preconfiguredTools = new String[] { 
                        FilterLoaderFactory.Filters.EFFECTS.name(), 
                        FilterLoaderFactory.Filters.DRAWING.name(), 
                        FilterLoaderFactory.Filters.TEXT.name(), 
                        FilterLoaderFactory.Filters.MEME.name(), 
                        FilterLoaderFactory.Filters.ENHANCE.name(), 
                        FilterLoaderFactory.Filters.COLOR_SPLASH.name(), 
                        FilterLoaderFactory.Filters.TILT_SHIFT.name(),
                        FilterLoaderFactory.Filters.CROP.name(),
                        FilterLoaderFactory.Filters.BRIGHTNESS.name(),
                        FilterLoaderFactory.Filters.CONTRAST.name(),
                        FilterLoaderFactory.Filters.SATURATION.name(),
                        FilterLoaderFactory.Filters.SHARPNESS.name(),
                        FilterLoaderFactory.Filters.COLORTEMP.name(),
                        FilterLoaderFactory.Filters.RED_EYE.name(),
                        FilterLoaderFactory.Filters.WHITEN.name(),
                        FilterLoaderFactory.Filters.ADJUST.name(),
                        FilterLoaderFactory.Filters.BORDERS.name(),
                        FilterLoaderFactory.Filters.BLEMISH.name()
                };
                newIntent.putExtra("tools-list", preconfiguredTools);
                // The request code lets the activity tell the editor's result apart from its other
                // activity results.
                activity.startActivityForResult(newIntent, BasicActivity.ACTION_REQUEST_PICK_FILE);
            }
            else
            {
                // Reached when the copy is missing; any exception while building or starting the
                // intent is swallowed with no message.
                BasicActivity.showErrorMessage(activity, R.string.err_sharefile, new Object[0]);
            }
        }catch(Exception e){}       
    }

}
