/*
 * A doctor home screen activity that only inflates its layout on creation, with no state or logic
 * of its own.
 */
package com.ixnefen.mobicare.activities.doctor;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ixnefen.mobicare.R;

public class doctorhome extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctorhome);
    }
}
