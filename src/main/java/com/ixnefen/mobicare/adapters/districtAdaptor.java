/*
 * Search goes through the Filter, which swaps the shown list between the full list and a new list
 * of matches. Binding, counting and taps all read that shown list, so a position always refers to
 * the row drawn there. The result is returned with code 1 under the keys facilityid and
 * facilityname.
 */
package com.ixnefen.mobicare.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnefen.mobicare.R;
import com.ixnefen.mobicare.utils.pojocontitem_main;

import java.util.ArrayList;
import java.util.List;

/**
 * Searchable list of districts. Picking one sends its id and name back to the calling activity
 * and closes it.
 */
public class districtAdaptor extends RecyclerView.Adapter<districtAdaptor.itemViewHolder> implements Filterable {

    Activity activity;
    /**
     * The full list, which the adapter never changes. Every search runs over it from scratch.
     */
    private ArrayList<pojocontitem_main> districts;

    /**
     * This is the list actually shown. It is the same list as districts until a non-empty search
     * narrows it, and every adapter position indexes it.
     */
    private List<pojocontitem_main> filteredDistricts;


    private Spinner agency, messagetext;


    Context context;
    public static final String MESSAGE_PROGRESS = "message_progress";

    private AlertDialog dialog;

    private TextView tv_message;

    private ProgressBar progress;

    private static final int PERMISSION_REQUEST_CODE = 1;


    private SchoolAdapterListener listener;

    public districtAdaptor(Activity activity, ArrayList<pojocontitem_main> districts) {

        this.activity = activity;
        this.districts = districts;
        // This starts as the same list object, so every district shows until a search.
        filteredDistricts= districts;

    }

    public class itemViewHolder extends RecyclerView.ViewHolder {
        public TextView facility, address;


        public itemViewHolder(View view) {
            super(view);

            facility = view.findViewById(R.id.facility);
            address = view.findViewById(R.id.address);

            itemView.setOnClickListener((v) -> {
                int index = getAdapterPosition();
                if (index != RecyclerView.NO_POSITION) {
                    // This reads the shown list, so after a search position 0 is the first match,
                    // not the first district.
                    pojocontitem_main district = filteredDistricts.get(index);
                    Intent intent = new Intent();
                    // getItem1 is sent as facilityid. getItem2, the text the search matches on, is
                    // sent as facilityname.
                    intent.putExtra("facilityid", district.getItem1());
                    intent.putExtra("facilityname",district.getItem2());
                    // The result code is the literal 1, not RESULT_OK (which is -1), so the caller
                    // must check for 1.
                    activity.setResult(1, intent);
                    activity.finish();


                }
            });

        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // constraint.toString is called without a null check, so filtering needs a
                // non-null constraint such as the search box text.
                String charString = constraint.toString();
                if (charString.isEmpty()) {
                    filteredDistricts = districts;
                } else {
                    List<pojocontitem_main> filteredList = new ArrayList<>();
                    for (pojocontitem_main row : districts) {

                        // match on district name, case-insensitive
                        if (row.getItem2().toLowerCase().contains(charString.toLowerCase()) ) {
                            // Both sides are lowercased, so "NOR" matches a district named
                            // "Northgate".
                            filteredList.add(row);
                        }
                    }

                    filteredDistricts = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                // The chosen list is returned so publishResults can apply it.
                filterResults.values = filteredDistricts;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // performFiltering already set filteredDistricts. This step applies the result on
                // the UI thread and redraws.
                filteredDistricts = (ArrayList<pojocontitem_main>) results.values;
                notifyDataSetChanged();
            }
        };
    }


    @NonNull
    @Override
    public itemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_listfacility, parent, false);

        return new itemViewHolder(itemView);
    }


    @Override
    public void onBindViewHolder(@NonNull itemViewHolder holder, int position) {
        pojocontitem_main district = filteredDistricts.get(position);
        holder.facility.setText(district.getItem2());
        holder.address.setText(district.getItem3());
    }

    @Override
    public int getItemCount() {
        // No null check is made here, so the constructor's list must not be null.
        return filteredDistricts.size();
    }

    public interface SchoolAdapterListener {
        void onSchoolSelected(pojocontitem_main district);
    }

}
