/*
 * Shows a list of past appointments as item_history rows, each with two text fields, a rating bar,
 * a status label, a live online indicator and buttons. On each bind, a Firebase value listener on
 * the Users node keyed by item7 recolours the indicator, and the holder stores that listener so
 * the next bind on the same holder removes it first. The diagnosis button builds a dialog through
 * diagonsisDialog: completed rows show the notes in item20, and cancelled rows show the reason in
 * item21 or item22. The call areas hand the row to CallListner with a call type, and the message
 * area starts MessageActivity for item7.
 */
package com.ixnefen.mobicare.adapters

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.InsetDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.ixnefen.mobicare.R
import com.ixnefen.mobicare.fchat.MessageActivity
import com.ixnefen.mobicare.fchat.Model.User
import com.ixnefen.mobicare.utils.pojocontitem_main

class historyAdaptor : RecyclerView.Adapter<historyAdaptor.itemViewHolder> {


    /**
     * May be null: getItemCount then reports no rows, so onBindViewHolder and the click handlers,
     * which use !!, are never reached.
     */
    var appointments :  ArrayList<pojocontitem_main>? = null
    var activity : Activity
    /**
     * Holds the dialog most recently built by diagonsisDialog, and its okay button dismisses
     * whatever dialog is stored here at the moment of the click.
     */
    var alertDialog : androidx.appcompat.app.AlertDialog?=null
    var listener:  getFaciltyDoctorsListner? = null

    var calllistener: CallListner





    /**
     * The activity supplies colours and the theme, inflates dialogs and starts the chat screen,
     * and calllistener receives every audio and video tap.
     */
    constructor(activity: Activity, appointments: ArrayList<pojocontitem_main>?,calllistener: CallListner) {
        this.appointments = appointments
        this.activity = activity
        this.calllistener= calllistener
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): itemViewHolder {
        return itemViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_history,
                parent,
                false
            )
        )
    }

    /**
     * Views are looked up with findViewById on each bind instead of being cached in the holder,
     * and every click listener is replaced so it captures this row's appointment.
     */
    override fun onBindViewHolder(holder: itemViewHolder, position: Int) {

        val appointment=appointments!!.get(position)

        // Each holder keeps one value listener: the one of the row it showed before is removed
        // first. addValueEventListener keeps calling back on every later change of that user's
        // node, so the status background follows the live value.
        holder.presence?.let { holder.reference!!.removeEventListener(it) }
        // item7 must be non-null because it is the key of the Users child listened to here, and it
        // is also the userid passed to the chat screen below.
        holder.reference = FirebaseDatabase.getInstance().getReference("Users").child(appointment.item7!!)
        holder.presence = holder.reference!!.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val user = dataSnapshot.getValue(User::class.java)
                // A missing Users node makes getValue return null. Only the exact string
                // "online" picks cardplus3; any other status, null included, picks cardplus2.
                if (user?.getStatus() == "online") {
                   holder.vw.findViewById<LinearLayout>(R.id.onlinestatus).setBackgroundResource(R.drawable.cardplus3)
                } else {
                    holder.vw.findViewById<LinearLayout>(R.id.onlinestatus).setBackgroundResource(R.drawable.cardplus2)
                }
            }
            // Errors are ignored, so the indicator keeps whichever background it last received.
            override fun onCancelled(databaseError: DatabaseError) {
            }
        })

        holder.vw.findViewById<TextView>(R.id.item1).text =appointment.item1
        holder.vw.findViewById<TextView>(R.id.item2).text =appointment.item2


        // item3 serves as both the rating and the status code, so it must be a non-null numeric
        // string: for example "3" gives a rating of 3.0 and the label Completed, while a
        // non-numeric value makes toFloat throw.
        holder.vw.findViewById<RatingBar>(R.id.ratingBar1).rating=appointment.item3!!.toFloat()


        // Only "2" and "3" rewrite the label and the button; any other value leaves them as they
        // were.
        if(appointment.item3=="2"){
            holder.vw.findViewById<TextView>(R.id.item3).text = "Cancelled"
            holder.vw.findViewById<MaterialButton>(R.id.diagnosisbtn).text="Reason For Cancel"
            holder.vw.findViewById<MaterialButton>(R.id.diagnosisbtn).setTextColor(activity.resources.getColor(R.color.colorSchu))
            holder.vw.findViewById<TextView>(R.id.item3).setTextColor(activity.resources.getColor(R.color.colorSchu))
            holder.vw.findViewById<MaterialButton>(R.id.diagnosisbtn).setStrokeColorResource(R.color.colorSchu)

        }

        if(appointment.item3=="3"){
            holder.vw.findViewById<TextView>(R.id.item3).text = "Completed"
            // A reused holder may still show a cancelled row's button, so the layout's is restored.
            holder.vw.findViewById<MaterialButton>(R.id.diagnosisbtn).text="Diagnosis Notes"
            holder.vw.findViewById<MaterialButton>(R.id.diagnosisbtn).setTextColor(activity.resources.getColorStateList(R.color.mtrl_text_btn_text_color_selector, activity.theme))
            holder.vw.findViewById<MaterialButton>(R.id.diagnosisbtn).setStrokeColorResource(R.color.mtrl_btn_stroke_color_selector)
            holder.vw.findViewById<TextView>(R.id.item3).setTextColor(activity.resources.getColor(R.color.smoke_grey))
        }



        // Tapping the row hides lay2, and tapping item4 shows it again.
        holder.itemView.setOnClickListener(View.OnClickListener {
            holder.vw.findViewById<LinearLayout>(R.id.lay2).visibility = View.GONE
        })


        // The branch is chosen from item3 of the appointment captured at bind time. For completed
        // rows, a null or empty item20 shows a placeholder text, and card type "4" hides the
        // sub-label.
        holder.vw.findViewById<MaterialButton>(R.id.diagnosisbtn).setOnClickListener(View.OnClickListener {
        if(appointment.item3=="3"){
            if(appointment.item20 ==null){
                diagonsisDialog(holder.itemView, "You didn't make any notes","Diagnosis Notes","4")
            }else{
                if(appointment.item20 == ""){
                    diagonsisDialog(holder.itemView, "You didn't make any notes","Diagnosis Notes","4")
                }else{
                    diagonsisDialog(holder.itemView,appointment.item20!!,"Diagnosis Notes","4")
                }
            }

        }

            // item21 is checked before item22, so when both are set only item21 is shown, labelled
            // as the doctor's reason (card type "3"); item22 gets the patient label (card type
            // "2"); with neither set, card type "1" hides the label.
            if(appointment.item3=="2"){
                if(appointment.item21 != null){
                    if(appointment.item21 == ""){
                        diagonsisDialog(holder.itemView, "You didn't provide reason" ,"Cancelling Reason","3")
                    }else{
                        diagonsisDialog(holder.itemView, appointment.item21!!,"Cancelling Reason","3")

                    }
                } else if(appointment.item22 != null){
                    if(appointment.item22 == ""){
                        diagonsisDialog(holder.itemView, "You didn't provide reason","Cancelling Reason","2")
                    }else{
                        diagonsisDialog(holder.itemView, appointment.item22!!,"Cancelling Reason","2")
                    }
                }else{
                    diagonsisDialog(holder.itemView, "You didn't provide reason","Cancelling Reason","1")

                }

            }
        })






        holder.vw.findViewById<LinearLayout>(R.id.audiocall).setOnClickListener(View.OnClickListener {

            // The position is fixed at bind time, and the item is read from the list again when
            // the tap happens.
            val item =appointments!!.get(position)
            // The audiocall area sends "1" and the videocall area sends "2"; the listener decides
            // what each one does.
            calllistener.onViewCallOptions(item,"1")

        })


        holder.vw.findViewById<LinearLayout>(R.id.videocall).setOnClickListener(View.OnClickListener {

            val item =appointments!!.get(position)
            calllistener.onViewCallOptions(item,"2")

        })


        holder.vw.findViewById<LinearLayout>(R.id.item4).setOnClickListener(View.OnClickListener {

            holder.vw.findViewById<LinearLayout>(R.id.lay2).visibility = View.VISIBLE

        })




        holder.vw.findViewById<LinearLayout>(R.id.item5).setOnClickListener(View.OnClickListener {

            val item =appointments!!.get(position)


            // The chat screen receives the other user's id under the "userid" extra, and that id
            // is the same item7 used for the presence listener.
            val intent = Intent(activity, MessageActivity::class.java)
            intent.putExtra("userid",item.item7)
            activity.startActivity(intent)
        })




    }

    /**
     * Every call inflates dialog_reason, fills in the title and text, and sets the sub-label from
     * cardtype: "2" gives Patients Reason, "3" gives Doctors Reason, and "1" or "4" hides it. It
     * then creates a new dialog and stores it in alertDialog before showing it.
     */
    private fun diagonsisDialog(v: View, diagonsis: String,title:String,cardtype:String) {
        // Because attachToRoot is false, viewGroup only supplies layout parameters to the inflater
        // and does not become the parent of the dialog view.
        val viewGroup = v.findViewById<ViewGroup>(android.R.id.content)
        val view =
            LayoutInflater.from(activity).inflate(R.layout.dialog_reason, viewGroup, false)
        view.findViewById<TextView>(R.id.title).text=title

        if(cardtype=="1"){
            view.findViewById<TextView>(R.id.cancetype).visibility=View.GONE
        }

        if(cardtype=="2"){
            view.findViewById<TextView>(R.id.cancetype).text="Patients Reason"
        }

        if(cardtype=="3"){
            view.findViewById<TextView>(R.id.cancetype).text="Doctors Reason"
        }

        if(cardtype=="4"){
            view.findViewById<TextView>(R.id.cancetype).visibility=View.GONE
        }


        view.findViewById<TextView>(R.id.cancelreason).text=diagonsis
        // By the time this button can be tapped, alertDialog has already been set below to the
        // dialog that shows this view.
        view.findViewById<MaterialButton>(R.id.okaybutton).setOnClickListener { alertDialog!!.dismiss() }
        val builder = AlertDialog.Builder(activity).apply {
            setView(view)
        }
        alertDialog=builder.create()
        val transparent: Drawable = ColorDrawable(Color.TRANSPARENT)
        // A transparent background inset by 20 pixels on each side lets the dialog layout's own
        // background show, with a margin around it.
        val insetBackground = InsetDrawable(transparent, 20)
        alertDialog!!.window!!.setBackgroundDrawable(insetBackground)
        alertDialog!!.show()


    }

    override fun getItemCount(): Int {
        return appointments?.size ?: 0
    }

    /**
     * The holder keeps only the root view, and onBindViewHolder finds every child view through vw.
     */
    inner class itemViewHolder : RecyclerView.ViewHolder {

        var vw : View
        // The presence listener of the row this holder shows, and the Users node it listens to.
        var reference : DatabaseReference?=null
        var presence : ValueEventListener?=null


        constructor(view: View) : super(view) {

            this.vw = view

        }

    }




    interface getFaciltyDoctorsListner{
        fun onViewDetails(item : pojocontitem_main)
    }

    /**
     * calltype is "1" or "2" as sent by the audio and video areas of historyAdaptor.
     */
    interface CallListner{
        fun onViewCallOptions(item : pojocontitem_main,calltype:String)
    }

}
