/*
 * Binds a list of appointment records to rows, using each record's status codes to set the status
 * text, its colour and which action buttons show. Row taps open dialogs for cancelling,
 * rescheduling, completing a booking and reading a cancellation reason. Those dialogs post
 * "?::?"-joined strings through Retrofit and report the outcome with banners. The fields
 * alertDialog, determinateBar and choice are single adapter-wide slots. Each dialog that opens
 * replaces them, and the network callbacks dismiss or hide whatever the slots hold when the
 * response arrives.
 */
package com.ixnefen.mobicare.adapters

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
 * appointments is nullable. getItemCount reports 0 for null, so RecyclerView never asks to bind a
 * row in that case, and the !! in onBindViewHolder relies on that. The listener parameters carry
 * row actions back to the host screen.
 */
class myCancelledAppointmentsAdaptor(
    var activity: Activity, var appointments: ArrayList<pojocontitem_main>?,
    var calllistener: CallListner,
    changetimelistener: Changetime,
    var ratelistener: RateNow
    , var cancelAppointment: CancelAppointmentPatientSide
) : RecyclerView.Adapter<myCancelledAppointmentsAdaptor.itemViewHolder>() {
    /**
     * Regex for leading zeros, removed from the typed phone number before the country code is
     * prefixed. For example, typed "0012345" with code "44" becomes "4412345".
     */
    var strPattern = "^0+"
    /**
     * Set by patientCompleteBookingDialog, show_Timepicker and cancelAppointmentDialog, but not by
     * viewReason, which keeps its own local dialog. A callback dismisses whichever dialog this
     * holds when the callback runs.
     */
    var alertDialog: AlertDialog? = null
    var choice = "0"
    /**
     * Only assigned in patientCompleteBookingDialog. requestBook and patientCompleteBookingOptions
     * dereference it with !!, so they depend on that dialog having been opened first.
     */
    var determinateBar: ProgressBar? = null
    /**
     * Last time picked in show_Timepicker, stored in the "hh:mm AM" form produced by format.
     */
    var appointmenttime:String?=null

    /**
     * The click handlers pass calltype "1" for audiocall and "2" for videocall, and always pass
     * action "0".
     */
    interface CallListner {
        fun onViewCallOptions(item: pojocontitem_main, calltype: String, action: String)
    }

    interface Changetime {
        fun onChangeTime(item: pojocontitem_main, action: String)
    }

    /**
     * Invoked only after the server answers a cancellation with register == "success".
     */
    interface CancelAppointmentPatientSide {
        fun onCancelAppointmentPatientSide()
    }

    /**
     * Reached through ratingButton, which shows only on rows with item3 "3" and item12 "0".
     */
    interface RateNow {
        fun onPatientrate(item: pojocontitem_main)
    }

    /**
     * attachToRoot is false because RecyclerView adds the row view to the parent itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): itemViewHolder {

        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_myappointments, parent, false)
        return itemViewHolder(view)
    }

    /**
     * item3 picks the base status: "0" Pending, "1" Confirmed, "2" Cancelled, "3" Completed. When
     * item16 is "2", item17 can then replace that text. Example: item3 "1", item16 "2", item17 "1"
     * gives the two lines "See Me At <item10>" / "Booking Confirmed" in colorSuccess, with
     * edittime still visible.
     */
    override fun onBindViewHolder(holder: itemViewHolder, position: Int) {
        val item = appointments!!.get(position)
        holder.name.text = "Booked: " +item.item1
        holder.count.text = item.item2

        var statusString = ""
        // A reused holder may still show another row's buttons and colour, so each bind starts
        // from the layout's state.
        holder.cancelAppt.visibility = View.GONE
        holder.edittime.visibility = View.GONE
        holder.item6.visibility = View.GONE
        holder.ratingButton.visibility = View.GONE
        holder.ratingBar.visibility = View.GONE
        holder.address.setTextColor(activity.resources.getColor(R.color.black))

        // Only pending rows can be cancelled from the list.
        if (item.item3 == "0") {
            holder.cancelAppt.visibility = View.VISIBLE
            statusString = "Pending"

        }
        if (item.item3 == "1") {
            holder.edittime.visibility = View.VISIBLE
            statusString = "Confirmed"
        }
        // edittime is already hidden by the reset above. "(Tap)" matches the address click
        // handler, which opens the reason only for this status.
        if (item.item3 == "2") {
            holder.edittime.visibility = View.GONE
            statusString = "Cancelled (Tap)"


        }
        // item12 "0" shows the rate button. Any other value shows the bar instead. Only the star
        // count is set here, not a rating value.
        if (item.item3 == "3") {
            if (item.item12=="0") {
                holder.ratingButton.visibility = View.VISIBLE

            }else{
                holder.ratingBar.visibility = View.VISIBLE
                holder.ratingBar.numStars = 5
            }

            statusString = "Completed"

        }
        // Runs after the item3 checks, so it overrides their status text. If item17 is neither "0"
        // nor "1", the item3 text stays.
        if (item.item16 == "2") {

            if (item.item17 == "0") {
                // trimIndent drops the first and last blank lines and the shared indentation,
                // which leaves exactly two lines.
                statusString = """
                    See Me At ${item.item10}
                    Kindly Complete Booking
                    """.trimIndent()
                // The item6 button opens patientCompleteBookingDialog for this record.
                holder.item6.visibility = View.VISIBLE
            }
            if (item.item17 == "1") {


                statusString = """
                    See Me At ${item.item10}
                    Booking Confirmed
                    """.trimIndent()
                holder.address.setTextColor(activity.resources.getColor(R.color.colorSuccess))
                holder.item6.visibility = View.GONE
            }

        }
        // Applied after the item16 block, so on cancelled or completed rows this colour replaces
        // the colorSuccess set there.
        if (item.item3 == "2") {
            holder.address.setTextColor(activity.resources.getColor(R.color.colorSchu))
        }
        if (item.item3 == "3") {
            holder.address.setTextColor(activity.resources.getColor(R.color.medium_turquoise))
        }
        holder.address.text = statusString

        // Listeners set here are replaced on every bind, and each captures the item of its own
        // bind. The record's item6 string is the reason text; the holder's item6 is an unrelated
        // button.
        holder.address.setOnClickListener {
            if (item.item3 == "2" && item.item6 != null) {
                viewReason(it, item.item6!!)

            }

        }

        holder.item6.setOnClickListener {
            patientCompleteBookingDialog(it, item)
        }
        holder.cancelAppt.setOnClickListener {
            // item13 serves as the appointment id in every request. The !! throws on tap if it is
            // null.
            cancelAppointmentDialog(it, item.item13!!)

        }
    }


    override fun getItemCount(): Int {
        return appointments?.size ?: 0
    }

    /**
     * Declared inner so the click handlers can reach appointments and the listeners. The handlers
     * are attached once per holder and read adapterPosition at click time. Clicks arriving while
     * the position is NO_POSITION, such as during a pending layout change, are ignored.
     */
    inner class itemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var name: TextView = view.findViewById(R.id.item1)

        var item4: LinearLayout = view.findViewById(R.id.item4)
        var item5: LinearLayout = view.findViewById(R.id.item5)
        var lay2: LinearLayout = view.findViewById(R.id.lay2)
        var videocall: LinearLayout = view.findViewById(R.id.videocall)
        var count: TextView = view.findViewById(R.id.item2)
        var address: TextView = view.findViewById(R.id.item3)
        var audiocall: LinearLayout = view.findViewById(R.id.audiocall)
        var item6: MaterialButton = view.findViewById(R.id.item6)
        var edittime: MaterialButton = view.findViewById(R.id.edittime)
        var ratingButton: MaterialButton = view.findViewById(R.id.ratingButton)
        var ratingBar: RatingBar = view.findViewById(R.id.ratingBar1)
        var cancelAppt: MaterialButton = view.findViewById(R.id.cancelAppointment)



        init {
            // A row tap hides lay2, and a tap on item4 shows it again.
            itemView.setOnClickListener {
                lay2.visibility = View.GONE
            }
            audiocall.setOnClickListener {
                var position: Int = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    var currentItem: pojocontitem_main = appointments!!.get(position)
                    calllistener.onViewCallOptions(currentItem, "1", "0")
                }
            }
            videocall.setOnClickListener {
                var position: Int = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    var currentItem: pojocontitem_main = appointments!!.get(position)
                    calllistener.onViewCallOptions(currentItem, "2", "0")
                }
            }
            item4.setOnClickListener {
                var position: Int = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    lay2.visibility = View.VISIBLE
                }
            }
            edittime.setOnClickListener {
                var position: Int = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    var currentItem: pojocontitem_main = appointments!!.get(position)
                    show_Timepicker(currentItem.item13, it)
                }
            }

            // Opens the chat screen with item7 passed as the "userid" extra.
            item5.setOnClickListener {
                var position: Int = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    var currentItem: pojocontitem_main = appointments!!.get(position)
                    val intent = Intent(activity, MessageActivity::class.java)
                    intent.putExtra("userid", currentItem.item7)
                    activity.startActivity(intent)
                }
            }
            ratingButton.setOnClickListener {
                    var position: Int = adapterPosition
                    if (position != RecyclerView.NO_POSITION) {
                        var currentItem: pojocontitem_main = appointments!!.get(position)
                        ratelistener.onPatientrate(currentItem)
                        println("+++++++++++++++++++++")


                    }
            }

        }
    }
    /**
     * Uses a local dialog instead of the alertDialog field, so showing a reason never replaces a
     * dialog that a pending request will dismiss.
     */
    private fun viewReason(view: View, data: String) {
        val viewGroup = view.findViewById<ViewGroup>(android.R.id.content)
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_reason, viewGroup, false)
        val reason = dialogView.findViewById<TextView>(R.id.reasontext)
        val done = dialogView.findViewById<MaterialButton>(R.id.okaybutton)

        reason.text = data

        val builder = AlertDialog.Builder(activity)
        builder.setView(dialogView)
        val alertDialog = builder.create()
        // The 20-pixel transparent inset leaves a margin around the dialog layout and lets its own
        // background show through.
        val inset = InsetDrawable(ColorDrawable(Color.TRANSPARENT), 20)
        alertDialog.window!!.setBackgroundDrawable(inset)
        alertDialog.show()
        done.setOnClickListener {
            alertDialog.dismiss()
        }
    }

    /**
     * Shows the fee (item18), consultation (item19) and account name (item20) with four payment
     * choices. Only radio2 sends a payment request, through patientCompleteBookingOptions. radio1,
     * radio3 and radio4 each call requestBook with the appointment id.
     */
    private fun patientCompleteBookingDialog(view: View, item: pojocontitem_main) {

        val viewGroup = view.findViewById<ViewGroup>(android.R.id.content)
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_loadcash, viewGroup, false)
        val phone = dialogView.findViewById<EditText>(R.id.phone)
        val ccp = dialogView.findViewById<CountryCodePicker>(R.id.ccp)
        val button = dialogView.findViewById<MaterialButton>(R.id.login)
        val amount = dialogView.findViewById<TextView>(R.id.amount)
        val acctnames = dialogView.findViewById<TextView>(R.id.accountnames)
        val consultation = dialogView.findViewById<TextView>(R.id.consultation)
        val checkBox = dialogView.findViewById<CheckBox>(R.id.terms)
        val radioChoiceone = dialogView.findViewById<RadioButton>(R.id.radio1)
        val radioChoicetwo = dialogView.findViewById<RadioButton>(R.id.radio2)
        val radioChoicethree = dialogView.findViewById<RadioButton>(R.id.radio3)
        val radioChoicefour = dialogView.findViewById<RadioButton>(R.id.radio4)

        determinateBar = dialogView.findViewById(R.id.progressBar)

        // parseInt throws on an empty or non-numeric item18. "%,d" groups digits with the default
        // locale's separator, for example "50000" becomes "Ugx 50,000" followed by a newline.
        amount.text = "Ugx " + String.format("%,d\n", Integer.parseInt(item.item18!!))
        consultation.text = "Ugx " + String.format("%,d\n", Integer.parseInt(item.item19!!))
        acctnames.text = item.item20

        // choice is an adapter field, not per dialog, so it starts again unticked like the box. The
        // checkbox sets it, and it is sent as the final payload field.
        choice = "0"
        // Ticking the box reveals lay4 and marks the consultation fee for inclusion in the charged
        // amount.
        checkBox.setOnClickListener {
            if (checkBox.isChecked) {
                choice = "1"
                dialogView.findViewById<View>(R.id.lay4).visibility = View.VISIBLE
            } else {
                dialogView.findViewById<View>(R.id.lay4).visibility = View.GONE
                choice = "0"
            }

        }
        // Only radio2 reveals the mobimoney section. The other three choices hide it.
        radioChoiceone.setOnClickListener {
            if (radioChoiceone.isChecked) {
                dialogView.findViewById<View>(R.id.mobimoney).visibility = View.GONE

            }
        }
        radioChoicetwo.setOnClickListener {
            if (radioChoicetwo.isChecked) {
                dialogView.findViewById<View>(R.id.mobimoney).visibility = View.VISIBLE

            }
        }
        radioChoicethree.setOnClickListener {
            if (radioChoicethree.isChecked) {
                dialogView.findViewById<View>(R.id.mobimoney).visibility = View.GONE

            }
        }
        radioChoicefour.setOnClickListener {
            if (radioChoicefour.isChecked) {
                dialogView.findViewById<View>(R.id.mobimoney).visibility = View.GONE

            }
        }

        val builder = AlertDialog.Builder(activity)
        builder.setView(dialogView)



        // The radio checks are independent. If none is checked when the button is tapped, nothing
        // is sent and the dialog stays open.
        button.setOnClickListener {

            if (radioChoiceone.isChecked) {
                requestBook(item.item13, view)

            }
            if (radioChoicetwo.isChecked) {
                var cashAmount = item.item18
                if (checkBox.isChecked) {
                    // With the box ticked, the two fees are summed. For example, "50000" + "20000"
                    // charges "70000".
                    cashAmount =
                        (Integer.parseInt(item.item18!!) + Integer.parseInt(item.item19!!)).toString()
                }
                val phonetext = phone.text.toString()
                val ccptext = ccp.selectedCountryCode
                val phoneWithCode =
                    ccptext + phonetext.replace(strPattern.toRegex(), "")
                // The phone number is checked before the amount. The progress bar appears and the
                // request goes out only when both are non-empty.
                val amountLength = cashAmount!!.length
                val phoneNoLength = phonetext.length
                if (phoneNoLength == 0) {
                    Banner.make(it, activity, Banner.WARNING, "Phone Number Missing.", Banner.TOP, 4000).show()
                } else {
                    if (amountLength == 0) {
                        Banner.make(it, activity, Banner.WARNING, "Amount Missing.", Banner.TOP, 4000).show()
                    } else {
                        determinateBar!!.visibility = View.VISIBLE
                        // The payload is four fields joined by "?::?": dialled number, amount,
                        // appointment id (item13) and the fee flag. patientCompleteBookingOptions
                        // then puts the user id in front, so the server receives five fields in
                        // that order.
                        patientCompleteBookingOptions(phoneWithCode + "?::?" + cashAmount + "?::?" + item.item13 + "?::?" + choice, view)

                    }
                }

            }

            if (radioChoicethree.isChecked) {
                requestBook(item.item13, view)
            }
            if (radioChoicefour.isChecked) {
                requestBook(item.item13, view)
            }

        }
        // Creation happens after the listeners are attached. The button handler reads alertDialog
        // only through callbacks, which fire after this assignment.
        alertDialog = builder.create()
        val inset = InsetDrawable(ColorDrawable(Color.TRANSPARENT), 20)
        alertDialog!!.window!!.setBackgroundDrawable(inset)
        alertDialog!!.show()


    }
    /**
     * Prefixes the session user id, so the server receives
     * userid?::?phone?::?amount?::?appointment?::?choice. Any HTTP response, success or error,
     * hides the bar and closes the dialog.
     */
    private fun patientCompleteBookingOptions(data: String, view: View) {
        val sessionManager = SessionManager(activity)
        val apiService = RetroClient.getApiService(activity)
        val call = apiService.loadcredit(sessionManager.userid() + "?::?" + data)
        call.enqueue(object : Callback<ServerResponse> {
            override fun onResponse(call: Call<ServerResponse>, response: Response<ServerResponse>) {
                if (response.isSuccessful) {


                    determinateBar!!.visibility = View.GONE
                    alertDialog!!.dismiss()

                    val serverResponse = response.body()
                    // A result of "failed" gets a warning banner. Any other result is treated as
                    // the payment having been started.
                    if (serverResponse!!.result == "failed") {
                        Banner.make(view, activity, Banner.WARNING, "Transaction failed, try later.", Banner.TOP, 4000).show()

                    } else {
                        Banner.make(view, activity, Banner.SUCCESS, "Transaction has been initiated. Wait For Payment Confirmation", Banner.TOP, 4000).show()

                    }

                } else {
                    determinateBar!!.visibility = View.GONE
                    alertDialog!!.dismiss()
                    Banner.make(view, activity, Banner.ERROR, "Sending failed, try again.", Banner.TOP, 2000).show()

                }
            }

            // Only timeouts and unknown hosts are handled. Any other failure leaves the dialog
            // open and the bar as it was.
            override fun onFailure(call: Call<ServerResponse>, t: Throwable) {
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
     * Sends userid?::?appointmentId. The bar is hidden here even though the callers on this path
     * never showed it.
     */
    private fun requestBook(data: String?, view: View) {
        val sessionManager = SessionManager(activity)
        val apiService = RetroClient.getApiService(activity)
        val call = apiService.requestBooking(sessionManager.userid() + "?::?" + data)
        call.enqueue(object : Callback<ServerResponse> {
            override fun onResponse(call: Call<ServerResponse>, response: Response<ServerResponse>) {
                if (response.isSuccessful) {
                    determinateBar!!.visibility = View.GONE
                    alertDialog!!.dismiss()
                    val serverResponse = response.body()
                    // The success banner shows only for result "success". Any other successful
                    // response closes the dialog without a message.
                    if (serverResponse!!.result == "success") {
                        Banner.make(view, activity, Banner.SUCCESS, "Booking Successfully Made.", Banner.TOP, 4000).show()

                    }

                } else {
                    determinateBar!!.visibility = View.GONE
                    alertDialog!!.dismiss()
                    Banner.make(view, activity, Banner.ERROR, "Sending failed, try again.", Banner.TOP, 2000).show()

                }
            }

            override fun onFailure(call: Call<ServerResponse>, t: Throwable) {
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
     * data is the appointment id. Confirming the picker sends "id?::?hh:mm AM" through changeTime.
     */
    private fun show_Timepicker(data: String?, view: View) {
        val viewGroup = view.findViewById<ViewGroup>(android.R.id.content)
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_timer, viewGroup, false)
        val settime = dialogView.findViewById<MaterialButton>(R.id.item7)
        val timepicker = dialogView.findViewById<TimePicker>(R.id.timepicker)
        timepicker.visibility = View.VISIBLE


        settime.setOnClickListener {
            val hour: Int
            val minute: Int
            // TimePicker.hour and minute exist from API 23 (M). Older versions read the deprecated
            // currentHour and currentMinute instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                hour = timepicker.hour
                minute = timepicker.minute
            } else {
                hour = timepicker.currentHour
                minute = timepicker.currentMinute
            }

            appointmenttime= format(hour,minute)

            changeTime(data + "?::?" + appointmenttime, view)
            // The dialog closes right after the request is queued. changeTime reports the outcome
            // later as a banner on the row view.
            alertDialog!!.dismiss()

        }
        val builder = AlertDialog.Builder(activity)
        builder.setView(dialogView)

        alertDialog = builder.create()
        val inset = InsetDrawable(ColorDrawable(Color.TRANSPARENT), 20)
        alertDialog!!.window!!.setBackgroundDrawable(inset)
        alertDialog!!.show()


    }
    /**
     * The payload is the appointment id followed by the typed reason, with no user id. The dialog
     * stays open until cancelNow gets a success reply or a network failure.
     */
    private fun cancelAppointmentDialog(view: View, data: String) {
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_cancel_appointment_patient, null, false)
        val saveReason = dialogView.findViewById<MaterialButton>(R.id.savereason)
        saveReason.setOnClickListener {
            // The Editable is converted to text by the string concatenation, so an empty reason
            // still produces "id?::?".
            cancelNow(view, data + "?::?" + dialogView.findViewById<TextInputEditText>(R.id.reason).text)


        }

        val builder = AlertDialog.Builder(activity)
        builder.setView(dialogView)
        alertDialog = builder.create()
        val inset = InsetDrawable(ColorDrawable(Color.TRANSPARENT), 20)
        alertDialog!!.window!!.setBackgroundDrawable(inset)
        alertDialog!!.show()

    }
    /**
     * Success is judged by the register field rather than result. Any non-success reply leaves the
     * dialog open so the user can tap save again.
     */
    private fun cancelNow(view: View, data: String) {
        val apiService = RetroClient.getApiService(activity)
        val call = apiService.patientcancellingappoint(data)
        call.enqueue(object : Callback<ServerResponse> {
            override fun onResponse(call: Call<ServerResponse>, response: Response<ServerResponse>) {

                    if (response.isSuccessful) {
                        val serverResponse = response.body()

                        if ((serverResponse!!.register == "success")) {
                            alertDialog!!.dismiss()
                            Banner.make(view, activity, Banner.SUCCESS, "Appointment cancelled, Doctor will be notified.", Banner.TOP, 4000).show()

                            cancelAppointment.onCancelAppointmentPatientSide()
                        }
                    }


            }

            override fun onFailure(call: Call<ServerResponse>, t: Throwable) {
                // Every failure closes the dialog, but only timeouts and unknown hosts show a
                // banner.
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
     * Converts a 24-hour time to 12-hour form. For example, (0, 5) gives "12:05 AM", (12, 30)
     * gives "12:30 PM" and (23, 7) gives "11:07 PM". Hours 12 to 23 are PM.
     */
    fun format(hour: Int, minutes: Int): String {
        val am = if(hour > 11) "PM" else "AM"
        val hour12 = if (hour % 12 == 0) 12 else hour % 12

        return String.format("%02d:%02d %s", hour12, minutes, am)
    }
    /**
     * Posts the "id?::?time" string built in show_Timepicker. A banner shows only when register is
     * "success". Dialog handling is left to the caller, which has already dismissed its dialog.
     */
    fun changeTime(data: String, view: View) {
        val apiService = RetroClient.getApiService(activity)
        val call = apiService.changeappointmentRequestPatient(data)
        call.enqueue(object : Callback<ServerResponse> {
            override fun onResponse(call: Call<ServerResponse>, response: Response<ServerResponse>) {

                    if (response.isSuccessful) {
                        val serverResponse = response.body()

                        if ((serverResponse!!.register == "success")) {

                            Banner.make(view, activity, Banner.SUCCESS, "Appointment Request Sent, Doctor will be notified.", Banner.TOP, 4000).show()


                        }
                    }


            }

            override fun onFailure(call: Call<ServerResponse>, t: Throwable) {
                if (t is SocketTimeoutException) {
                    Banner.make(view, activity, Banner.INFO, "Connectivity Failure", Banner.TOP).show()

                } else if (t is UnknownHostException) {
                    Banner.make(view, activity, Banner.INFO, "No Network Connection", Banner.TOP).show()

                }
            }
        })
    }
}
