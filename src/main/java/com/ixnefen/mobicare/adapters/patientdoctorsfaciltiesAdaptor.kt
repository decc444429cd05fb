/*
 * Binds a nullable list of pojocontitem_main records into facility rows and turns taps into screen
 * launches or dialogs. The activity passed in is the context for inflating dialogs and for
 * starting requestAppoint or facilityNavigation. appointmentType is forwarded unchanged to each
 * appointment request. onBindViewHolder fills the row and wires the two inner buttons on every
 * bind, while the row-wide listener is set once per holder and finds its record by the current
 * adapter position. Both dialog methods store their dialog in the shared alertDialog field.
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
import com.ixnefen.mobicare.activities.patient.requestAppoint
import com.ixnefen.mobicare.utils.pojocontitem_main

/**
 * Lists a doctor's facilities. A row tap opens an appointment request, item4 opens
 * navigation and item5 opens a details dialog.
 */
class patientdoctorsfaciltiesAdaptor(
    var activity: Activity,
    var facilities: ArrayList<pojocontitem_main>?,
    var appointmentType: String
) : RecyclerView.Adapter<patientdoctorsfaciltiesAdaptor.itemViewHolder>() {
    /**
     * Each dialog method replaces this value, and both cancel listeners read it only when tapped.
     */
    var alertDialog: AlertDialog? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): itemViewHolder {
        // attachToRoot is false so RecyclerView can attach the row itself.
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_facility, parent, false)
        return itemViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: itemViewHolder, position: Int) {
        // The non-null assertion relies on getItemCount returning 0 for a null list, so no bind
        // happens in that case.
        val facility = facilities!![position]
        holder.vw.findViewById<TextView>(R.id.item1).text = facility.item1
        // The second text line shows item7, the same value the details dialog puts in its district
        // view.
        holder.vw.findViewById<TextView>(R.id.item2).text = facility.item7
        // The picture container is hidden on every row.
        holder.vw.findViewById<LinearLayout>(R.id.pic).visibility = View.GONE
        // Listeners are reattached on every bind, so a recycled holder acts on the record it now
        // shows rather than the one it held before.
        holder.vw.findViewById<LinearLayout>(R.id.item4).setOnClickListener { v ->
            if (facility.item5 == "0" || facility.item6 == "0") {
                LocationStatusDialog(v)
            } else {
                activity.startActivity(
                    Intent(
                        activity,
                        facilityNavigation::class.java
                    )
                )
            }
        }

        holder.vw.findViewById<LinearLayout>(R.id.item5).setOnClickListener { v -> MoreInfoDialog(v, facility) }
    }

    override fun getItemCount(): Int {
        // A null list counts as empty.
        return if (facilities != null) facilities!!.size else 0
    }

    /**
     * Shows dialog_nolocation, whose only wired control is cancel, which closes the dialog.
     */
    private fun LocationStatusDialog(view: View) {
        val viewGroup = view.findViewById<ViewGroup>(android.R.id.content)
        val dialogView =
            LayoutInflater.from(activity).inflate(R.layout.dialog_nolocation, viewGroup, false)

        val builder = AlertDialog.Builder(activity)
        builder.setView(dialogView)

        alertDialog = builder.create()

        // A transparent background inset by 20 pixels on every side leaves a clear margin around
        // the dialog view.
        val inset = InsetDrawable(ColorDrawable(Color.TRANSPARENT), 20)
        alertDialog!!.window!!.setBackgroundDrawable(inset)
        dialogView.findViewById<View>(R.id.cancel).setOnClickListener(View.OnClickListener {
            alertDialog!!.dismiss()
        })
        alertDialog!!.show()
    }

    inner class itemViewHolder(var vw: View) : RecyclerView.ViewHolder(vw) {
        init {
            // Tapping a row opens the appointment request for that doctor and facility
            itemView.setOnClickListener {
                // The position is read at tap time, so moves and removals since binding are
                // respected. NO_POSITION (-1) occurs while the holder is being removed or awaits
                // layout, and the tap is then ignored.
                val pos = adapterPosition
                if (pos != RecyclerView.NO_POSITION) {
                    val facility = facilities!![pos]
                    val intent = Intent(activity, requestAppoint::class.java)
                    // The extras carry the doctor and facility IDs, both names, the consultation
                    // fee from item16 and the adapter's appointmentType.
                    intent.putExtra("docID", facility.item14)
                    intent.putExtra("FacilityID", facility.item4)
                    intent.putExtra("docName", facility.item15)
                    intent.putExtra("facName", facility.item1)
                    intent.putExtra("consultfees", facility.item16)
                    intent.putExtra("appointmentType", appointmentType)
                    activity.startActivity(intent)
                }
            }
        }
    }

    /**
     * Copies eight fields of the record (item1, then item7 through item13) into the labelled views
     * of dialog_moreinfo. It then shows the dialog with the same inset background and cancel
     * handling as LocationStatusDialog.
     */
    private fun MoreInfoDialog(view: View, facility: pojocontitem_main) {
        val viewGroup = view.findViewById<ViewGroup>(android.R.id.content)
        val dialogView =
            LayoutInflater.from(activity).inflate(R.layout.dialog_moreinfo, viewGroup, false)


        val facilityname = dialogView.findViewById<TextView>(R.id.subtitle)
        val district = dialogView.findViewById<TextView>(R.id.district)
        val subcounty = dialogView.findViewById<TextView>(R.id.subcounty)
        val level = dialogView.findViewById<TextView>(R.id.level)
        val authority = dialogView.findViewById<TextView>(R.id.authority)
        val ownership = dialogView.findViewById<TextView>(R.id.ownership)
        val acname = dialogView.findViewById<TextView>(R.id.accountname)
        val acno = dialogView.findViewById<TextView>(R.id.mobileno)

        facilityname.text = facility.item1
        district.text = facility.item7
        subcounty.text = facility.item8
        level.text = facility.item9
        authority.text = facility.item10
        ownership.text = facility.item11
        acname.text = facility.item12
        acno.text = facility.item13

        val builder = AlertDialog.Builder(activity)
        builder.setView(dialogView)

        alertDialog = builder.create()

        val inset = InsetDrawable(ColorDrawable(Color.TRANSPARENT), 20)
        alertDialog!!.window!!.setBackgroundDrawable(inset)
        dialogView.findViewById<View>(R.id.cancel).setOnClickListener(View.OnClickListener {
            alertDialog!!.dismiss()
        })
        alertDialog!!.show()
    }

}
