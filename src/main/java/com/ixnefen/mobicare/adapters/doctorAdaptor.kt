/*
 * Shows a list of doctors in a RecyclerView. Each row shows a name, speciality, rating and an
 * online indicator that a live listener on the doctor's node under Users keeps current. The row's
 * buttons pass audio and video call requests to the CallListner held in the companion object. They
 * can also open MessageActivity or requestAppoint with the doctor's fields, or show a profile
 * dialog built from item11. Each holder keeps its own database reference and listener so that
 * rebinding can detach the previous doctor's listener first.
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
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.ixnefen.mobicare.R
import com.ixnefen.mobicare.activities.patient.requestAppoint
import com.ixnefen.mobicare.fchat.MessageActivity
import com.ixnefen.mobicare.fchat.Model.User
import com.ixnefen.mobicare.utils.pojocontitem_main

/**
 * A null doctors list gives zero rows. The listener argument is copied into the companion object
 * by the init block below.
 */
class doctorAdaptor(var activity: Activity, var doctors: ArrayList<pojocontitem_main>?, listener: CallListner?) : RecyclerView.Adapter<doctorAdaptor.itemViewHolder>() {
    /**
     * Holds the dialog most recently built by bio; its close button dismisses whatever this field
     * refers to when tapped.
     */
    var alertDialog: AlertDialog? = null
    /**
     * Overwritten on every bind, so it refers to the last-bound doctor; each holder keeps its own
     * copy in statusRef.
     */
    var reference: DatabaseReference? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): itemViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_doctor, parent, false)
        return itemViewHolder(v)
    }

    override fun onBindViewHolder(holder: itemViewHolder, position: Int) {
        val model = doctors!![position]
        // Without this, a recycled holder would still receive the previous doctor's presence
        // updates and could overwrite this row's indicator. statusRef is always set together with
        // statusListener, so the non-null assertion holds.
        holder.statusListener?.let { holder.statusRef!!.removeEventListener(it) }
        // item6 must be non-null; it is the key under Users and is also sent as userid to
        // MessageActivity.
        reference = FirebaseDatabase.getInstance().getReference("Users").child(model.item6!!)
        holder.statusRef = reference
        // The listener stays attached until the holder is bound again and fires on every change
        // to this user's node under Users, restyling the holder captured at this bind.
        holder.statusListener = reference!!.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // A user node with no data shows as not online.
                val user = dataSnapshot.getValue(User::class.java)
                // Only the exact string "online" selects cardplus3; any other value, including a
                // null status, selects cardplus2.
                if (user?.status == "online") {
                    holder.onlinestatus.setBackgroundResource(R.drawable.cardplus3)
                } else {
                    holder.onlinestatus.setBackgroundResource(R.drawable.cardplus2)
                }
                System.out.println("Online Presence ++++++++++++++++++++++++++++++++++ " + user?.status)
            }

            // A cancelled listener leaves the indicator as it was.
            override fun onCancelled(databaseError: DatabaseError) {}
        })
        holder.name.text = model.item1
        holder.item2.text = "Profile"
        holder.vw.findViewById<TextView>(R.id.speciality).setText(model.item13)
        // A null rating shows zero stars; otherwise item3 must parse as a float, e.g. "4.5" gives
        // 4.5, or toFloat throws NumberFormatException.
        if (model.item3 == null) {
            holder.item7.rating = "0".toFloat()
        } else {
            holder.item7.rating = model.item3!!.toFloat()
        }
    }

    override fun getItemCount(): Int {
        return if (doctors != null) doctors!!.size else 0
    }

    /**
     * Inner so the click handlers can read doctors and activity and call bio. Each handler reads
     * adapterPosition at click time and does nothing for NO_POSITION.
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
        var onlinestatus: LinearLayout
        var item7: RatingBar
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
            onlinestatus = vw.findViewById(R.id.onlinestatus)
            item7 = vw.findViewById(R.id.ratingBar1)
            // Tapping the row hides lay2, the panel that item4 shows.
            itemView.setOnClickListener { lay2.visibility = View.GONE }
            audiocall.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    val model: pojocontitem_main? = doctors!![position]
                    // Call type "1" means audio and "2" means video. A null listener makes the
                    // assertion throw.
                    listener!!.onViewCallOptions(model!!,"1")
                }
            }
            videocall.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    val model: pojocontitem_main? = doctors!![position]
                    listener!!.onViewCallOptions(model!!,"2")
                }
            }
            item2.setOnClickListener { v ->
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    val model: pojocontitem_main? = doctors!![position]
                    bio(v, model!!)
                }
            }
            item4.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    lay2.visibility = View.VISIBLE
                }
            }
            item5.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    val model: pojocontitem_main? = doctors!![position]
                    val i = Intent(activity, MessageActivity::class.java)
                    // The same id that the presence lookup uses under Users.
                    i.putExtra("userid", model!!.item6)
                    activity.startActivity(i)
                }
            }
            item6.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    val model: pojocontitem_main? = doctors!![position]
                    val appoint = Intent(activity, requestAppoint::class.java)
                    appoint.putExtra("docID", model!!.item4)
                    appoint.putExtra("FacilityID", model.item5)
                    appoint.putExtra("docName", model.item1)
                    appoint.putExtra("facName", model.item2)
                    appoint.putExtra("consultfees", model.item12)
                    // The appointment type is always "2" from this list.
                    appoint.putExtra("appointmentType", "2")
                    activity.startActivity(appoint)
                }
            }
        }
    }

    /**
     * Shared by every instance of the adapter, so the most recently constructed adapter's
     * listener, even a null one, is the one all rows call.
     */
    companion object {
        var listener: CallListner? = null
    }

    init {
        Companion.listener = listener
    }

    private fun bio(view: View, model: pojocontitem_main) {
        // The lookup searches only the tapped view's own subtree. Because inflate receives false,
        // the dialog view is never attached to that parent.
        val viewGroup = view.findViewById<ViewGroup>(android.R.id.content)
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_pop1, viewGroup, false)
        val builder = AlertDialog.Builder(activity)
        builder.setView(dialogView)
        dialogView.findViewById<TextView>(R.id.title).text = "More Information"
        dialogView.findViewById<TextView>(R.id.title1).visibility = View.GONE
        dialogView.findViewById<LinearLayout>(R.id.contactlay).visibility = View.GONE
        // item11 uses "|" as a line separator, so "A|B" becomes "A<br>B" and shows on two lines.
        // The pipe is escaped because it is a regex metacharacter.
        dialogView.findViewById<TextView>(R.id.bio).text = Html.fromHtml(model.item11!!.replace("\\|".toRegex(), "<br>"))
        // alertDialog is read when the button is tapped, by which time the create call below has
        // assigned it.
        dialogView.findViewById<ImageView>(R.id.close).setOnClickListener { alertDialog!!.dismiss() }
        alertDialog = builder.create()
        // A transparent background inset by 20 pixels on each side leaves a margin around the
        // dialog content.
        val insetDrawable = InsetDrawable(ColorDrawable(Color.TRANSPARENT), 20)
        alertDialog!!.window!!.setBackgroundDrawable(insetDrawable)
        alertDialog!!.show()
    }


    /**
     * Implemented by the host; calltype is "1" for audio or "2" for video, as sent by the row
     * buttons.
     */
    interface CallListner {
        fun onViewCallOptions(doctor: pojocontitem_main?, calltype: String)
    }
}
