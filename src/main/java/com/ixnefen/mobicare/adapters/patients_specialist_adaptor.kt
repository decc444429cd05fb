/*
 * Shows a RecyclerView list of doctor categories, each row with a name, a description, a health
 * worker count and a bundled icon picked by the row's item1, and lets a text filter narrow that
 * list. The Filter builds a new list from categories on a worker thread and swaps it into
 * filteredCategories, which binding, counting and clicks all read. Tapping a row whose count is
 * "0" shows a warning Banner. Otherwise, a nonempty item4 list opens a dialog of specialists
 * through specialistdoctorAdaptor, and an empty one starts getDoctor with item1 as typeID.
 */
package com.ixnefen.mobicare.adapters

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.InsetDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso
import com.ixnefen.mobicare.R
import com.ixnefen.mobicare.activities.patient.getDoctor
import com.ixnefen.mobicare.utils.Banner
import com.ixnefen.mobicare.utils.pojocontitem_main
import com.ixnefen.mobicare.utils.pojoitem_main

import java.util.ArrayList

/**
 * Takes the host activity, used to inflate dialogs, start screens and show banners, and a nullable
 * list of rows; categories stays the unfiltered source that every search starts from.
 */
class patients_specialist_adaptor(var activity:Activity,
                                          var categories:ArrayList<pojoitem_main>?):RecyclerView.Adapter<patients_specialist_adaptor.itemViewHolder>(),
    Filterable {

    /**
     * Starts as the same list object as categories. Binding, counting and clicks all read this
     * field, so the filter decides what is shown.
     */
    private  var filteredCategories:List<pojoitem_main>? = categories
    /**
     * Holds the last dialog built by specialistDialog; each tap that opens a dialog replaces it,
     * and nothing in this class dismisses it.
     */
    var alertDialog: androidx.appcompat.app.AlertDialog? = null
    /**
     * Returns a new Filter object on every call; results reach the list only through
     * publishResults, which swaps filteredCategories and redraws.
     */
    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                val charString = charSequence.toString()
                // This runs on a worker thread, so the shown list is only replaced in publishResults.
                val filtered: List<pojoitem_main>?
                if (charString.length == 0) {
                    // An empty query hands back categories itself, not a copy, so clearing the
                    // search restores every row.
                    filtered = categories
                } else {
                    // Match on name or description, ignoring case
                    val filteredList: MutableList<pojoitem_main> =
                        java.util.ArrayList()
                    // Scans the full categories list rather than the current filtered one, so each
                    // query starts over: typing "ca" and then "car" filters all rows both times.
                    for (category in (categories ?: filteredCategories)!!) {
                        // Prints each row's item2 next to the query to standard output, once for
                        // every row checked.
                        println(category.item2+"++++++++++++++++++++++++++++++++++++++++++++++"+charString)
                        // The match is a lowercase substring test, so the query "Card" matches
                        // item2 "Cardiology" because "cardiology" contains "card"; item3 is only
                        // read when item2 does not match, and either one being null throws at the
                        // !!.
                        if (category.item2!!.toLowerCase().contains(charString.toLowerCase()) || category.item3!!.toLowerCase().contains(charString.toLowerCase())
                        ) {
                            filteredList.add(category)
                        }
                    }
                    filtered = filteredList
                }

                // Only values is set and count keeps its default; publishResults reads values
                // alone.
                val filterResults = FilterResults()
                filterResults.values = filtered
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
                // Both branches of performFiltering put an ArrayList in values, so this cast
                // holds. An empty query puts back the original categories reference.
                filteredCategories = filterResults.values as java.util.ArrayList<pojoitem_main>
                // A full rebind is used because the new list can differ from the old one at any
                // position.
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Builds and shows a dialog that lists the given specialists in a vertical RecyclerView inside
     * the dialog_facility layout, storing the dialog in alertDialog before it is shown.
     */
    private fun specialistDialog(v: View,
                                 specialists: java.util.ArrayList<pojocontitem_main>) {
        // findViewById searches only v and its descendants, so this can be null; with attachToRoot
        // false, the parent only shapes the inflated view's layout params.
        val viewGroup = v.findViewById<ViewGroup>(android.R.id.content)
        val dialogView: View = LayoutInflater.from(activity)
            .inflate(R.layout.dialog_facility, viewGroup, false)

        val title = dialogView.findViewById<TextView>(R.id.title)
        val recyclerView = dialogView.findViewById<RecyclerView>(R.id.itemList)
        title.setText("Specialist Doctors")
        val builder: androidx.appcompat.app.AlertDialog.Builder =
            androidx.appcompat.app.AlertDialog.Builder(activity)
        builder.setView(dialogView)
        alertDialog = builder.create()
        val colorDrawable = ColorDrawable(Color.TRANSPARENT)
        // Wraps a transparent color in a 20 pixel inset on every side; as the window background,
        // it keeps the dialog content 20 pixels in from the window edges with nothing drawn around
        // it.
        val insetDrawable: InsetDrawable = InsetDrawable(colorDrawable, 20)

        val adapter = specialistdoctorAdaptor(activity,specialists, "1")
        val verticalLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = verticalLayoutManager
        recyclerView.setHasFixedSize(true)
        recyclerView.smoothScrollToPosition(0)
        // Turns off nested scrolling so the list inside the dialog scrolls by itself.
        recyclerView.isNestedScrollingEnabled = false

        recyclerView.adapter = adapter
        adapter.notifyDataSetChanged()
        // The background is set on the created dialog's window, so the transparent inset drawable
        // replaces the default dialog background.
        alertDialog!!.getWindow()!!.setBackgroundDrawable(insetDrawable)

        alertDialog!!.show()
    }


    /**
     * Every row uses the single item_doctorcategory layout, so the view type i is not read.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, i:Int):itemViewHolder{

        return itemViewHolder(
            LayoutInflater.from(viewGroup.context).inflate(
                R.layout.item_doctorcategory, viewGroup, false))

    }

    override fun onBindViewHolder(holder:itemViewHolder, position:Int){
        val items=filteredCategories!![position]
        holder.name.text= items.item2
        holder.desc.text= items.item3
        // item5 is compared as text, so only the exact string "0" gives the empty message; for
        // example, "3" shows "3 Health Worker(s) available".
        if(items.item5=="0"){
            holder.count.text="No Health Worker in this category yet"
        }else{
            holder.count.text= items.item5+ " Health Worker(s) available"
        }
        // Each check below is separate, but string equality lets at most one match; the same
        // drawable serves as image, placeholder and error. An item1 outside "1" to "25" loads
        // nothing and leaves the ImageView as it was, which for a recycled holder is the icon of
        // the row it showed before.
        if(items.item1=="1") {
            Picasso.get().load(R.drawable.d1).placeholder(R.drawable.d1)
                .error(R.drawable.d1).into(holder.pic)
        }
        if(items.item1=="2") {
            Picasso.get().load(R.drawable.d2).placeholder(R.drawable.d2)
                .error(R.drawable.d2).into(holder.pic)
        }
        if(items.item1=="3") {
            Picasso.get().load(R.drawable.d3).placeholder(R.drawable.d3)
                .error(R.drawable.d3).into(holder.pic)
        }
        if(items.item1=="4") {
            Picasso.get().load(R.drawable.d4).placeholder(R.drawable.d4)
                .error(R.drawable.d4).into(holder.pic)
        }
        if(items.item1=="5") {
            Picasso.get().load(R.drawable.d5).placeholder(R.drawable.d5)
                .error(R.drawable.d5).into(holder.pic)
        }
        if(items.item1=="6") {
            Picasso.get().load(R.drawable.d6).placeholder(R.drawable.d6)
                .error(R.drawable.d6).into(holder.pic)
        }
        // From here on, the drawable number no longer follows item1: "7" shows d8, "8" shows d9
        // and "9" shows d10.
        if(items.item1=="7") {
            Picasso.get().load(R.drawable.d8).placeholder(R.drawable.d8)
                .error(R.drawable.d8).into(holder.pic)
        }
        if(items.item1=="8") {
            Picasso.get().load(R.drawable.d9).placeholder(R.drawable.d9)
                .error(R.drawable.d9).into(holder.pic)
        }
        if(items.item1=="9") {
            Picasso.get().load(R.drawable.d10).placeholder(R.drawable.d10)
                .error(R.drawable.d10).into(holder.pic)
        }
        // "10" shows d17, the same icon that "16" shows further down.
        if(items.item1=="10") {
            Picasso.get().load(R.drawable.d17).placeholder(R.drawable.d17)
                .error(R.drawable.d17).into(holder.pic)
        }
        if(items.item1=="11") {
            Picasso.get().load(R.drawable.d12).placeholder(R.drawable.d12)
                .error(R.drawable.d12).into(holder.pic)
        }
        if(items.item1=="12") {
            Picasso.get().load(R.drawable.d13).placeholder(R.drawable.d13)
                .error(R.drawable.d13).into(holder.pic)
        }
        if(items.item1=="13") {
            Picasso.get().load(R.drawable.d14).placeholder(R.drawable.d14)
                .error(R.drawable.d14).into(holder.pic)
        }
        if(items.item1=="14") {
            Picasso.get().load(R.drawable.d15).placeholder(R.drawable.d15)
                .error(R.drawable.d15).into(holder.pic)
        }
        if(items.item1=="15") {
            Picasso.get().load(R.drawable.d16).placeholder(R.drawable.d16)
                .error(R.drawable.d16).into(holder.pic)
        }
        if(items.item1=="16") {
            Picasso.get().load(R.drawable.d17).placeholder(R.drawable.d17)
                .error(R.drawable.d17).into(holder.pic)
        }
        if(items.item1=="17") {
            Picasso.get().load(R.drawable.d18).placeholder(R.drawable.d18)
                .error(R.drawable.d18).into(holder.pic)
        }
        if(items.item1=="18") {
            Picasso.get().load(R.drawable.d19).placeholder(R.drawable.d19)
                .error(R.drawable.d19).into(holder.pic)
        }
        if(items.item1=="19") {
            Picasso.get().load(R.drawable.d20).placeholder(R.drawable.d20)
                .error(R.drawable.d20).into(holder.pic)
        }
        // "20" shows d7, the drawable that "7" skipped.
        if(items.item1=="20") {
            Picasso.get().load(R.drawable.d7).placeholder(R.drawable.d7)
                .error(R.drawable.d7).into(holder.pic)
        }
        if(items.item1=="21") {
            Picasso.get().load(R.drawable.d22).placeholder(R.drawable.d22)
                .error(R.drawable.d22).into(holder.pic)
        }
        // "21" and "22" swap numbers, showing d22 and d21.
        if(items.item1=="22") {
            Picasso.get().load(R.drawable.d21).placeholder(R.drawable.d21)
                .error(R.drawable.d21).into(holder.pic)
        }
        if(items.item1=="23") {
            Picasso.get().load(R.drawable.d23).placeholder(R.drawable.d23)
                .error(R.drawable.d23).into(holder.pic)
        }
        if(items.item1=="24") {
            Picasso.get().load(R.drawable.d24).placeholder(R.drawable.d24)
                .error(R.drawable.d24).into(holder.pic)
        }
        if(items.item1=="25") {
            Picasso.get().load(R.drawable.d25).placeholder(R.drawable.d25)
                .error(R.drawable.d25).into(holder.pic)
        }
    }

    /**
     * Counts filteredCategories, so after a search the adapter reports only the matching rows.
     */
    override fun getItemCount():Int{
        return filteredCategories!!.size
    }

    /**
     * Declared inner so the click handler can reach filteredCategories and activity.
     */
    inner class itemViewHolder(view:View):RecyclerView.ViewHolder(view){
        /**
         * These views are looked up once, when the holder is built, and reused on every bind.
         */
        var name: TextView
        var desc:TextView
        var count: TextView

        var pic: ImageView
        init{
            name=view.findViewById(R.id.item1)
            desc=view.findViewById(R.id.item2)
            count=view.findViewById(R.id.item3)
            pic=view.findViewById(R.id.pic)

            // The listener is set once per holder and reads adapterPosition at tap time, so it
            // follows whatever row the holder is bound to now.
            itemView.setOnClickListener { v->
                val pos = adapterPosition
                // The position is NO_POSITION when the holder's row is gone or the data changed
                // before layout caught up, so the tap is ignored then.
                if (pos != RecyclerView.NO_POSITION) {
                    // Indexes the filtered list, so the tapped position maps to the row shown, not
                    // to the same index in categories.
                    val item=filteredCategories!![pos]
                    // An item5 of "0" shows a warning Banner at the top for 3000 milliseconds
                    // instead of opening anything.
                    if(item.item5=="0"){
                        Banner.make(
                            v, activity,
                            Banner.WARNING, "No Health Worker in this category yet", Banner.TOP, 3000
                        )
                            .show()
                    }else{
                        // item4 is forced non-null, so a row with no list throws here; a nonempty
                        // list opens the dialog.
                        val specialists=item.item4!!
                        if(specialists.size>0){
                        specialistDialog(v,item.item4!!)
                        }else{
                            // An empty list starts getDoctor with the row's item1 as "typeID" and
                            // the fixed string "1" as "type".
                            val myIntent = Intent(activity, getDoctor::class.java)
                            myIntent.putExtra("typeID", item.item1)
                            myIntent.putExtra("type", "1")
                            activity.startActivity(myIntent)
                        }
                    }
                }
            }

        }
    }
}
