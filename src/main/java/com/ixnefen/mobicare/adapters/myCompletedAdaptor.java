/*
 * Shows a patient's appointments and decides, from status codes on each item, the status label,
 * its colour and which buttons appear, such as edit-time, pay, rate or a star rating. Buttons
 * either report the appointment to the call or rating listener, open a chat, open a time picker,
 * or open a payment dialog. The time picker formats the chosen time and posts it with changeTime.
 * The payment dialog builds a "?::?"-separated request that loadCredits posts. Fields such as
 * alertDialog, determinateBar, choice, mHour and mMinute are shared between each dialog and its
 * network callbacks. The listener fields are static, so the last constructor call sets them for
 * every instance.
 */
package com.ixnefen.mobicare.adapters;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.hbb20.CountryCodePicker;
import com.ixnefen.mobicare.R;
import com.ixnefen.mobicare.fchat.MessageActivity;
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

public class myCompletedAdaptor extends RecyclerView.Adapter<myCompletedAdaptor.itemViewHolder>{

    /**
     * strPattern matches the leading zeros of the typed number, and choice holds "1" when the
     * consultation fee is included or "0" when it is not. appointmenttime keeps the last time
     * picked.
     */
    String strPattern = "^0+", choice = "0", appointmenttime;
    /**
     * Points at the progress bar of the most recently opened payment dialog; the loadCredits
     * callbacks hide that one.
     */
    ProgressBar determinateBar;
    /**
     * Both start at 0, so the first picker opens at 12:00 AM. Later pickers, for any row, open at
     * the last time chosen.
     */
    private int mHour,mMinute;
    public ArrayList<pojocontitem_main> appointments;
    AlertDialog alertDialog;
    Activity activity;



    /**
     * The listeners go into static fields, so constructing another adapter replaces them for this
     * one as well.
     */
    public myCompletedAdaptor(Activity activity, ArrayList<pojocontitem_main> appointments, CallListner listener, Changetime changeonlinelistener,RateNow ratedoctor) {
        this.activity = activity;
        this.appointments = appointments;
        calllistener=listener;
        changetimelistener=changeonlinelistener;
        ratelistener=ratedoctor;
    }


    @NonNull
    @Override
    public itemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_myappointments,parent,false);
        return new itemViewHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull itemViewHolder holder, int position) {

        pojocontitem_main model= appointments.get(position);

        String appointstatus = "";

        // item1 is shown after a "Booked: " prefix, and item2 goes to the second text view.
        holder.name.setText("Booked: "+model.getItem1());
        holder.count.setText(model.getItem2());
        // A reused holder may still show another row's buttons, date and colour, so each bind
        // starts from the layout's state.
        holder.edittime.setVisibility(View.GONE);
        holder.item6.setVisibility(View.GONE);
        holder.ratingButton.setVisibility(View.GONE);
        holder.ratingBar.setVisibility(View.GONE);
        holder.revwdate.setVisibility(View.GONE);
        holder.address.setTextColor(activity.getResources().getColor(R.color.black));
        // item3 is the appointment state: "0" Pending, "1" Confirmed, "2" Cancelled, "3"
        // Completed. Any other value leaves the label empty unless the payment block below sets
        // it.
        if(model.getItem3().equals("0")){

            appointstatus = "Pending";

        }


        if(model.getItem3().equals("1")){

            holder.edittime.setVisibility(View.VISIBLE);
            appointstatus = "Confirmed";

        }

        if(model.getItem3().equals("2")){

            appointstatus = "Cancelled (Tap)";

        }

        if(model.getItem3().equals("3")){

            // item12 "0" means not yet rated, so the rate button shows. Otherwise the five-star
            // bar shows item15, or 0 when item15 is null; item15 must parse as a float.
            if(model.getItem12().equals("0")){

                holder.ratingButton.setVisibility(View.VISIBLE);

            }else{

                holder.ratingBar.setVisibility(View.VISIBLE);
                holder.ratingBar.setNumStars(5);
                if(model.getItem15()==null){

                    holder.ratingBar.setRating(Float.parseFloat("0"));

                }else{

                    holder.ratingBar.setRating(Float.parseFloat(model.getItem15()));

                }

            }

            appointstatus = "Completed";

        }


        // This block runs after the item3 checks and replaces their label. With item3 "1", item16
        // "2", item17 "0" and item10 "10:30 AM", the label becomes "See Me At 10:30 AM" over
        // "Awaiting For Payment", and both edit-time and pay buttons show. Any item17 other than
        // "0" or "1" keeps the item3 label.
        if(model.getItem16().equals("2")){

            if(model.getItem17().equals("0")){

                appointstatus = "See Me At "+model.getItem10()+"\nAwaiting For Payment";
                holder.item6.setVisibility(View.VISIBLE);
            }

            if(model.getItem17().equals("1")){

                appointstatus = "See Me At "+model.getItem10()+"\nPayment Confirmed";
                holder.address.setTextColor(activity.getResources().getColor(R.color.colorSuccess));
                holder.item6.setVisibility(View.GONE);

            }


        }


        // The review date shows only when item22 is non-null; otherwise it stays hidden from the
        // reset above.
        if(model.getItem22()!=null){

            holder.revwdate.setVisibility(View.VISIBLE);
            holder.revwdate.setText("Review Date: "+model.getItem22());

        }

        // These colour checks come after the payment block, so for cancelled or completed items
        // they override the payment-confirmed green.
        if(model.getItem3().equals("2")){

            holder.address.setTextColor(activity.getResources().getColor(R.color.colorSchu));

        }


        if(model.getItem3().equals("3")){

            holder.address.setTextColor(activity.getResources().getColor(R.color.medium_turquoise));

        }

        holder.address.setText(appointstatus);
        // The listener is set on every bind and holds this bind's model. A tap only opens a dialog
        // for cancelled items, showing item6 as the reason.
        holder.address.setOnClickListener(view ->{

            if(model.getItem3().equals("2")){

                viewReason(view, model.getItem6());

            }

        });
        // The pay button is bound again on each bind, so the dialog always shows the row currently
        // displayed.
        holder.item6.setOnClickListener(v -> {

            loadDialog(v, model);

        });




    }


    @Override
    public int getItemCount() {

        return appointments !=null?appointments.size():0;
    }


    public class itemViewHolder extends RecyclerView.ViewHolder{

        public TextView name,count,address,revwdate;
        public LinearLayout detailsLayout,videocall,audiocall,item4,item5;
        public MaterialButton item6, ratingButton, edittime;
        public RatingBar ratingBar;


        public itemViewHolder(@NonNull View itemView) {
            super(itemView);
            name=itemView.findViewById(R.id.facility);
            count=itemView.findViewById(R.id.doctorname);
            address=itemView.findViewById(R.id.address);
            edittime=itemView.findViewById(R.id.edittime);
            ratingBar=itemView.findViewById(R.id.ratingBar);
            detailsLayout=itemView.findViewById(R.id.detailsLayout);
            videocall=itemView.findViewById(R.id.videocall);
            audiocall=itemView.findViewById(R.id.audiocall);
            item4=itemView.findViewById(R.id.item4);
            item5=itemView.findViewById(R.id.item5);
            item6=itemView.findViewById(R.id.item6);
            ratingButton=itemView.findViewById(R.id.ratingButton);
            ratingButton=itemView.findViewById(R.id.ratingButton);
            revwdate=itemView.findViewById(R.id.reviewdate);


            // Tapping the row collapses the details section, and the item4 handler below expands
            // it.
            itemView.setOnClickListener(v -> {

                detailsLayout.setVisibility(View.GONE);
            });


            audiocall.setOnClickListener(v -> {

                int pos = getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    pojocontitem_main item = appointments.get(pos);

                    // The audio button passes call type "1" and the video button "2", both with
                    // action "0".
                    calllistener.onViewCallOptions(item, "1", "0");


                }

            });

            videocall.setOnClickListener(v -> {

                int pos = getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    pojocontitem_main item = appointments.get(pos);

                    calllistener.onViewCallOptions(item, "2", "0");


                }

            });

            item4.setOnClickListener(v -> {

                int pos = getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {

                    detailsLayout.setVisibility(View.VISIBLE);


                }

            });

            edittime.setOnClickListener(v -> {

                int pos = getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    pojocontitem_main item = appointments.get(pos);

                    // item13 becomes the picker's appointment id and ends up first in the
                    // change-time request.
                    show_Timepicker(item.getItem13(), v);


                }

            });


            item5.setOnClickListener(v -> {

                int pos = getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    pojocontitem_main item = appointments.get(pos);

                    // Opens the chat screen with item7 as the "userid" extra.
                    Intent intent =new Intent(activity, MessageActivity.class);
                    intent.putExtra("userid", item.getItem7());
                    activity.startActivity(intent);


                }

            });



            ratingButton.setOnClickListener(v ->{

                int pos=getAdapterPosition();

                if(pos != RecyclerView.NO_POSITION){

                    pojocontitem_main item = appointments.get(pos);
                    ratelistener.onPatientrate(item);

                }

            });




        }
    }


    static CallListner calllistener;
    static Changetime changetimelistener;
    static RateNow ratelistener;


    public interface CallListner{

        void onViewCallOptions(pojocontitem_main item, String calltype, String action);

    }

    public interface Changetime{

        void onChangeTime(pojocontitem_main item, String appointmentid);

    }

    public interface RateNow{


        void onPatientrate(pojocontitem_main item);

    }



    /**
     * Shows item6 text in a dialog. The dialog is a local variable, so it leaves the alertDialog
     * field used by the payment flow untouched. The view is inflated without attaching, so the
     * dialog alone hosts it.
     */
    private void viewReason(View v, String reason){

        ViewGroup viewGroup = v.findViewById(android.R.id.content);
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_reason, viewGroup, false);


        TextView notes= dialogView.findViewById(R.id.notes);
        MaterialButton exit= dialogView.findViewById(R.id.item6);

        notes.setText(reason);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogView);
        final AlertDialog alertDialog = builder.create();

        ColorDrawable back = new ColorDrawable(Color.TRANSPARENT);
        // The transparent inset leaves a 20-pixel clear margin around the dialog's own layout.
        InsetDrawable inset = new InsetDrawable(back, 20);
        alertDialog.getWindow().setBackgroundDrawable(inset);

        alertDialog.show();

        exit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                alertDialog.dismiss();

            }
        });



    }


    /**
     * Opens the payment dialog for one appointment, showing the price (item18), the consultation
     * fee (item19) and the account name (item20).
     */
    private void loadDialog(View v, pojocontitem_main model){

        ViewGroup viewGroup = v.findViewById(android.R.id.content);
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_loadcash, viewGroup, false);


        EditText phone= dialogView.findViewById(R.id.phone);
        CountryCodePicker ccp=  dialogView.findViewById(R.id.ccp);
        MaterialButton login=  dialogView.findViewById(R.id.login);
        TextView amountview=  dialogView.findViewById(R.id.amount);
        TextView accountname=  dialogView.findViewById(R.id.accountnames);
        TextView consultationview=  dialogView.findViewById(R.id.consultation);
        CheckBox terms=  dialogView.findViewById(R.id.terms);
        determinateBar= dialogView.findViewById(R.id.determinateBar);

        // Both fees must be integer strings for parseInt, and they are shown with grouping, so
        // "50000" displays as "Ugx 50,000" followed by a newline.
        String amount = "Ugx " + String.format("%,d\n",Integer.parseInt(model.getItem18()));
        String consultation = "Ugx " + String.format("%,d\n",Integer.parseInt(model.getItem19()));


        amountview.setText(amount);
        consultationview.setText(consultation);
        accountname.setText(model.getItem20());

        // choice is an adapter field, so each dialog sets it back to match its unticked box.
        choice = "0";
        // Ticking reveals lay4 and sets choice to "1"; unticking hides it and sets choice back to
        // "0".
        terms.setOnClickListener(v1 -> {

            if(terms.isChecked()){

                choice = "1";

                dialogView.findViewById(R.id.lay4).setVisibility(View.VISIBLE);

            }else{

                dialogView.findViewById(R.id.lay4).setVisibility(View.GONE);
                choice = "0";

            }
        });



        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogView);


        login.setOnClickListener(view ->{

            // The amount is item18 alone, or item18 plus item19 when the box is ticked. For
            // example, 50000 plus 20000 gives "70000".
            String loadamount = model.getItem18();

            if(terms.isChecked()){

                int priceamount = Integer.parseInt(model.getItem18());
                int consultamount = Integer.parseInt(model.getItem19());
                loadamount = String.valueOf(priceamount+consultamount);

            }


            String phonenumber = phone.getText().toString(), separator = "?::?";

            // country code followed by the number without its leading zeros
            String loadphone = ccp.getSelectedCountryCode() + phonenumber.replaceAll(strPattern, "");

            // The phone check runs before the amount check, so only one warning appears per tap.
            // The dialog stays open on either warning.
            if (phonenumber.isEmpty()) {

                Banner.make(view, activity, Banner.WARNING,
                        "Phone Number Missing.",
                        Banner.TOP, 4000).show();

            } else if (loadamount.isEmpty()) {

                Banner.make(view, activity, Banner.WARNING,
                        "Amount Missing.",
                        Banner.TOP, 4000).show();


            } else {



                determinateBar.setVisibility(View.VISIBLE);
                // The request body is "?::?"-joined as phone, amount, item13 and choice;
                // loadCredits puts the session user id in front, giving five fields.
                loadCredits(loadphone +separator+ loadamount+separator+model.getItem13()+separator+choice, v);

            }



        });


        // Stored in a field because the loadCredits callbacks dismiss it; opening another payment
        // dialog replaces it, and the callbacks then dismiss the newer one.
        alertDialog = builder.create();

        ColorDrawable back = new ColorDrawable(Color.TRANSPARENT);
        InsetDrawable inset = new InsetDrawable(back, 20);

        alertDialog.getWindow().setBackgroundDrawable(inset);


        alertDialog.show();

    }



    /**
     * Posts the user id and the payment details as one string to loadcredit. Any HTTP response
     * hides the progress bar and closes the dialog. A successful response whose result is "failed"
     * gives a warning; any other result reports that the transaction has started. A non-2xx
     * response gives an error banner.
     */
    private void loadCredits(String loadinformation, View view){


        SessionManager sessionManager=new SessionManager(activity);
        Call<ServerResponse> call =RetroClient.getApiService(activity).loadcredit(sessionManager.userid()+"?::?"+loadinformation);
        call.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response)
            {
                if (response.isSuccessful())
                {
                    determinateBar.setVisibility(View.GONE);
                    alertDialog.dismiss();

                    if(response.body().getResult().equals("failed")){

                        Banner.make(view, activity, Banner.WARNING,
                                "Transaction failed, try later.",
                                Banner.TOP, 4000).show();


                    }else{

                        Banner.make(view, activity, Banner.SUCCESS,
                                "Transaction has been initiated. Wait For Payment Confirmation",
                                Banner.TOP, 4000).show();

                    }

                } else {

                    determinateBar.setVisibility(View.GONE);
                    alertDialog.dismiss();

                    Banner.make(view, activity, Banner.ERROR,
                            "Sending failed, try again.",
                            Banner.TOP, 2000).show();

                }
            }
            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {

                // Only timeouts and unknown-host errors are handled; any other failure leaves the
                // dialog and progress bar as they are, with no banner.
                if (t instanceof SocketTimeoutException) {

                    alertDialog.dismiss();
                    determinateBar.setVisibility(View.GONE);

                    Banner.make(view, activity, Banner.ERROR,"Connectivity Failure", Banner.TOP, 4000).show();
                } else if (t instanceof UnknownHostException) {

                    alertDialog.dismiss();
                    determinateBar.setVisibility(View.GONE);

                    Banner.make(view, activity, Banner.WARNING,"No Network Connection", Banner.TOP, 4000).show();

                }

            }

        });


    }

    /**
     * Opens a 12-hour picker at the last chosen time. On confirm, it stores the time for the next
     * picker and sends "appointmentid?::?formatted time" through changeTime.
     */
    private void show_Timepicker(String appointmentid, View v){

        TimePickerDialog timePickerDialog = new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay,
                                  int minute) {

                mHour = hourOfDay;
                mMinute = minute;

                appointmenttime = format(hourOfDay, minute);

                changeTime(appointmentid+"?::?"+appointmenttime, v);

            }

        }, mHour, mMinute, false);
        timePickerDialog.show();




    }


    /**
     * Turns a 24-hour time into a zero-padded 12-hour string: 0:05 gives "12:05 AM", 9:00 gives
     * "09:00 AM", 12:30 gives "12:30 PM" and 13:07 gives "01:07 PM".
     */
    public String format(int hours, int minutes) {
        String timeSet = "";
        if (hours > 12) {
            hours -= 12;
            timeSet = "PM";
        } else if (hours == 0) {
            hours += 12;
            timeSet = "AM";
        } else if (hours == 12) {
            timeSet = "PM";

        } else {
            timeSet = "AM";

        }

        StringBuilder time = new StringBuilder()
                .append(String.format("%02d", hours)).append(":")
                .append(String.format("%02d", minutes)).append(" ")
                .append(timeSet);

        return time.toString();
    }


    /**
     * Posts the change-time request. A banner shows only when the register value is "success";
     * other values and non-2xx responses show nothing. Timeouts and unknown-host failures show an
     * info banner without a duration.
     */
    public void changeTime(String actiondata, View v){


        Call<ServerResponse> call=RetroClient.getApiService(activity).changeappointmentRequestPatient(actiondata);
        call.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response)
            {
                if (response.isSuccessful())
                {

                    if(response.body().getRegister().equals("success")){

                        Banner.make(v, activity, Banner.SUCCESS,"Appointment Request Sent, Doctor will be notified.", Banner.TOP, 4000).show();

                    }


                }
            }
            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {

                if (t instanceof SocketTimeoutException) {

                    Banner.make(v, activity, Banner.INFO,
                            "Connectivity Failure",
                            Banner.TOP).show();
                } else if (t instanceof UnknownHostException) {

                    Banner.make(v, activity, Banner.INFO,
                            "No Network Connection",
                            Banner.TOP).show();
                }



            }

        });




    }


}
