/*
 * Shows a searchable list of specialist categories fetched from the server for a given type and
 * facility. onCreate reads the type and FacilityID extras, empties the list and starts the
 * request. onResume starts the request again, so a newly created screen sends it twice. Each
 * successful, non-empty response builds a new adapter and swaps it into the list. The search box
 * filters whichever adapter is current.
 */
package com.ixnefen.mobicare.activities.patient

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixnefen.mobicare.R
import com.ixnefen.mobicare.adapters.patients_specialist_adaptor
import com.ixnefen.mobicare.utils.RetroClient
import com.ixnefen.mobicare.utils.ServerResponse
import com.ixnefen.mobicare.utils.pojoitem_main
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.android.synthetic.main.activity_doctors_categories.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PatientsSpecialistCategories : AppCompatActivity() {

    /**
     * Stays null until the first successful, non-empty response, so text typed before then reaches
     * no filter because of the safe calls.
     */
    var cattegoriesAdaptor: patients_specialist_adaptor? = null
    /**
     * The "0" default is lost when the intent has no type extra, because getStringExtra then
     * returns null; getDoctorCategories puts "0" back before each request.
     */
    var type:String? = "0"
    var facilityID:String?=null
    var homeitems: ArrayList<pojoitem_main> = ArrayList()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_doctors_categories)
        // Tapping back runs the normal back handling, then calls finish explicitly.
        back.setOnClickListener {
            onBackPressed()
            finish()
        }

        val intent = intent
        if (intent != null) {
            type = intent.getStringExtra("type")
            facilityID = intent.getStringExtra("FacilityID")
        }

        // Starts with no adapter, so the list stays empty until a response with items arrives.
        itemList.adapter = null

        getDoctorCategories()

        searchview.addTextChangedListener(object : TextWatcher {

            // Each keystroke passes the full current text to the adapter's filter.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                cattegoriesAdaptor?.filter?.filter(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable) {


            }


        })

    }


    override fun onResume() {
        super.onResume()

        getDoctorCategories()
    }


    private fun getDoctorCategories(){
        // Resetting here also covers a null type that came from the intent extras.
        if(type==null){
            type = "0"
        }
        // The single argument joins type, the literal "?::?" and facilityID; a missing FacilityID
        // is appended as the text null, so type "2" with no facility gives "2?::?null".
        RetroClient.getApiService(this@PatientsSpecialistCategories).getDoctorCategories(type + "?::?" + facilityID).enqueue(object: Callback<ServerResponse> {
            override fun onResponse(call: Call<ServerResponse>, response: Response<ServerResponse>) {
                if (response.isSuccessful) {
                    val datalist1: ArrayList<pojoitem_main> = response.body()!!.datalist1
                    // An empty list leaves the previous adapter and its rows in place.
                    if (datalist1.isNotEmpty()) {
                        itemList.layoutManager = LinearLayoutManager(this@PatientsSpecialistCategories)
                        // A new adapter replaces the old one on every response, so any filter
                        // applied to the old adapter is not carried over.
                        cattegoriesAdaptor = patients_specialist_adaptor(this@PatientsSpecialistCategories, response.body()!!.datalist1)
                        itemList.adapter = cattegoriesAdaptor
                        itemList.smoothScrollToPosition(0)
                        itemList.setHasFixedSize(true)
                        itemList.isNestedScrollingEnabled = false
                    }
                }
            }

            override fun onFailure(call: Call<ServerResponse>, t: Throwable) {
                if (t is SocketTimeoutException) {

                } else if (t is UnknownHostException) {

                } else {

                }
            }
        })
    }
}
