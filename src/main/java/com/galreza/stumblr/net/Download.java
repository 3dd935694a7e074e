/*
 * Downloads one photo to a temp file in the app cache, then copies it into external storage, under
 * a per-blog folder when the "downloads.group" setting is on. doInBackground drives the whole
 * flow. It calls download for the original URL, falls back to the preview URL, and returns the
 * saved file or null. download updates bytesRead and contentLength as it reads, so another thread
 * can show progress. It also checks the cancelled flag between buffers. status is only stored
 * here, for callers to track.
 */
package com.galreza.stumblr.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.lorverio.android.util.FileUtil;
import com.lorverio.android.util.Strings;
import com.lorverio.jtumblr.Blog;
import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.Post;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Download {

    private File    file;

    /**
     * Both stay -1 until a response has been accepted and its reading begins.
     */
    private long    bytesRead     = -1;
    private long    contentLength = -1;

    private boolean cancelled     = false;

    private MobilePhoto mobilePhoto;

    private String blogTitle;

    private Context context;

    public Download(Context context, String title, MobilePhoto mobilePhoto)
    {
        this.mobilePhoto = mobilePhoto;
        this.blogTitle = title;
        this.context = context;
    }

    public boolean isCancelled()
    {
        return cancelled;
    }

    public void cancel()
    {
        cancelled = true;
    }

    public void setCancelled(boolean cancelled)
    {
        this.cancelled = cancelled;
    }

    private AsyncTask.Status status;

    public AsyncTask.Status getStatus() {
        return status;
    }

    public void setStatus(AsyncTask.Status status) {
        this.status = status;
    }

    public File getFile()
    {
        return file;
    }

    public long getBytesRead()
    {
        return bytesRead;
    }

    public long getContentLength()
    {
        return contentLength;
    }

    public MobilePhoto getMobilePhoto()
    {
        return mobilePhoto;
    }

    protected File doInBackground( )
    {
        // The temp name comes from the photo's safe name, so two downloads of the same photo share
        // one temp file.
        File tmp = new File(context.getCacheDir(), mobilePhoto.getSafeName() + ".tmp");
        try {
            // Each FileOutputStream truncates tmp, so the preview fallback overwrites any partial
            // original.
            download(new FileOutputStream(tmp), mobilePhoto.getOriginalUrl());
        } catch (Exception ex) {
            Log.e(getClass().getName(), ex.getMessage(), ex);
            // fall back to the largest alternate size
            try {
                download(new FileOutputStream(tmp), mobilePhoto.getPreviewUrl());
            } catch (Exception ex2) {
                Log.e(getClass().getName(), ex2.getMessage(), ex2);
                return file;
            }
        }
        // A cancelled download stops here, before anything is copied to external storage.
        if (isCancelled()) {
            return null;
        }
        try {
            String state = Environment.getExternalStorageState();

            boolean mExternalStorageWriteable = false;

            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // We can read and write the media
                mExternalStorageWriteable = true;
            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                // We can only read the media
                mExternalStorageWriteable = false;
            } else {
                // Something else is wrong. It may be one of many other states,
                // but all we need to know is we can neither read nor write
                mExternalStorageWriteable = false;
            }

            // When storage is not writable, nothing is copied and file is returned unchanged.
            if (mExternalStorageWriteable) {

                File dir = Session.externalDir;

                SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

                Post post = mobilePhoto.getPost();
                if (settings.getBoolean("downloads.group", false)) {
                    // A missing title is first set to the post's blog name, and the remote title
                    // replaces it only if the lookup succeeds.
                    if (blogTitle == null && post != null) {
                        blogTitle = post.getBlog_name();
                        try {
                            Blog b = JTumblr.instance.getBlog(post.getBlog_name());
                            blogTitle = b.getTitle();
                        } catch (Exception ex) {
                            Log.e("Download", "blogtitle", ex);
                        }
                    }
                    if (blogTitle != null) {
                        dir = new File(Session.externalDir, Strings.safeName(blogTitle, true));
                    }
                }

                dir.mkdirs();
                // The file name comes from the original URL even when the preview was the one
                // downloaded.
                file = new File(dir, Strings.getFileName(mobilePhoto.getOriginalUrl(), true, ".jpg"));

                // file is assigned before this copy; a copy failure clears it so null is
                // returned.
                FileUtil.copyFile(tmp, file, 4096, true);
            }
        } catch (Exception ex) {
            Log.e(getClass().getName(), ex.getMessage(), ex);
            file = null;
            return file;
        }
        return file;
    }

    private void download(FileOutputStream out, String url) throws ClientProtocolException, IOException
    {
        InputStream input = null;
        HttpClient httpclient = new DefaultHttpClient();

        try {
            HttpGet get = new HttpGet(url);
            HttpResponse response = httpclient.execute(get);
            // An error page is not the photo; the caller then tries the preview url.
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new IOException("HTTP " + response.getStatusLine().getStatusCode() + " " + url);
            }

            HttpEntity entity = response.getEntity();

            // HttpEntity reports a negative length when the server sends none, so progress can be
            // unknown.
            contentLength = entity.getContentLength();
            bytesRead = 0;

            input = response.getEntity().getContent();

            BufferedOutputStream bout = new BufferedOutputStream(out);
            byte[] buf = new byte[4096];
            int c = 0;

            while ((c = input.read(buf)) != -1) {
                // On cancel the loop stops early and the partial data is kept.
                if (isCancelled()) {
                    break;
                }
                out.write(buf, 0, c);
                bytesRead += c;
            }
            bout.flush();

        } finally {
            // Both streams are closed even when reading throws; the client is shut down only
            // after they are.
            try {
                if (input != null) {
                    input.close();
                }
                if (out != null) {
                    out.close();
                }
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
        }
        // Only reached without an exception. It makes the length equal the bytes read, so progress
        // reads as complete, even after a cancelled read.
        contentLength = bytesRead;
    }

}
