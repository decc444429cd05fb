/*
 * A RecyclerView adapter lists pending appointments from a list of pojocontitem_main, showing
 * name, count, rating and facility text on each row. Each row also has an indicator coloured live
 * from the matching user's status under the Firebase "Users" node. Each holder keeps one value
 * listener and its reference, and swaps them when it is rebound to another row. Row buttons pass
 * the tapped item and an action code to the two listener interfaces, or open MessageActivity for
 * chat. A null list gives an empty adapter.
 */
package com.ixnefen.mobicare.adapters

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView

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

/**
 * Both binding and every click handler read appointments by position, so a click acts on whatever
 * item sits at that adapter position when the click happens.
 */
class pendingAdaptor(
    var activity: Activity,
    var appointments: ArrayList<pojocontitem_main>?,
    var listener: pendingAdaptor.getPendingListner, var calllistener:  pendingAdaptor.CallListner)
    : RecyclerView.Adapter<pendingAdaptor.itemViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): itemViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the row's layout params are resolved.
        val v : View = LayoutInflater.from(parent.context).inflate(R.layout.item_pending, parent, false)
        return itemViewHolder(v)
    }
    /**
     * The accept button calls this with action "1" and the decline button with "2".
     */
    interface getPendingListner {
        fun onGetPendingDetails(
            item: pojocontitem_main,
            action: String
        )
    }
    /**
     * The audio call button calls this with calltype "1" and the video call button with "2".
     */
    interface CallListner {
        fun onViewCallOptions(
            item: pojocontitem_main,
            calltype: String
        )
    }

    override fun onBindViewHolder(holder: itemViewHolder, position: Int) {
        // The list is assumed non-null here, because getItemCount returns zero for a null list and
        // then no row is bound.
        val item = appointments!![position]
        // getItem7() is the user key under "Users", and the same value is sent as "userid" to
        // MessageActivity. A null key throws here. A reused holder first drops the listener of the
        // row it showed before.
        holder.presence?.let { holder.reference!!.removeEventListener(it) }
        holder.reference = FirebaseDatabase.getInstance().getReference("Users").child(item.item7!!)
        // Colour the presence indicator from the user's status
        holder.presence = holder.reference!!.addValueEventListener(object : ValueEventListener{
            // This runs on every change to that user node, so the indicator follows later status
            // changes too. Any status other than exactly "online", or a missing user node, uses
            // cardplus2.
            override fun onDataChange(snapshot: DataSnapshot) {
                val user = snapshot.getValue(User::class.java)
                if (user?.getStatus()=="online"){
                    holder.onlinestatus.setBackgroundResource(R.drawable.cardplus3)
                }else{
                    holder.onlinestatus.setBackgroundResource(R.drawable.cardplus2)
                }
                println("Online Presence ++++++++++++++++++++++++++++++++++ "+user?.getStatus())
            }
            override fun onCancelled(error: DatabaseError) {
            }
        })
        holder.name.text = item.item1
        holder.count.text = item.item2
        // item3 must hold a number as text. For example, "4.5" shows four and a half stars, while
        // a non-numeric string throws NumberFormatException and null throws at the !! check.
        holder.ratingBar.rating = item.item3!!.toFloat()
        holder.facilitychoice.text = item.item23

    }
    override fun getItemCount() :Int {
        // A null list counts as zero rows instead of throwing.
        return if (appointments != null) appointments!!.size else 0
    }
    inner class itemViewHolder(var vw: View) : RecyclerView.ViewHolder(vw) {
        var name: TextView
        var count: TextView
        var facilitychoice: TextView
        var item4: LinearLayout
        var item5: LinearLayout
        var lay2: LinearLayout
        var videocall: LinearLayout
        var audiocall: LinearLayout
        var onlinestatus: LinearLayout
        var ratingBar: RatingBar
        // The presence listener of the row this holder shows, and the Users node it listens to.
        var reference: DatabaseReference? = null
        /**
         * Both fields start null, so the first bind of a holder has no old listener to remove.
         */
        var presence: ValueEventListener? = null
        init {
            name = vw.findViewById(R.id.item1)
            count = vw.findViewById(R.id.item2)
            facilitychoice = vw.findViewById(R.id.facilitychoice)
            item4 = vw.findViewById(R.id.item4)
            item5 = vw.findViewById(R.id.item5)
            lay2 = vw.findViewById(R.id.lay2)
            videocall = vw.findViewById(R.id.videocall)
            audiocall = vw.findViewById(R.id.audiocall)
            onlinestatus = vw.findViewById(R.id.onlinestatus)
            ratingBar = vw.findViewById(R.id.ratingBar1)
            // A tap on the row itself hides the lay2 panel, which item4 opens.
            itemView.setOnClickListener { view: View? -> lay2.setVisibility(View.GONE) }
            // Each handler checks for NO_POSITION, which adapterPosition returns while the holder
            // is being removed or is not yet laid out; without the check, indexing the list would
            // throw.
            audiocall.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    val item = appointments!![position]
                    calllistener.onViewCallOptions(item,"1")
                }
            }
            videocall.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    val item = appointments!![position]
                    calllistener.onViewCallOptions(item,"2")
                }
            }
            // The panel stays visible until the row is tapped. onBindViewHolder never sets lay2,
            // so a reused holder keeps the visibility it last had.
            item4.setOnClickListener { if (adapterPosition != RecyclerView.NO_POSITION) lay2.setVisibility(View.VISIBLE) }
            item5.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    val item = appointments!![position]
                    // Chat uses item7, the same user key that the presence listener watches.
                    val intent = Intent(activity, MessageActivity::class.java)
                    intent.putExtra("userid", item.item7)
                    activity.startActivity(intent)
                }
            }
            // The accept and decline buttons are looked up only here, since no other code needs
            // them.
            vw.findViewById<LinearLayout>(R.id.acceptbut).setOnClickListener {
                    val position = adapterPosition
                    if (position != RecyclerView.NO_POSITION) {
                        val item = appointments!![position]
                        listener.onGetPendingDetails(item,"1")
                    }
                }
            vw.findViewById<LinearLayout>(R.id.declinebtn)
                .setOnClickListener {
                    val position = adapterPosition
                    if (position != RecyclerView.NO_POSITION) {
                        val item = appointments!![position]
                        listener.onGetPendingDetails(item,"2")
                    }
                }

        }
    }
}
