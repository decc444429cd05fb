/*
 * Splash screen that waits three seconds and then sends the user to the right screen. If Firebase
 * Auth has a signed-in user, the user type stored by SessionManager chooses the patient or the
 * doctor home page; otherwise the start page opens. The splash then finishes itself, so pressing
 * Back from the next screen does not return to it.
 */
package com.ixnefen.mobicare.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.ixnefen.mobicare.R
import com.ixnefen.mobicare.activities.auth.StartPage
import com.ixnefen.mobicare.activities.doctor.doctorshomepage
import com.ixnefen.mobicare.activities.patient.patienthomepage
import com.ixnefen.mobicare.utils.SessionManager

class MainActivity : AppCompatActivity() {
    var firebaseUser: FirebaseUser? = null
    private var session: SessionManager? = null
    var activition_date: String=""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }

    /**
     * The routing is scheduled from onStart, so it is queued again each time this activity returns
     * to the foreground.
     */
    override fun onStart() {
        super.onStart()

        // Route to the matching home page after a short splash delay
        Handler().postDelayed({
            // The session is built inside the delayed block, so the user type is read as it stands
            // when the delay ends.
            session = SessionManager(this)

            firebaseUser = FirebaseAuth.getInstance().currentUser
            if (firebaseUser != null) {
                System.out.println("_______________+_______________+______________" + session!!.usertype())
                // Only the exact string "0" opens the patient home page; any other value opens the
                // doctor home page.
                if (session!!.usertype() == "0")
                    startActivity(Intent(this, patienthomepage::class.java))
                else
                    startActivity(Intent(this, doctorshomepage::class.java))
                finish()
            } else {
                startActivity(Intent(this, StartPage::class.java))
                finish()
            }
        }, 3000)
    }

}
