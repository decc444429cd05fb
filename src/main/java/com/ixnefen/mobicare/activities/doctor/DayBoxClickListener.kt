/*
 * Hands every click to myfacilities.onDayBoxClick along with the eight check boxes and the
 * myfacilities instance given at construction.
 */
package com.ixnefen.mobicare.activities.doctor

import android.view.View
import android.widget.CheckBox

class DayBoxClickListener(
    private val checkBox0: CheckBox,
    private val checkBox1: CheckBox,
    private val checkBox2: CheckBox,
    private val checkBox3: CheckBox,
    private val checkBox4: CheckBox,
    private val checkBox5: CheckBox,
    private val checkBox6: CheckBox,
    private val checkBox7: CheckBox,
    private val facilities: myfacilities
) : View.OnClickListener {

    override fun onClick(v: View) {
        // The method is called on the myfacilities type itself, and the stored instance is passed
        // only as an argument, after the boxes.
        myfacilities.onDayBoxClick(
            checkBox0, checkBox1, checkBox2, checkBox3,
            checkBox4, checkBox5, checkBox6, checkBox7,
            facilities, v
        )
    }
}
