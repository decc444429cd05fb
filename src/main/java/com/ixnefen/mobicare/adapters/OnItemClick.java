/*
 * Declares a callback that receives a name and its view.
 */
package com.ixnefen.mobicare.adapters;

import android.view.View;

public interface OnItemClick {
     void onItemCLick(String name, View view);
}
