/*
 * Signs a user in with a phone number and password in two stages: the app server checks the pair,
 * then Firebase signs in with the email the server returns and the same password. Only when both
 * succeed are the session, the QuickBlox user and the home screen set up. A loader dialog stays up
 * from the request until either stage ends. The session manager is created in onCreate and must
 * exist before signIn reports success.
 */
package com.ixnefen.mobicare.activities.auth

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth
import com.ixnefen.mobicare.R
import com.ixnefen.mobicare.activities.doctor.doctorshomepage
import com.ixnefen.mobicare.activities.patient.patienthomepage
import com.ixnefen.mobicare.fchat.Utils
import com.ixnefen.mobicare.quickblox.utils.SharedPrefsHelper
import com.ixnefen.mobicare.utils.Banner
import com.ixnefen.mobicare.utils.RetroClient
import com.ixnefen.mobicare.utils.ServerResponse
import com.ixnefen.mobicare.utils.SessionManager
import com.quickblox.users.model.QBUser
import kotlinx.android.synthetic.main.activity_login.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class login : AppCompatActivity() {
    var dialog: ProgressDialog? = null
    private var session: SessionManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        session = SessionManager(applicationContext)

        forgot.setOnClickListener { startActivity(Intent(this, forgotPassword::class.java)) }

        signin.setOnClickListener {
            // leading zeros are dropped, as the sign-up screens store the number
            val number = phone.text.toString().replace("^0+".toRegex(), "")
            val pass = password.text.toString()
            if (number.isEmpty() || pass.isEmpty()) {
                Banner.make(container, this, Banner.WARNING, "Provide phone number and password", Banner.TOP, 3000).show()
            } else {
                // The country picker's code is put in front, so input "0712" with "+44" selected
                // becomes "+44712".
                signIn(ccp.selectedCountryCodeWithPlus + number, pass)
            }
        }
    }

    /**
     * Called from the sign-in button with the full phone number; the same string later becomes the
     * QuickBlox login.
     */
    fun signIn(phoneNumber: String, pass: String) {
        dialog = Utils.showLoader(this)
        // Phone and password travel as one string joined by "?::?", the separator other server
        // requests in this app also use.
        RetroClient.getApiService(this)
            .login("$phoneNumber?::?$pass")
            .enqueue(object : Callback<ServerResponse> {

                override fun onResponse(call: Call<ServerResponse>, response: Response<ServerResponse>) {
                    val user = response.body()
                    // A non-2xx status, an empty body or any login value other than "success"
                    // counts as wrong credentials.
                    if (!response.isSuccessful || user == null || user.login != "success") {
                        dialog?.dismiss()
                        Banner.make(container, this@login, Banner.WARNING, "Wrong phone number or password", Banner.TOP, 3000).show()
                        return
                    }
                    // Firebase must accept the same password the server accepted; if it does not,
                    // the user sees the error banner and nothing is stored.
                    FirebaseAuth.getInstance().signInWithEmailAndPassword(user.email, pass)
                        .addOnCompleteListener { task ->
                            dialog?.dismiss()
                            if (task.isSuccessful) {
                                session!!.login(user.userType, user.userid, user.user, user.firebaseid, user.email, pass)
                                val qbUser = QBUser()
                                // parseInt throws if the server's user id is not numeric.
                                qbUser.id = Integer.parseInt(user.user)
                                qbUser.login = phoneNumber
                                qbUser.password = "qb-" + user.user
                                qbUser.fullName = user.fullname
                                SharedPrefsHelper.getInstance().saveQbUser(qbUser)
                                // User type "0" opens the patient home and any other value opens
                                // the doctor home. Clearing the task keeps Back from returning to
                                // sign-in.
                                val home = if (user.userType == "0") patienthomepage::class.java else doctorshomepage::class.java
                                startActivity(Intent(this@login, home).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                                finish()
                            } else {
                                Banner.make(container, this@login, Banner.ERROR, "Authentication Failed", Banner.TOP, 3000).show()
                            }
                        }
                }

                override fun onFailure(call: Call<ServerResponse>, t: Throwable) {
                    dialog?.dismiss()
                    // Other failures only close the loader, with no message.
                    if (t is SocketTimeoutException) {
                        Banner.make(container, this@login, Banner.INFO, "Connectivity Failure", Banner.TOP).show()
                    } else if (t is UnknownHostException) {
                        Banner.make(container, this@login, Banner.INFO, "No Network Connection", Banner.TOP).show()
                    }
                }
            })
    }
}
