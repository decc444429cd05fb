/*
 * Lists confirmed appointments with a live online indicator, a payment line, a time-change notice
 * and buttons that pass the row's item to callbacks. The activity supplies three callback objects
 * at construction. Taps on audio, video, details, approve and decline find the row by adapter
 * position and forward its item, some with a type code. The chat button opens the message screen
 * directly. Binding attaches one Firebase listener per holder for the user in getItem7 and swaps
 * the indicator drawable whenever that user's data changes.
 */
package com.ixnefen.mobicare.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.ixnefen.mobicare.R;
import com.ixnefen.mobicare.fchat.MessageActivity;
import com.ixnefen.mobicare.fchat.Model.User;
import com.ixnefen.mobicare.utils.pojocontitem_main;

import java.util.ArrayList;

public class confirmedAdaptor extends RecyclerView.Adapter<confirmedAdaptor.itemViewHolder> {

    Activity activity;

    public ArrayList<pojocontitem_main> appointments;
   /**
    * These three callback fields are static, so constructing another adapter replaces them for
    * every existing instance too. Each holder's click handlers call them through these shared
    * fields.
    */
   static getCompleteListner listener;
    static CallListner calllistener;
    static Changetime changetimelistener;

    public confirmedAdaptor(Activity activity, ArrayList<pojocontitem_main> appointments, getCompleteListner listener, CallListner calllistener,Changetime changetimelistener) {

        this.activity = activity;
        this.appointments = appointments;

        this.listener=listener;
        this.calllistener=calllistener;
        this.changetimelistener=changetimelistener;
    }

    public class itemViewHolder extends RecyclerView.ViewHolder {

        public TextView name,count,paystatus,changetimetxt;
        public RatingBar item7;
        /**
         * item4 shows lay2, and a tap on the row itself hides it again. lay3 holds the time-change
         * notice.
         */
        public LinearLayout item4,item5,item6,audiocall,videocall,lay2,onlinestatus,lay3;
        public TextView approve,decline;
        // The presence listener of the row this holder shows, and the Users node it listens to.
        DatabaseReference reference;
        ValueEventListener presence;
        public itemViewHolder(View view) {
            super(view);


            name = view.findViewById(R.id.name);
            count = view.findViewById(R.id.count);
            lay2 = view.findViewById(R.id.lay2);
            lay3 = view.findViewById(R.id.lay3);
            changetimetxt = view.findViewById(R.id.changetimetxt);
            approve = view.findViewById(R.id.approve);
            decline = view.findViewById(R.id.decline);
            videocall = view.findViewById(R.id.videocall);
            audiocall = view.findViewById(R.id.audiocall);
            item4  = view.findViewById(R.id.item4);
            item5  = view.findViewById(R.id.item5);
            item6  = view.findViewById(R.id.item6);
            item7 = view.findViewById(R.id.item7);
            paystatus = view.findViewById(R.id.paystatus);
            onlinestatus = view.findViewById(R.id.onlinestatus);

            itemView.setOnClickListener((v) -> {
                lay2.setVisibility(View.GONE);
            });

            audiocall.setOnClickListener((v) -> {
                int index = getAdapterPosition();
                // NO_POSITION means the holder is no longer bound to a row, so the tap is ignored.
                if(index!=RecyclerView.NO_POSITION) {
                    pojocontitem_main item = appointments.get(index);
                    // audiocall and videocall share one callback: audiocall sends "1" and
                    // videocall sends "2".
                    calllistener.onViewCallOptions(item,"1");
                }
            });

            videocall.setOnClickListener((v) -> {
                int index = getAdapterPosition();
                if(index!=RecyclerView.NO_POSITION) {
                    pojocontitem_main item = appointments.get(index);
                    calllistener.onViewCallOptions(item,"2");
                }
            });


            item4.setOnClickListener((v) -> {
                int index = getAdapterPosition();
                if(index!=RecyclerView.NO_POSITION) {
                    // Only the panel is shown here. The position check keeps detached holders from
                    // reacting, but the item is not read.
                    lay2.setVisibility(View.VISIBLE);
                }
            });

            item5.setOnClickListener((v) -> {
                int index = getAdapterPosition();
                if(index!=RecyclerView.NO_POSITION) {
                    pojocontitem_main item = appointments.get(index);
                    Intent intent = new Intent(activity, MessageActivity.class);
                    // The chat screen gets getItem7, the same id onBindViewHolder uses for the
                    // presence lookup under Users.
                    intent.putExtra("userid",item.getItem7());

                    activity.startActivity(intent);

                }
            });


            item6.setOnClickListener((v) -> {
                int index = getAdapterPosition();
                if(index!=RecyclerView.NO_POSITION) {
                    pojocontitem_main item = appointments.get(index);
                    listener.onCompleteViewDetails(item);

                }
            });

            approve.setOnClickListener((v) -> {
                int index = getAdapterPosition();
                if(index!=RecyclerView.NO_POSITION) {
                    pojocontitem_main item = appointments.get(index);
                    // approve and decline share one callback, told apart by "1" and "0".
                    changetimelistener.onChangeTime(item,"1");

                }
            });

            decline.setOnClickListener((v) -> {
                int index = getAdapterPosition();
                if(index!=RecyclerView.NO_POSITION) {
                    pojocontitem_main item = appointments.get(index);
                    changetimelistener.onChangeTime(item,"0");

                }
            });






        }
    }

    @NonNull
    @Override
    public itemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_confirmed, parent, false);

        return new itemViewHolder(itemView);
    }


    @Override
    public void onBindViewHolder(itemViewHolder holder, int position) {
        pojocontitem_main item = appointments.get(position);


         // Presence is read from the Users node keyed by getItem7. Only the exact status "online"
         // gets cardplus3; any other status, or no user or status, gets cardplus2. A reused holder
         // first drops the listener of the row it showed before.
         if (holder.presence != null) holder.reference.removeEventListener(holder.presence);
         holder.reference = FirebaseDatabase.getInstance().getReference("Users").child(item.getItem7());
        holder.presence = holder.reference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                User user = snapshot.getValue(User.class);
                if(user != null && "online".equals(user.getStatus())) {

                    holder.onlinestatus.setBackgroundResource(R.drawable.cardplus3);
                }
                else{

                    holder.onlinestatus.setBackgroundResource(R.drawable.cardplus2);
                }

                System.out.println("Online Presence ++++++++++++++++++++++++++++++++++ "+(user != null ? user.getStatus() : null));

            }

            // A cancelled read leaves the indicator as it was last set.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

        holder.name.setText(item.getItem1());
        holder.count.setText(item.getItem2());

        // getItem3 must be numeric text such as "4.5". Float.parseFloat throws on any other text
        // and on null.
        holder.item7.setRating(Float.parseFloat(item.getItem3()));


        holder.paystatus.setTextColor(activity.getResources().getColor(R.color.black));
        // getItem16 and getItem17 must not be null, since equals is called on them. getItem16 "0"
        // and "1" give the same no-cost text. "2" puts getItem10 above a payment state chosen by
        // getItem17. For example, item16 "2", item17 "1" and item10 "500" give "500\nConsultation
        // Paid" in colorSuccess.
        if(item.getItem16().equals("0")){

            holder.paystatus.setText("Booked At No Cost");

        }

        if(item.getItem16().equals("1")){

            holder.paystatus.setText("Booked At No Cost");

        }

        if(item.getItem16().equals("2")){

            if(item.getItem17().equals("0")){
                holder.paystatus.setText(item.getItem10()+"\nPending Consultation Payment");
            }

            if(item.getItem17().equals("1")){
                holder.paystatus.setText(item.getItem10()+"\nConsultation Paid");
                holder.paystatus.setTextColor(activity.getResources().getColor(R.color.colorSuccess));
            }

            if(item.getItem17().equals("2")){
                holder.paystatus.setText(item.getItem10()+"\nApprove with patient receipt");
                holder.paystatus.setTextColor(activity.getResources().getColor(R.color.button_end_call_normal_color));
            }

        }


        // The else branch hides lay3, so a recycled holder does not keep a previous row's notice.
        // getItem19 is the requested time, placed at the end of the text.
        if(item.getItem18().equals("1")){
            holder.lay3.setVisibility(View.VISIBLE);
            holder.changetimetxt.setText("This Patient Has Requested For Change In Time To "+item.getItem19());
        } else {
            holder.lay3.setVisibility(View.GONE);
        }




    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (appointments != null) ? appointments.size() : 0;
    }

    /**
     * The hosting screen implements these, and item6 taps reach this one with the row's item.
     */
    public interface getCompleteListner {
        void onCompleteViewDetails(pojocontitem_main item);
    }

    public interface CallListner {
        void onViewCallOptions(pojocontitem_main item, String type);
    }
    public interface Changetime {
        void onChangeTime(pojocontitem_main item, String type);
    }


}
