/*
 * Shows a list of insurance companies. init installs an empty adapter on the static recyclerView,
 * then requests the list with a fixed type ID of "1". A successful non-empty response replaces
 * homeitems and installs a new adapter. An empty result or a failure leaves the empty list on
 * screen. The back button calls onBackPressed and then finish.
 */
package com.ixnefen.mobicare.activities.patient;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnefen.mobicare.R;
import com.ixnefen.mobicare.adapters.InsuranceAdaptor;
import com.ixnefen.mobicare.utils.RetroClient;
import com.ixnefen.mobicare.utils.ServerResponse;
import com.ixnefen.mobicare.utils.pojocontitem_main;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class insuranceList extends AppCompatActivity {

    /**
     * Static, so these are shared across instances of the screen; init resets the list each time
     * it runs.
     */
    static ArrayList<pojocontitem_main> homeitems = new ArrayList<>();
    static RecyclerView recyclerView;
    static InsuranceAdaptor adaptor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insurance_list);

        findViewById(R.id.btnback).setOnClickListener(v -> {

            onBackPressed();
            finish();

        });

        init();
    }


    private void init() {
        homeitems = new ArrayList<>();
        recyclerView = findViewById(R.id.show_doctors);

        adaptor = new InsuranceAdaptor(this, homeitems);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        recyclerView.smoothScrollToPosition(0);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(adaptor);

        homeitems.clear();
        insuranceCompanyList(this);
    }


    public void insuranceCompanyList(final Activity context) {

        // A constant request value; this screen always asks for type "1".
        String typeId = "1";

        Call<ServerResponse> call = RetroClient.getApiService(context).getInsurancelist(typeId);
        call.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {

                if (response.isSuccessful()) {

                    // An empty result changes nothing, so the initial empty adapter stays.
                    if (response.body().getDatalist().isEmpty()) {

                    } else {

                        homeitems = response.body().getDatalist();
                        // This local adapter hides the static field, which keeps the initial empty
                        // adapter.
                        InsuranceAdaptor adaptor = new InsuranceAdaptor(context, homeitems);
                        recyclerView.setAdapter(adaptor);

                        recyclerView.smoothScrollToPosition(0);


                    }
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                // Both failure branches are empty, so errors leave the empty list shown.
                if (t instanceof SocketTimeoutException) {
                } else if (t instanceof UnknownHostException) {

                }
            }
        });
    }
}
