/*
 * Shows a searchable list of doctor categories and lets the user pick one. A category whose
 * getItem4 holds specialists opens a dialog listing them through specialistdoctorAdaptor. A
 * category without specialists returns its id and name to the calling activity and closes it. The
 * Filter matches on category name, getItem3 or any specialist name, and publishResults swaps in
 * the shown list that binding, counting and taps all read.
 */
package com.ixnefen.mobicare.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnefen.mobicare.R;
import com.ixnefen.mobicare.utils.pojocontitem_main;
import com.ixnefen.mobicare.utils.pojoitem_main;

import java.util.ArrayList;
import java.util.List;

public class doctorCategoriesAdaptor extends RecyclerView.Adapter<doctorCategoriesAdaptor.itemViewHolder> implements Filterable {

    Activity activity;
    /**
     * Holds the latest specialist dialog. Each tap on a category with specialists replaces it with
     * a new one.
     */
    AlertDialog alertDialog;
    private ArrayList<pojoitem_main> categories;

    /**
     * The list that is drawn and indexed by position. It is the same object as categories until a
     * search narrows it.
     */
    private List<pojoitem_main> filteredCategories;

    public doctorCategoriesAdaptor(Activity activity, ArrayList<pojoitem_main> categories) {

        this.activity = activity;
        this.categories = categories;
        this.filteredCategories = categories;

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
                    pojoitem_main category = filteredCategories.get(index);

                    // getItem4 must not be null. An empty list means no specialists, so the
                    // category is returned at once.
                    if (category.getItem4().size() > 0) {
                        specialistDialog(v, category.getItem4());

                    } else

                    {

                        Intent intent = new Intent();
                        intent.putExtra("catid", category.getItem1());
                        intent.putExtra("catname", category.getItem2());
                        // The subcategory extras are sent empty, so the result always carries all
                        // five keys.
                        intent.putExtra("subcatid", "");
                        intent.putExtra("subcatname", "");
                        intent.putExtra("calltype", "1");
                        // The result code is the literal 1, not RESULT_OK (which is -1), so the
                        // caller must check for 1.
                        activity.setResult(1, intent);
                        activity.finish();

                    }


                }
            });

        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String charString = constraint.toString();
                // This runs on a worker thread, so the shown list is only replaced in publishResults.
                List<pojoitem_main> filtered;
                if (charString.isEmpty()) {
                    filtered = categories;
                } else {
                    List<pojoitem_main> filteredList = new ArrayList<>();
                    for (pojoitem_main row : categories) {

                        // The category and specialist name checks ignore case. The getItem3 check
                        // uses the raw constraint and is case-sensitive.
                        boolean specialist = false;
                        for (pojocontitem_main s : row.getItem4()) {
                            // The |= keeps checking every specialist even after a match. For
                            // example, "card" matches a specialist named "Cardiologist".
                            specialist |= s.getItem2().toLowerCase().contains(charString.toLowerCase());
                        }
                        if (row.getItem2().toLowerCase().contains(charString.toLowerCase())
                                || (row.getItem3().contains(constraint))
                                || specialist) {
                            filteredList.add(row);
                        }
                    }

                    filtered = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filtered;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The cast to ArrayList holds because both results are ArrayLists: categories
                // itself or the new filteredList.
                filteredCategories = (ArrayList<pojoitem_main>) results.values;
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
        pojoitem_main category = filteredCategories.get(position);
        holder.facility.setText(category.getItem2());
        holder.address.setText(category.getItem3());
    }

    @Override
    public int getItemCount() {
        return filteredCategories.size();
    }

    private void specialistDialog(View v, ArrayList<pojocontitem_main> specialists) {
        // This lookup searches the tapped row's own views. inflate uses viewGroup only for layout
        // params, with attachToRoot false, so the dialog view is never added to it, and a null
        // viewGroup is accepted.
        ViewGroup viewGroup = v.findViewById(android.R.id.content);
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_facility, viewGroup, false);

        // The title id comes from the com.hbb20 library's R class, so dialog_facility must contain
        // a view with that id.
        TextView title = dialogView.findViewById(com.hbb20.R.id.title);
        RecyclerView rvSpecialist = dialogView.findViewById(R.id.rvSpecialist);


        title.setText("Specialist Doctors");


        //Now we need an AlertDialog.Builder object
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        //setting the view of the builder to our custom view that we already inflated
        builder.setView(dialogView);

        alertDialog = builder.create();
        ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
        // A transparent background inset by 20 pixels on every side leaves a margin around the
        // dialog's own layout.
        InsetDrawable inset = new InsetDrawable(colorDrawable, 20);

        specialistdoctorAdaptor allspecialistdoctorsAdaptor;

        allspecialistdoctorsAdaptor = new specialistdoctorAdaptor(activity, specialists,"2");


        rvSpecialist.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        rvSpecialist.setHasFixedSize(true);
        rvSpecialist.smoothScrollToPosition(0);
        rvSpecialist.setNestedScrollingEnabled(false);
        rvSpecialist.setAdapter(allspecialistdoctorsAdaptor);

        // The adapter is already attached with its list, so this call only forces a full redraw
        // before the dialog opens.
        allspecialistdoctorsAdaptor.notifyDataSetChanged();

        // The window background is set after create and before show, so it is in place when the
        // dialog first appears.
        alertDialog.getWindow().setBackgroundDrawable(inset);


        alertDialog.show();

    }

}
