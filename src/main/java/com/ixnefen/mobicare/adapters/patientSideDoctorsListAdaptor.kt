/*
 * Shows a patient a searchable list of doctors in a RecyclerView. Each row has audio and video
 * call buttons, a chat shortcut, a profile dialog and a facilities dialog. Rows come from
 * filteredDoctors, which getFilter narrows by name. Every click handler and onBindViewHolder
 * therefore index that list, not doctors. Each bound row subscribes to the doctor's entry under
 * Users in Firebase Realtime Database to colour its online indicator, and drops the previous
 * subscription when rebound. Call requests go out through the listener held in the companion
 * object, and both dialogs are stored in alertDialog.
 */
package com.ixnefen.mobicare.adapters

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.InsetDrawable
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.ixnefen.mobicare.R
import com.ixnefen.mobicare.fchat.MessageActivity
import com.ixnefen.mobicare.fchat.Model.User
import com.ixnefen.mobicare.utils.pojocontitem_main
import com.ixnefen.mobicare.utils.pojoitem_main

import java.util.Locale

/**
 * items may be null, in which case getItemCount reports zero rows. appointmentType is passed
 * unchanged to each facility adapter built in FacilityDialog.
 */
class patientSideDoctorsListAdaptor(activity: Activity, items: ArrayList<pojoitem_main>?, var appointmentType:String,listener: CallListner?) :
    RecyclerView.Adapter<patientSideDoctorsListAdaptor.itemViewHolder>(), facilityAdaptor.getFaciltyDoctorsListner,
    Filterable {
    var activity: Activity
    /**
     * The full, unfiltered list; the filter only reads it and never changes it.
     */
    var doctors: ArrayList<pojoitem_main>?
    private var filteredDoctors: List<pojoitem_main>?
    var alertDialog: AlertDialog? = null
    /**
     * Holds the Users reference of the row bound most recently; each row keeps its own in
     * statusRef.
     */
    var reference: DatabaseReference? = null

    companion object {
        /**
         * Every new adapter's init overwrites this, so all instances share whichever listener was
         * passed last. The call buttons assert that it is non-null.
         */
        var listener: CallListner? = null
    }

    init {
        this.activity = activity
        doctors = items
        filteredDoctors = items
        Companion.listener = listener
    }

    /**
     * A new Filter is built on each call. It matches the query as a lowercase substring of item10,
     * e.g. query "Ali" becomes "ali" and matches the name "Dr. Khalid" via "khalid".
     */
    override fun getFilter(): Filter? {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                val charString = charSequence.toString()
                // An empty query points the filtered view back at the same list as doctors
                // rather than a copy. This runs on a worker thread, so the shown list is only
                // replaced in publishResults.
                val filtered = if (charString.isEmpty()) {
                    doctors
                } else {
                    val filteredList: MutableList<pojoitem_main> = ArrayList()
                    // A null doctors list gives an empty match list in this branch.
                    for (row in doctors.orEmpty()) {
                        // case-insensitive match on the doctor's name
                        System.out.println("${row.item10}++++++++++++++++++++++++++++++++++++++++++++++$charString")
                        // Each row needs a non-null item10 here, since the name is asserted before
                        // lowercasing.
                        if (row.item10!!.lowercase(Locale.getDefault())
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
                charSequence: CharSequence,
                filterResults: FilterResults
            ) {
                // The cast holds because performFiltering only ever returns doctors or a new
                // ArrayList, and both are ArrayList instances.
                filteredDoctors = filterResults.values as ArrayList<pojoitem_main>
                // The filter reports no per-item changes, so the whole list is redrawn. Rebinding
                // then re-subscribes the status listener of every visible row.
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Looks up the row's views once. The click handlers resolve the doctor from adapterPosition at
     * tap time, so they stay correct after recycling or filtering.
     */
    inner class itemViewHolder(var vw: View) : RecyclerView.ViewHolder(vw) {
        var name: TextView
        var item2: TextView
        var item4: LinearLayout
        var item5: LinearLayout
        var item6: LinearLayout
        var lay2: LinearLayout
        var videocall: LinearLayout
        var audiocall: LinearLayout
        var item7: RatingBar
        var onlinestatus: LinearLayout
        // The status listener of the doctor this row shows, removed when the row is bound again.
        var statusRef: DatabaseReference? = null
        var statusListener: ValueEventListener? = null

        init {
            name = vw.findViewById(R.id.item1)
            item2 = vw.findViewById(R.id.item2)
            item4 = vw.findViewById(R.id.item4)
            item5 = vw.findViewById(R.id.item5)
            item6 = vw.findViewById(R.id.item6)
            lay2 = vw.findViewById(R.id.lay2)
            videocall = vw.findViewById(R.id.videocall)
            audiocall = vw.findViewById(R.id.audiocall)
            item7 = vw.findViewById(R.id.ratingBar1)
            onlinestatus = vw.findViewById(R.id.onlinestatus)

            // Tapping the row body hides lay2 again after item4 has revealed it.
            itemView.setOnClickListener {
                lay2.visibility = View.GONE
            }
            audiocall.setOnClickListener {
                val position = adapterPosition
                // NO_POSITION means the row is being removed, or the data changed and layout has
                // not run yet; the tap is then ignored.
                if (position != RecyclerView.NO_POSITION) {
                    val item = filteredDoctors!![position]
                    // Call type "1" is audio and "2" is video. Positions index the filtered list,
                    // not doctors.
                    listener!!.onViewCallOptions(item, "1")
                }
            }
            videocall.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    val item = filteredDoctors!![position]
                    listener!!.onViewCallOptions(item, "2")
                }
            }
            // onBindViewHolder labels item2 "Profile"; tapping it opens the doctor's biography
            // dialog.
            item2.setOnClickListener { v: View ->
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    biodata(v, filteredDoctors!![position])
                }
            }
            // Reveals lay2 for this row; it stays visible until the row body is tapped.
            item4.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    lay2.visibility = View.VISIBLE
                }
            }
            // Opens MessageActivity with item6 as the userid extra, the same key onBindViewHolder
            // reads under Users.
            item5.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    val item = filteredDoctors!![position]
                    val intent =
                        Intent(activity, MessageActivity::class.java)
                    intent.putExtra("userid", item.item6)
                    activity.startActivity(intent)
                }
            }
            // Opens the dialog listing the doctor's facilities, taken from item4.
            item6.setOnClickListener { v ->
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    val item = filteredDoctors!![position]
                    FacilityDialog(v!!, item.item4)
                }
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): itemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_doctor, parent, false)
        return itemViewHolder(view)
    }

    override fun onBindViewHolder(holder: itemViewHolder, position: Int) {
        val item = filteredDoctors!![position]
        // Holders are recycled, so the previous doctor's listener must be detached first. Without
        // this, a reused row would keep receiving the old doctor's status and could repaint its
        // indicator for the wrong person.
        holder.statusListener?.let { holder.statusRef!!.removeEventListener(it) }
        // item6 must be non-null; it is the doctor's child key under Users.
        reference = FirebaseDatabase.getInstance().getReference("Users").child(item.item6!!)
        holder.statusRef = reference
        // addValueEventListener fires once with the current value and again on every change until
        // it is removed.
        holder.statusListener = reference!!.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val user: User? = snapshot.getValue(User::class.java)
                // Only the exact string "online" gets cardplus3; any other status, or no User in
                // the snapshot, gets cardplus2.
                if (user?.getStatus() == "online") {
                    holder.onlinestatus.setBackgroundResource(R.drawable.cardplus3)
                } else {
                    holder.onlinestatus.setBackgroundResource(R.drawable.cardplus2)
                }
                println("Online Presence ++++++++++++++++++++++++++++++++++ " + user?.getStatus())
            }

            // Errors are ignored, so the indicator keeps whatever background it already had.
            override fun onCancelled(error: DatabaseError) {}
        })
        holder.name.text = item.item10
        holder.item2.text = "Profile"
        holder.vw.findViewById<TextView>(R.id.speciality).setText(item.item12)
        // A missing rating shows zero stars; otherwise item3 is parsed as a float, e.g. "4.5"
        // gives four and a half stars.
        if (item.item3 == null) {
            holder.item7.rating = "0".toFloat()
        } else {
            holder.item7.rating = item.item3!!.toFloat()
        }
    }

    /**
     * A null filtered list counts as zero rows.
     */
    override fun getItemCount(): Int {
        return if (filteredDoctors != null) {
            filteredDoctors!!.size
        } else {
            0
        }
    }

    /**
     * Shows a dialog with the doctor's item11 text. Each literal "|" becomes a "<br>" before HTML
     * parsing, so "MBBS|FCPS" shows on two lines. The title is fixed and the contact section is
     * hidden.
     */
    private fun biodata(itemView: View, item: pojoitem_main) {
        val builder: AlertDialog.Builder
        val viewGroup = itemView.findViewById<ViewGroup>(android.R.id.content)
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_pop1, viewGroup, false)
        builder = AlertDialog.Builder(activity)
        builder.setView(dialogView)
        dialogView.findViewById<TextView>(R.id.title).setText("More Information")
        dialogView.findViewById<TextView>(R.id.title1).visibility = View.GONE
        dialogView.findViewById<LinearLayout>(R.id.contactlay).visibility = View.GONE
        dialogView.findViewById<TextView>(R.id.bio).text = Html.fromHtml(item.item11!!.replace("\\|".toRegex(), "<br>"))
        val closeButton = dialogView.findViewById<ImageView>(R.id.close)
        // This reads the field when tapped. By then create() below has stored this dialog, unless
        // another dialog has replaced it since.
        closeButton.setOnClickListener { alertDialog!!.dismiss() }
        alertDialog = builder.create()
        // A transparent background inset by 20 pixels on each side leaves a margin around the
        // dialog layout's own shape.
        val back = ColorDrawable(Color.TRANSPARENT)
        val insetColor = InsetDrawable(back, 20)
        alertDialog!!.window!!.setBackgroundDrawable(insetColor)
        alertDialog!!.show()
    }

    /**
     * Shows the facilities in a dialog whose list is backed by patientdoctorsfaciltiesAdaptor,
     * with appointmentType passed through. A null list is handed to that adapter as it is.
     */
    private fun FacilityDialog(itemView: View, facilityitems: ArrayList<pojocontitem_main>?) {
        val popupRecyclerview: RecyclerView
        val builder: AlertDialog.Builder
        val viewGroup = itemView.findViewById<ViewGroup>(android.R.id.content)
        val dialogView =
            LayoutInflater.from(activity).inflate(R.layout.dialog_facility, viewGroup, false)
        popupRecyclerview = dialogView.findViewById(R.id.itemList)
        popupRecyclerview.layoutManager = LinearLayoutManager(activity)
        popupRecyclerview.adapter = patientdoctorsfaciltiesAdaptor(activity, facilityitems,appointmentType)
        popupRecyclerview.setHasFixedSize(true)
        // Starts the list at its first entry.
        popupRecyclerview.smoothScrollToPosition(0)
        popupRecyclerview.setNestedScrollingEnabled(false)
        builder = AlertDialog.Builder(activity)
        builder.setView(dialogView)
        // Replaces whatever dialog alertDialog held before, so the field always points at the one
        // shown last.
        alertDialog = builder.create()
        val back = ColorDrawable(Color.TRANSPARENT)
        val insetColor = InsetDrawable(back, 20)
        alertDialog!!.window!!.setBackgroundDrawable(insetColor)
        alertDialog!!.show()
    }

    override fun onViewDetails(item: pojocontitem_main) {
        TODO("Not yet implemented")
    }

    /**
     * Receives the tapped doctor and the call type string from the audio and video buttons.
     */
    interface CallListner {
        fun onViewCallOptions(item: pojoitem_main?, calltype: String?)
    }
}
