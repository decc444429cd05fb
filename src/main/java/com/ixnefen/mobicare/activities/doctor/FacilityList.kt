/*
 * Shows the signed-in user's facility list from the server in a RecyclerView, with a search field
 * that filters it. onCreate wires the views and the session and then fetches; onResume fetches
 * again, so the first launch sends two requests. Each successful, non-empty reply overwrites the
 * shared companion list and builds a new facilityListAdaptor, and the search watcher then filters
 * that adaptor as the text changes. getDoctorsList follows the same path with districts and a
 * districtAdaptor.
 */
package com.ixnefen.mobicare.activities.doctor

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixnefen.mobicare.R
import com.ixnefen.mobicare.adapters.districtAdaptor
import com.ixnefen.mobicare.adapters.facilityListAdaptor
import com.ixnefen.mobicare.utils.ApiService
import com.ixnefen.mobicare.utils.RetroClient
import com.ixnefen.mobicare.utils.ServerResponse
import com.ixnefen.mobicare.utils.SessionManager
import com.ixnefen.mobicare.utils.pojocontitem_main
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FacilityList : AppCompatActivity() {
    var districtAdaptor: districtAdaptor? = null
    /**
     * Null until the first non-empty reply arrives; the watcher's safe calls make typing before
     * then a no-op.
     */
    var facilityListAdaptor: facilityListAdaptor?=null
    var progressBar:ProgressBar?=null
    private var session: SessionManager? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_facility_list)

        findViewById<View>(R.id.back).setOnClickListener {
            onBackPressed()
            finish()
        }


        val title = findViewById<TextView>(R.id.title)

        this.progressBar=findViewById(R.id.pb)

        // Must be set before getFacilityList runs, because that method dereferences session with
        // !!.
        session = SessionManager(applicationContext)


        findViewById<RecyclerView>(R.id.recycler_view).setLayoutManager(LinearLayoutManager(this))
        findViewById<RecyclerView>(R.id.recycler_view).smoothScrollToPosition(0)
        // The list stays empty until a reply supplies an adapter.
        findViewById<RecyclerView>(R.id.recycler_view).adapter = null

        getFacilityList(this,this.progressBar)

        findViewById<EditText>(R.id.searchview).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Each change passes the whole current text to the adapter's filter; which rows
                // match is decided inside facilityListAdaptor.
                facilityListAdaptor?.getFilter()?.filter(s.toString())
            }

            override fun afterTextChanged(s: Editable) {}
        })


    }

    override fun onResume() {
        super.onResume()
        // Each return to the foreground rebuilds the adapter from the full list, and the new
        // adapter is not filtered by text already in the search field until that text changes
        // again.
        getFacilityList(this,this.progressBar)
    }

    companion object {
        /**
         * Shared by every instance of this activity and overwritten by whichever reply lands last,
         * whether it holds facilities or districts.
         */
        var secondlayerItems=ArrayList<pojocontitem_main>()
    }

    fun getFacilityList(
        context: Activity?,
        progressBar: ProgressBar?
    ) {
        val apiService: ApiService = RetroClient.getApiService(context)
        // Sends the session's userid; calling this before onCreate has set session throws at the
        // !!.
        apiService.getfacilitylist(session!!.userid()).enqueue(object : Callback<ServerResponse> {
            override fun onResponse(
                call: Call<ServerResponse>,
                response: Response<ServerResponse>
            ) {
                // A non-2xx response leaves the progress bar visible and the list unchanged.
                if (response.isSuccessful) {
                    findViewById<RecyclerView>(R.id.recycler_view).setVisibility(View.VISIBLE)
                    progressBar!!.visibility = View.GONE

                    // The response is successful if we're here
                    val resource: ServerResponse = response.body()!!
                    // An empty list keeps the previous adapter and items, so entries from an
                    // earlier reply stay on screen.
                    if (resource.getFacilitylist().isNotEmpty()) {
                        secondlayerItems = resource.getFacilitylist()
                        facilityListAdaptor = facilityListAdaptor(context!!, secondlayerItems)
                        findViewById<RecyclerView>(R.id.recycler_view).setAdapter(facilityListAdaptor)
                        findViewById<RecyclerView>(R.id.recycler_view).smoothScrollToPosition(0)

                    }

                }
            }

            override fun onFailure(call: Call<ServerResponse>, t: Throwable) {
                // Only these two failure types hide the progress bar; any other Throwable leaves
                // it as it is.
                if (t is SocketTimeoutException) {
                    progressBar!!.visibility = View.GONE
                } else if (t is UnknownHostException) {
                    progressBar!!.visibility = View.GONE
                }
            }
        })
    }


    fun getDoctorsList(
        context: Activity?,
        progressBar: ProgressBar
    ) {
        val apiService: ApiService = RetroClient.getApiService(context)
        // Always passes the fixed argument "1" to getdistricts, whatever the session holds.
        apiService.getdistricts("1").enqueue(object : Callback<ServerResponse> {
            override fun onResponse(
                call: Call<ServerResponse>,
                response: Response<ServerResponse>
            ) {
                if (response.isSuccessful) {
                    findViewById<RecyclerView>(R.id.recycler_view).setVisibility(View.VISIBLE)
                    progressBar.visibility = View.GONE

                    // The response is successful if we're here
                    val resource: ServerResponse = response.body()!!
                    if (resource.getDatalist().isNotEmpty()) {
                        secondlayerItems = resource.getDatalist()
                        districtAdaptor = districtAdaptor(context, secondlayerItems)
                        findViewById<RecyclerView>(R.id.recycler_view).setAdapter(districtAdaptor)
                        findViewById<RecyclerView>(R.id.recycler_view).smoothScrollToPosition(0)

                    }

                }
            }

            override fun onFailure(call: Call<ServerResponse>, t: Throwable) {
                if (t is SocketTimeoutException) {
                    progressBar.visibility = View.GONE
                } else if (t is UnknownHostException) {
                    progressBar.visibility = View.GONE
                }
            }
        })
    }


}
