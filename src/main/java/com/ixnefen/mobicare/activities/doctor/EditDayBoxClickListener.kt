/*
 * Hands every click to myfacilities.onEditDayBoxClick along with seven check boxes, the
 * myfacilities instance and the pojocontitem_main item given at construction.
 */
package com.ixnefen.mobicare.activities.doctor

import android.view.View
import android.widget.CheckBox
import com.ixnefen.mobicare.utils.pojocontitem_main

class EditDayBoxClickListener(
    private val checkBox0: CheckBox,
    private val facilities: myfacilities,
    private val item: pojocontitem_main,
    private val checkBox1: CheckBox,
    private val checkBox2: CheckBox,
    private val checkBox3: CheckBox,
    private val checkBox4: CheckBox,
    private val checkBox5: CheckBox,
    private val checkBox6: CheckBox
) : View.OnClickListener {

    override fun onClick(v: View) {
        // Arguments go in the constructor's own order, with facilities and item between checkBox0
        // and checkBox1, and the clicked view last.
        myfacilities.onEditDayBoxClick(
            checkBox0, facilities, item,
            checkBox1, checkBox2, checkBox3,
            checkBox4, checkBox5, checkBox6, v
        )
    }
}
