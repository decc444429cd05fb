/*
 * Shows the signed-in user's facilities in a vertical list fetched from the server by user id.
 * onCreate sets the layout and back button, then init configures the RecyclerView and sends one
 * asynchronous request. The Retrofit callback either shows an empty message through the
 * DatalistValidator or builds a new payfacilitiesAdaptor over the returned list and attaches it.
 * The adaptor and facility list are static, so every instance of this activity in the process
 * shares them.
 */
package com.ixnefen.mobicare.activities.doctor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnefen.mobicare.R;
import com.ixnefen.mobicare.adapters.payfacilitiesAdaptor;
import com.ixnefen.mobicare.utils.DatalistValidator;
import com.ixnefen.mobicare.utils.RetroClient;
import com.ixnefen.mobicare.utils.ServerResponse;
import com.ixnefen.mobicare.utils.SessionManager;
import com.ixnefen.mobicare.utils.pojocontitem_main;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class paymentmethods extends AppCompatActivity implements payfacilitiesAdaptor.getFaciltyDoctorsListner {

    private RecyclerView recyclerView;
    /**
     * Shared by every instance; init attaches its current value, which is the adaptor from the
     * last successful load, or null before any load.
     */
    static payfacilitiesAdaptor adaptor;
    /**
     * Replaced rather than filled by each non-empty response, so afterwards it refers to the list
     * object from the server's response.
     */
    static ArrayList<pojocontitem_main> facility = new ArrayList<>();
    View view;
    DatalistValidator datalistValidator;

    private SessionManager session;
    String phn,accnames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_paymentmethods);

        session=new SessionManager(getApplicationContext());


        // Runs the default back handling and then finish, so this screen closes either way.
        findViewById(R.id.back).setOnClickListener((v) -> {
            onBackPressed();
            finish();
        });
        init();
    }

    private void init(){

        view = findViewById(R.id.container);
        datalistValidator = new DatalistValidator(view);
        recyclerView = findViewById(R.id.listview);

        // Vertical list; setHasFixedSize lets the RecyclerView skip re-measuring itself when the
        // adapter contents change.
        RecyclerView.LayoutManager recyclerViewLayoutManager = new LinearLayoutManager(paymentmethods.this);
        recyclerView.setLayoutManager(recyclerViewLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.smoothScrollToPosition(0);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(adaptor);

        // Empties the shared list before the request is sent, so no rows from an earlier load
        // remain in it while waiting.
        facility.clear();
        getFacilityList(paymentmethods.this);
    }






    @SuppressLint("NotifyDataSetChanged")
    public void getFacilityList(final Activity context) {
        // The request carries only the session's user id; enqueue runs it in the background and
        // delivers the callback later.
        Call<ServerResponse> req = RetroClient.getApiService(context).getmyfacility(session.userid());
        req.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(@NonNull Call<ServerResponse> call, @NonNull Response<ServerResponse> response) {
                // A non-successful HTTP response changes nothing on screen; a successful one calls
                // the validator's success step and then shows either the empty message or the
                // list.
                if (response.isSuccessful()){
                    datalistValidator.Datalist_SuccessResult();
                    if (response.body().getFacilitylist().isEmpty()){
                        datalistValidator.DatalistEmpty("No Facilities Available");
                    }else {
                        facility = response.body().getFacilitylist();
                        // A new adaptor is built on every non-empty load, with this activity as
                        // its item listener, and is stored in the static field.
                        adaptor = new payfacilitiesAdaptor(context, facility, paymentmethods.this);
                        recyclerView.setAdapter(adaptor);
                        recyclerView.smoothScrollToPosition(0);
                    }
                }
            }
            @Override
            public void onFailure(@NonNull Call<ServerResponse> call, @NonNull Throwable t) {
                // Only timeouts and unknown hosts give feedback, through the validator's static
                // methods; other failure types are ignored.
                if (t instanceof SocketTimeoutException) {
                    DatalistValidator.Datalist_TimeOut();
                } else if (t instanceof UnknownHostException) {
                    DatalistValidator.Datalist_NoNetworkConnection();
                }
            }
        });
    }

    @Override
    public void onViewDetails(pojocontitem_main item) {
    }
}
