/*
 * Shows the list of health specialist categories loaded from the server, and narrows it as the
 * user types in the search field. onCreate sets up the recycler view with no adapter and starts a
 * fetch, and onResume fetches again. Each successful, non-empty reply replaces the adapter with a
 * new one built from the reply. Search text is handed to that adapter's filter, so filtering works
 * only once an adapter exists.
 */
package com.ixnefen.mobicare.activities.auth

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixnefen.mobicare.R
import com.ixnefen.mobicare.adapters.doctorCategoriesAdaptor
import com.ixnefen.mobicare.utils.RetroClient
import com.ixnefen.mobicare.utils.ServerResponse
import com.ixnefen.mobicare.utils.pojoitem_main
import kotlinx.android.synthetic.main.activity_doctor_categories.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class HealthSpecialistCategories : AppCompatActivity() {
    var adaptor: doctorCategoriesAdaptor? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_doctor_categories)

        recycler_view.layoutManager = LinearLayoutManager(this)
        recycler_view.smoothScrollToPosition(0)
        // The list stays blank until the first reply installs an adapter.
        recycler_view.adapter = null
        getDoctorCategories(this, determinateBar)



        searchview.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence, start: Int, count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                charSequence: CharSequence, start: Int, before: Int,
                count: Int
            ) {
                // The safe calls make typing before any reply a no-op; the new text is not stored,
                // so it is not applied to a later adapter.
                adaptor?.filter?.filter(charSequence.toString())
            }

            override fun afterTextChanged(editable: Editable) {}
        })
    }

    override fun onResume() {

        // This runs right after onCreate on first launch too, so two requests go out then. The
        // later reply replaces the adapter and drops any filter already applied.
        getDoctorCategories(this, determinateBar)
        super.onResume()

    }


    /**
     * Requests the categories with the argument "2". On an HTTP success it shows the list and
     * hides the progress bar. Only when datalist1 has items does it build a new adapter from them
     * and scroll back to the top.
     */
    fun getDoctorCategories(context: Activity, progressBar:  ProgressBar?) {

    var homeitems: ArrayList<pojoitem_main>? = null

        RetroClient.getApiService(context)
            .getDoctorCategories("2")
            .enqueue(object : Callback<ServerResponse> {

                override fun onResponse(call: Call<ServerResponse>, response: Response<ServerResponse>) {
                    if (response.isSuccessful) {

                        recycler_view.visibility = View.VISIBLE

                            progressBar!!.visibility =View.GONE

                        // An empty list keeps whatever adapter was set before.
                        if (!response.body()!!.datalist1.isEmpty()) {
                            homeitems=response.body()!!.datalist1


                        adaptor = doctorCategoriesAdaptor(context, homeitems!!)


                        recycler_view.adapter = adaptor

                        recycler_view.smoothScrollToPosition(0)


                        }
                    }
                }

                // Only timeouts and unknown-host errors hide the progress bar; any other failure
                // leaves it showing and shows no message.
                override fun onFailure(call: Call<ServerResponse>, t: Throwable) {
                    if (t is SocketTimeoutException) {
                        progressBar!!.visibility = View.GONE
                    } else if (t is UnknownHostException) {

                        progressBar!!.visibility = View.GONE
                    }
                }
            })
    }

}
