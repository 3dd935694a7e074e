/*
 * Base fragment that gives subclasses dialog, toast and progress-indicator helpers, plus two
 * static launchers that open a 500px or Instagram user stream in a new activity with the user
 * passed as JSON. Its lifecycle overrides keep the public dead flag and the shared symbiot's alive
 * flag in step. Both read alive from onCreate until onDestroy, so code that holds either one can
 * check whether the fragment is gone before touching it.
 */
package com.galreza.stumblr.prime;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.util.Symbiot;
import com.galroto.px.Service500;
import com.galroto.px.User;
import com.galroto.search.InstagramUser;

import java.io.File;

public abstract class BasicFragment extends Fragment {
    public boolean dead = false;
    public Symbiot symbiot = new Symbiot();

    /**
     * Inflates the error_dialog layout, so that layout must contain a TextView with id errortext;
     * the dialog is already showing when it is returned, so the caller can dismiss it later.
     */
    public Dialog showErrorDialog(Context context, String t, String error) {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.error_dialog);
        dialog.setTitle(t);
        TextView tv = (TextView) dialog.findViewById(R.id.errortext);
        tv.setText(error);
        dialog.show();
        return dialog;
    }

    /**
     * Formats the string resource with args and toasts the result. Any exception is logged and no
     * toast appears, for example getString failing while the fragment is detached or args not
     * matching the format.
     */
    public void showMessage(int messageId, Object...args) {
        try {
            showMessage(getString(messageId, args));
        } catch (Exception e) {
            Log.e("Basic", "showmessage", e);
        }
    }

    public void showMessage(String m) {
        Toast.makeText(this.getActivity(), m, Toast.LENGTH_LONG).show();
    }

    protected File tempFile;

    /**
     * Opens a 500px user's stream. The user travels as JSON in the "user" extra.
     */
    public static void showUserStream(Activity ctx, User parentUser, User user, boolean saveParent, boolean publicView) {
        try {
            Intent intent = new Intent(ctx, UserStream.class);
            intent.putExtra("user", Service500.instance.toString(user));
            ctx.startActivityForResult(intent, 0);
        } catch (Exception e) {
            Log.e(ctx.getClass().getName(), "showuserstream", e);
        }
    }

    /**
     * Opens an Instagram user's stream, with the user as JSON in the "user" extra.
     */
    public static void showInstagramStream(Activity ctx, InstagramUser user) {
        try {
            Intent intent = new Intent(ctx, InstagramUserStream.class);
            intent.putExtra("user", Service500.instance.toString(user));
            ctx.startActivityForResult(intent, 0);
        } catch (Exception e) {
            Log.e(ctx.getClass().getName(), "showinstagramstream", e);
        }
    }

    /**
     * Searches only this fragment's own view, not the activity, and returns null before the view
     * exists or after it is destroyed.
     */
    public View findViewById(int id) {
        View f = getView();
        return f == null ? null : getView().findViewById(id);

    }

    /**
     * When the fragment's layout has no activityIndicator, nothing happens; GONE rather than
     * INVISIBLE also frees the indicator's space.
     */
    public void setBackgroundActivity(boolean show) {
        View findViewById = findViewById(R.id.activityIndicator);
        if (findViewById != null) {
            if (show) {
                findViewById.setVisibility(View.VISIBLE);
            } else {
                findViewById.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same toggle as setBackgroundActivity but in the host activity's layout; any exception is
     * swallowed, such as getActivity returning null while the fragment is detached.
     */
    public void setParentBackgroundActivity(boolean show) {
        try {
            View findViewById = this.getActivity().findViewById(R.id.activityIndicator);
            if (findViewById != null) {
                if (show) {
                    findViewById.setVisibility(View.VISIBLE);
                } else {
                    findViewById.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The flags are cleared before super runs, so they already read alive during any setup
        // that super triggers.
        dead = false;
        symbiot.alive = true;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flags are raised only after super returns, so they still read alive during the
        // superclass teardown.
        dead = true;
        this.symbiot.alive = false;
    }
}
