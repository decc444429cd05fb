// Stand-in for Material Date Range Picker's clock face. TimePickerDialog uses platform TimePickers
// instead; this view is only what the listener is handed.
package com.borax12.materialdaterangepicker.time;

import android.content.Context;
import android.widget.FrameLayout;

public class RadialPickerLayout extends FrameLayout {
    public RadialPickerLayout(Context context) {
        super(context);
    }
}
