/*
 * Shows a list of facilities by name; tapping a row opens a dialog with that facility's mobile
 * money account name and number, taken from getItem9 and getItem10. The dialog is kept in the
 * alertDialog field so that AddMethod can dismiss it. AddMethod posts a facility id through
 * Retrofit, then hides determinateBar and reports the outcome with a Banner on the given view when
 * the request ends.
 */
package com.ixnefen.mobicare.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnefen.mobicare.R;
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

public class payfacilitiesAdaptor extends RecyclerView.Adapter<payfacilitiesAdaptor.itemViewHolder> {

    public interface getFaciltyDoctorsListner {
        void onViewDetails(pojocontitem_main facility);
    }

    /**
     * Static, so all instances share one listener and each constructor call replaces it.
     */
    static getFaciltyDoctorsListner listener;

    Activity activity;
    public ArrayList<pojocontitem_main> facilities;
    ProgressBar determinateBar;
    /**
     * Holds the most recently shown dialog; each paymethod call overwrites it, and AddMethod's
     * callbacks dismiss whichever dialog is stored when they run.
     */
    AlertDialog alertDialog;
    /**
     * Regular expression matching one or more leading zeros.
     */
    String strPattern = "^0+";

    public payfacilitiesAdaptor(Activity activity, ArrayList<pojocontitem_main> facilities, getFaciltyDoctorsListner listener) {
        this.activity = activity;
        this.facilities = facilities;
        this.listener = listener;
    }

    @Override
    public itemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_paymentfacility, parent, false);
        return new itemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final itemViewHolder holder, int position) {
        final pojocontitem_main item = facilities.get(position);
        holder.name.setText(item.getItem2());

    }

    @Override
    public int getItemCount() {
        return facilities != null ? facilities.size() : 0;
    }

    public class itemViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView status;
        public RecyclerView weekdays;
        public LinearLayout item4,item6;
        public TextView count;


        public itemViewHolder(View itemView) {
            super(itemView);
            name=itemView.findViewById(R.id.item1);
            itemView.setOnClickListener(v -> {
                int pos = getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {

                    pojocontitem_main item = facilities.get(pos);
                    // The facility is read at click time from the current position, so a list
                    // changed after binding still gives the current item.
                    paymethod(v,item);

                }
            });

        }
    }

    private void paymethod(View view, pojocontitem_main item) {
        // attachToRoot is false, so viewGroup only supplies layout parameters; builder.setView
        // attaches the inflated view.
        ViewGroup viewGroup = view.findViewById(android.R.id.content);
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_paymethods, viewGroup, false);
        TextView heading=dialogView.findViewById(R.id.title);
        TextView accountname=dialogView.findViewById(R.id.accountname);
        TextView accountnumber=dialogView.findViewById(R.id.accountnumber);

        heading.setText(""+item.getItem2()+" Mobile Money Account Details");
        accountname.setText(item.getItem9());
        accountnumber.setText(item.getItem10());
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogView);
        alertDialog = builder.create();
        // A transparent background inset by 20 pixels keeps the layout's own shape visible, with a
        // margin around it.
        alertDialog.getWindow().setBackgroundDrawable(new InsetDrawable(new ColorDrawable(Color.TRANSPARENT),20));
        alertDialog.show();
    }
    /**
     * Sends fid to the addmethod endpoint asynchronously; Retrofit on Android delivers both
     * callbacks on the main thread, so they can touch views directly. determinateBar and
     * alertDialog must already be set when the reply arrives, since every handled branch hides the
     * bar and dismisses the dialog.
     */
    private void AddMethod(String fid,View v) {
        SessionManager session = new SessionManager(activity);
        Call<ServerResponse> callbacks = RetroClient.getApiService(activity).addmethod(fid);
        callbacks.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, retrofit2.Response<ServerResponse> response) {
                // isSuccessful covers HTTP 2xx statuses; the body's result string then picks the
                // banner: exactly "failed" shows a warning, and any other value shows success.
                if (response.isSuccessful()) {
                    determinateBar.setVisibility(View.GONE);
                    alertDialog.dismiss();
                    String messages = response.body().getResult();
                    if (messages.equals("failed")) {
                        Banner.make(v, activity, Banner.WARNING, "Adding Failed, Try Later.", Banner.TOP,4000).show();
                    } else {
                        Banner.make(v, activity, Banner.SUCCESS, "Payment Account Added.", Banner.TOP,4000).show();
                    }
                } else {
                    // For a non-2xx status, the error banner stays for 2 seconds rather than the 4
                    // used elsewhere.
                    determinateBar.setVisibility(View.GONE);
                    alertDialog.dismiss();
                    Banner.make(v, activity, Banner.ERROR, "Sending failed, try again.", Banner.TOP,2000).show();
                }
            }
            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                // Only timeouts and unknown-host errors are matched; any other Throwable leaves
                // the dialog open and shows no banner.
                if (t instanceof SocketTimeoutException) {
                    alertDialog.dismiss();
                    determinateBar.setVisibility(View.GONE);
                    Banner.make(v, activity, Banner.ERROR, "Connectivity Failure", Banner.TOP,4000).show();
                } else if (t instanceof UnknownHostException) {
                    alertDialog.dismiss();
                    determinateBar.setVisibility(View.GONE);
                    Banner.make(v, activity, Banner.WARNING, "No Network Connection", Banner.TOP,4000).show();
                }
            }
        });
    }

}
