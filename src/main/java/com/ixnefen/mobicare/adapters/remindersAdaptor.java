/*
 * Shows reminders as a list, binding only each item's getItem1 to the row's name view.
 */
package com.ixnefen.mobicare.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixnefen.mobicare.R;
import com.ixnefen.mobicare.utils.pojocontitem_main;

import java.util.ArrayList;

public class remindersAdaptor extends RecyclerView.Adapter<remindersAdaptor.itemViewHolder> {

    public interface getFaciltyDoctorsListner {
        void onViewDetails(pojocontitem_main reminder);
    }

    /**
     * Static, so every instance shares one value.
     */
    static getFaciltyDoctorsListner listener;

    Activity activity;
    /**
     * Kept by reference; changes appear only after the owner calls a notify method.
     */
    public ArrayList<pojocontitem_main> reminders;

    public remindersAdaptor(Activity activity, ArrayList<pojocontitem_main> reminders) {
        this.activity = activity;
        this.reminders = reminders;
        this.listener = listener;
    }

    @Override
    public itemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_reminders, parent, false);
        return new itemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final itemViewHolder holder, int position) {
        final pojocontitem_main item = reminders.get(position);
        // Only the name is bound; the holder's item6, item7 and count fields are never looked up,
        // so they stay null.
        holder.name.setText(item.getItem1());



    }

    @Override
    public int getItemCount() {
        // A null list is shown as empty instead of throwing.
        return reminders != null ? reminders.size() : 0;
    }

    public class itemViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public LinearLayout item6;
        public RatingBar item7;
        public TextView count;


        public itemViewHolder(View itemView) {
            super(itemView);
            // No click listener is set, so rows don't respond to taps.
            name=itemView.findViewById(R.id.item1);

        }
    }
}
