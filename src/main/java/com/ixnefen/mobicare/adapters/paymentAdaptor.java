/*
 * Lists payment records in a RecyclerView, binding five fields of each pojocontitem_main to the
 * row's text views and formatting the amount as a grouped figure prefixed with Ugx.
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

public class paymentAdaptor extends RecyclerView.Adapter<paymentAdaptor.itemViewHolder> {

    public interface getFaciltyDoctorsListner {
        void onViewDetails(pojocontitem_main payment);
    }

    static getFaciltyDoctorsListner listener;

    Activity activity;
    /**
     * Held by reference; the owner must notify the adapter after changing it.
     */
    public ArrayList<pojocontitem_main> payments;

    public paymentAdaptor(Activity activity, ArrayList<pojocontitem_main> payments) {
        this.activity = activity;
        this.payments = payments;
        this.listener = listener;
    }

    @Override
    public itemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_payment, parent, false);
        return new itemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final itemViewHolder holder, int position) {
        final pojocontitem_main item = payments.get(position);
        holder.name.setText(item.getItem1());
        holder.facilityname.setText(item.getItem2());
        // The view with id item3 shows getItem5, and below it the id item5 view shows getItem3;
        // view ids and item fields don't line up by number.
        holder.mode.setText(item.getItem5());
        // item4 must be a whole number within int range or parseInt throws; e.g. "25000" becomes
        // "Ugx 25,000" followed by a newline, with the grouping separator taken from the default
        // locale.
        holder.amount.setText("Ugx "+ String.format("%,d\n", Integer.parseInt(item.getItem4())));
        holder.datetime.setText(item.getItem3());
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return payments != null ? payments.size() : 0;
    }

    public class itemViewHolder extends RecyclerView.ViewHolder {
        public TextView name,facilityname,amount,mode,datetime;
        public LinearLayout item4,item6;


        public itemViewHolder(View itemView) {
            super(itemView);
                name=itemView.findViewById(R.id.item1);
                facilityname=itemView.findViewById(R.id.item2);
                mode=itemView.findViewById(R.id.item3);
                amount=itemView.findViewById(R.id.item4);
                datetime=itemView.findViewById(R.id.item5);
            itemView.setOnClickListener(v -> {
                int pos = getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    pojocontitem_main item = payments.get(pos);
                    new Intent();
                }
            });

        }
    }
}
