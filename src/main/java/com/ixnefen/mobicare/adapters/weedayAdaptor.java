/*
 * Shows a schedule's working days in a list, one row each with the day, the start and end time,
 * and the daily limit. The constructor copies only entries that have a day name into its own list,
 * so later changes to the caller's list do not reach the adapter.
 */
package com.ixnefen.mobicare.adapters;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnefen.mobicare.R;
import com.ixnefen.mobicare.utils.pojocontitem_main;

import java.util.ArrayList;

/**
 * One cell per working day of a schedule: item1 day, item2 daily limit, item3 start, item4 end.
 */
public class weedayAdaptor extends RecyclerView.Adapter<weedayAdaptor.itemViewHolder> {

    Activity activity;
    ArrayList<pojocontitem_main> days;

    public weedayAdaptor(Activity activity, ArrayList<pojocontitem_main> days) {
        this.activity = activity;
        // The comma-led lists give an empty first entry, which is no day.
        this.days = new ArrayList<>();
        // A null list passed in throws here.
        for (pojocontitem_main day : days) {
            // A null or an empty item1 both count as no day.
            if (!TextUtils.isEmpty(day.getItem1())) this.days.add(day);
        }
    }

    @NonNull
    @Override
    public itemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new itemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_weekday, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull itemViewHolder holder, int position) {
        pojocontitem_main day = days.get(position);
        holder.day.setText(day.getItem1());
        // A start of "08:00" and an end of "12:00" show as "08:00 - 12:00"; a null part prints as
        // "null".
        holder.time.setText(day.getItem3() + " - " + day.getItem4());
        // A limit of "20" shows as "Limit 20".
        holder.limit.setText("Limit " + day.getItem2());
    }

    @Override
    public int getItemCount() {
        return days != null ? days.size() : 0;
    }

    public class itemViewHolder extends RecyclerView.ViewHolder {
        TextView day, time, limit;

        public itemViewHolder(@NonNull View itemView) {
            super(itemView);
            day = itemView.findViewById(R.id.day);
            time = itemView.findViewById(R.id.time);
            limit = itemView.findViewById(R.id.limit);
        }
    }
}
