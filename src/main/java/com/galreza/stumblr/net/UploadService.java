/*
 * Takes an intent whose data is a file URI, uploads that file to UPLOAD_URL as a multipart body
 * built in memory, and reads the image's URL from the response text. It then hands that URL, the
 * caption and the queue flag to JTumblr.postPic, and any meta status other than "201" counts as
 * failure. Only on success does it count the upload in Stats and post a notification that opens
 * the image URL. Every failure is logged and swallowed, so no notification appears.
 */
package com.galreza.stumblr.net;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.User;
import com.galreza.stumblr.mobile.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Uploads a picture to the upload host, which answers with the picture's URL, and posts that URL
 * to the user's Tumblr blog with the caption, published or queued. upload() uses no Context, so
 * it also works on an instance that is not running as a service.
 */
public class UploadService
    extends IntentService
{
    public static final String TAG = "UploadService";
    public static final String UPLOAD_URL = "http://upload.example/u";

    public UploadService()
    {
        super("UploadService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        try
        {
            // File(URI) accepts only an absolute file: URI, so a content: URI or a missing data
            // URI throws here and ends in the log below.
            File file = new File(URI.create(intent.getData().toString()));
            String caption = intent.getStringExtra("caption");
            boolean queue = intent.getBooleanExtra("queue", false);
            // Read from the settings key post.twitteroverride, default false, and passed unchanged
            // to postPic.
            boolean override = Session.getSettings(this).getBoolean("post.twitteroverride", false);
            User user = Session.getUser(this);

            String imageUrl = upload(UPLOAD_URL, user, file);
            String status = JTumblr.instance.postPic(user, imageUrl, caption, override, queue).getMeta().getStatus();
            // Compared as a string, so a null status also fails.
            if (!"201".equals(status))
            {
                throw new IOException("post failed: " + status);
            }
            Stats.uploads++;

            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(imageUrl));
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, view, 0);
            Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.ic_launcher)
                .setTicker(getString(R.string.uploadnotificationtickertext, file.getName()))
                .setContentTitle(getString(R.string.uploadnotificationtitle))
                .setContentText(getString(R.string.uploadnotificationbody, file.getName()))
                .setContentIntent(pendingIntent).setAutoCancel(true).build();
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The fixed id TAG.hashCode() makes each upload's notification replace the previous
            // one.
            manager.notify(TAG.hashCode(), notification);
        }
        catch (Throwable t)
        {
            // Catching Throwable means errors as well as exceptions only reach the log.
            Log.e(TAG, "onHandleIntent", t);
        }
    }

    /**
     * Sends the file as multipart/form-data (fields "name", the user's name, and "file") and
     * returns the URL the server answers with; any status but 200 throws.
     */
    public String upload(String url, User user, File file) throws IOException
    {
        // Time-based boundary, e.g. "----stumblr12345"; every part opener and the closing line
        // reuse it.
        String boundary = "----stumblr" + System.currentTimeMillis();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // A null user sends an empty name field instead of failing.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\n"
            + (user == null ? "" : user.getName()) + "\r\n").getBytes("UTF-8"));
        // Quotes are stripped so the name cannot close the quoted filename early: a"b.jpg is sent
        // as ab.jpg.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
            + file.getName().replace("\"", "") + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
        InputStream in = new FileInputStream(file);
        try
        {
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at end of file, which ends the loop; the whole file is held in
            // memory.
            while ((n = in.read(buffer)) > 0)
            {
                body.write(buffer, 0, n);
            }
        }
        finally
        {
            in.close();
        }
        // The leading CRLF ends the file part, and the trailing "--" marks the last boundary.
        body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));

        ByteArrayEntity entity = new ByteArrayEntity(body.toByteArray());
        entity.setContentType("multipart/form-data; boundary=" + boundary);
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(url);
        httppost.setEntity(entity);
        try
        {
            HttpResponse response = httpclient.execute(httppost);
            StatusLine statusLine = response.getStatusLine();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The body is read before the status check; on failure only the status line, e.g.
            // "HTTP/1.1 500 Internal Server Error", goes into the exception.
            response.getEntity().writeTo(out);
            if (statusLine.getStatusCode() != 200)
            {
                throw new IOException(statusLine.toString());
            }
            // Trimmed so a trailing newline is not part of the URL.
            return new String(out.toByteArray(), "UTF-8").trim();
        }
        finally
        {
            // Each call makes its own client and shuts it down on success and failure alike.
            httpclient.getConnectionManager().shutdown();
        }
    }
}
