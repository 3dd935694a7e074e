/*
 * Runs queued photo downloads in the background and announces the finished ones. Session builds an
 * Intent that carries the photo, an optional post and an optional blog title as JSON strings.
 * onHandleIntent rebuilds a MobilePhoto from those strings and keeps a Download in
 * ACTIVE_DOWNLOADS while it runs. On success it raises the shared counters, asks the media scanner
 * to index the file and posts a notification. As an IntentService it handles one Intent at a time
 * on one worker thread, so downloads run one after another.
 */
package com.galreza.stumblr.net;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.Photo;
import com.lorverio.jtumblr.Post;
import com.galreza.stumblr.mobile.R;

import java.io.File;
import java.util.ArrayList;

public class DownloadService
    extends IntentService
{
    public static final String TAG = "DownloadService";
    /**
     * Holds each Download only while onHandleIntent works on it; the finally block removes it
     * whether the download succeeds, returns null or throws.
     */
    public static final ArrayList<Download> ACTIVE_DOWNLOADS = new ArrayList<Download>();
    
    public DownloadService()
    {
        super("DownloadService");
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        Download dl = null;
        try
        {
            // getExtras() is null when the Intent has no extras; the exception that follows is
            // caught by the outer handler and only logged. A missing blog title is passed on as
            // null.
            String blogtitle = intent.getExtras().getString("blogtitle");
            String extra = intent.getExtras().getString("photo");
            // The MobilePhoto constructor calls setPhoto, which recomputes the thumbnail, middle
            // and largest sizes from the parsed Photo, so none of these travel in the Intent.
            MobilePhoto photoModel = new MobilePhoto(JTumblr.instance.parseString(extra, Photo.class));
            // The post is optional, and a post that fails to parse is only logged here, so the
            // download still goes ahead without it.
            try {
            	extra = intent.getExtras().getString("post");
            	if (extra != null) {
            		Post post = JTumblr.instance.parseString(extra, Post.class);
            		photoModel.setPost(post);
            	}
            } catch (Throwable t) {
            	Log.e(TAG, "onHandleIntent", t);
            }
            dl = new Download(this, blogtitle, photoModel);
            ACTIVE_DOWNLOADS.add(dl);
            File outFile = dl.doInBackground();

            // A null file means nothing was saved, so neither counter moves and no notification is
            // shown.
            if (outFile != null)
            {
                Session.downloadCount++;
                Stats.downloads++;

                CharSequence notiTitle = getString(R.string.notificationtitle2);
                CharSequence notiBody = getString(R.string.notificationbody2, Session.downloadCount, Session.getExternalDir().getPath());
                CharSequence notiTicker = getString(R.string.notificationticker2, photoModel.getSafeName());

                // Both the new file and its folder are scanned so that gallery apps pick up the
                // image.
                String[] filesToScan = new String[]{outFile.getPath(),Session.getExternalDir().getPath()};
                MediaScannerConnection.scanFile(getApplicationContext(), filesToScan, null, null);

                Intent intent1 = new Intent();
                intent1.setAction(Intent.ACTION_VIEW);
                intent1.setDataAndType(Uri.fromFile(outFile), "image/*");
                // Tapping the notification opens the saved file in any app that can view images.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent1, 0);
                Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.ic_launcher).setTicker(notiTicker).setContentTitle(notiTitle).setContentText(notiBody).setContentIntent(pendingIntent).build();
                notification.ledARGB = Color.GREEN;
                // An on time of 1 ms with an off time of 0 asks for the LED to stay lit rather
                // than blink.
                notification.ledOnMS = 1;
                notification.ledOffMS = 0;
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                notification.number = Session.downloadCount;
                notification.flags |= Notification.FLAG_AUTO_CANCEL;

                NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // The id is always TAG.hashCode(), so each finished download replaces the previous
                // notification instead of adding another.
                mNotificationManager.notify(TAG.hashCode(), notification);
            }
        }
        catch (Throwable t)
        {
            Log.e(TAG, "onHandleIntent", t);
        }
        finally
        {
            if (dl != null) {
                ACTIVE_DOWNLOADS.remove(dl);
			}
        }
    }
}
