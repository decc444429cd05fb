/*
 * Starts a password reset from an email address. A non-empty email is sent to the server while a
 * loader shows. A result of "success" opens the verification code screen, passing along the email
 * and user id taken from the server's reply. An empty field and network failures are reported with
 * banners at the top of the screen.
 */
package com.ixnefen.mobicare.activities.auth

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.ixnefen.mobicare.R
import com.ixnefen.mobicare.fchat.Utils
import com.ixnefen.mobicare.utils.Banner
import com.ixnefen.mobicare.utils.RetroClient
import com.ixnefen.mobicare.utils.ServerResponse
import kotlinx.android.synthetic.main.activity_forgot_password.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class forgotPassword : AppCompatActivity() {
    var dialog: ProgressDialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)

        sendrequest.setOnClickListener {
            // Only an exactly empty field is rejected; the text is sent without trimming.
            if(email.text.toString() ==""){
                Banner.make(container,
                    this,
                    Banner.WARNING,
                    "Provide Email",
                    Banner.TOP,
                    3000).show()
            }else{
                sendRequest(email.text.toString())

            }

        }

    }

    /**
     * Sends the reset request and routes on the reply. Only a successful HTTP reply whose result
     * is "success" moves on; any other reply closes the loader and leaves the user here with no
     * message.
     */
    fun sendRequest(email:String) {

        dialog = Utils.showLoader(this)
        RetroClient.getApiService(this)
            .sendForgotPassRequest(email)
            .enqueue(object : Callback<ServerResponse> {

                override fun onResponse(call: Call<ServerResponse>, response: Response<ServerResponse>) {
                    // The loader is closed as soon as any reply arrives, whether or not the
                    // request succeeded.
                    dialog?.dismiss()
                    if (response.isSuccessful) {


                        if (response.body()!!.result.equals("success")) {
                            dialog?.dismiss()
                            val intent = Intent(
                                this@forgotPassword, verificationCode::class.java)
                            // The extras come from the server reply, not from the typed field, so
                            // the next screen gets the server's form of the email together with
                            // the user id.
                            intent.putExtra("email", response.body()!!.email)
                            intent.putExtra("userid", response.body()!!.userid)
                            // This activity is not finished, so Back from the verification screen
                            // returns here with the email still filled in.
                            startActivity(intent)
                        }
                    }
                }

                // Only timeouts and unknown-host errors close the loader and show a banner; other
                // failures leave the loader showing.
                override fun onFailure(call: Call<ServerResponse>, t: Throwable) {
                    if (t is SocketTimeoutException) {
                        dialog?.dismiss()
                        Banner.make(container,
                            this@forgotPassword,
                            Banner.WARNING,
                            "Connectivity Failure",
                            Banner.TOP,
                            3000).show()


                    } else if (t is UnknownHostException) {
                        dialog?.dismiss()
                        Banner.make(container,
                            this@forgotPassword,
                            Banner.WARNING,
                            "No Network Connection",
                            Banner.TOP,
                            3000).show()
                    }
                }
            })

    }


}
