package com.galreza.stumblr.prime;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list whose value is stored as a long, for the keys the app reads with getLong.
 */
public class LongListPreference extends ListPreference {
    public LongListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean persistString(String value) {
        return persistLong(Long.parseLong(value));
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        if (!getSharedPreferences().contains(getKey())) {
            return defaultReturnValue;
        }
        return String.valueOf(getPersistedLong(0L));
    }
}
