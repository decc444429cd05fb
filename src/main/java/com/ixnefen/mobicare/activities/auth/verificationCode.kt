/*
 * Reads the email and userid passed by the launching screen, then, on each button press, joins the
 * email and the typed code with the "?::?" separator and sends them to the forgot-password
 * endpoint asynchronously. A "success" result opens changepassword, carrying the email, the userid
 * and the reply's user field. Any other result or a transport failure shows a three-second warning
 * banner at the top of the container.
 */
package com.ixnefen.mobicare.activities.auth

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.ixnefen.mobicare.R
import com.ixnefen.mobicare.utils.Banner
import com.ixnefen.mobicare.utils.RetroClient
import com.ixnefen.mobicare.utils.ServerResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class verificationCode : AppCompatActivity() {






    /**
     * Both stay null if the launching intent lacks these extras; a null email is then joined into
     * the request as the text "null".
     */
    var email: String? = null
    var userid:String?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verification_code)

        if (intent != null) {
            email = intent.getStringExtra("email")
            userid=intent.getStringExtra("userid")
        }


        // Every tap enqueues a new request, and nothing blocks further taps while one is pending,
        // so several requests can be in flight at once.
        findViewById<MaterialButton>(R.id.sendrequest).setOnClickListener { v ->
            // the server checks the code that it mailed; the right one brings the account's password
            RetroClient.getApiService(this)
                .sendForgotPassRequest(email + "?::?" + findViewById<TextInputEditText>(R.id.verificationcode).text.toString())
                .enqueue(object : Callback<ServerResponse> {

                    override fun onResponse(call: Call<ServerResponse>, response: Response<ServerResponse>) {
                        // A null body, from an HTTP error or an unreadable reply, makes the safe
                        // call yield null, so that case falls through to the incorrect-code banner
                        // instead of throwing.
                        if (response.body()?.result == "success") {
                            val intent = Intent(this@verificationCode, changepassword::class.java)
                            intent.putExtra("email", email)
                            intent.putExtra("userid",userid)
                            // Forwards the body's user field as the "pass" extra; the comment
                            // above describes this value as the account's password.
                            intent.putExtra("pass",response.body()!!.user)
                            startActivity(intent)
                        } else {
                            Banner.make(findViewById<CoordinatorLayout>(R.id.container), this@verificationCode, Banner.WARNING, "Incorrect Code", Banner.TOP, 3000).show()
                        }
                    }

                    override fun onFailure(call: Call<ServerResponse>, t: Throwable) {
                        Banner.make(findViewById<CoordinatorLayout>(R.id.container), this@verificationCode, Banner.WARNING, "Connectivity Failure", Banner.TOP, 3000).show()
                    }
                })

        }

    }

}
