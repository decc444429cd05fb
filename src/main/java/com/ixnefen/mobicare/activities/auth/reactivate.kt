/*
 * Reactivates the account whose id is stored in the session. Each tap on the button shows a loader
 * and sends the request. On a "success" result it opens the doctor home and closes itself.
 * Anything else shows a warning, and a timeout or a missing network shows its own notice.
 */
package com.ixnefen.mobicare.activities.auth

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.ixnefen.mobicare.R
import com.ixnefen.mobicare.activities.doctor.doctorshomepage
import com.ixnefen.mobicare.fchat.Utils
import com.ixnefen.mobicare.utils.Banner
import com.ixnefen.mobicare.utils.RetroClient
import com.ixnefen.mobicare.utils.ServerResponse
import com.ixnefen.mobicare.utils.SessionManager
import kotlinx.android.synthetic.main.activity_reactivate.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class reactivate : AppCompatActivity() {
    var dialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reactivate)
        // Created once; the id is read from it on each tap.
        val session = SessionManager(this)

        reactivatebutton.setOnClickListener {
            dialog = Utils.showLoader(this)
            // the same account id that doctorshomepage sends with activationdate
            RetroClient.getApiService(this).getReactivate(session.keyUseridmain)
                .enqueue(object : Callback<ServerResponse> {
                    override fun onResponse(call: Call<ServerResponse>, response: Response<ServerResponse>) {
                        dialog?.dismiss()
                        // An unsuccessful status, an empty body or any result other than "success"
                        // all land in the warning branch.
                        if (response.isSuccessful && response.body()?.result == "success") {
                            // The home screen is started without clearing the task; finish removes
                            // this screen from beneath it.
                            startActivity(Intent(this@reactivate, doctorshomepage::class.java))
                            finish()
                        } else {
                            Banner.make(container, this@reactivate, Banner.WARNING, "Something went wrong. Please try again later", Banner.TOP, 3000).show()
                        }
                    }

                    override fun onFailure(call: Call<ServerResponse>, t: Throwable) {
                        dialog?.dismiss()
                        // Other failures just close the loader.
                        if (t is SocketTimeoutException) {
                            Banner.make(container, this@reactivate, Banner.INFO, "Connectivity Failure", Banner.TOP).show()
                        } else if (t is UnknownHostException) {
                            Banner.make(container, this@reactivate, Banner.INFO, "No Network Connection", Banner.TOP).show()
                        }
                    }
                })
        }
    }
}
