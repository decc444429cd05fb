/*
 * Shows or hides one frame layout that is looked up inside a supplied view: DatalistEmpty makes it
 * visible and Datalist_SuccessResult hides it. The constructor must run first, because both
 * instance methods dereference the frame it stores.
 */
package com.ixnefen.mobicare.utils;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixnefen.mobicare.R;

public class DatalistValidator {

    FrameLayout frameLayout;
    private static LinearLayout lay1;
    private static ImageView img;
    private static ProgressBar progressBar;
    private static TextView textView,tv1;
    private static RecyclerView recyclerView;

    /**
     * findViewById returns null when the view has no such id, and both instance methods then throw
     * NullPointerException.
     */
    public DatalistValidator(View view) {
        frameLayout = view.findViewById(R.id.frameLayout_TileBoardList);
    }

    public static void Datalist_TimeOut() {
    }

    public void DatalistEmpty(String message) {
        frameLayout.setVisibility(View.VISIBLE);
    }

    public static void Datalist_NoNetworkConnection() {
    }

    /**
     * GONE rather than INVISIBLE, so the frame also gives up its space in the layout.
     */
    public void Datalist_SuccessResult() {
        frameLayout.setVisibility(View.GONE);
    }


}
