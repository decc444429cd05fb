/*
 * Shows facilities as a numbered list and opens a specialist-category screen for the tapped one.
 * Each row shows its 1-based rank and getItem1. A tap reads the same list entry by adapter
 * position and sends its getItem2, getItem4 and getItem1 as extras, with type "1".
 */
package com.ixnefen.mobicare.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnefen.mobicare.R;
import com.ixnefen.mobicare.activities.patient.PatientsSpecialistCategories;
import com.ixnefen.mobicare.utils.pojocontitem_main;

import java.util.ArrayList;

public class InsuranceFacilityAdaptor extends RecyclerView.Adapter<InsuranceFacilityAdaptor.itemViewHolder> {

    Activity activity;

    /**
     * Binding and taps both read this list by position. The constructor keeps the caller's list
     * object, so changes to it need a notify call before positions match the rows again.
     */
    public ArrayList<pojocontitem_main> facilities;

    public InsuranceFacilityAdaptor(Activity activity, ArrayList<pojocontitem_main> facilities) {

        this.activity = activity;
        this.facilities = facilities;

    }

    public class itemViewHolder extends RecyclerView.ViewHolder {
        public TextView name, from, to, appointsments;

        public itemViewHolder(View view) {
            super(view);

            name = view.findViewById(R.id.name);


            itemView.setOnClickListener((v) -> {
                // NO_POSITION means the holder is no longer bound to a row, so the tap is ignored.
                int index = getAdapterPosition();
                if(index!=RecyclerView.NO_POSITION){
                    pojocontitem_main facility = facilities.get(index);
                    Intent intent = new Intent(activity, PatientsSpecialistCategories.class);
                    intent.putExtra("type","1");
                    intent.putExtra("FacilityID",facility.getItem2());
                    intent.putExtra("docName",facility.getItem4());
                    intent.putExtra("facName",facility.getItem1());
                    activity.startActivity(intent);



                }
            });


        }
    }

    @NonNull
    @Override
    public itemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_mydoctorsfacilities, parent, false);

        return new itemViewHolder(itemView);
    }


    @Override
    public void onBindViewHolder(@NonNull itemViewHolder holder, int position) {
        pojocontitem_main facility = facilities.get(position);

        // The rank is 1-based. Position 0 with name "Alpha" shows as "1  Alpha", with two spaces
        // between them.
        int rank =position+1;

        holder.name.setText(rank+"  "+facility.getItem1());



    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows instead of failing.
        return (facilities != null) ? facilities.size() : 0;
    }

}
