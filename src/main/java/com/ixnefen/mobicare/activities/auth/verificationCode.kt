package com.ixnefen.mobicare.activities.auth

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.ixnefen.mobicare.R
import com.ixnefen.mobicare.utils.Banner

class verificationCode : AppCompatActivity() {






    var code: String? = null
    var email: String? = null
    var userid:String?=null
    var pass:String?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verification_code)

        val intent = intent
        if (intent != null) {
            code = intent.getStringExtra("code")
            email = intent.getStringExtra("email")
            userid=intent.getStringExtra("userid")
            pass=intent.getStringExtra("pass")
        }


        findViewById<MaterialButton>(R.id.sendrequest).setOnClickListener { v ->
            if (findViewById<TextInputEditText>(R.id.verificationcode).text.toString() == code) {
                val intent = Intent(this@verificationCode, com.ixnefen.mobicare.activities.auth.changepassword::class.java)
                intent.putExtra("email", email)
                intent.putExtra("userid",userid)
                intent.putExtra("pass",pass)
                startActivity(intent)
            } else {



                Banner.make(findViewById<CoordinatorLayout>(R.id.container), this, Banner.WARNING, "Incorrect Code", Banner.TOP, 3000).show()

            }

        }

    }

}
