/*
 * Shows a searchable list of insurers, each with a name, a second text and a logo picked by item3
 * from the bundled drawables. getFilter narrows the visible list by a case-insensitive substring
 * match on item2, and binding, counting and clicks all read that filtered list. Tapping a row
 * whose item4 is not empty opens a dialog listing its facilities. The dialog builds those
 * facilities from the comma-separated item5 names and item4 ids and shows them in an
 * InsuranceFacilityAdaptor.
 */
package com.ixnefen.mobicare.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.ixnefen.mobicare.R;
import com.ixnefen.mobicare.utils.pojocontitem_main;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InsuranceAdaptor extends RecyclerView.Adapter<InsuranceAdaptor.itemViewHolder> implements Filterable {
    Activity activity;
    public ArrayList<pojocontitem_main> insurers;
    /**
     * Starts as the same list object as insurers and is swapped for a new list on each non-empty
     * search.
     */
    private List<pojocontitem_main> filteredInsurers;
    public InsuranceAdaptor(Activity activity, ArrayList<pojocontitem_main> insurers) {
        this.activity = activity;
        this.insurers = insurers;
        this.filteredInsurers = insurers;
    }
    @Override
    public Filter getFilter() {
        // Returns a new Filter on each call, and each filter writes the shared filteredInsurers
        // field.
        return new Filter() {
            @Override
            protected FilterResults performFiltering( CharSequence constraint) {
                String charString = constraint.toString();
                // An empty query restores the full insurer list.
                if (charString.isEmpty()) {
                    filteredInsurers = insurers;
                } else {
                    List<pojocontitem_main> filteredList = new ArrayList<>();
                    for (pojocontitem_main row : insurers) {
                        // case-insensitive match on item2
                        if (row.getItem2().toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row);
                        }
                    }
                    filteredInsurers = filteredList;
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredInsurers;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread after filtering and redraws every row from the new list.
                filteredInsurers = (ArrayList<pojocontitem_main>) results.values;
                notifyDataSetChanged();
            }
        };
    }
    @NonNull
    @Override
    public itemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // create a new view
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_insurance, parent, false);
        return new itemViewHolder(itemLayoutView);
    }


    @Override
    public void onBindViewHolder(@NonNull final itemViewHolder holder, final int position) {

        // Binds from the filtered list, so positions refer to search results rather than to
        // insurers.
        final pojocontitem_main item = filteredInsurers.get(position);
        holder.name.setText(item.getItem1());
        holder.count.setText(item.getItem2());
        // Values "1" to "15" load the matching incN drawable, with ic_insurance as the placeholder
        // and error image; any other value loads no image.
        if(item.getItem3().equals("1")){
            Picasso.get().load(R.drawable.inc1).placeholder(R.drawable.ic_insurance).error(R.drawable.ic_insurance).into(holder.pic);
        }
        if(item.getItem3().equals("2")){
            Picasso.get().load(R.drawable.inc2).placeholder(R.drawable.ic_insurance).error(R.drawable.ic_insurance).into(holder.pic);
        }
        if(item.getItem3().equals("3")){
            Picasso.get().load(R.drawable.inc3).placeholder(R.drawable.ic_insurance).error(R.drawable.ic_insurance).into(holder.pic);
        }
        if(item.getItem3().equals("4")){
            Picasso.get().load(R.drawable.inc4).placeholder(R.drawable.ic_insurance).error(R.drawable.ic_insurance).into(holder.pic);
        }
        if(item.getItem3().equals("5")){
            Picasso.get().load(R.drawable.inc5).placeholder(R.drawable.ic_insurance).error(R.drawable.ic_insurance).into(holder.pic);
        }
        if(item.getItem3().equals("6")){
            Picasso.get().load(R.drawable.inc6).placeholder(R.drawable.ic_insurance).error(R.drawable.ic_insurance).into(holder.pic);
        }
        if(item.getItem3().equals("7")){
            Picasso.get().load(R.drawable.inc7).placeholder(R.drawable.ic_insurance).error(R.drawable.ic_insurance).into(holder.pic);
        }
        if(item.getItem3().equals("8")){
            Picasso.get().load(R.drawable.inc8).placeholder(R.drawable.ic_insurance).error(R.drawable.ic_insurance).into(holder.pic);
        }
        if(item.getItem3().equals("9")){
            Picasso.get().load(R.drawable.inc9).placeholder(R.drawable.ic_insurance).error(R.drawable.ic_insurance).into(holder.pic);
        }
        if(item.getItem3().equals("10")){
            Picasso.get().load(R.drawable.inc10).placeholder(R.drawable.ic_insurance).error(R.drawable.ic_insurance).into(holder.pic);
        }
        if(item.getItem3().equals("11")){
            Picasso.get().load(R.drawable.inc11).placeholder(R.drawable.ic_insurance).error(R.drawable.ic_insurance).into(holder.pic);
        }
        if(item.getItem3().equals("12")){
            Picasso.get().load(R.drawable.inc12).placeholder(R.drawable.ic_insurance).error(R.drawable.ic_insurance).into(holder.pic);
        }
        if(item.getItem3().equals("13")){
            Picasso.get().load(R.drawable.inc13).placeholder(R.drawable.ic_insurance).error(R.drawable.ic_insurance).into(holder.pic);
        }
        if(item.getItem3().equals("14")){
            Picasso.get().load(R.drawable.inc14).placeholder(R.drawable.ic_insurance).error(R.drawable.ic_insurance).into(holder.pic);
        }
        if(item.getItem3().equals("15")){
            Picasso.get().load(R.drawable.inc15).placeholder(R.drawable.ic_insurance).error(R.drawable.ic_insurance).into(holder.pic);
        }
    }


    @Override
    public int getItemCount() {
        // A null list is shown as zero rows.
        return filteredInsurers != null ? filteredInsurers.size() : 0;
    }

    public class itemViewHolder extends RecyclerView.ViewHolder {

        public TextView name, count;
        public ImageView pic;

        public itemViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            name =  itemLayoutView.findViewById(R.id.lnfname);
            count = itemLayoutView.findViewById(R.id.lnplname);
            pic = itemLayoutView.findViewById(R.id.cpd);
            itemView.setOnClickListener(v -> {
                int pos = getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    pojocontitem_main clickedDataItem = filteredInsurers.get(pos);
                    // Rows with an empty item4 do nothing when tapped.
                    if(!clickedDataItem.getItem4().isEmpty()) {
                        getFacility(v, "Facility List", clickedDataItem);
                    }
                }
            });
        }

    }

    /**
     * Shows a dialog with the given title and a list of the facilities built from the item's
     * comma-separated item5 names and item4 ids.
     */
    private void getFacility(View view, String title, pojocontitem_main dataitem)
    {

        ViewGroup viewGroup = view.findViewById(android.R.id.content);
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_facilities, viewGroup, false);
        TextView title_name =  dialogView.findViewById(R.id.title);
        RecyclerView recyclerView = dialogView.findViewById(R.id.lvalle_insurances);
        title_name.setText(title);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        builder.setView(dialogView);
        androidx.appcompat.app.AlertDialog alertDialog = builder.create();
        ColorDrawable back = new ColorDrawable(Color.TRANSPARENT);
        // A transparent background inset by 20 pixels on each side, so the dialog layout draws its
        // own visible frame.
        InsetDrawable inset = new InsetDrawable(back, 20);
        alertDialog.getWindow().setBackgroundDrawable(inset);
        alertDialog.show();

        // Splitting keeps empty entries that are not trailing, so ",A,B" gives ["", "A", "B"].
        ArrayList<String> facilityNames = new ArrayList<String>(Arrays.asList(dataitem.getItem5().split(",")));
        ArrayList<String> facilityIds = new ArrayList<String>(Arrays.asList(dataitem.getItem4().split(",")));
        ArrayList<pojocontitem_main> facilities = new ArrayList<pojocontitem_main>();
        // Starts at index 1 and skips the first entry; for example, names ",A,B" with ids ",3,7"
        // produce facilities A with id 3 and B with id 7. The ids must have at least as many
        // entries as the names, or get(i) throws.
        for(int i = 1; i < facilityNames.size(); i++) {
            // Each facility carries the name, then the id, then the name again, followed by two
            // empty strings.
            facilities.add(new pojocontitem_main(facilityNames.get(i), facilityIds.get(i), facilityNames.get(i), "", ""));
        }
        InsuranceFacilityAdaptor insuranceFacilityAdaptor = new InsuranceFacilityAdaptor(activity, facilities);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.smoothScrollToPosition(0);
        recyclerView.setNestedScrollingEnabled(false);
        // The adapter is attached after the dialog is shown, so the list fills in once the dialog
        // is already on screen.
        recyclerView.setAdapter(insuranceFacilityAdaptor);
        insuranceFacilityAdaptor.notifyDataSetChanged();

    }
}
