/*
 * Shows the user's appointments fetched with the 2 prefix in a plain list, with no
 * pull-to-refresh, and shows frame_layout when the list is empty. init fetches through
 * getPendingList, which installs a new myCancelledAppointmentsAdaptor with this fragment in all
 * four callback slots; those callbacks have empty bodies here. onGetPendingDetails is the only
 * path to confirmNow and cancelNow: it opens the confirm-or-cancel dialog, and a success reloads
 * through init.
 */
package com.ixnefen.mobicare.activities.patient;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.ixnefen.mobicare.R;
import com.ixnefen.mobicare.adapters.myCancelledAppointmentsAdaptor;
import com.ixnefen.mobicare.adapters.pendingAdaptor;
import com.ixnefen.mobicare.utils.Banner;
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

/**
 * The cancelled-list adapter callbacks have empty bodies, so call, rate, change-time and cancel
 * actions from its rows do nothing in this fragment.
 */
public class RejectedFragment extends Fragment implements pendingAdaptor.getPendingListner, myCancelledAppointmentsAdaptor.CallListner, myCancelledAppointmentsAdaptor.Changetime, myCancelledAppointmentsAdaptor.RateNow,myCancelledAppointmentsAdaptor.CancelAppointmentPatientSide {

    /**
     * Static and shared by all instances; init resets it and a non-empty response replaces it.
     */
    static ArrayList<pojocontitem_main> patientitem = new ArrayList<>();

    AlertDialog alertDialog;

    View v;

    private RecyclerView recyclerView;
    private SessionManager session;
    FrameLayout frameLayout;

    public RejectedFragment() {

    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_rejected, container, false);
        recyclerView = v.findViewById(R.id.recycler_view);
        // The heading is set in code, replacing any text section_label has in the layout.
        TextView textView = v.findViewById(R.id.section_label);
        textView.setText("Cancelled Appointments");
        frameLayout = v.findViewById(R.id.frame_layout);
        // session must exist before init, because getPendingList reads session.userid().
        session = new SessionManager(getActivity());


        init();


        return v;
    }


    /**
     * No adapter is set here, so the rows from the previous load stay until the response installs
     * a new adapter or clears it.
     */
    private void init() {


        // A new list is made before clearing, so a list an earlier adapter still holds is not
        // emptied.
        patientitem = new ArrayList<>();
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        recyclerView.smoothScrollToPosition(0);
        recyclerView.setNestedScrollingEnabled(false);
        patientitem.clear();
        getPendingList(getActivity());

    }

    /**
     * Inflates dialog_confirm_schedule and wires it. radio1 confirms at once and closes the
     * dialog, radio2 reveals the reason field, and OK sends the cancel only while radio2 is
     * checked. The dialog is kept in alertDialog so the listeners can dismiss it.
     */
    private void confirmOptions(View v, String appointmentId) {
        ViewGroup viewGroup = v.findViewById(android.R.id.content);

        //then we will inflate the custom alert dialog xml that we created
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_confirm_schedule, viewGroup, false);

        RadioButton radioButton = dialogView.findViewById(R.id.radio1);
        RadioButton radioButton2 = dialogView.findViewById(R.id.radio2);
        LinearLayout linearLayout = dialogView.findViewById(R.id.sub_view);
        MaterialButton materialButton = dialogView.findViewById(R.id.Ok);
        EditText editText = dialogView.findViewById(R.id.edit_text);


        //Now we need an Alert Dialog Builder
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

//now we set the custom view dialog view to the alert dialog builder
        builder.setView(dialogView);

//now we initialize the alert dialog we created in the class variables
        alertDialog = builder.create();

        radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linearLayout.setVisibility(View.GONE);
                confirmNow(getActivity(), appointmentId);
                alertDialog.dismiss();
            }
        });
        radioButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((radioButton2.isChecked())) {
                    linearLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        materialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((radioButton2.isChecked())) {
                    // Id 15 with reason "Too late" gives 15?::?Too late; an empty field gives
                    // 15?::?.
                    cancelNow(getActivity(), appointmentId + "?::?" + editText.getText());
                    alertDialog.dismiss();
                }
            }
        });

        //next to remove background of alertdialog we use
        ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
        //and we finally add that color drawable to alertdialog window
        InsetDrawable insetDrawable = new InsetDrawable(colorDrawable, 20);
        // The transparent inset background leaves only the inflated layout visible, inset 20
        // pixels from the window edges.
        alertDialog.getWindow().setBackgroundDrawable(insetDrawable);

        alertDialog.show();

    }

    /**
     * The same request as the pending list, but keyed 2?::? plus the user id, so user 42 sends
     * 2?::?42.
     */
    public void getPendingList(Activity activity) {


        Call<ServerResponse> call = RetroClient.getApiService(activity).getMyAppointments("2?::?" + session.userid());
        call.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                // A non-success HTTP status changes nothing on screen.
                if (response.isSuccessful()) {
                    // An empty list reveals frame_layout and removes the previous rows.
                    if (response.body().getDatalist().isEmpty()) {
                        frameLayout.setVisibility(View.VISIBLE);
                        recyclerView.setAdapter(null);
                    } else {
                        frameLayout.setVisibility(View.GONE);

                        patientitem = response.body().getDatalist();
                        myCancelledAppointmentsAdaptor adaptor;
                        // All four callback slots receive this fragment.
                        adaptor = new myCancelledAppointmentsAdaptor(activity, patientitem, RejectedFragment.this, RejectedFragment.this, RejectedFragment.this, RejectedFragment.this);
                        recyclerView.setAdapter(adaptor);
                        recyclerView.smoothScrollToPosition(0);

                    }

                }
            }

            // A failure of any type leaves the list and frame_layout unchanged.
            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                if (t instanceof SocketTimeoutException) {
                } else if (t instanceof UnknownHostException) {

                }

            }
        });

    }

    /**
     * Sends the bare appointment id to the confirm endpoint; a timeout or unknown-host failure
     * shows an info banner.
     */
    public void confirmNow(Activity activity, String appid) {


        Call<ServerResponse> call = RetroClient.getApiService(activity).confirmappointment(appid);
        call.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                // A success banner and a reload follow only when register equals "success" and
                // the screen has not been left meanwhile.
                if (getView() != null && response.isSuccessful() && response.body().getRegister().equals("success")) {
                    Banner.make(getView(), getActivity(), Banner.SUCCESS, "Appointment Confirmed, Patient will be notified.", Banner.TOP, 4000).show();
                    init();

                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                if (t instanceof SocketTimeoutException) {
                    Banner.make(getView(), getActivity(), Banner.INFO, "Connectivity Failure", Banner.TOP).show();

                } else if (t instanceof UnknownHostException) {
                    Banner.make(getView(), getActivity(), Banner.INFO, "No Network Connection", Banner.TOP).show();

                }
            }
        });

    }

    /**
     * Sends the id-and-reason payload from the dialog. A success register value, while the view
     * still exists, shows a banner and reloads.
     */
    public void cancelNow(Activity activity, String appid) {


        Call<ServerResponse> call = RetroClient.getApiService(activity).cancelappointment(appid);
        call.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                if (getView() != null && response.isSuccessful() && response.body().getRegister().equals("success")) {
                    Banner.make(getView(), getActivity(), Banner.SUCCESS, "Appointment cancelled, Patient will be notified.", Banner.TOP, 4000).show();
                    init();

                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                if (t instanceof SocketTimeoutException) {
                    Banner.make(getView(), getActivity(), Banner.INFO, "Connectivity Failure", Banner.TOP).show();

                } else if (t instanceof UnknownHostException) {
                    Banner.make(getView(), getActivity(), Banner.INFO, "No Network Connection", Banner.TOP).show();

                }
            }
        });

    }


    /**
     * item5 of the row is the appointment id handed to the dialog.
     */
    @Override
    public void onGetPendingDetails(pojocontitem_main appointment, String id) {
        String appointmentId = appointment.getItem5();
        confirmOptions(getView(), appointmentId);
    }

    @Override
    public void onViewCallOptions(pojocontitem_main appointment, String flag, String cv) {

    }

    @Override
    public void onCancelAppointmentPatientSide() {

    }

    @Override
    public void onPatientrate(pojocontitem_main appointment) {

    }

    @Override
    public void onChangeTime(pojocontitem_main appointment, String pid) {

    }
}
