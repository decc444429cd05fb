/*
 * Shows the districts fetched from the server for the page passed in the "page" extra, with a
 * search box that narrows the list as the user types. The request starts in onCreate. Its callback
 * hides the spinner and, on a successful response with a data list, builds the adapter that the
 * search box then filters. The back button only finishes the screen.
 */
package com.ixnefen.mobicare.activities

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixnefen.mobicare.R
import com.ixnefen.mobicare.adapters.districtAdaptor
import com.ixnefen.mobicare.utils.RetroClient
import com.ixnefen.mobicare.utils.ServerResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class Districts : AppCompatActivity() {
    /**
     * Null until the response arrives, so searching before then does nothing.
     */
    var districtAdaptor: districtAdaptor? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_districts)

        findViewById<View>(R.id.back).setOnClickListener { finish() }
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        val progressBar = findViewById<ProgressBar>(R.id.pb)
        recyclerView.layoutManager = LinearLayoutManager(this)

        findViewById<EditText>(R.id.searchview).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Each keystroke passes the whole current text, not just the change.
                districtAdaptor?.filter?.filter(s.toString())
            }

            override fun afterTextChanged(s: Editable) {}
        })

        // Without a "page" extra the first page, "1", is requested.
        RetroClient.getApiService(this).getdistricts(intent.getStringExtra("page") ?: "1")
            .enqueue(object : Callback<ServerResponse> {
                override fun onResponse(call: Call<ServerResponse>, response: Response<ServerResponse>) {
                    progressBar.visibility = View.GONE
                    val items = response.body()?.datalist
                    // An error status or a body without a list leaves the recycler with no adapter
                    // and no message, as does a failed request.
                    if (response.isSuccessful && items != null) {
                        districtAdaptor = districtAdaptor(this@Districts, items)
                        recyclerView.adapter = districtAdaptor
                    }
                }

                override fun onFailure(call: Call<ServerResponse>, t: Throwable) {
                    progressBar.visibility = View.GONE
                }
            })
    }
}
