/*
 * Base activity for the app's screens. It provides dialogs and toasts, the options-menu
 * navigation, and launchers that serialize a blog, post or photo into a string extra and start the
 * matching screen. It also handles results from photo capture, file picking and item viewing.
 * Captured or picked images are turned into a file URI through the content resolver's "_data"
 * column. They then go either to a remix preparation task or to a confirmation screen, and that
 * screen's own result starts an upload task. tempFile survives process restarts through
 * onSaveInstanceState and onCreate, while dead marks whether the activity has been destroyed.
 */
package com.galreza.stumblr.prime;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorverio.android.cache.CacheHelper;
import com.lorverio.jtumblr.Blog;
import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.Post;
import com.galroto.px.Photo500;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.mobile.db.HistoryRecord;
import com.galreza.stumblr.mobile.sync.SyncService;
import com.galreza.stumblr.net.CloudMobileBlog;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.PrepareRemixTask;
import com.galreza.stumblr.tasks.UploadFileTask;
import com.galreza.stumblr.util.AnalyticsUtils;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;

public abstract class BasicActivity extends FragmentActivity {
    /**
     * Screen modes passed as the "mode" extra by showPreview. The values are distinct, from 0 to
     * 11, but not declared in numeric order (3 and 5 sit out of sequence).
     */
    public static final int MODE_SEARCH_STREAM = 0;
    public static final int MODE_USER_STREAM = 1;
    public static final int MODE_FAVORITES_STREAM = 2;
    public static final int MODE_TAG = 5;
    public static final int MODE_USER_DASHBOARD = 3;
    public static final int MODE_BROSWE = 4;
    public static final int MODE_BOORU_STREAM = 6;
    public static final int MODE_BOORU_TAG = 7;
    public static final int MODE_IMGUR = 8;
    public static final int MODE_SUBREDDIT = 9;
    public static final int MODE_INSTAGRAM = 10;
    public static final int MODE_INSTAGRAM_TAG = 11;
    /**
     * Request codes for startActivityForResult. onActivityResult here reacts only to VIEW_ITEM,
     * PIC_PICKED, CAPTURE_PHOTO and PICK_FILE and ignores every other code.
     */
    public static final int ACTION_REQUEST_FEATHER = 1;
    public static final int ACTION_REQUEST_EDIT_PHOTO = 4;
    public static final int ACTION_REQUEST_VIEW_ITEM = 5;
    public static final int ACTION_REQUEST_PICK_FILE = 0x00000A01;
    public static final int ACTION_REQUEST_CAPTURE_PHOTO = 0x00000A02;
    public static final int ACTION_REQUEST_PIC_PICKED = 0x00000A03;
    /**
     * These two are result codes, not request codes. They are compared against the resultCode
     * returned for ACTION_REQUEST_VIEW_ITEM.
     */
    public static final int ACTION_NEXT_ITEM = 0x00000B01;
    public static final int ACTION_PREVIOUS_ITEM = 0x00000B02;
    /**
     * At most one delete confirmation is kept. askDelete dismisses any previous one before
     * building a new one.
     */
    protected Dialog deleteDialog;
    /**
     * Fallback location of a captured photo, used when the camera result carries no data URI. It
     * is saved and restored under the "tempFile" key so it survives the activity being recreated.
     */
    protected File tempFile;
    /**
     * Set false in onCreate and onResume and true in onDestroy, so it reads true only after this
     * activity has been destroyed.
     */
    public boolean dead = false;
    public boolean applyTheme = true;

    /**
     * Shows a yes/no dialog whose message is the string resource text. obj is handed back
     * unchanged to delete(obj) only when the user confirms. Any exception while building the
     * dialog is logged, and then no dialog appears.
     */
    public void askDelete(int text, final Object obj) {
        try {
            // Dismissing first keeps repeated calls from stacking several confirmation dialogs on
            // screen.
            if (deleteDialog != null) {
                deleteDialog.dismiss();
            }
            deleteDialog = new Dialog(this);
            deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            deleteDialog.setContentView(R.layout.delete_dialog);

            TextView textv = (TextView) deleteDialog.findViewById(R.id.text);
            textv.setText(text);

            View no = deleteDialog.findViewById(R.id.no);
            no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteDialog.dismiss();
                }
            });

            View yes = deleteDialog.findViewById(R.id.yes);
            yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteDialog.dismiss();
                    // Only the yes view triggers delete. The no button and every other path simply
                    // dismiss the dialog.
                    if (view.getId() == R.id.yes) {
                        delete(obj);
                    }
                }
            });

            deleteDialog.show();
        } catch (Exception e) {
            Log.e(getClass().getName(), "delete", e);
        }
    }

    /**
     * Empty hook called after a confirmed askDelete. Subclasses override it to remove obj.
     */
    public void delete(Object obj) {
    }

    /**
     * Builds and shows the dialog at once, then returns it so the caller can dismiss it later.
     */
    public static Dialog showErrorDialog(Context context, String title, String message) {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.error_dialog);
        dialog.setTitle(title);
        TextView textv = (TextView) dialog.findViewById(R.id.errortext);
        textv.setText(message);
        dialog.show();
        return dialog;
    }

    /**
     * getString(id, args) formats the resource with args, so placeholders in the string are filled
     * before the long toast is shown.
     */
    public static void showMessage(Context context, int id, Object... args) {
        Toast.makeText(context, context.getString(id, args), Toast.LENGTH_LONG).show();
    }

    public static void showMessage(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Instance variant that formats with this activity's resources and delegates to the String
     * overload.
     */
    public void showMessage(int id, Object... args) {
        showMessage(getString(id, args));
    }

    public void showMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows an indeterminate progress dialog (the true argument) immediately. The caller owns the
     * returned dialog and must dismiss it.
     */
    public static ProgressDialog showProgressDialog(Context context, String title, String message) {
        ProgressDialog dialog = ProgressDialog.show(context, title, message, true);
        return dialog;
    }

    public static ProgressDialog showProgressDialog(Context context, int title, int message) {
        ProgressDialog dialog = ProgressDialog.show(context, context.getString(title), context.getString(message), true);
        return dialog;
    }

    /**
     * Does nothing when the layout has no R.id.gridview. Otherwise the grid's adapter must be an
     * ArrayAdapter, because the cast is not guarded.
     */
    public void notifyDataSetChanged() {
        GridView g = (GridView) findViewById(R.id.gridview);
        if (g != null) {
            ((ArrayAdapter) g.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Toggles the R.id.activityIndicator view between VISIBLE and GONE, so a hidden indicator
     * takes no layout space. A missing view or any Throwable is silently ignored.
     */
    public void setBackgroundActivity(boolean active) {
        View v = findViewById(R.id.activityIndicator);
        try {
            if (v != null) {
                if (active) {
                    v.setVisibility(View.VISIBLE);
                } else {
                    v.setVisibility(View.GONE);
                }
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Formats the string resource with args, then reuses the String overload for display.
     */
    public static void showErrorMessage(Context ctx, int id, Object... args) {
        showErrorMessage(ctx, ctx.getString(id, args));
    }

    /**
     * Shows msg in a custom error layout as a long toast centred vertically. context is cast to
     * Activity to find the root view, so any other Context throws inside the try; the exception is
     * only logged and no toast appears.
     */
    public static void showErrorMessage(Context context, String msg) {
        try {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.errortoast, (ViewGroup) ((Activity) context).findViewById(R.id.toast_layout_root));

            TextView text = (TextView) layout.findViewById(R.id.text);
            text.setText(msg);

            Toast toast = new Toast(context);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
        } catch (Exception e) {
            Log.e("ba", "sm", e);
        }
    }

    /**
     * Every subclass gets the shared basic_menu unless it overrides this method.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.basic_menu, menu);

        return true;
    }

    /**
     * Maps each known menu id to its navigation helper and reports it as handled. Unknown ids fall
     * through to the superclass, whose result is returned.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.home:
                showHome();
                break;

            case R.id.cloud:
                showSync();
                break;

            case R.id.settings:
                showOptions();
                break;

            case R.id.history:
                showHistory();
                break;

            case R.id.transfers:
                showTransfers();
                break;

            case R.id.bookmarks:
                showBookmarks();
                break;

            case R.id.tumblr:
                showTumblr();
                break;

            // The lounge screen has no helper method and is started directly with a plain intent.
            case R.id.lounge:
                Intent intent = new Intent(this, Lounge.class);
                startActivity(intent);
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Null arguments are left out of the intent rather than stored as null extras. The Gallery
     * screen therefore sees those keys as absent.
     */
    public void showGallery(String feature, String category, String sort) {
        Intent galleryIntent = new Intent(this, Gallery.class);
        if (feature != null) {
            galleryIntent.putExtra("feature", feature);
        }
        if (category != null) {
            galleryIntent.putExtra("category", category);
        }
        if (sort != null) {
            galleryIntent.putExtra("sort", sort);
        }
        startActivity(galleryIntent);
    }

    /**
     * When a session exists, opens the main blog-service screen for result with request code 0.
     * Otherwise it picks a login screen from the "tumblr.xauth" setting, which defaults to true.
     * FLAG_ACTIVITY_NO_HISTORY keeps the login screen out of the back stack once the user leaves
     * it.
     */
    public void showTumblr() {
        if (Session.loggedIn(this)) {
            Intent tumblrIntent = new Intent(this, Tumblr.class);
            startActivityForResult(tumblrIntent, 0);
        } else {
            boolean x = Session.getSettings(this).getBoolean("tumblr.xauth", true);

            if (x) {
                Intent i = new Intent(this, XauthLogin.class);
                i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(i);
            } else {
                Intent i = new Intent(this, TumblrLogin.class);
                i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(i);
            }
        }
    }

    /**
     * With no registered device the intro screen opens, flagged NO_HISTORY so it is not returned
     * to. Otherwise the sync screen opens directly. Both use request code 0.
     */
    public void showSync() {
        if (Session.getDevice(this) == null) {
            Intent tumblrIntent = new Intent(this, SyncIntro.class);
            tumblrIntent.setFlags(tumblrIntent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivityForResult(tumblrIntent, 0);
        } else {
            Intent tumblrIntent = new Intent(this, Sync.class);
            startActivityForResult(tumblrIntent, 0);
        }
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity to the front and finishes the
     * activities above it. The shared back stack and both thumbnail download queues are then
     * cleared, so pending loads for the abandoned screens do not keep running.
     */
    public void showHome() {
        Intent startIntent = new Intent(this, MainActivity.class);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(startIntent);
        Session.backStack.clear();
        Session.thumbnailFetcher.getQueue().clear();
        Session.photoThumbnailFetcher.getQueue().clear();
    }

    /**
     * Static form for callers that hold only a Context. It performs the same clear-top start and
     * shared-state cleanup as the instance method.
     */
    public static void showHome(Context ctx) {
        Intent startIntent = new Intent(ctx, MainActivity.class);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ctx.startActivity(startIntent);
        Session.backStack.clear();
        Session.thumbnailFetcher.getQueue().clear();
        Session.photoThumbnailFetcher.getQueue().clear();
    }

    public void searchClicked() {
    }

    /**
     * Request code 0 matches no branch in onActivityResult, so the settings result only triggers
     * the fade transition.
     */
    public void showOptions() {
        Intent settingsIntent = new Intent(this, Settings.class);
        startActivityForResult(settingsIntent, 0);
    }

    public void showHistory() {
    }

    public void showTransfers() {
        Intent showTransfersIntent = new Intent(this, Transfers.class);
        startActivityForResult(showTransfersIntent, 0);
    }

    public void showBookmarks() {
    }

    /**
     * Cloud blogs are serialized whole after their thumbnail is set to null, and this clears the
     * thumbnail on the caller's object too. For other blogs the visit is recorded in history, and
     * any loaded thumbnail is cached under the small avatar URL. Only the wrapped Blog is then
     * serialized into the "blog" extra. Any exception is logged and no screen opens.
     */
    public static void showBlog(Activity ctx, MobileBlog parentBlog, MobileBlog blog, boolean saveParent, boolean publicView) {
        try {
            if (blog instanceof CloudMobileBlog) {
                //this is a cloud blog
                Intent viewBlogIntent = new Intent(ctx, ViewCloudBlog.class);
                blog.setThumbnail(null);
                String string = JTumblr.instance.toString(blog);
                viewBlogIntent.putExtra("blog", string);
                ctx.startActivityForResult(viewBlogIntent, 0);
            } else {
                if (saveParent && parentBlog != null) {
                    Session.backStack.contains(parentBlog);
                }
                HistoryRecord.track(ctx, blog.getLongName(), blog.getTitle());

                // Caching the bitmap under the avatar URL stores it in CacheHelper.THUMBNAILS when
                // the blog screen opens, because only the serialized Blog is passed in the intent.
                Bitmap b = blog.getThumbnail();
                if (b != null) {
                    CacheHelper.THUMBNAILS.put(blog.getSmallAvatarUrl(), b);
                }
                Intent viewBlogIntent = new Intent(ctx, ViewBlog.class);
                viewBlogIntent.putExtra("blog", JTumblr.instance.toString(blog.getBlog()));
                ctx.startActivityForResult(viewBlogIntent, 0);
            }

        } catch (Exception e) {
            Log.e(ctx.getClass().getName(), "showblog", e);
        }
    }

    /**
     * Same flow as the shorter overload, except the ViewBlog intent also carries "pagenumber" and
     * "pagesize" so the screen can open at a given page.
     */
    public static void showBlog(Activity ctx, MobileBlog parentBlog, MobileBlog blog, boolean saveParent, boolean publicView, int page, int size) {
        try {
            if (blog instanceof CloudMobileBlog) {
                //this is a cloud blog
                Intent viewBlogIntent = new Intent(ctx, ViewCloudBlog.class);
                blog.setThumbnail(null);
                String string = JTumblr.instance.toString(blog);
                viewBlogIntent.putExtra("blog", string);
                ctx.startActivityForResult(viewBlogIntent, 0);
            } else {
                if (saveParent && parentBlog != null) {
                    Session.backStack.contains(parentBlog);
                }
                HistoryRecord.track(ctx, blog.getLongName(), blog.getTitle());

                Bitmap b = blog.getThumbnail();
                if (b != null) {
                    CacheHelper.THUMBNAILS.put(blog.getSmallAvatarUrl(), b);
                }
                Intent viewBlogIntent = new Intent(ctx, ViewBlog.class);
                viewBlogIntent.putExtra("blog", JTumblr.instance.toString(blog.getBlog()));
                viewBlogIntent.putExtra("pagenumber", page);
                viewBlogIntent.putExtra("pagesize", size);
                ctx.startActivityForResult(viewBlogIntent, 0);
            }

        } catch (Exception e) {
            Log.e(ctx.getClass().getName(), "showblog", e);
        }
    }

    /**
     * Uses request code 0 with FLAG_UPDATE_CURRENT, so each call yields a matching PendingIntent,
     * and setting the alarm again replaces the earlier one instead of adding a second. The first
     * run is due immediately, then about every half day. RTC does not wake a sleeping device, so a
     * run may wait until it wakes.
     */
    public static void registerSync(Context ctx) {
        Intent i = new Intent(ctx, SyncService.class);
        PendingIntent mAlarmSender = PendingIntent.getService(ctx, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(), AlarmManager.INTERVAL_HALF_DAY, mAlarmSender);
    }

    public void dataChanged(Object row) {
    }

    /**
     * Clears dead again, because onResume also runs when a paused activity returns, and records a
     * page view under the concrete subclass's simple name.
     */
    @Override
    protected void onResume() {
        this.dead = false;
        super.onResume();
        AnalyticsUtils.getInstance(this).trackPageView(getClass().getSimpleName());
    }

    protected void nextItem(Intent data) {
    }

    protected void previousItem(Intent data) {
    }

    /**
     * The fade transition is applied before dispatch, so it takes effect for every result,
     * including ones no branch handles.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        // After viewing an item, the viewer's result code selects the nextItem or previousItem
        // hook. Any other result, including a plain cancel, does nothing.
        if (requestCode == ACTION_REQUEST_VIEW_ITEM) {
            if (resultCode == BasicActivity.ACTION_NEXT_ITEM) {
                nextItem(data);
            } else if (resultCode == BasicActivity.ACTION_PREVIOUS_ITEM) {
                previousItem(data);
            }
        } else if (requestCode == ACTION_REQUEST_PIC_PICKED) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                String comment = data.getStringExtra("caption");
                boolean queue = data.getBooleanExtra("queue", false);
                UploadFileTask task = new UploadFileTask(this, uri, comment, queue);
                task.execute();
            }
        } else if (requestCode == ACTION_REQUEST_CAPTURE_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    Uri u = null;

                    // The result's data URI is preferred. When the intent or its URI is null, the
                    // tempFile recorded earlier is used instead.
                    if (data == null
                            || (u = data.getData()) == null) {
                        if (tempFile != null) {
                            u = Uri.fromFile(tempFile);
                        }

                    }
                    // Non-file URIs are queried for the "_data" column and replaced with a file
                    // URI for that path. If there is no cursor, no such column or no rows, the URI
                    // is left unchanged.
                    if (!u.toString().startsWith("file:")) {
                        Cursor c = this.getContentResolver().query(u,
                                null, null, null, null);
                        if (c != null) {
                            try {
                                c.moveToFirst();
                                int index = c.getColumnIndex("_data");
                                if (index != -1 && c.getCount() > 0) {
                                    String path = c.getString(index);
                                    u = Uri.fromFile(new File(path));

                                }
                            } finally {
                                c.close();
                            }
                        }
                    }

                    // The "remixphotos" setting defaults to true. The remix branch converts the
                    // URI with new File(URI), which only accepts "file:" URIs. Any other scheme
                    // throws, and the exception is logged and shown as an error message.
                    if (Session.getSettings(this).getBoolean("remixphotos", true)) {
                        File temp = new File(new URI(u.toString()));

                        PrepareRemixTask prt = new PrepareRemixTask(this, temp);
                        prt.execute();
                    } else {
                        // Without remixing, the photo goes to the confirmation screen. Its OK
                        // result comes back through the ACTION_REQUEST_PIC_PICKED branch and
                        // starts the upload.
                        Intent i = new Intent(this, PicConfirm.class);
                        i.setData(u);
                        this.startActivityForResult(i, ACTION_REQUEST_PIC_PICKED);
                    }

                } catch (Exception e) {
                    Log.e(getClass().getSimpleName(), "cap", e);
                    showErrorMessage(this, e.getMessage());
                }

            }
        } else if (requestCode == ACTION_REQUEST_PICK_FILE) {
            if (resultCode == Activity.RESULT_OK) {
                try {

                    // Unlike the capture branch, there is no tempFile fallback here. The picker
                    // result must carry a data URI.
                    Uri u = data.getData();

                    if (!u.toString().startsWith("file:")) {
                        Cursor c = this.getContentResolver().query(u,
                                null, null, null, null);
                        if (c != null) {
                            try {
                                c.moveToFirst();
                                int index = c.getColumnIndex("_data");
                                if (index != -1 && c.getCount() > 0) {
                                    String path = c.getString(index);
                                    u = Uri.fromFile(new File(path));

                                }
                            } finally {
                                c.close();
                            }
                        }
                    }
                    Intent i = new Intent(this, PicConfirm.class);
                    // An optional "post" extra is parsed and re-serialized for the confirmation
                    // screen. A failure is only logged, so the screen still opens without it.
                    try {
                        Post original = JTumblr.instance.parseString(data.getStringExtra("post"), Post.class);
                        i.putExtra("post", JTumblr.instance.toString(original));
                    } catch (Exception e) {
                        Log.e(getClass().getName(), "remixn", e);
                    }
                    try {
                        // The caption is copied only when the picker supplied one.
                        String caption = data.getStringExtra("captionextra");
                        if (caption != null) {
                            i.putExtra("captionextra", caption);
                        }
                    } catch (Exception e) {
                        Log.e(getClass().getName(), "remixn", e);
                    }
                    i.setData(u);
                    this.startActivityForResult(i, ACTION_REQUEST_PIC_PICKED);

                } catch (Exception e) {
                    Log.e(getClass().getSimpleName(), "cap", e);
                    showErrorMessage(this, e.getMessage());
                }

            }
        }
    }

    /**
     * Session.kindleCheck runs before super.onCreate. Afterwards the capture path saved by
     * onSaveInstanceState is restored, so a camera result arriving after recreation can still fall
     * back to tempFile.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Session.kindleCheck(this);
        super.onCreate(savedInstanceState);
        this.dead = false;
        if (savedInstanceState != null && savedInstanceState.getString("tempFile") != null) {
            tempFile = new File(savedInstanceState.getString("tempFile"));
        }
    }

    /**
     * Saves only the absolute path. A null tempFile writes no key, so onCreate then leaves the
     * field null.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (tempFile != null) outState.putString("tempFile", tempFile.getAbsolutePath());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.dead = true;
    }

    /**
     * Opens the gallery at the tapped photo. The photo is sent as a serialized extra, while copies
     * of every adapter item go to Session.last500Model rather than into the intent. Paging values,
     * the mode and args travel as extras. Any exception is logged and nothing opens.
     */
    public void showPreview(Photos500GridAdapter adapter, int position, int pageNumber, int pageSize, int mode, Bundle args) {
        try {
            Photo500 row = adapter.getItem(position);
            Intent detailsIntent = new Intent(this, Gallery.class);
            detailsIntent.putExtra("photo", JTumblr.instance.toString(clone(row)));

            ArrayList<Photo500> model = new ArrayList<Photo500>();
            int count = adapter.getCount();
            for (int i = 0; i < count; i++) {
                row = adapter.getItem(i);
                Photo500 p = clone(row);
                model.add(p);

            }
            Session.last500Model = model;

            // guid is the intent's identity hash in hex; a hashCode of 255 gives "ff". It is sent
            // along with the preview request.
            String guid = Integer.toHexString(detailsIntent.hashCode());
            detailsIntent.putExtra("guid", guid);
            detailsIntent.putExtra("position", position);
            detailsIntent.putExtra("pagenumber", pageNumber);
            detailsIntent.putExtra("pagesize", pageSize);
            detailsIntent.putExtra("mode", mode);
            detailsIntent.putExtra("args", args);
            startActivity(detailsIntent);
        } catch (Exception e) {
            Log.e(getClass().getName(), e.getMessage(), e);
        }
    }

    /**
     * Builds a new Photo500 by copying each listed property from row through its getter and
     * setter. The model list stored in Session therefore holds new instances, not the adapter's
     * own items.
     */
    private Photo500 clone(Photo500 row) {
        Photo500 p = new Photo500();

        p.setAperture(row.getAperture());
        p.setCamera(row.getCamera());
        p.setCategory(row.getCategory());
        p.setComments_count(row.getComments_count());
        p.setCreated_at(row.getCreated_at());
        p.setDescription(row.getDescription());
        p.setFavorited(row.isFavorited());
        p.setFavorites_count(row.getFavorites_count());
        p.setFocal_length(row.getFocal_length());
        p.setId(row.getId());
        p.setImage_url(row.getImage_url());
        p.setIso(row.getIso());
        p.setLatitude(row.getLatitude());
        p.setLens(row.getLens());
        p.setLocation(row.getLocation());
        p.setLongitude(row.getLongitude());
        p.setName(row.getName());
        p.setRating(row.getRating());
        p.setShutter_speed(row.getShutter_speed());
        p.setStatus(row.getStatus());
        p.setTaken_at(row.getTaken_at());
        p.setTimes_viewed(row.getTimes_viewed());
        p.setUser(row.getUser());
        p.setVoted(row.isVoted());
        p.setVotes_count(row.getVotes_count());
        return p;
    }

    /**
     * Same preview flow for post photos. Each item is rebuilt as a new MobilePhoto from its photo
     * and post, the list goes to Session.lastModel, and the intent is built on the adapter's
     * context.
     */
    public void showPreview(PhotosGridAdapter adapter, int position, int pageNumber, int pageSize, int mode, Bundle args) {
        try {
            MobilePhoto row = adapter.getItem(position);
            MobilePhoto o = new MobilePhoto(row.getPhoto());
            o.setPost(row.getPost());
            Intent detailsIntent = new Intent(adapter.getContext(), ViewPhoto.class);
            detailsIntent.putExtra("photo", JTumblr.instance.toString(o));

            ArrayList<MobilePhoto> model = new ArrayList<MobilePhoto>();
            int count = adapter.getCount();
            for (int i = 0; i < count; i++) {
                row = adapter.getItem(i);
                MobilePhoto p = new MobilePhoto(row.getPhoto());
                p.setPost(row.getPost());
                model.add(p);

            }

            String guid = Integer.toHexString(detailsIntent.hashCode());
            Session.lastModel = model;
            detailsIntent.putExtra("guid", guid);
            detailsIntent.putExtra("position", position);
            detailsIntent.putExtra("pagenumber", pageNumber);
            detailsIntent.putExtra("pagesize", pageSize);
            detailsIntent.putExtra("mode", mode);
            detailsIntent.putExtra("args", args);
            startActivity(detailsIntent);
        } catch (Exception e) {
            Log.e(getClass().getName(), e.getMessage(), e);
        }
    }

    /**
     * Serializes the blog into the "blog" extra. args is attached only when non-null.
     */
    public void showLikes(Blog blog, Bundle args) {
        try {
            Intent likesIntent = new Intent(this, ViewLikes.class);
            likesIntent.putExtra("blog", JTumblr.instance.toString(blog));
            if (args != null) {
                likesIntent.putExtra("args", args);
            }
            startActivity(likesIntent);
        } catch (Exception e) {
            Log.e(getClass().getName(), e.getMessage(), e);
        }
    }

    /**
     * Opens the post viewer at its first page with a fixed position of 0, page number 0 and page
     * size 10, plus a guid derived from the intent's hash.
     */
    public void showPost(Blog blog, Bundle args) {
        try {
            Intent likesIntent = new Intent(this, ViewPost.class);
            likesIntent.putExtra("blog", JTumblr.instance.toString(blog));


            String guid = Integer.toHexString(likesIntent.hashCode());
            likesIntent.putExtra("guid", guid);
            likesIntent.putExtra("position", 0);
            likesIntent.putExtra("pagenumber", 0);
            likesIntent.putExtra("pagesize", 10);
            if (args != null) {
                likesIntent.putExtra("args", args);
            }
            startActivity(likesIntent);
        } catch (Exception e) {
            Log.e(getClass().getName(), e.getMessage(), e);
        }
    }

    /**
     * Static so it can be called from any Context. The post travels serialized in the "post" extra
     * with a guid.
     */
    public static void showPhotos(Context ctx, Post post) {
        try {
            Intent viewPhotosIntent = new Intent(ctx, ViewPostPhotos.class);
            viewPhotosIntent.putExtra("post", JTumblr.instance.toString(post));


            String guid = Integer.toHexString(viewPhotosIntent.hashCode());
            viewPhotosIntent.putExtra("guid", guid);
            ctx.startActivity(viewPhotosIntent);
        } catch (Exception e) {
            Log.e(ctx.getClass().getName(), e.getMessage(), e);
        }
    }

    /**
     * Asynchronous version of showPreview for PhotosGridAdapter that builds the intent and
     * Session.lastModel behind a progress dialog. doInBackground returns any exception instead of
     * throwing it, so onPostExecute on the UI thread can report it. As an inner class it uses the
     * enclosing activity's getString, startActivity and showMessage.
     */
    class ShowPreviewTask extends AsyncTask<Void, Void, Exception> {
        ProgressDialog d;
        Intent shared;
        PhotosGridAdapter adapter;
        int position;
        int pageNumber;
        int pageSize;
        int mode;
        Bundle args;

        public ShowPreviewTask(PhotosGridAdapter adapter, int position, int pageNumber, int pageSize, int mode, Bundle args) {
            this.adapter = adapter;
            this.position = position;
            this.pageNumber = pageNumber;
            this.pageSize = pageSize;
            this.mode = mode;
            this.args = args;
        }

        /**
         * The dialog is created on the adapter's context before the background work starts and is
         * stored in d for onPostExecute.
         */
        protected void onPreExecute() {
            d = ProgressDialog.show(adapter.getContext(), null, getString(R.string.preparing), true);
        }

        @Override
        protected Exception doInBackground(Void... voids) {
            try {
                MobilePhoto row = adapter.getItem(position);
                MobilePhoto o = new MobilePhoto(row.getPhoto());
                o.setPost(row.getPost());
                shared = new Intent(adapter.getContext(), ViewPhoto.class);
                shared.putExtra("photo", JTumblr.instance.toString(o));

                ArrayList<MobilePhoto> model = new ArrayList<MobilePhoto>();
                int count = adapter.getCount();
                for (int i = 0; i < count; i++) {
                    row = adapter.getItem(i);
                    MobilePhoto p = new MobilePhoto(row.getPhoto());
                    p.setPost(row.getPost());
                    model.add(p);

                }

                String guid = Integer.toHexString(shared.hashCode());
                Session.lastModel = model;
                shared.putExtra("guid", guid);
                shared.putExtra("position", position);
                shared.putExtra("pagenumber", pageNumber);
                shared.putExtra("pagesize", pageSize);
                shared.putExtra("mode", mode);
                shared.putExtra("args", args);
                return null;
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception e) {

            // Dismissal is guarded, because the dialog's window may already be gone by the time
            // the task finishes.
            if (d != null) {
                try {
                    d.dismiss();
                } catch (Exception ex) {
                    Log.e(getClass().getName(), "dismiss", ex);
                }
            }

            // shared is started only when the background step finished without an exception.
            // Otherwise the error is logged and a generic message is shown.
            if (e == null) {
                startActivity(shared);
            } else {
                Log.e(getClass().getName(), e.getMessage(), e);
                showMessage(R.string.error_unknown);
            }
        }
    }

    /**
     * For each direct child of vg, finds the ImageView with imageViewId and recycles its bitmap. A
     * recycled bitmap can no longer be drawn, so call this only when those views are being
     * discarded or given new images. The first exception is logged and ends the loop.
     */
    public static void recycleViewGroup(ViewGroup vg, int imageViewId) {
        try {
            for (int i = 0; i < vg.getChildCount(); i++) {
                View v = vg.getChildAt(i);
                ImageView iv = (ImageView) v.findViewById(imageViewId);

                if (iv != null) {
                    Drawable d = iv.getDrawable();
                    if (d instanceof BitmapDrawable) {

                        Bitmap b = ((BitmapDrawable) d).getBitmap();
                        if (b != null) {
                            b.recycle();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("Recycle", "error", e);
        }
    }
}
