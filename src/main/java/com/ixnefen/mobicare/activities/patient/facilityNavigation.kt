/*
 * Opens a screen that only shows the activity_facility_navigation layout, with no behaviour of its
 * own.
 */
package com.ixnefen.mobicare.activities.patient

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.ixnefen.mobicare.R

class facilityNavigation : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_facility_navigation)
    }
}
