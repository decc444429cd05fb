/*
 * Lets the user pick a facility from a list: each row shows getItem2. A tap sends the facility's
 * getItem7 back to the calling activity as the "facilityid" extra with result code 1, then
 * finishes that activity. Rows reuse the item_paymentfacility layout.
 */
package com.ixnefen.mobicare.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixnefen.mobicare.R;
import com.ixnefen.mobicare.utils.pojocontitem_main;

import java.util.ArrayList;

public class seefacilitiesAdaptor extends RecyclerView.Adapter<seefacilitiesAdaptor.itemViewHolder> {

    public interface getFaciltyDoctorsListner {
        void onViewDetails(pojocontitem_main facility);
    }

    static getFaciltyDoctorsListner listener;

    Activity activity;
    public ArrayList<pojocontitem_main> facilities;

    public seefacilitiesAdaptor(Activity activity, ArrayList<pojocontitem_main> facilities) {
        this.activity = activity;
        // Held by reference; the owner must notify the adapter after changing it.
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
        // A null list yields zero rows.
        return facilities != null ? facilities.size() : 0;
    }

    public class itemViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView status;
        public LinearLayout item4;
        public LinearLayout item6;
        public TextView count;


        public itemViewHolder(View itemView) {
            super(itemView);
            name=itemView.findViewById(R.id.item1);
            itemView.setOnClickListener(v -> {
                int pos = getAdapterPosition();
                // A stale holder reports NO_POSITION; skipping it stops setResult from sending the
                // wrong item or reading past the end of the list.
                if (pos != RecyclerView.NO_POSITION) {
                    pojocontitem_main item = facilities.get(pos);
                    Intent intent = new Intent();
                    intent.putExtra("facilityid",item.getItem7());
                    // Result code 1 is used instead of RESULT_OK (-1), so the caller must test for
                    // 1; setResult has to come before finish for the data to be delivered.
                    activity.setResult(1, intent);
                    activity.finish();


                }
            });

        }
    }
}
