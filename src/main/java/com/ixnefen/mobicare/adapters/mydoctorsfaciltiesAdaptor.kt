/*
 * Lists items as item_mydoctorsfacilities rows, each showing a running number followed by item1.
 * Tapping a row opens requestAppoint with that item's ids, names and fee, plus appointmentType
 * "2". The click listener is attached once in the holder's constructor and reads adapterPosition
 * at tap time, so it always uses the row's current item.
 */
package com.ixnefen.mobicare.adapters

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.ixnefen.mobicare.R
import com.ixnefen.mobicare.activities.patient.requestAppoint
import com.ixnefen.mobicare.utils.pojocontitem_main

class mydoctorsfaciltiesAdaptor : RecyclerView.Adapter<mydoctorsfaciltiesAdaptor.itemViewHolder>,
    facilityAdaptor.getFaciltyDoctorsListner {


    /**
     * May be null, and getItemCount then reports no rows.
     */
    var paymentOptions :  ArrayList<pojocontitem_main>? = null
    var activity : Activity
    var alertDialog : AlertDialog?=null


    constructor(activity: Activity, paymentOptions: ArrayList<pojocontitem_main>?) {
        this.paymentOptions = paymentOptions
        this.activity = activity

    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): itemViewHolder {
        return itemViewHolder(
            LayoutInflater.from(parent.context).inflate(
            R.layout.item_mydoctorsfacilities,
            parent,
            false
        ))
    }

    override fun onBindViewHolder(holder: itemViewHolder, position: Int) {

        val pojocontitem_main=paymentOptions!!.get(position)
       // Numbering starts at 1: position 0 shows "1", then two spaces, then item1.
       holder.name.text=(position+1).toString()+"  "+pojocontitem_main.item1

        }


    override fun getItemCount(): Int {
        return paymentOptions?.size ?: 0
    }

    inner class itemViewHolder : RecyclerView.ViewHolder {

        var name : TextView
        var from : TextView? = null
        var appointsments : TextView ? = null
        var to : TextView? = null


        constructor(view: View) : super(view) {

            name = view.findViewById(R.id.name)
            itemView.setOnClickListener(View.OnClickListener {
                val position = adapterPosition;
                // NO_POSITION means the holder no longer maps to a list entry, so the tap is
                // ignored.
                if (position != RecyclerView.NO_POSITION) {
                    val pojocontitemmain = paymentOptions!!.get(position)

                    val intent = Intent(activity,requestAppoint::class.java)
                    // The extras map item2 to docID, item3 to FacilityID, item4 to docName, item1
                    // to facName and item5 to consultfees.
                    intent.putExtra("docID", pojocontitemmain.item2)
                    intent.putExtra("FacilityID", pojocontitemmain.item3)
                    intent.putExtra("docName", pojocontitemmain.item4)
                    intent.putExtra("facName", pojocontitemmain.item1)
                    intent.putExtra("consultfees", pojocontitemmain.item5)
                    intent.putExtra("appointmentType", "2")
                    activity.startActivity(intent)

                }
            })


        }

    }

    override fun onViewDetails(item: pojocontitem_main) {
        TODO("Not yet implemented")
    }


}
