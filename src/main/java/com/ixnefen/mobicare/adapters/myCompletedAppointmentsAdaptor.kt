/*
 * Binds a list of appointment records to rows of item_myappointments. Each row's status text,
 * colour and visible buttons come from the record's status codes. Rows also open dialogs for a
 * cancellation reason, booking payment and a time change. Row taps go through the view holder,
 * which looks the record up by adapter position and passes it to the CallListner or RateNow
 * callbacks or to a chat screen. Server requests send fields joined by "?::?" and report the
 * outcome through Banner, and alertDialog holds whichever of the payment or time dialogs was
 * opened last, which is the one the network callbacks dismiss.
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
import java.util.ArrayList

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * changetimelistener is a plain constructor parameter, not a property. appointments may be null,
 * in which case getItemCount gives 0 rows, so the !! uses on it below only run while rows exist.
 */
class myCompletedAppointmentsAdaptor(
    var activity: Activity,
    var appointments: ArrayList<pojocontitem_main>?,
    var calllistener: CallListner,
    changetimelistener: Changetime,
    var ratelistener: RateNow
) : RecyclerView.Adapter<myCompletedAppointmentsAdaptor.itemViewHolder>() {
    /**
     * Holds the time produced by format in the time picker's button handler, e.g. "02:05 PM", and
     * is read right after being set.
     */
    var appointmenttime: String? = null
    /**
     * Shared by patientCompleteBookingDialog and show_Timepicker. Each replaces the reference, so
     * a later open makes the earlier dialog unreachable from here.
     */
    var alertDialog: AlertDialog? = null
    /**
     * Set only when the booking dialog is built. Every network callback dereferences it with !!,
     * so requestBook and patientCompleteBookingOptions expect that dialog to have been opened
     * first.
     */
    var determinateBar: ProgressBar? = null
    /**
     * Strips leading zeros from the typed phone number: "00123" becomes "123", and with a selected
     * country code of "44" the sent phone is "44123".
     */
    var strPattern = "^0+"
    var choice = "0"

    /**
     * attachToRoot is false because RecyclerView attaches the row itself; parent only supplies
     * layout params.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): itemViewHolder {
        val listItem = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_myappointments, parent, false)
        return itemViewHolder(listItem)
    }

    /**
     * item3 is a status code: "0" shows the cancel button, "1" the edit-time button, "2" a
     * tappable cancelled label, and "3" the completed state. When item16 is "2", the status text
     * is replaced by a "See Me At" message built from item10.
     */
    override fun onBindViewHolder(holder: itemViewHolder, position: Int) {

        val item = appointments!![position]
        var status = ""
        holder.name.text = "Booked: " + item.item1
        holder.count.text = item.item2
        // A reused holder may still show another row's buttons and colour, so each bind starts
        // from the layout's state.
        holder.cancelAppt.visibility = View.GONE
        holder.edittime.visibility = View.GONE
        holder.item6.visibility = View.GONE
        holder.ratingButton.visibility = View.GONE
        holder.ratingBar.visibility = View.GONE
        holder.address.setTextColor(activity.resources.getColor(R.color.black))
        // The checks are independent. An unknown or null item3 leaves status empty and every
        // optional button hidden from the reset above.
        if (item.item3 == "0") {
            holder.cancelAppt.visibility = View.VISIBLE
            status = "Pending"
        }
        if (item.item3 == "1") {
            holder.edittime.visibility = View.VISIBLE
            status = "Confirmed"
        }
        if (item.item3 == "2") {
            holder.edittime.visibility = View.GONE
            status = "Cancelled (Tap)"
        }
        if (item.item3 == "3") {
            // "0" shows the rate button. Any other value, including null, shows the five-star bar
            // instead.
            if (item.item12 == "0") {
                holder.ratingButton.visibility = View.VISIBLE
            } else {
                holder.ratingBar.visibility = View.VISIBLE
                holder.ratingBar.numStars = 5
            }
            holder.edittime.visibility = View.GONE
            status = "Completed"
        }
        // Runs after the status-code checks, so its text replaces theirs. For example, item3 "1"
        // with item16 "2" and item17 "1" shows the confirmed message in success colour while the
        // edit-time button stays visible. Other item17 values keep the earlier status text.
        if (item.item16 == "2") {
            if (item.item17 == "0") {
                status = """
                    See Me At ${item.item10}
                    Kindly Complete Booking
                    """.trimIndent()
                // item6 is the button that opens patientCompleteBookingDialog below.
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
        // These colours are set after the item16 block, so cancelled and completed rows keep their
        // own colour even when item17 set colorSuccess.
        if (item.item3 == "2") {
            holder.address.setTextColor(activity.resources.getColor(R.color.colorSchu))
        }
        if (item.item3 == "3") {
            holder.address.setTextColor(activity.resources.getColor(R.color.medium_turquoise))
        }
        holder.address.text = status
        // Reassigned on every bind with item captured at bind time. It only reacts for cancelled
        // rows ("2") that have a non-null item6.
        holder.address.setOnClickListener {
            if (item.item3 == "2") {
                if (item.item6 != null) {
                    viewReason(it, item.item6.toString())
                }
            }
        }
        // Captures the bound item, whereas the holder's own listeners fetch the record by
        // adapterPosition at click time.
        holder.item6.setOnClickListener { patientCompleteBookingDialog(it, item) }
    }

    override fun getItemCount(): Int {
        return appointments?.size ?: 0
    }

    /**
     * Inner so its listeners can reach appointments, activity and the callbacks. Listeners are set
     * once in init and skip NO_POSITION, which adapterPosition returns while the row has no
     * current position in the adapter.
     */
    inner class itemViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: TextView = itemView.findViewById(R.id.item1)
        var count: TextView = itemView.findViewById(R.id.item2)
        var address: TextView = itemView.findViewById(R.id.item3)
        var ratingBar: RatingBar = itemView.findViewById(R.id.ratingBar1)
        var item4: LinearLayout = itemView.findViewById(R.id.item4)
        var item5: LinearLayout = itemView.findViewById(R.id.item5)
        var lay2: LinearLayout = itemView.findViewById(R.id.lay2)
        var videocall: LinearLayout = itemView.findViewById(R.id.videocall)
        var audiocall: LinearLayout = itemView.findViewById(R.id.audiocall)
        var item6: MaterialButton = itemView.findViewById(R.id.item6)
        var edittime: MaterialButton = itemView.findViewById(R.id.edittime)
        var ratingButton: MaterialButton = itemView.findViewById(R.id.ratingButton)
        var cancelAppt: MaterialButton = itemView.findViewById(R.id.cancelAppointment)

        init {
            // Tapping the row hides lay2, and tapping item4 shows it again.
            itemView.setOnClickListener {
                lay2.visibility = View.GONE
            }
            audiocall.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    val item = appointments!![position]
                    // Passes "1" from the audiocall view and "2" from videocall, with action "0"
                    // in both.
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
            edittime.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    val item = appointments!![position]
                    // item13 becomes the first field of the change-time payload.
                    show_Timepicker(item.item13, it)
                }
            }
            item5.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    val item = appointments!![position]
                    val intent = Intent(activity, MessageActivity::class.java)
                    // item7 is handed to MessageActivity under the "userid" extra.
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

    /**
     * Implemented by the hosting screen, which receives the tapped record.
     */
    interface CallListner {
        fun onViewCallOptions(item: pojocontitem_main?, calltype: String?, action: String?)
    }

    interface Changetime {
        fun onChangeTime(item: pojocontitem_main?, action: String?)
    }

    interface RateNow {
        fun onPatientrate(item: pojocontitem_main?)
    }

    /**
     * Shows data in dialog_reason with an OK button that dismisses it. findViewById searches only
     * the clicked view and its children, so viewGroup is typically null and the layout gets no
     * parent params.
     */
    private fun viewReason(view: View, data: String) {
        val viewGroup = view.findViewById<ViewGroup>(android.R.id.content)
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_reason, viewGroup, false)
        val txt_title = dialogView.findViewById<TextView>(R.id.txt_title)
        val btn = dialogView.findViewById<MaterialButton>(R.id.okaybutton)
        txt_title.text = data
        val builder = AlertDialog.Builder(activity)
        builder.setView(dialogView)
        val dialog = builder.create()
        val back = ColorDrawable(Color.TRANSPARENT)
        // Inset of 20 px on each side around a transparent background, so only the inflated layout
        // is drawn, with a margin.
        val margin = InsetDrawable(back, 20)
        dialog.window!!.setBackgroundDrawable(margin)
        dialog.show()
        btn.setOnClickListener {
            dialog.dismiss()
        }
    }

    /**
     * Shows the amounts from item18 and item19, the account name from item20 and four payment
     * options. Radios 1, 3 and 4 all call requestBook with item13, while radio 2 sends a mobile
     * money request. If no radio is checked, the button does nothing.
     */
    private fun patientCompleteBookingDialog(view: View, item: pojocontitem_main) {
        val viewGroup = view.findViewById<ViewGroup>(android.R.id.content)
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_loadcash, viewGroup, false)
        val phoneNumber = dialogView.findViewById<EditText>(R.id.phone)
        val ccp = dialogView.findViewById<CountryCodePicker>(R.id.ccp)
        val btn = dialogView.findViewById<MaterialButton>(R.id.login)
        val amountView = dialogView.findViewById<TextView>(R.id.amount)
        val accountNameView = dialogView.findViewById<TextView>(R.id.accountnames)
        val consultationView = dialogView.findViewById<TextView>(R.id.consultation)
        val checkbox = dialogView.findViewById<CheckBox>(R.id.terms)
        val radioButton1 = dialogView.findViewById<RadioButton>(R.id.radio1)
        val radioButton2 = dialogView.findViewById<RadioButton>(R.id.radio2)
        val radioButton3 = dialogView.findViewById<RadioButton>(R.id.radio3)
        val radioButton4 = dialogView.findViewById<RadioButton>(R.id.radio4)
        determinateBar = dialogView.findViewById<ProgressBar>(R.id.determinateBar)
        // %,d groups digits, so "150000" shows "Ugx 150,000" followed by a newline. A null or
        // non-numeric item18 or item19 throws here, before the dialog is created.
        val amountText = "%,d\n".format(item.item18!!.toInt())
        amountView.text = "Ugx $amountText"
        val consultationText = "%,d\n".format(item.item19!!.toInt())
        consultationView.text = "Ugx $consultationText"
        accountNameView.text = item.item20
        // The checkbox sets choice, which is sent as the last payload field ("1" checked, "0"
        // unchecked), and toggles lay4. Each dialog opens with the box unticked.
        this.choice = "0"
        checkbox.setOnClickListener {
            if (checkbox.isChecked) {
                this.choice = "1"
                dialogView.findViewById<View>(R.id.lay4).visibility = View.VISIBLE
            } else {
                dialogView.findViewById<View>(R.id.lay4).visibility = View.GONE
                this.choice = "0"
            }
        }
        // Only radio 2 reveals the mobimoney section holding the phone fields; the other radios
        // hide it.
        radioButton1.setOnClickListener {
            if (radioButton1.isChecked) {
                dialogView.findViewById<View>(R.id.mobimoney).visibility = View.GONE
            }
        }
        radioButton2.setOnClickListener {
            if (radioButton2.isChecked) {
                dialogView.findViewById<View>(R.id.mobimoney).visibility = View.VISIBLE
            }
        }
        radioButton3.setOnClickListener {
            if (radioButton3.isChecked) {
                dialogView.findViewById<View>(R.id.mobimoney).visibility = View.GONE
            }
        }
        radioButton4.setOnClickListener {
            if (radioButton4.isChecked) {
                dialogView.findViewById<View>(R.id.mobimoney).visibility = View.GONE
            }
        }

        val builder = AlertDialog.Builder(activity)
        builder.setView(dialogView)

        btn.setOnClickListener {
            if (radioButton1.isChecked) {
                // requestBook's callbacks hide determinateBar and dismiss alertDialog, both of
                // which this method has already set.
                requestBook(item.item13, view)
            }
            if (radioButton2.isChecked) {
                var cashAmount = item.item18
                if (checkbox.isChecked) {
                    // With the box ticked the consultation fee is added, so 150000 + 20000 sends
                    // "170000".
                    val total = item.item18!!.toInt() + item.item19!!.toInt()
                    cashAmount = total.toString()
                }
                // mobile money payment: country code plus number without leading zeros
                val code = ccp.selectedCountryCode
                val numberWithoutCode: String = phoneNumber.text.toString()
                val phoneWithCode = code + numberWithoutCode.replace(strPattern.toRegex(), "")
                // The phone number is validated before the amount. A null cashAmount throws here
                // instead of showing the banner.
                if (numberWithoutCode.isEmpty()) {
                    Banner.make(it, activity, Banner.WARNING, "Phone Number Missing.", Banner.TOP, 4000).show()
                } else if (cashAmount!!.isEmpty()) {
                    Banner.make(it, activity, Banner.WARNING, "Amount Missing.", Banner.TOP, 4000).show()
                } else {
                    determinateBar!!.visibility = View.VISIBLE
                    // Sends phone, amount, item13 and choice, e.g. "44123?::?170000?::?" followed
                    // by item13's value and "?::?1". The user id is prefixed by
                    // patientCompleteBookingOptions.
                    patientCompleteBookingOptions("$phoneWithCode?::?$cashAmount?::?${item.item13}?::?$choice", view)
                }
            }
            if (radioButton3.isChecked) {
                requestBook(item.item13, view)
            }
            if (radioButton4.isChecked) {
                requestBook(item.item13, view)
            }
        }
        // Listeners are attached before create. The new dialog replaces whatever alertDialog held
        // before.
        alertDialog = builder.create()
        val back = ColorDrawable(Color.TRANSPARENT)
        val margin = InsetDrawable(back, 20)
        alertDialog!!.window!!.setBackgroundDrawable(margin)
        alertDialog!!.show()
    }

    /**
     * Posts the session user id joined to data through loadcredit and returns at once. Retrofit on
     * Android delivers these callbacks on the main thread, so they can touch views.
     */
    private fun patientCompleteBookingOptions(data: String, view: View) {
        val session = SessionManager(activity)
        val apiService = RetroClient.getApiService(activity)
        val call = apiService.loadcredit(session.userid() + "?::?" + data)
        call.enqueue(object : Callback<ServerResponse> {
            override fun onResponse(call: Call<ServerResponse>, response: Response<ServerResponse>) {
                if (response.isSuccessful) {
                    determinateBar!!.visibility = View.GONE
                    alertDialog!!.dismiss()
                    val serverResponse = response.body()
                    // Any result other than "failed" is reported as initiated. A null body throws
                    // at serverResponse!!.
                    if (serverResponse!!.result == "failed") {
                        Banner.make(
                            view,
                            activity,
                            Banner.WARNING,
                            "Transaction failed, try later.",
                            Banner.TOP,
                            4000
                        ).show()
                    } else {
                        Banner.make(
                            view,
                            activity,
                            Banner.SUCCESS,
                            "Transaction has been initiated. Wait For Payment Confirmation",
                            Banner.TOP,
                            4000
                        ).show()
                    }
                } else {
                    determinateBar!!.visibility = View.GONE
                    alertDialog!!.dismiss()
                    Banner.make(view, activity, Banner.ERROR, "Sending failed, try again.", Banner.TOP, 2000).show()
                }
            }

            override fun onFailure(call: Call<ServerResponse>, t: Throwable) {
                // Only timeouts and unknown hosts are handled. Any other failure leaves the
                // progress bar and dialog as they are.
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
     * Sends the session user id joined with data. Only a "success" result shows a banner; any
     * other result hides the bar and closes the dialog without a message.
     */
    private fun requestBook(data: String?, view: View) {
        val session = SessionManager(activity)
        val apiService = RetroClient.getApiService(activity)
        val call = apiService.requestBooking(session.userid() + "?::?" + data)
        call.enqueue(object : Callback<ServerResponse> {
            override fun onResponse(call: Call<ServerResponse>, response: Response<ServerResponse>) {
                if (response.isSuccessful) {
                    determinateBar!!.visibility = View.GONE
                    alertDialog!!.dismiss()
                    val serverResponse = response.body()
                    if (serverResponse!!.result == "success") {
                        Banner.make(view, activity, Banner.SUCCESS, "Booking Successfully Made.", Banner.TOP, 4000)
                            .show()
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
     * The button reads the picked time and sends data joined with it, e.g. item13's value then
     * "?::?02:05 PM". alertDialog is assigned below before the button can be tapped, so its
     * dismiss targets this dialog.
     */
    private fun show_Timepicker(data: String?, view: View) {
        val viewGroup = view.findViewById<ViewGroup>(android.R.id.content)
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_timer, viewGroup, false)
        val btnTimePicker = dialogView.findViewById<MaterialButton>(R.id.item7)
        val timePicker = dialogView.findViewById<TimePicker>(R.id.Timepickerduree)
        timePicker.visibility = View.VISIBLE
        btnTimePicker.setOnClickListener {
            var hour = 0
            var minute = 0

            // hour and minute exist from API 23. Older devices use currentHour and currentMinute,
            // which return Integer and are unboxed here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                hour = timePicker.hour
                minute = timePicker.minute
            } else {
                hour = timePicker.currentHour
                minute = timePicker.currentMinute
            }
            appointmenttime = format(hour, minute)
            changeTime("$data?::?$appointmenttime", view)
            alertDialog!!.dismiss()
        }
        val builder = AlertDialog.Builder(activity)
        builder.setView(dialogView)
        alertDialog = builder.create()
        val back = ColorDrawable(Color.TRANSPARENT)
        val margin = InsetDrawable(back, 20)
        alertDialog!!.window!!.setBackgroundDrawable(margin)
        alertDialog!!.show()
    }

    /**
     * Converts 24-hour values to 12-hour text: 0 and 5 give "12:05 AM", 12 and 30 give "12:30 PM",
     * and 14 and 5 give "02:05 PM". Hours above 11 are PM.
     */
    fun format(hour: Int, minutes: Int): String {
        val timeSet: String
        timeSet = if (hour > 11) {
            "PM"
        } else {
            "AM"
        }
        return String.format("%02d:%02d %s", if (hour % 12 == 0) 12 else hour % 12, minutes, timeSet)
    }

    /**
     * The payload is sent as given, with no session user id prefixed. Success is read from
     * register rather than result, and a non-successful HTTP response shows nothing.
     */
    fun changeTime(data: String?, view: View?) {
        val apiService = RetroClient.getApiService(activity)
        val call = apiService.changeappointmentRequestPatient(data)
        call.enqueue(object : Callback<ServerResponse> {
            override fun onResponse(call: Call<ServerResponse>, response: Response<ServerResponse>) {
                if (response.isSuccessful) {
                    val serverResponse = response.body()
                    if (serverResponse!!.register == "success") {
                        Banner.make(
                            view,
                            activity,
                            Banner.SUCCESS,
                            "Appointment Request Sent, Doctor will be notified.",
                            Banner.TOP,
                            4000
                        ).show()
                    }
                }
            }

            override fun onFailure(call: Call<ServerResponse>, t: Throwable) {
                // These banners use Banner's default duration, since no duration is passed.
                if (t is SocketTimeoutException) {
                    Banner.make(view, activity, Banner.INFO, "Connectivity Failure", Banner.TOP).show()
                } else if (t is UnknownHostException) {
                    Banner.make(view, activity, Banner.INFO, "No Network Connection", Banner.TOP).show()
                }
            }
        })
    }
}
