/*
 * Extends the platform ListPreference so that, on Android releases before KitKat, storing a
 * different value also calls notifyChanged; from KitKat on, setValue defers entirely to the
 * superclass.
 */
package com.ixnefen.mobicare.quickblox.view;

import android.content.Context;
import android.os.Build;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

public class ListPreferenceCompat extends ListPreference {

    public ListPreferenceCompat(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public ListPreferenceCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ListPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListPreferenceCompat(Context context) {
        super(context);
    }

    @Override
    public void setValue(String value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            super.setValue(value);
        } else {
            // The old value is read before super.setValue so it can be compared after the store;
            // TextUtils.equals treats two nulls as equal, so setting null over null sends no
            // notification.
            String oldValue = getValue();
            super.setValue(value);
            boolean valueChanged = !TextUtils.equals(value, oldValue);
            if (valueChanged) {
                notifyChanged();
            }
        }
    }
}
