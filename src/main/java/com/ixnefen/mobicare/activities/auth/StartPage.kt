/*
 * Entry screen with three buttons that open sign-in, patient sign-up and doctor sign-up; it does
 * not finish itself, so it stays beneath them on the back stack.
 */
package com.ixnefen.mobicare.activities.auth

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.ixnefen.mobicare.R
import kotlinx.android.synthetic.main.activity_start_page.*

class StartPage : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start_page)

        signin.setOnClickListener { startActivity(Intent(this, login::class.java)) }
        signuppatient.setOnClickListener { startActivity(Intent(this, signupAspatient::class.java)) }
        signupdoctor.setOnClickListener { startActivity(Intent(this, signupAsdoctor::class.java)) }
    }
}
