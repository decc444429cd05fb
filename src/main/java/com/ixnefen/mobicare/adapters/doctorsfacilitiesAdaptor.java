/*
 * Lists a doctor's facilities, one row each, showing the facility name, an Active or Disabled
 * label and a nested horizontal list of its working days. Each bind splits the facility's
 * comma-separated day, time and limit fields into per-day items and hands them to a fresh
 * weedayAdaptor. Two tappable areas per row pass the tapped facility to the view-details or
 * edit-schedule listener. Both listeners sit in static fields that the constructor sets, so every
 * instance calls the listeners given to the most recent constructor.
 */
package com.ixnefen.mobicare.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnefen.mobicare.R;
import com.ixnefen.mobicare.utils.pojocontitem_main;

import java.util.ArrayList;
import java.util.Arrays;

public class doctorsfacilitiesAdaptor extends RecyclerView.Adapter<doctorsfacilitiesAdaptor.itemViewHolder>{

    Activity activity;
    public ArrayList<pojocontitem_main> facilities;



    /**
     * The list is kept as passed, not copied, so the caller's later changes show up after a notify
     * call.
     */
    public doctorsfacilitiesAdaptor(Activity activity,ArrayList<pojocontitem_main> facilities,getFaciltyDoctorsListner viewlistener,EditFaciltyListner edittimelistener) {
        this.activity = activity;
        this.facilities = facilities;
        listener=viewlistener;
        editFaciltyListner=edittimelistener;

    }


    @NonNull
    @Override
    public itemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_doctorfacility,parent,false);
        return new itemViewHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull itemViewHolder holder, int position) {

        // Rows are indexed straight into facilities, so the list must hold as many items as the
        // last notified count.
        pojocontitem_main model= facilities.get(position);

        // Each day's data comes from four parallel comma-separated fields read at the same index;
        // "Mon,Tue" gives two entries, an empty string gives one empty entry, and a time or limit
        // missing from a shorter item4 to item6 reads as empty, as the server reads it.
        ArrayList<String> weekdays = new ArrayList<>(Arrays.asList(model.getItem3().split(",")));
        ArrayList<String> limits = new ArrayList<>(Arrays.asList(model.getItem6().split(",")));
        ArrayList<String> startTimes = new ArrayList<>(Arrays.asList(model.getItem4().split(",")));
        ArrayList<String> endTimes = new ArrayList<>(Arrays.asList(model.getItem5().split(",")));

        ArrayList<pojocontitem_main> daysOfWork = new ArrayList<>();

        holder.name.setText(model.getItem2());
        // Only "0" reads as Active; any other value, including an empty string, shows Disabled.
        String status = model.getItem8().equals("0") ? "Active" : "Disabled";

        holder.status.setText(status);


        // The loop runs once per weekday, so extra entries in the time or limit lists are dropped,
        // and each item stores the limit before the start and end times. With item3 "Mon,Tue",
        // item6 "10", item4 "08:00,09:00" and item5 "12:00,13:00", this builds (Mon, 10, 08:00,
        // 12:00) and (Tue, "", 09:00, 13:00).
        for(int i= 0; i < weekdays.size(); i++){

            daysOfWork.add(new pojocontitem_main(weekdays.get(i),i < limits.size() ? limits.get(i) : "",
                    i < startTimes.size() ? startTimes.get(i) : "",i < endTimes.size() ? endTimes.get(i) : "",""));


        }

        // A new inner adapter is made on every bind, so a recycled row never keeps the previous
        // facility's days.
        weedayAdaptor adaptor=new weedayAdaptor(activity,daysOfWork);
        holder.weekdays.setLayoutManager(new LinearLayoutManager(activity,LinearLayoutManager.HORIZONTAL,false));
        holder.weekdays.setHasFixedSize(true);
        holder.weekdays.smoothScrollToPosition(0);
        holder.weekdays.setNestedScrollingEnabled(false);
        holder.weekdays.setAdapter(adaptor);
        adaptor.notifyDataSetChanged();





    }


    @Override
    public int getItemCount() {

        // A null list gives zero rows instead of failing.
        return facilities !=null?facilities.size():0;
    }


    /**
     * Views are looked up once per inflated row, and the click handlers find the row's facility
     * only when tapped, because a recycled holder serves different positions over time.
     */
    public class itemViewHolder extends RecyclerView.ViewHolder{

        public TextView name,count;
        public LinearLayout item6,item4;
        public RecyclerView weekdays;

        public TextView status;


        public itemViewHolder(@NonNull View itemView) {
            super(itemView);
            name=itemView.findViewById(R.id.facility);
            weekdays=itemView.findViewById(R.id.weekdays);
            item6=itemView.findViewById(R.id.item6);
            item4=itemView.findViewById(R.id.item4);
            status=itemView.findViewById(R.id.status);


            item4.setOnClickListener(v -> {

                // The position is read at tap time and is NO_POSITION while the row is being
                // removed or laid out, so such taps are ignored.
                int pos = getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    pojocontitem_main facility = facilities.get(pos);

                    editFaciltyListner.onEditFacilityScheduleDetails(facility);

                }

            });

            item6.setOnClickListener(v -> {

                int pos = getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    pojocontitem_main facility = facilities.get(pos);

                    listener.onViewDetails(facility);

                }

            });



        }
    }


    /**
     * These are shared by every adapter instance and are replaced by each constructor call.
     */
    static getFaciltyDoctorsListner listener;
    static EditFaciltyListner editFaciltyListner;



    public interface getFaciltyDoctorsListner {

        void onViewDetails(pojocontitem_main facility);

    }

    public interface EditFaciltyListner {

        void onEditFacilityScheduleDetails(pojocontitem_main facility);

    }

}
