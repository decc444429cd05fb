/*
 * Shows a searchable list of facilities and returns the one the user taps to the calling activity
 * as its result. getFilter narrows the rows by matching the query against item2 and item4, and
 * publishResults swaps in the new list and redraws. Binding and clicks both read
 * filteredFacilities, so positions refer to the rows currently shown rather than the full
 * facilities list. A tap sets result code 1 with facilityid and facilityname extras and finishes
 * the activity.
 */
package com.ixnefen.mobicare.adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixnefen.mobicare.R
import com.ixnefen.mobicare.utils.pojocontitem_main
import java.util.Locale

class facilityListAdaptor(
    var activity: Activity, private val facilities: ArrayList<pojocontitem_main>
) : RecyclerView.Adapter<facilityListAdaptor.itemViewHolder>(), Filterable {
    /**
     * Starts as the same list object as facilities. An empty query restores that reference.
     */
    private var filteredFacilities: List<pojocontitem_main> = facilities

    var context: Context? = null

    //for filtering
    override fun getFilter(): Filter {
        // Each call builds a new Filter object that closes over facilities and writes
        // filteredFacilities.
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence): FilterResults {
                val charString = constraint.toString()
                // Filter runs performFiltering on a worker thread, so the shown list is only
                // replaced in publishResults, on the main thread.
                val filtered = if (charString.isEmpty()) {
                    // An empty query returns the full list object itself, so nothing is copied and
                    // every row shows again.
                    facilities
                } else {
                    val filteredList: MutableList<pojocontitem_main> = ArrayList()
                    for (row in facilities) {

                        // keep rows whose item2 or item4 contains the query, ignoring case
                        if (row.item2!!.lowercase(Locale.getDefault())
                                .contains(charString.lowercase(Locale.getDefault())) || row.item4!!.lowercase(
                                Locale.getDefault()
                            )
                                .contains(charString.lowercase(Locale.getDefault()))
                        ) {
                            filteredList.add(row)
                        }
                    }
                    filteredList
                }
                val filterResults = FilterResults()
                filterResults.values = filtered
                return filterResults
            }

            override fun publishResults(
                constraint: CharSequence,
                results: FilterResults
            ) {
                // Both branches of performFiltering produce an ArrayList, so this cast matches.
                // The whole data set is redrawn because any number of rows may have changed.
                filteredFacilities = results.values as java.util.ArrayList<pojocontitem_main>
                notifyDataSetChanged()
            }
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): itemViewHolder {
        val v = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.item_listfacility, viewGroup, false)
        return itemViewHolder(v)
    }

    override fun onBindViewHolder(vh: itemViewHolder, position: Int) {
        // Positions index the filtered list, not facilities.
        val itm = filteredFacilities[position]
        // item2 is the shown name, the text the filter matches and the value returned as
        // facilityname.
        vh.facility.text = itm.item2
        vh.address.text = itm.item3
    }

    override fun getItemCount(): Int {
        return filteredFacilities.size
    }

    inner class itemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var facility: TextView
        var address: TextView

        init {
            facility = itemView.findViewById(R.id.facility)
            address = itemView.findViewById(R.id.address)
            itemView.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    // Reads from the filtered list, so the returned item is the one this row
                    // displays.
                    val item = filteredFacilities[adapterPosition]

                    // return the chosen facility to the calling activity
                    val intent = Intent()
                    intent.putExtra("facilityid", item.item1)
                    intent.putExtra("facilityname", item.item2)
                    // Result code 1 is passed as is, and it is neither RESULT_OK (-1) nor
                    // RESULT_CANCELED (0).
                    activity.setResult(1, intent)
                    // Finishing delivers the result and extras to the activity that started this
                    // one for a result.
                    activity.finish()
                }
            }
        }
    }
}
