/*
 * Lists appointment days, one row per item, showing item1 as the day, item2 as the times and item3
 * as the appointments left. Each row's button looks up the item at the holder's current adapter
 * position and passes it to the listener's onViewDetails. The list reference is kept as given, so
 * changes to it appear only after the caller notifies the adapter.
 */
package com.ixnefen.mobicare.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.ixnefen.mobicare.R;
import com.ixnefen.mobicare.utils.pojocontitem_main;

import java.util.ArrayList;

public class ApointmentDaysAdaptor extends RecyclerView.Adapter<ApointmentDaysAdaptor.itemViewHolder> {
    /**
     * Static, so each new adaptor replaces the listener that rows of every instance call.
     */
    static getFaciltyDoctorsListner listener;
    Activity activity;
    public ArrayList<pojocontitem_main> appointmentDays;
    public ApointmentDaysAdaptor(Activity activity, ArrayList<pojocontitem_main> appointmentDays, getFaciltyDoctorsListner listener) {
        this.activity = activity;
        this.appointmentDays = appointmentDays;
        this.listener = listener;
    }

    @NonNull
    @Override
    public itemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // create a new view
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_appointmentdays, parent, false);
        return new itemViewHolder(itemLayoutView);
    }


    @Override
    public void onBindViewHolder(@NonNull final itemViewHolder holder, final int position) {

        final pojocontitem_main item = appointmentDays.get(position);
        holder.days.setText(item.getItem1());
        holder.times.setText(item.getItem2());
        holder.apointmentsleft.setText(item.getItem3());
    }


    @Override
    public int getItemCount() {
        // A null list is shown as zero rows.
        return appointmentDays != null ? appointmentDays.size() : 0;
    }

    public class itemViewHolder extends RecyclerView.ViewHolder {

        public TextView  days;
        public TextView times;
        public TextView apointmentsleft;
        public com.google.android.material.button.MaterialButton item6;

        public itemViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            days =  itemLayoutView.findViewById(R.id.lnpdays);
            times = itemLayoutView.findViewById(R.id.lntimes);
            apointmentsleft = itemLayoutView.findViewById(R.id.lnapointmentleft);
            item6 = itemLayoutView.findViewById(R.id.itemid);

            // The click handler is attached once per holder and reads the position at click time,
            // so it follows the item the holder is currently bound to.
            item6.setOnClickListener(v -> {
                final int pos = getAdapterPosition();
                // NO_POSITION occurs while the layout is pending or the item has been removed, and
                // such clicks are ignored.
                if (pos != RecyclerView.NO_POSITION) {
                    final pojocontitem_main item = appointmentDays.get(pos);
                    listener.onViewDetails(item);
                }
            });
        }




    }
    public interface getFaciltyDoctorsListner {
        public void onViewDetails(pojocontitem_main item);
    }
}
