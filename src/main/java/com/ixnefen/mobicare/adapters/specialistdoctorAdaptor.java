/*
 * Lists specialist categories and either opens the doctor search or returns the chosen category to
 * the caller, depending on the type passed at construction. Rows show getItem2 as the name and
 * getItem3 as the description.
 */
package com.ixnefen.mobicare.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixnefen.mobicare.R;
import com.ixnefen.mobicare.activities.patient.getDoctor;
import com.ixnefen.mobicare.utils.pojocontitem_main;

import java.util.ArrayList;

public class specialistdoctorAdaptor extends RecyclerView.Adapter<specialistdoctorAdaptor.itemViewHolder> {

    Activity activity;
    public ArrayList<pojocontitem_main> specialists;
    /**
     * Defaults to "1", but the constructor always overwrites it, even with null.
     */
    String calltype="1";

    public specialistdoctorAdaptor(Activity activity, ArrayList<pojocontitem_main> specialists,String type) {
        this.activity = activity;
        this.specialists = specialists;
        this.calltype=type;
    }

    @Override
    public itemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_specdoctor, parent, false);
        return new itemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final itemViewHolder holder, int position) {
        final pojocontitem_main item = specialists.get(position);
        holder.name.setText(item.getItem2());
        holder.desc.setText(item.getItem3());

    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows.
        return specialists != null ? specialists.size() : 0;
    }

    public class itemViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView appointsments;
        public TextView to,desc;


        public itemViewHolder(View itemView) {
            super(itemView);
            name=itemView.findViewById(R.id.item1);
            desc=itemView.findViewById(R.id.item2);
            itemView.setOnClickListener(v -> {
                int pos = getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION){
                    pojocontitem_main item = specialists.get(pos);

                    // "1".equals avoids a null check: a null calltype or any other value takes the
                    // else branch.
                    if ("1".equals(calltype)) {
                        // Type "1" opens getDoctor with the item's getItem1 as typeID and the
                        // fixed type "2"; the current screen stays open.
                        Intent intent=new Intent(activity, getDoctor.class);
                        intent.putExtra("typeID",item.getItem1());
                        intent.putExtra("type","2");
                        activity.startActivity(intent);
                    }else{
                       // Any other type passes the category back and closes the screen: catid
                       // comes from getItem4, subcatid and subcatname from getItem1 and getItem2,
                       // catname is left empty, and calltype is always "2".
                       Intent intent = new Intent();
                        intent.putExtra("catid",item.getItem4());
                        intent.putExtra("catname","");
                        intent.putExtra("subcatid",item.getItem1());
                        intent.putExtra("subcatname",item.getItem2());
                        intent.putExtra("calltype","2");
                        // Result code 1, not RESULT_OK, is what the caller has to check for.
                        activity.setResult(1, intent);
                        activity.finish();

                    }
                }
            });

        }
    }
}
