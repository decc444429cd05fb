/*
 * Fills a RecyclerView with facility rows from a nullable list of pojocontitem_main, showing
 * item1, item2 and item3 in each row. Row taps are wired once per holder in itemViewHolder and
 * read the list by adapter position. The directions and moreInfo taps are rebound on every bind,
 * so each captures that row's item. Both dialog builders store their dialog in the shared
 * alertDialog field, which the OK button handler reads to dismiss it.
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
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.ixnefen.mobicare.R
import com.ixnefen.mobicare.activities.patient.facilityNavigation
import com.ixnefen.mobicare.utils.pojocontitem_main

/**
 * Binds one facility per row. A tap on the row reports the item to the listener, directions opens
 * navigation or the no-location dialog, and moreInfo shows the details dialog.
 */
class facilityAdaptor(
    var activity: Activity,
    var facilities: ArrayList<pojocontitem_main>?,
    var listener: getFaciltyDoctorsListner,
    getType: String
) : RecyclerView.Adapter<facilityAdaptor.itemViewHolder>() {
    /**
     * Holds the most recently built dialog. It is replaced on each LocationStatusDialog or
     * MoreInfoDialog call and read by the OK handler when tapped.
     */
    var alertDialog: AlertDialog? = null

    // Shown when the facility has no coordinates to navigate to
    private fun LocationStatusDialog(view: View) {
        // With attachToRoot false, viewGroup only supplies layout parameters for the inflated
        // view. The dialog view is not added to it.
        val viewGroup = view.findViewById<ViewGroup>(android.R.id.content)
        val dialogView: View =
            LayoutInflater.from(activity).inflate(R.layout.dialog_nolocation, viewGroup, false)
        val builder = AlertDialog.Builder(activity)
        builder.setView(dialogView)
        alertDialog = builder.create()
        // A transparent background inset by 20 pixels on each side lets the layout's own
        // background show with a margin around it.
        val back = ColorDrawable(Color.TRANSPARENT)
        val inset = InsetDrawable(back, 20)
        alertDialog!!.window!!.setBackgroundDrawable(inset)
        dialogView.findViewById<View>(R.id.ok).setOnClickListener { alertDialog!!.dismiss() }
        alertDialog!!.show()
    }

    /**
     * Fills the details layout from the tapped row's item and shows it in the same inset,
     * transparent-backed dialog style as the no-location dialog.
     */
    private fun MoreInfoDialog(view: View, item: pojocontitem_main) {
        val viewGroup = view.findViewById<ViewGroup>(android.R.id.content)
        val dialogView: View =
            LayoutInflater.from(activity).inflate(R.layout.dialog_moreinfo, viewGroup, false)
        val subtitle = dialogView.findViewById<TextView>(R.id.subtitle)
        val district = dialogView.findViewById<TextView>(R.id.district)
        val subcounty = dialogView.findViewById<TextView>(R.id.subcounty)
        val level = dialogView.findViewById<TextView>(R.id.level)
        val authority = dialogView.findViewById<TextView>(R.id.authority)
        val ownership = dialogView.findViewById<TextView>(R.id.ownership)
        val accountname = dialogView.findViewById<TextView>(R.id.accountname)
        val mobileno = dialogView.findViewById<TextView>(R.id.mobileno)

        // item1 is also the row's name, while item7 to item13 appear only in this dialog.
        subtitle.setText(item.item1)
        district.setText(item.item7)
        subcounty.setText(item.item8)
        level.setText(item.item9)
        authority.setText(item.item10)
        ownership.setText(item.item11)
        accountname.setText(item.item12)
        mobileno.setText(item.item13)

        val builder = AlertDialog.Builder(activity)
        builder.setView(dialogView)
        alertDialog = builder.create()
        val back = ColorDrawable(Color.TRANSPARENT)
        val inset = InsetDrawable(back, 20)
        alertDialog!!.window!!.setBackgroundDrawable(inset)
        dialogView.findViewById<View>(R.id.ok).setOnClickListener { alertDialog!!.dismiss() }
        alertDialog!!.show()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): itemViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_facility, parent, false)
        return itemViewHolder(v)
    }

    override fun onBindViewHolder(holder: itemViewHolder, position: Int) {
        // The list cannot be null here, because getItemCount returns zero for a null list and so
        // no rows are bound.
        val item = facilities!![position]
        holder.name.text = item.item1
        holder.count.text = item.item2
        holder.address.text = item.item3
        // The listener is set on every bind so the lambda captures the item for the current
        // position, and a recycled holder gets a fresh one.
        holder.directions.setOnClickListener {
            // The coordinates are compared as strings, and exactly "0" in either field counts as
            // no location. For example, item5 "0.31" with item6 "0" opens the dialog. A null value
            // does not equal "0", so it takes the navigation branch.
            if (item.item5!=("0") && item.item6!=("0")) {
                activity.startActivity(
                    Intent(
                        activity,
                        facilityNavigation::class.java
                    )
                )
            } else {
                // it is the tapped directions view, used for the content-view lookup in the
                // dialog.
                LocationStatusDialog(it)
            }
        }
        holder.moreInfo.setOnClickListener { MoreInfoDialog(it, item) }
    }

    override fun getItemCount(): Int {
        return if (facilities == null) 0 else facilities!!.size
    }

    /**
     * Implemented by the host to receive the item whose row was tapped.
     */
    interface getFaciltyDoctorsListner {
        fun onViewDetails(item: pojocontitem_main)
    }

    /**
     * Inner so the click handler can read facilities and listener.
     */
    inner class itemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: TextView
        var count: TextView
        var address: TextView
        var directions: LinearLayout
        var moreInfo: LinearLayout

        init {
            name = itemView.findViewById(R.id.item1)
            count = itemView.findViewById(R.id.item2)
            address = itemView.findViewById(R.id.item3)
            directions = itemView.findViewById(R.id.item4)
            moreInfo = itemView.findViewById(R.id.item5)
            itemView.setOnClickListener {
                // adapterPosition is NO_POSITION while the holder is detached or its item was
                // removed before the next layout, so such taps are ignored.
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    val item = facilities!![adapterPosition]
                    listener.onViewDetails(item)
                }
            }
        }
    }
}
