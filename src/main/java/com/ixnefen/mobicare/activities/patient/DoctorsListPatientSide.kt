package com.ixnefen.mobicare.activities.patient

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixnefen.mobicare.R
import com.ixnefen.mobicare.adapters.patientSideDoctorsListAdaptor
import com.ixnefen.mobicare.utils.RetroClient
import com.ixnefen.mobicare.utils.ServerResponse
import com.ixnefen.mobicare.utils.pojoitem_main
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Response

class  DoctorsListPatientSide : AppCompatActivity(), patientSideDoctorsListAdaptor.CallListner {

    var doctorAdaptor: patientSideDoctorsListAdaptor? = null
    /**
     * Used when the launching intent has no "appointmentType" extra.
     */
    var appointmentType:String="2"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_doctors_list_patient_side)



        var intent=getIntent()

        if(intent!=null) {

            if (intent.getStringExtra("appointmentType") != null) {
                appointmentType = intent.getStringExtra("appointmentType")!!.toString()
            }
        }

        var recycler_view=findViewById<RecyclerView>(R.id.recycler_view)

        recycler_view.setLayoutManager(LinearLayoutManager(this))



        getDoctors()


        findViewById<EditText>(R.id.searchview).addTextChangedListener(object : TextWatcher{
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The adaptor is only created after a response with a non-empty list. Until then,
                // typing here throws.
                doctorAdaptor!!.filter.filter(s.toString())
            }

            override fun afterTextChanged(s: Editable) {


            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {


            }

        })

    }



    fun getDoctors(){

            // The request runs asynchronously. Retrofit delivers its callbacks on the main thread,
            // so the views can be updated directly.
            RetroClient.getApiService(this).getDoctors_list_for_patient_search("1")
                .enqueue(object : retrofit2.Callback<ServerResponse> {
                    override fun onResponse(
                        call: Call<ServerResponse?>,
                        response: Response<ServerResponse?>
                    ) {

                        // For a non-2xx response, the current list is left unchanged.
                        if (response.isSuccessful) {

                            response!!.body()
                            val o: ServerResponse? = response.body()
                            // A successful response with no body throws here.
                            if (o!!.datalist1.isEmpty()) {
                                getDoctor.recyclerView.adapter = null
                            } else {
                                doctorAdaptor = patientSideDoctorsListAdaptor(
                                    this@DoctorsListPatientSide,
                                    response.body()!!.datalist1,
                                    appointmentType,
                                    this@DoctorsListPatientSide
                                )

                                findViewById<RecyclerView>(R.id.recycler_view).adapter =
                                    doctorAdaptor



                                // Scrolls back to the first doctor whenever a new adaptor replaces
                                // the list.
                                findViewById<RecyclerView>(R.id.recycler_view).smoothScrollToPosition(
                                    0
                                )
                            }
                        }
                    }

                    override fun onFailure(call: Call<ServerResponse>, t: Throwable) {
                        if (t is SocketTimeoutException || t is UnknownHostException) {

                        }
                    }

                })


    }

    override fun onViewCallOptions(item: pojoitem_main, calltype: String) {
        TODO("Not yet implemented")
    }


}
