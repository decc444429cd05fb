/*
 * Lays a coloured TextView over the top-level frame of an activity and removes it after a delay.
 * When no frame can be found, it falls back to a long toast. make only records the settings and
 * show does all the work, so a banner can be built once and shown later.
 */
package com.ixnefen.mobicare.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A message bar at the top of the screen, in a colour per type, that goes away after its duration.
 */
public class Banner {

    /**
     * Type codes also serve as indexes into COLOURS, so their order must match that array.
     */
    public static final int INFO = 0;
    public static final int WARNING = 1;
    public static final int SUCCESS = 2;
    public static final int ERROR = 3;

    /**
     * Positions are Gravity values passed straight to the bar's layout params.
     */
    public static final int TOP = Gravity.TOP;
    public static final int BOTTOM = Gravity.BOTTOM;

    /**
     * Duration in milliseconds, used by the make overload that takes no duration.
     */
    private static final int DEFAULT_DURATION = 3000;
    private static final int[] COLOURS = {
            Color.parseColor("#1565C0"), Color.parseColor("#EF6C00"),
            Color.parseColor("#2E7D32"), Color.parseColor("#C62828")};

    private final View anchor;
    private final Context context;
    private final int type;
    private final String message;
    private final int position;
    private final int duration;

    private Banner(View anchor, Context context, int type, String message, int position, int duration) {
        this.anchor = anchor;
        this.context = context;
        this.type = type;
        this.message = message;
        this.position = position;
        this.duration = duration;
    }

    public static Banner make(View view, Context context, int type, String msg, int position) {
        return new Banner(view, context, type, msg, position, DEFAULT_DURATION);
    }

    public static Banner make(View view, Context context, int type, String msg, int position, int durationMs) {
        return new Banner(view, context, type, msg, position, durationMs);
    }

    public void show() {
        ViewGroup host = host();
        if (host == null) {
            // With neither a frame nor a context, nothing is shown.
            if (context != null) Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            return;
        }
        final TextView bar = new TextView(host.getContext());
        bar.setText(message);
        bar.setTextColor(Color.WHITE);
        bar.setTextSize(15);
        // Types outside 0 to 3 fall back to the INFO colour; for example, type 7 uses COLOURS[0].
        bar.setBackgroundColor(COLOURS[type >= 0 && type < COLOURS.length ? type : INFO]);
        // 12 dp converted to pixels; at a density of 2.0, the padding and elevation are both 24
        // px.
        int pad = (int) (12 * host.getResources().getDisplayMetrics().density);
        bar.setPadding(pad, pad, pad, pad);
        bar.setElevation(pad);
        // The gravity takes effect because the host, either a window decor view or a root
        // FrameLayout, places its children by FrameLayout rules.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, position);
        host.addView(bar, params);
        // The removal is posted on the bar itself and runs on the UI thread once the duration has
        // passed.
        bar.postDelayed(() -> host.removeView(bar), duration);
    }

    /** The top-level frame of the activity (or of the anchor's window) that the bar is laid over. */
    private ViewGroup host() {
        Context c = context;
        // Unwraps wrappers such as a themed context until it reaches an Activity or a context that
        // is not a wrapper.
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        if (c instanceof Activity && ((Activity) c).getWindow() != null) {
            return (ViewGroup) ((Activity) c).getWindow().getDecorView();
        }
        // Without an activity, the anchor's root view is used only if it is a FrameLayout, since
        // the bar's layout params are FrameLayout params.
        if (anchor != null && anchor.getRootView() instanceof FrameLayout) {
            return (ViewGroup) anchor.getRootView();
        }
        return null;
    }
}
