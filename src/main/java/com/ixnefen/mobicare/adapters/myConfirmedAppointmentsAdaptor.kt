/*
 * Shows a patient's appointments in a RecyclerView, one row per pojocontitem_main, and turns each
 * row's status codes into a status line and a set of visible buttons. Some row taps go out to the
 * host through the call, rate and cancel listeners passed to the constructor. Others open dialogs
 * inside the adapter: change time, cancel with a reason, view a reason, and pay or complete a
 * booking. Each dialog sends its input to the RetroClient API service as one string joined with
 * "?::?" and reports the result with a Banner. The time, cancel and payment dialogs share the
 * alertDialog, determinateBar and choice fields, so a network callback closes whichever of those
 * dialogs was opened last.
 */
package com.ixnefen.mobicare.adapters

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.InsetDrawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RatingBar
import android.widget.TextView
import android.widget.TimePicker

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.hbb20.CountryCodePicker
import com.ixnefen.mobicare.R
import com.ixnefen.mobicare.fchat.MessageActivity
import com.ixnefen.mobicare.utils.Banner
import com.ixnefen.mobicare.utils.RetroClient
import com.ixnefen.mobicare.utils.ServerResponse
import com.ixnefen.mobicare.utils.SessionManager
import com.ixnefen.mobicare.utils.pojocontitem_main

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * When appointments is null, getItemCount reports 0 rows, so nothing is bound. Otherwise every
 * bind and every click reads the list by adapter position.
 */
class myConfirmedAppointmentsAdaptor(
    var activity: Activity,
    var appointments: ArrayList<pojocontitem_main>?,
    calllistener: CallListner,
    changetimelistener: Changetime,
    ratelistener: RateNow,
    cancelAppointment: CancelAppointmentPatientSide
) : RecyclerView.Adapter<myConfirmedAppointmentsAdaptor.itemViewHolder>() {

    /**
     * Holds the progress bar of the most recently opened payment dialog. It is set in
     * patientCompleteBookingDialog, and the callbacks in patientCompleteBookingOptions and
     * requestBook hide it again.
     */
    var determinateBar: ProgressBar? = null
    /**
     * Matches one or more zeros at the start of the entered phone number. For example, country
     * code "44" and entry "0123" become "44123".
     */
    var strPattern = "^0+"
    /**
     * Set to "1" while the terms box is ticked and "0" otherwise. It is sent as the last field of
     * the payment request.
     */
    var choice = "0"
    var calllistener: CallListner
    var ratelistener: RateNow
    /**
     * Holds the last time picked in the time dialog, as produced by format, for example "09:30
     * AM".
     */
    var appointmenttime: String? = null
    /**
     * Holds the time, cancel or payment dialog that was opened last. Callbacks dismiss whatever
     * this field holds when their response arrives, not necessarily the dialog that started the
     * request.
     */
    var alertDialog: AlertDialog? = null
    /**
     * Called only after the server reports a successful cancellation, so the host can react to the
     * change.
     */
    var cancelAppointment: CancelAppointmentPatientSide


    /**
     * The audio button passes calltype "1", the video button passes "2", and both pass action "0",
     * together with the row's item.
     */
    interface CallListner {
        fun onViewCallOptions(item: pojocontitem_main?, calltype: String?, action: String?)
    }

    interface Changetime {
        fun onChangeTime(item: pojocontitem_main?, action: String?)
    }

    /**
     * Receives the row's item when its rating button is tapped. That button is shown only for
     * completed rows whose item12 is "0".
     */
    interface RateNow {
        fun onPatientrate(item: pojocontitem_main?)
    }

    /**
     * Takes no arguments. cancelNow calls it after the cancel request succeeds.
     */
    interface CancelAppointmentPatientSide {
        fun onCancelAppointmentPatientSide()
    }


    /**
     * The click listeners here are attached once, when the holder is created. They look up the
     * item through adapterPosition at click time, so they always act on the row currently bound.
     * NO_POSITION means the holder is no longer tied to a row, and the click is ignored.
     */
    inner class itemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: TextView = itemView.findViewById(R.id.item1)
        var count: TextView = itemView.findViewById(R.id.item2)
        var address: TextView = itemView.findViewById(R.id.item3)
        var ratingBar: RatingBar
        var item4: LinearLayout = itemView.findViewById(R.id.item4)
        var item5: LinearLayout
        var lay2: LinearLayout
        var videocall: LinearLayout = itemView.findViewById(R.id.videocall)
        var audiocall: LinearLayout = itemView.findViewById(R.id.audiocall)
        var item6: MaterialButton = itemView.findViewById(R.id.item6)
        var edittime: MaterialButton
        var ratingButton: MaterialButton
        var cancelAppt: MaterialButton

        init {
            ratingBar = itemView.findViewById(R.id.ratingBar1)
            edittime = itemView.findViewById(R.id.edittime)
            lay2 = itemView.findViewById(R.id.lay2)
            ratingButton = itemView.findViewById(R.id.ratingButton)
            item5 = itemView.findViewById(R.id.item5)
            cancelAppt = itemView.findViewById(R.id.cancelAppointment)
            // Tapping the row hides lay2, and tapping item4 shows it again. onBindViewHolder does
            // not touch lay2, so its state stays with the holder when the holder is reused.
            itemView.setOnClickListener {
                lay2.visibility = View.GONE
            }

            audiocall.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    val item = appointments!![position]
                    calllistener.onViewCallOptions(item, "1", "0")
                }
            }

            videocall.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    val item = appointments!![position]
                    calllistener.onViewCallOptions(item, "2", "0")
                }
            }
            item4.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    lay2.visibility = View.VISIBLE
                }
            }



            // Passes item13 to show_Timepicker, which makes it the first field of the change-time
            // request.
            edittime.setOnClickListener { v ->
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    val item = appointments!![position]
                    show_Timepicker(item.item13, v)
                }
            }


            // Opens MessageActivity for the row, passing item7 under the "userid" extra.
            item5.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    val item = appointments!![position]
                    val intent = Intent(activity, MessageActivity::class.java)
                    intent.putExtra("userid", item.item7)
                    activity.startActivity(intent)
                }
            }

            ratingButton.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    val item = appointments!![position]
                    ratelistener.onPatientrate(item)
                    println("+++++++++++++++++++++")
                }
            }


        }
    }


    init {
        this.calllistener = calllistener
        this.ratelistener = ratelistener
        this.cancelAppointment = cancelAppointment
    }



    /**
     * attachToRoot is false because RecyclerView adds the row view to the parent itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): itemViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_myappointments, parent, false)
        return itemViewHolder(itemView)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: itemViewHolder, position: Int) {
        // item3 picks the base state. "0" is Pending and shows the cancel button. "1" is Confirmed
        // and shows edit time. "2" is Cancelled, and tapping the text shows the reason. "3" is
        // Completed and shows either the rating button or the rating bar, depending on item12. For
        // example, item3 "3" with item12 "0" shows "Completed" and the rating button.
        val item = appointments!![position]

        holder.name.text = "Booked: ${item.item1}"
        holder.count.text = item.item2

        // Each branch only sets the views it names, so a reused holder is first set back to the
        // layout's state.
        var status = ""
        holder.cancelAppt.visibility = View.GONE
        holder.edittime.visibility = View.GONE
        holder.item6.visibility = View.GONE
        holder.ratingButton.visibility = View.GONE
        holder.ratingBar.visibility = View.GONE
        holder.address.setTextColor(activity.resources.getColor(R.color.black))
        // These checks are separate ifs, not else-ifs. An item3 value outside "0" to "3" leaves
        // the status empty and every optional button hidden.
        if (item.item3 == "0") {
            status = "Pending"
            holder.cancelAppt.visibility = View.VISIBLE
        }

        if (item.item3 == "1") {
            status = "Confirmed"
            holder.edittime.visibility = View.VISIBLE
        }
        if (item.item3 == "2") {
            status = "Cancelled (Tap)"
            holder.edittime.visibility = View.GONE
        }
        if (item.item3 == "3") {
            status = "Completed"
            if (item.item12=="0"){
                holder.ratingButton.visibility=View.VISIBLE
            }else{
                holder.ratingBar.visibility=View.VISIBLE
                holder.ratingBar.numStars=5
            }
        }
        // When item16 is "2", item17 replaces the status text with two lines, for example "See Me
        // At <item10>" and then "Kindly Complete Booking", and decides whether the
        // complete-booking button shows. An item17 that is neither "0" nor "1" keeps the text set
        // by item3.
        if (item.item16 == "2") {
            if (item.item17 == "0") {
                status = """
                    See Me At ${ item.item10}
                    Kindly Complete Booking
                    """.trimIndent()
                holder.item6.visibility = View.VISIBLE
            }
            if (item.item17 == "1") {
                status = """
                    See Me At ${item.item10}
                    Booking Confirmed
                    """.trimIndent()
                holder.address.setTextColor(activity.resources.getColor(R.color.colorSuccess))
                holder.item6.visibility = View.GONE
            }
        }
        // These colour checks come after the item16 block. With item3 "3" and item17 "1", the text
        // ends up turquoise rather than the success colour.
        if (item.item3 == "2") {
            holder.address.setTextColor(activity.resources.getColor(R.color.colorSchu))
        }
        if (item.item3 == "3") {
            holder.address.setTextColor(activity.resources.getColor(R.color.medium_turquoise))
        }
        holder.address.text = status

        // This listener, and the two after it, capture the item bound now, so each rebind replaces
        // them. The reason dialog opens only for cancelled rows whose item6 is not null.
        holder.address.setOnClickListener { v ->
            if (item.item3 == "2") {
                if (item.item6 != null) {
                    viewReason(v, item.item6)
                }
            }
        }

        holder.item6.setOnClickListener { v ->
            patientCompleteBookingDialog(v, item)
        }

        // Passes item13 as the appointment key for the cancel request. The button itself is
        // visible only for pending rows.
        holder.cancelAppt.setOnClickListener { v ->
            cancelAppointmentDialog(v, item.item13!!)
        }

    }

    override fun getItemCount(): Int {
        return appointments?.size ?: 0
    }


    /**
     * Shows data in a dialog built from dialog_reason. This dialog is kept in a local value, not
     * in the alertDialog field, so opening it does not change which dialog a pending callback will
     * dismiss. The 20 px inset around a transparent background leaves a margin around the layout.
     */
    @SuppressLint("SetTextI18n")
    private fun viewReason(view: View, data: String?) {
        val viewGroup = view.findViewById<ViewGroup>(android.R.id.content)
        val dialogView = LayoutInflater.from(activity)
            .inflate(R.layout.dialog_reason, viewGroup, false)
        val reason_text = dialogView.findViewById<TextView>(R.id.text)
        val okay = dialogView.findViewById<MaterialButton>(R.id.okaybutton)
        reason_text.text = data
        val builder = AlertDialog.Builder(activity)
        builder.setView(dialogView)
        val alertDialog = builder.create()
        val colorDrawable = ColorDrawable(Color.TRANSPARENT)
        val insetDrawable = InsetDrawable(colorDrawable, 20)
        alertDialog.window!!.setBackgroundDrawable(insetDrawable)
        alertDialog.show()
        okay.setOnClickListener {
            alertDialog.dismiss()
        }
    }

    /**
     * Shows item18 as the amount, item19 as the consultation fee and item20 as the account names.
     * Radio 1, 3 and 4 send a booking request for item13. Radio 2 shows the mobile money fields
     * and sends a payment request. With item18 "50000", item19 "10000" and the terms box ticked,
     * the amount sent is "60000". Integer.parseInt throws on text that is not an integer.
     */
    @SuppressLint("SetTextI18n")
    private fun patientCompleteBookingDialog(view: View, item: pojocontitem_main) {
        val viewGroup = view.findViewById<ViewGroup>(android.R.id.content)
        val dialogView = LayoutInflater.from(activity)
            .inflate(R.layout.dialog_loadcash, viewGroup, false)
        val phone = dialogView.findViewById<EditText>(R.id.phone)
        val ccp = dialogView.findViewById<CountryCodePicker>(R.id.ccp)
        val login = dialogView.findViewById<MaterialButton>(R.id.login)
        var amount = dialogView.findViewById<TextView>(R.id.amount)
        var accountnames = dialogView.findViewById<TextView>(R.id.accountnames)
        val consultation = dialogView.findViewById<TextView>(R.id.consultation)
        val terms = dialogView.findViewById<CheckBox>(R.id.terms)
        val radio1 = dialogView.findViewById<RadioButton>(R.id.radio1)
        val radio2 = dialogView.findViewById<RadioButton>(R.id.radio2)
        val radio3 = dialogView.findViewById<RadioButton>(R.id.radio3)
        val radio4 = dialogView.findViewById<RadioButton>(R.id.radio4)
        determinateBar = dialogView.findViewById(R.id.loading)

        var fee = Integer.parseInt(item.item18!!)
        // "%,d" adds grouping separators in the default locale, so 50000 is shown as "Ugx 50,000"
        // followed by a line break.
        var feeText = String.format("%,d\n", fee)

        amount.setText("Ugx $feeText")

        fee = Integer.parseInt(item.item19!!)
        feeText = String.format("%,d\n", fee)

        consultation.setText("Ugx $feeText")

        accountnames.setText(item.item20)

        // choice is one field shared by every dialog this adapter opens, so it starts again
        // unticked like the new dialog's box, and then follows the box.
        choice = "0"
        terms.setOnClickListener { v ->
            if (terms.isChecked) {
                dialogView.findViewById<View>(R.id.lay4).visibility = View.VISIBLE
                choice = "1"
            } else {
                dialogView.findViewById<View>(R.id.lay4).visibility = View.GONE
                choice = "0"
            }
        }
        radio1.setOnClickListener { v ->
            if (radio1.isChecked) {
                dialogView.findViewById<View>(R.id.mobimoney).visibility = View.GONE
            }
        }
        radio2.setOnClickListener { v ->
            if (radio2.isChecked) {
                dialogView.findViewById<View>(R.id.mobimoney).visibility = View.VISIBLE
            }
        }
        radio3.setOnClickListener { v ->
            if (radio3.isChecked) {
                dialogView.findViewById<View>(R.id.mobimoney).visibility = View.GONE
            }
        }
        radio4.setOnClickListener { v ->
            if (radio4.isChecked) {
                dialogView.findViewById<View>(R.id.mobimoney).visibility = View.GONE
            }
        }


        val builder = AlertDialog.Builder(activity)
        builder.setView(dialogView)
        // Each radio button is checked in turn, and every checked one runs its branch. Only the
        // radio 2 branch validates input and shows the progress bar.
        login.setOnClickListener {
            if (radio1.isChecked) {
                requestBook(item.item13, view)
            }
            if (radio2.isChecked) {
                var cashAmount = item.item18
                if (terms.isChecked) {
                    cashAmount = (Integer.parseInt(item.item18!!) + Integer.parseInt(
                        item.item19!!
                    )).toString()
                }
                val phoneText = phone.text.toString()
                var selectedNumberWithCode = ccp.selectedCountryCode
                // strip leading zeros from the entered number
                selectedNumberWithCode += Regex(strPattern).replace(phoneText, "")
                // The empty check looks at the raw text. An entry made only of zeros passes the
                // check and is sent as the country code alone.
                if (phoneText.isEmpty()) {
                    Banner.make(view, activity, Banner.WARNING, "Phone Number Missing.", Banner.TOP, 4000).show()
                } else if (cashAmount!!.isEmpty()) {
                    Banner.make(view, activity, Banner.WARNING, "Amount Missing.", Banner.TOP, 4000).show()
                } else {
                    determinateBar!!.visibility = View.VISIBLE
                    // The fields are joined with "?::?" in a fixed order: number with code,
                    // amount, item13, then choice. patientCompleteBookingOptions prepends the user
                    // id with the same separator.
                    patientCompleteBookingOptions("$selectedNumberWithCode?::?$cashAmount?::?${item.item13}?::?${choice}",view)

                }
            }
            if (radio3.isChecked) {
                requestBook(item.item13, view)
            }
            if (radio4.isChecked) {
                requestBook(item.item13, view)
            }
        }
        // The field is assigned after the login listener is attached. The callbacks read it later,
        // when the response arrives, so by then it holds this dialog unless another has been
        // opened since.
        alertDialog = builder.create()
        val colorDrawable = ColorDrawable(Color.TRANSPARENT)
        val insetDrawable = InsetDrawable(colorDrawable, 20)
        alertDialog!!.window!!.setBackgroundDrawable(insetDrawable)
        alertDialog!!.show()

    }

    /**
     * A successful HTTP response hides the bar and dismisses the dialog. A result of "failed"
     * shows a warning, and any other result shows the "initiated" banner. A non-2xx response shows
     * an error banner for 2000 ms. Failures other than a timeout or an unknown host leave both the
     * dialog and the progress bar on screen.
     */
    private fun patientCompleteBookingOptions(data: String, view: View) {
        val manager = SessionManager(activity)
        val apiService = RetroClient.getApiService(activity)
        apiService.loadcredit(manager.userid() + "?::?" + data)
            .enqueue(object : Callback<ServerResponse?> {
                override fun onResponse(call: Call<ServerResponse?>, response: Response<ServerResponse?>) {
                    if (response.isSuccessful) {
                        determinateBar!!.visibility = View.GONE
                        alertDialog!!.dismiss()
                        if (response.body()!!.getResult() == "failed") {
                            Banner.make(
                                view, activity, Banner.WARNING,
                                "Transaction failed, try later.", Banner.TOP, 4000
                            ).show()
                        } else {
                            Banner.make(
                                view, activity, Banner.SUCCESS,
                                "Transaction has been initiated. Wait For Payment Confirmation", Banner.TOP, 4000
                            ).show()
                        }
                    } else {
                        determinateBar!!.visibility = View.GONE
                        alertDialog!!.dismiss()
                        Banner.make(
                            view, activity, Banner.ERROR,
                            "Sending failed, try again.", Banner.TOP, 2000
                        ).show()
                    }
                }

                override fun onFailure(call: Call<ServerResponse?>, t: Throwable) {
                    if (t is SocketTimeoutException) {
                        alertDialog!!.dismiss()
                        determinateBar!!.visibility = View.GONE
                        Banner.make(view, activity, Banner.ERROR, "Connectivity Failure", Banner.TOP, 4000).show()
                    } else if (t is UnknownHostException) {
                        alertDialog!!.dismiss()
                        determinateBar!!.visibility = View.GONE
                        Banner.make(view, activity, Banner.WARNING, "No Network Connection", Banner.TOP, 4000).show()
                    }
                }
            })
    }

    /**
     * Sends the user id and item13, joined with "?::?", to requestBooking. The dialog is dismissed
     * on any HTTP response, but a banner appears only when the result is "success" or the status
     * is not 2xx. This path never shows the progress bar, although its callbacks hide it.
     */
    private fun requestBook(data: String?, view: View) {
        val manager = SessionManager(activity)
        val apiService = RetroClient.getApiService(activity)
        apiService.requestBooking(manager.userid() + "?::?" + data)
            .enqueue(object : Callback<ServerResponse?> {
                override fun onResponse(call: Call<ServerResponse?>, response: Response<ServerResponse?>) {
                    if (response.isSuccessful) {
                        determinateBar!!.visibility = View.GONE
                        alertDialog!!.dismiss()
                        if (response.body()!!.getResult() == "success") {
                            Banner.make(
                                view, activity, Banner.SUCCESS,
                                "Booking Successfully Made.", Banner.TOP, 4000
                            ).show()
                        }
                    } else {
                        determinateBar!!.visibility = View.GONE
                        alertDialog!!.dismiss()
                        Banner.make(
                            view, activity, Banner.ERROR,
                            "Sending failed, try again.", Banner.TOP, 2000
                        ).show()
                    }
                }

                override fun onFailure(call: Call<ServerResponse?>, t: Throwable) {
                    if (t is SocketTimeoutException) {
                        alertDialog!!.dismiss()
                        determinateBar!!.visibility = View.GONE
                        Banner.make(view, activity, Banner.ERROR, "Connectivity Failure", Banner.TOP, 4000).show()
                    } else if (t is UnknownHostException) {
                        alertDialog!!.dismiss()
                        determinateBar!!.visibility = View.GONE
                        Banner.make(view, activity, Banner.WARNING, "No Network Connection", Banner.TOP, 4000).show()
                    }
                }
            })
    }

    /**
     * When the set button is tapped, the time is read with hour and minute on API 23 and above,
     * and with currentHour and currentMinute below that. It is then formatted and sent as
     * "item13?::?time". For example, key "X" at 9:30 sends "X?::?09:30 AM".
     */
    @SuppressLint("SetTextI18n")
    private fun show_Timepicker(data: String?, view: View) {
        val viewGroup = view.findViewById<ViewGroup>(android.R.id.content)
        val dialogView = LayoutInflater.from(activity)
            .inflate(R.layout.dialog_timer, viewGroup, false)
        val setTime = dialogView.findViewById<MaterialButton>(R.id.item7)
        val timePicker = dialogView.findViewById<TimePicker>(R.id.timePicker)
        timePicker.visibility = View.VISIBLE
        setTime.setOnClickListener {
            val hour: Int
            val minute: Int

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                hour = timePicker.hour
                minute = timePicker.minute
            } else {
                hour = timePicker.currentHour
                minute = timePicker.currentMinute
            }
            appointmenttime = format(hour, minute)

            // The request is only queued here, and the dialog closes right away. The server's
            // answer arrives later, as a banner shown by changeTime.
            changeTime("$data?::?$appointmenttime", view)

            alertDialog!!.dismiss()

        }
        val builder = AlertDialog.Builder(activity)
        builder.setView(dialogView)
        alertDialog = builder.create()
        val colorDrawable = ColorDrawable(Color.TRANSPARENT)
        val insetDrawable = InsetDrawable(colorDrawable, 20)
        alertDialog!!.window!!.setBackgroundDrawable(insetDrawable)
        alertDialog!!.show()

    }


    /**
     * Inflated without a parent. Each save tap sends "item13?::?reason", so an empty reason still
     * goes out as "item13?::?". The dialog stays open until cancelNow closes it.
     */
    private fun cancelAppointmentDialog(view: View, data: String) {
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_cancel_appointment_patient, null, false)
        dialogView.findViewById<MaterialButton>(R.id.savereason).setOnClickListener { v ->
            val editText = dialogView.findViewById<TextInputEditText>(R.id.reason)
            val reasonText = editText.text
            cancelNow(view, data+"?::?$reasonText")
        }
        val builder = AlertDialog.Builder(activity)
        builder.setView(dialogView)
        alertDialog = builder.create()
        val colorDrawable = ColorDrawable(Color.TRANSPARENT)
        val insetDrawable = InsetDrawable(colorDrawable, 20)
        alertDialog!!.window!!.setBackgroundDrawable(insetDrawable)
        alertDialog!!.show()
    }

    /**
     * Success is read from getRegister here, not getResult. An HTTP error or a non-success answer
     * leaves the dialog open with no message. Any failure dismisses the dialog, but only a timeout
     * or an unknown host shows a banner.
     */
    private fun cancelNow(view: View, data: String) {
        val apiService = RetroClient.getApiService(activity)
        apiService.patientcancellingappoint(data).enqueue(object : Callback<ServerResponse?> {
            override fun onResponse(call: Call<ServerResponse?>, response: Response<ServerResponse?>) {
                if (response.isSuccessful) {
                    if (response.body()!!.getRegister() == "success") {
                       alertDialog!!.dismiss()
                        Banner.make(
                            view, activity, Banner.SUCCESS,
                            "Appointment cancelled, Doctor will be notified.", Banner.TOP, 4000).show()

                       cancelAppointment.onCancelAppointmentPatientSide()

                    }
                }
            }

            override fun onFailure(call: Call<ServerResponse?>, t: Throwable) {
                alertDialog!!.dismiss()
                if (t is SocketTimeoutException) {
                    Banner.make(view, activity, Banner.INFO, "Connectivity Failure", Banner.TOP).show()
                } else if (t is UnknownHostException) {
                    Banner.make(view, activity, Banner.INFO, "No Network Connection", Banner.TOP).show()
                }
            }
        })
    }




    /**
     * Takes a 0 to 23 hour as given by TimePicker. Hours 12 to 23 are PM. For example, 0 and 7
     * give "12:07 AM", and 23 and 59 give "11:59 PM".
     */
    fun format(hour: Int, minutes: Int): String {
        var hour = hour
        val am_pm: String
        am_pm = if (hour > 11) {
            "PM"
        } else {
            "AM"
        }
        // Noon prints as "12:15 PM" and midnight as "12:15 AM"; 13 and 5 give "01:05 PM".
        hour = hour % 12
        if (hour == 0) hour = 12
        return java.lang.String.format("%02d:%02d %s", hour, minutes, am_pm)
    }

    /**
     * Sends the "item13?::?time" string built in show_Timepicker. A banner appears only when
     * getRegister is "success" or on a timeout or unknown-host failure. Other outcomes are silent.
     */
    fun changeTime(data: String?, view: View) {
        val apiService = RetroClient.getApiService(activity)
        apiService.changeappointmentRequestPatient(data).enqueue(object : Callback<ServerResponse?> {
            override fun onResponse(call: Call<ServerResponse?>, response: Response<ServerResponse?>) {
                if (response.isSuccessful) {

                    if (response.body()!!.getRegister() == "success") {
                        Banner.make(
                            view, activity, Banner.SUCCESS,
                            "Appointment Request Sent, Doctor will be notified.", Banner.TOP, 4000
                        ).show()
                    }

                }
            }

            override fun onFailure(call: Call<ServerResponse?>, t: Throwable) {
                if (t is SocketTimeoutException) {
                    Banner.make(view, activity, Banner.INFO, "Connectivity Failure", Banner.TOP).show()
                } else if (t is UnknownHostException) {
                    Banner.make(view, activity, Banner.INFO, "No Network Connection", Banner.TOP).show()
                }
            }
        })
    }
}
