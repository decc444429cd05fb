/*
 * Shows the signed-in user's transactions in a vertical list fetched from the server. onCreate
 * sets the layout, creates the session and wires the back button, then init prepares the
 * RecyclerView, empties the shared list and starts an asynchronous request keyed by the session's
 * user id. On a successful, non-empty reply the static list and adapter are replaced and attached.
 * An empty reply goes to DatalistValidator with a message, and timeouts and unknown-host failures
 * go to its static methods.
 */
package com.ixnefen.mobicare.activities.doctor;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnefen.mobicare.R;
import com.ixnefen.mobicare.adapters.paymentAdaptor;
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

public class transactions extends AppCompatActivity {
    private RecyclerView recyclerView;
    /**
     * The payments list is static, so it outlives this activity and is shared with any later
     * instance.
     */
    View view;static ArrayList<pojocontitem_main> payments = new ArrayList<>();
    DatalistValidator datalistValidator;
    /**
     * The adaptor is static and starts as null, so the first setAdapter in init attaches null, or
     * whatever adapter an earlier instance left behind, until a fetch replaces it.
     */
    static paymentAdaptor adaptor;
    private SessionManager session;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transactions);
         session = new SessionManager(getApplicationContext());

        findViewById(R.id.iv_back).setOnClickListener(v ->
        {
            // onBackPressed normally finishes the activity already, and finish is called again
            // after it.
            onBackPressed();
            finish();
        });
        init();

    }


    private void init() {

        view = findViewById(R.id.container);
        datalistValidator =new DatalistValidator (view);
        recyclerView =findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        recyclerView.smoothScrollToPosition(0);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(adaptor);
        // payments is static and shared by every instance of this screen, so it is emptied before
        // each fetch.
        payments.clear();
        getTransactions(transactions.this);
    }
    public void getTransactions(final Activity context)
    {
        // The server is asked for the transactions of the user id stored in the session, and the
        // result arrives later on the callback.
        Call<ServerResponse> call = RetroClient.getApiService(context).gettransactions(session.userid());
        call.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                // A non-successful HTTP status skips everything below, so the screen keeps its
                // previous state.
                if (response.isSuccessful())
                {
                    datalistValidator.Datalist_SuccessResult();
                    if (response.body().getDatalist().isEmpty()) {
                        datalistValidator.DatalistEmpty("No Facilities Available");
                    }
                    else
                    {
                        // The static reference is replaced by the response's list rather than
                        // filled in place.
                        payments = response.body().getDatalist();
                        adaptor = new paymentAdaptor(context ,payments);
                        recyclerView.setAdapter(adaptor);
                        recyclerView.smoothScrollToPosition(0);
                    }
                }
            }
            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                // Failures other than a timeout or an unknown host fall through both checks and
                // show nothing.
                if (t instanceof SocketTimeoutException){
                    DatalistValidator.Datalist_TimeOut();
                } else if (t instanceof UnknownHostException){
                    DatalistValidator.Datalist_NoNetworkConnection();
                }
            }
        });


    }

}
