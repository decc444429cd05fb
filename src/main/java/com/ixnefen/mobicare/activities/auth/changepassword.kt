/*
 * Changes the account password both on the app server and in Firebase Auth. The intent supplies
 * the email, the user id and the current password. On a click with a non-empty new password, the
 * code signs in with the old credentials and then calls ChangePassword. ChangePassword sends the
 * new password to the server, and on a "success" reply it reauthenticates and updates the Firebase
 * password. A success signs the user out and opens login. A failure in either auth step calls
 * putBackPassword, which sends the old password back to the server. The fields pass, passcode,
 * userid and dialog carry state between these callbacks.
 */
package com.ixnefen.mobicare.activities.auth

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.ixnefen.mobicare.R
import com.ixnefen.mobicare.fchat.Utils
import com.ixnefen.mobicare.utils.Banner
import com.ixnefen.mobicare.utils.RetroClient
import com.ixnefen.mobicare.utils.ServerResponse
import kotlinx.android.synthetic.main.activity_changepassword.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class changepassword : AppCompatActivity() {
    /**
     * The loader is created only in ChangePassword and is closed by whichever callback ends the
     * flow.
     */
    var dialog: ProgressDialog? = null
    var mauth: FirebaseAuth? = null
    var email : String? =null
    /**
     * The current password from the intent, used for sign-in, reauthentication and
     * putBackPassword.
     */
    var pass : String? =null
    /**
     * The new password typed by the user; it is set on each click before sign-in and read later by
     * updatePassword.
     */
    var passcode : String? =null
    var userid : String? =null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_changepassword)

        mauth= FirebaseAuth.getInstance()

        // The caller must supply the email and pass extras, because the sign-in on click unwraps
        // both with !!.
        intent?.also {
            email = it.getStringExtra("email")
            userid = it.getStringExtra("userid")
        pass = it.getStringExtra("pass")

        }

        sendrequest.setOnClickListener {
            // Only a completely empty field is rejected; spaces alone pass.
            if(password.text.toString() ==""){
                Banner.make(container,
                    this,
                    Banner.WARNING,
                    "Provide New Password",
                    Banner.TOP,
                    3000).show()
            }else{
                passcode = password.text.toString()
                // Signing in first makes sure currentUser is set when ChangePassword reads it.
                mauth!!.signInWithEmailAndPassword(email!!,
                    pass!!)
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            // User id and new password are sent joined by "?::?"
                            ChangePassword(this,userid+"?::?"+passcode,it)
                        } else {
                            // On this path the loader has not been created yet, so the safe call
                            // does nothing on a first attempt.
                            dialog?.dismiss()
                            Toast.makeText(this,
                                "Authentication failed!",
                                Toast.LENGTH_SHORT).show()

                        }
                    }

            }

        }
    }

    /**
     * The data argument is the joined id and password string, for example "42?::?abc" for user id
     * 42 and new password abc. The view argument is only used to anchor the banners.
     */
    fun ChangePassword(context: Activity, data: String, view: View){
        dialog = Utils.showLoader(this)
        val user = FirebaseAuth.getInstance().currentUser

        val userEmail = user!!.email

        // The credential pairs the account email with the old password, which reauthenticate uses
        // to confirm the current password.
        val credential = EmailAuthProvider
            .getCredential(userEmail!!,pass!!)
        RetroClient.getApiService(context)
            .changepassword(data)
            .enqueue(object : Callback<ServerResponse> {

                override fun onResponse(call: Call<ServerResponse>, response: Response<ServerResponse>) {
                    // Any reply other than a login of "success" closes the loader here. That
                    // includes a null body, because null != "success". The success path keeps the
                    // loader open until updatePassword completes.
                    if (response.body()?.login != "success") dialog?.dismiss()
                    if (response.isSuccessful) {
                        // Any other login value ends the flow silently after the loader has
                        // closed.
                        if (response.body()!!.login == "success") {
                            user.reauthenticate(credential)
                                .addOnCompleteListener { task ->
                                    if (task.isSuccessful) {
                                        user.updatePassword(passcode!!)
                                            .addOnCompleteListener { task1 ->
                                                dialog?.dismiss()
                                                if (!task1.isSuccessful) {
                                                    putBackPassword(context)
                                                    Banner.make(view,context, Banner.SUCCESS, "Something went wrong. Please try again later", Banner.TOP,4000).show()
                                                } else {
                                                    // Signing out makes the next login use the new
                                                    // password. This activity is not finished, so it
                                                    // stays below login in the back stack.
                                                    FirebaseAuth.getInstance().signOut()
                                                    startActivity(
                                                        Intent(
                                                            this@changepassword,
                                                            login::class.java
                                                        )
                                                    )
                                                }
                                            }
                                    }
                                    else{
                                        dialog?.dismiss()
                                        putBackPassword(context)
                                        Banner.make(view,context, Banner.SUCCESS, "Authentication Failed", Banner.TOP,4000).show()
                                    }
                                }



                        }
                    }
                }

                // Only timeouts and unknown-host errors close the loader and show a banner; any
                // other failure leaves the loader on screen.
                override fun onFailure(call: Call<ServerResponse>, t: Throwable) {
                    if (t is SocketTimeoutException) {
                        dialog?.dismiss()

                        Banner.make(view,context, Banner.INFO, "Connectivity Failure", Banner.TOP).show()


                    } else if (t is UnknownHostException) {

                        dialog?.dismiss()
                        Banner.make(view,context, Banner.INFO, "No Network Connection", Banner.TOP).show()
                    }
                }
            })

    }

    // the server took the new password but the auth account kept the old one: the server gets it back
    fun putBackPassword(context: Activity) {
        // This uses the same "userid?::?password" format as ChangePassword, but with the old
        // password. The reply and any failure are ignored, so a failed restore shows nothing to
        // the user.
        RetroClient.getApiService(context)
            .changepassword(userid + "?::?" + pass)
            .enqueue(object : Callback<ServerResponse> {
                override fun onResponse(call: Call<ServerResponse>, response: Response<ServerResponse>) {}
                override fun onFailure(call: Call<ServerResponse>, t: Throwable) {}
            })
    }

}
