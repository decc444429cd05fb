/*
 * Shows a list of pojocontitem_main rows as appointment cards and lets the patient act on them.
 * Each bind picks a status line, a colour and a set of buttons from the row's string codes. Most
 * taps open a dialog that sends a "?::?"-joined string through RetroClient and reports the result
 * with Banner, and calls, chat and rating are handed to the activity or to listeners. The
 * alertDialog and determinateBar fields are written when a dialog is built and read later by the
 * network callbacks, so each callback acts on whichever dialog was built most recently.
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
 * Needs a host Activity for inflating, resources, sessions and starting the chat screen. The
 * listener objects are where the call, rating and post-cancel actions leave this adapter.
 */
class myPendingAppointmentsAdaptor(
    var activity: Activity,
    var appointments: ArrayList<pojocontitem_main>?,
    var calllistener: CallListner,
    changetimelistener: Changetime,
    var ratelistener: RateNow,
    var cancelAppointment: CancelAppointmentPatientSide
) : RecyclerView.Adapter<myPendingAppointmentsAdaptor.itemViewHolder>() {

    /**
     * This is the progress bar of the latest payment dialog. The mobile money path shows it, and
     * the requestBook and patientCompleteBookingOptions callbacks hide it. Those callbacks use !!,
     * so they rely on patientCompleteBookingDialog having set it first.
     */
    var determinateBar: ProgressBar? = null

    /**
     * This regex matches leading zeros. It strips them from the typed phone number before the
     * country code is prefixed.
     */
    var strPattern = "^0+"

    /**
     * Sent as the last payment field. The checkbox in the payment dialog sets it ("1" when checked,
     * "0" when unchecked), and each payment dialog opens with it back at "0", like its box.
     */
    var choice = "0"

    /**
     * The dialog most recently created by patientCompleteBookingDialog, show_Timepicker or
     * cancelAppointmentDialog. The network callbacks dismiss whichever one this holds. viewReason uses
     * its own local dialog and leaves this field untouched.
     */
    var alertDialog: AlertDialog? = null

    /**
     * Holds the last time picked in show_Timepicker, in the form made by format, for example
     * "02:05 PM".
     */
    var appointmenttime: String? = null

    /**
     * The audio button calls this with calltype "1" and the video button with calltype "2". In
     * this adapter, action is always "0".
     */
    interface CallListner {
        fun onViewCallOptions(item: pojocontitem_main, calltype: String, action: String)
    }

    interface Changetime {
        fun onChangeTime(item: pojocontitem_main, action: String)
    }

    /**
     * Called from the rating button. That button is visible only on rows with item3 "3" and item12
     * "0".
     */
    interface RateNow {
        fun onPatientrate(item: pojocontitem_main)
    }

    /**
     * Called only after the server answers a cancellation with getRegister() == "success", so the
     * host can react to the change.
     */
    interface CancelAppointmentPatientSide {
        fun onCancelAppointmentPatientSide()
    }

    /**
     * Views are looked up once per holder, and the click listeners are set once here. Each
     * listener reads adapterPosition at click time, so it follows the row's current position. The
     * NO_POSITION check skips taps that land while the row is being removed or laid out. All of
     * them index appointments with !!, so the list must not be null when they fire.
     */
    inner class itemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var name: TextView
        var count: TextView
        var address: TextView
        var ratingBar: RatingBar
        var item4: LinearLayout
        var item5: LinearLayout
        var lay2: LinearLayout
        var videocall: LinearLayout
        var audiocall: LinearLayout
        var item6: MaterialButton
        var edittime: MaterialButton
        var ratingButton: MaterialButton
        var cancelAppt: MaterialButton

        init {
            name = itemView.findViewById(R.id.item1)
            count = itemView.findViewById(R.id.item2)
            address = itemView.findViewById(R.id.item3)
            ratingBar = itemView.findViewById(R.id.ratingBar1)
            item4 = itemView.findViewById(R.id.item4)
            item5 = itemView.findViewById(R.id.item5)
            lay2 = itemView.findViewById(R.id.lay2)
            videocall = itemView.findViewById(R.id.videocall)
            audiocall = itemView.findViewById(R.id.audiocall)
            item6 = itemView.findViewById(R.id.item6)
            edittime = itemView.findViewById(R.id.edittime)
            ratingButton = itemView.findViewById(R.id.ratingButton)
            cancelAppt = itemView.findViewById(R.id.cancelAppointment)

            // lay2 is hidden by a tap anywhere else on the card and shown again by a tap on item4.
            itemView.setOnClickListener {
                lay2.visibility = View.GONE
            }

            audiocall.setOnClickListener {
                val position = this.adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    val item = appointments!![position]
                    calllistener.onViewCallOptions(item, "1", "0")
                }
            }

            videocall.setOnClickListener {
                val position = this.adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    val item = appointments!![position]
                    calllistener.onViewCallOptions(item, "2", "0")
                }
            }

            item4.setOnClickListener {
                val position = this.adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    lay2.visibility = View.VISIBLE
                }
            }

            // Opens the time dialog for this row's item13. The tapped view is passed on, and its
            // dialog and Banner messages are anchored to it.
            edittime.setOnClickListener { view ->
                val position = this.adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    val item = appointments!![position]
                    show_Timepicker(item.item13, view)
                }
            }

            // Opens MessageActivity for this row, with item7 passed as the "userid" extra.
            item5.setOnClickListener {
                val position = this.adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    val item = appointments!![position]
                    val intent = Intent(activity, MessageActivity::class.java)
                    intent.putExtra("userid", item.item7)
                    activity.startActivity(intent)
                }
            }
            ratingButton.setOnClickListener {
                val position = this.adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    val item = appointments!![position]
                    ratelistener.onPatientrate(item)
                    println("+++++++++++++++++++++")
                }
            }

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): itemViewHolder {
        // The parent is passed so that layout params resolve. attachToRoot is false because
        // RecyclerView attaches the view itself.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_myappointments, parent, false)
        return itemViewHolder(view)
    }


    /**
     * Checks run in order. item3 sets the base status and buttons. item16 "2" can then replace the
     * status text. The colours for item3 "2" and "3" are applied after that, so they win. Example:
     * item3 "1", item16 "2", item17 "0" gives a visible edittime and item6, the text "See Me At
     * <item10>\nKindly Complete Booking", and black text.
     */
    override fun onBindViewHolder(holder: itemViewHolder, position: Int) {
        val item: pojocontitem_main = appointments!![position]
        holder.name.text = "Booked: " + item.item1

        holder.count.text = item.item2

        // If item3 is none of "0" to "3" and item16 is not "2", status stays "" and the status
        // line is blank.
        var status: String? = ""
        // A reused holder may still show another row's buttons and colour, so each bind starts
        // from the layout's state.
        holder.cancelAppt.visibility = View.GONE
        holder.edittime.visibility = View.GONE
        holder.item6.visibility = View.GONE
        holder.ratingButton.visibility = View.GONE
        holder.ratingBar.visibility = View.GONE
        holder.address.setTextColor(activity.resources.getColor(R.color.black))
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
            if (item.item12 == "0") {
                holder.ratingButton.visibility = View.VISIBLE
            } else {
                holder.ratingBar.visibility = View.VISIBLE
                // Only the star count is set here; the rating value shown is whatever the bar
                // already holds.
                holder.ratingBar.numStars = 5
            }
            status = "Completed"
        }

        // item17 values other than "0" and "1" keep the item3 status text unchanged.
        if (item.item16 == "2") {
            if (item.item17 == "0") {
                // trimIndent removes the shared indentation, which leaves exactly two lines of
                // text.
                status = """
                            See Me At ${item.item10}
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

        if (item.item3 == "2") {
            holder.address.setTextColor(activity.resources.getColor(R.color.colorSchu))
        }

        if (item.item3 == "3") {
            holder.address.setTextColor(activity.resources.getColor(R.color.medium_turquoise))
        }

        holder.address.text = status

        // Only cancelled rows with a non-null reason in item6 open the reason dialog. The listener
        // captures item from this bind, so each rebind replaces it.
        holder.address.setOnClickListener { view ->
            if (item.item3 == "2") {

                // Rows with no reason text do nothing on tap.
                if (item.item6 != null) {
                    viewReason(view, item.item6!!)
                }
            }
        }

        // Opens the payment dialog for the item captured at this bind.
        holder.item6.setOnClickListener { view -> patientCompleteBookingDialog(view!!, item) }

        holder.cancelAppt.setOnClickListener { view ->
            val appointmentId = item.item13
            // The !! means a Pending row must carry a non-null item13.
            cancelAppointmentDialog(view, appointmentId!!)
        }


    }

    override fun getItemCount(): Int {
        // A null list counts as empty, so nothing is bound.
        return appointments?.size ?: 0
    }

    /**
     * Uses a local dialog rather than the alertDialog field, so no network callback ever closes
     * it. Only its okay button does.
     */
    private fun viewReason(view: View, data: String) {
        val viewGroup = view.findViewById<ViewGroup>(android.R.id.content)
        val dialogView =
            LayoutInflater.from(activity).inflate(R.layout.dialog_reason, viewGroup, false)
        val text = dialogView.findViewById<TextView>(R.id.details)
        val okay = dialogView.findViewById<MaterialButton>(R.id.okaybutton)
        text.text = data

        //Now we need an AlertDialog.Builder object
        val builder = AlertDialog.Builder(activity)

        //setting the view of the builder to our custom view that we already inflated
        builder.setView(dialogView)

        //finally creating the alert dialog and displaying it
        val alertDialog = builder.create()
        val back = ColorDrawable(Color.TRANSPARENT)
        // The transparent background inset by 20 px on each side leaves the layout's own
        // background visible, with a margin around it.
        val inset = InsetDrawable(back, 20)
        alertDialog.window!!.setBackgroundDrawable(inset)
        alertDialog.show()

        okay.setOnClickListener {
            alertDialog.dismiss()
        }

    }

    /**
     * Builds the payment dialog, which lists one fee, a consultation charge and account names.
     * item18 and item19 must parse as Int, or the dialog is never built. Four radio buttons decide
     * what the login button does. The bank, on-site and paypal choices each call requestBook with
     * item13. Mobile money validates its input and then calls patientCompleteBookingOptions. The
     * dialog and its progress bar are stored in fields so the callbacks can close them.
     */
    private fun patientCompleteBookingDialog(view: View, model: pojocontitem_main) {
        val viewGroup = view.findViewById<ViewGroup>(android.R.id.content)
        val dialogView =
            LayoutInflater.from(activity).inflate(R.layout.dialog_loadcash, viewGroup, false)

        val phone = dialogView.findViewById<EditText>(R.id.phone)
        val ccp = dialogView.findViewById<CountryCodePicker>(R.id.ccp)
        val login = dialogView.findViewById<MaterialButton>(R.id.login)
        val amount = dialogView.findViewById<TextView>(R.id.amount)
        val accountNames = dialogView.findViewById<TextView>(R.id.accountnames)
        val doccharge = dialogView.findViewById<TextView>(R.id.consultation)
        val terms = dialogView.findViewById<CheckBox>(R.id.terms)
        val selectbank = dialogView.findViewById<RadioButton>(R.id.radio1)
        val mobileMoney = dialogView.findViewById<RadioButton>(R.id.radio2)
        val onsitepay = dialogView.findViewById<RadioButton>(R.id.radio3)
        val paypal = dialogView.findViewById<RadioButton>(R.id.radio4)
        determinateBar = dialogView.findViewById(R.id.determinateBar)

        // "%,d" groups digits using the default locale, so "50000" becomes "50,000" with a
        // trailing newline.
        var formatted = String.format("%,d\n", model.item18!!.toInt())
        amount.text = "Ugx $formatted"
        formatted = String.format("%,d\n", model.item19!!.toInt())
        doccharge.text = "Ugx $formatted"
        accountNames.text = model.item20
        choice = "0"
        // Ticking terms reveals lay4 and sets choice to "1". Unticking hides lay4 and resets
        // choice to "0".
        terms.setOnClickListener {
            if (terms.isChecked) {
                choice = "1"
                val radioGroupView = dialogView.findViewById<View>(R.id.lay4)
                radioGroupView.visibility = View.VISIBLE
            } else {
                val radioGroupView = dialogView.findViewById<View>(R.id.lay4)
                radioGroupView.visibility = View.GONE
                choice = "0"
            }
        }
        // Only the mobile money choice shows the mobimoney section; each of the other three hides
        // it.
        selectbank.setOnClickListener {
            if (selectbank.isChecked) {
                dialogView.findViewById<View>(R.id.mobimoney).visibility = View.GONE
            }
        }
        mobileMoney.setOnClickListener {
            if (mobileMoney.isChecked) {
                dialogView.findViewById<View>(R.id.mobimoney).visibility = View.VISIBLE
            }
        }
        onsitepay.setOnClickListener {
            if (onsitepay.isChecked) {
                dialogView.findViewById<View>(R.id.mobimoney).visibility = View.GONE
            }
        }

        paypal.setOnClickListener {
            if (paypal.isChecked) {
                dialogView.findViewById<View>(R.id.mobimoney).visibility = View.GONE
            }
        }

        val builder = AlertDialog.Builder(activity)
        builder.setView(dialogView)
        // Each radio button is tested on its own. If none is checked, the tap does nothing and the
        // dialog stays open.
        login.setOnClickListener {
            if (selectbank.isChecked) {
                requestBook(model.item13, view)
            }
            if (mobileMoney.isChecked) {
                // The amount is item18 alone, or item18 plus item19 when terms is ticked. For
                // example, "50000" and "10000" give "60000".
                var cashAmount = model.item18
                if (terms.isChecked) {
                    cashAmount = (Integer.parseInt(model.item18!!) + Integer.parseInt(model.item19!!)).toString()
                }
                val phonenumber = phone.text.toString()
                val code = ccp.selectedCountryCode
                // For example, code "44" and input "0123" give "44123".
                val phoneWithCode = code + strPattern.toRegex().replace(phonenumber, "")


                // The first failing check shows its warning and stops. Only when the phone and
                // amount are both present is the progress bar shown and the request sent.
                if (phonenumber.isEmpty()) {
                    Banner.make(it, activity, Banner.WARNING, "Phone Number Missing.", Banner.TOP, 4000).show()
                } else if (cashAmount!!.isEmpty()) {
                    Banner.make(it, activity, Banner.WARNING, "Amount Missing.", Banner.TOP, 4000).show()
                } else {
                    determinateBar!!.visibility = View.VISIBLE
                    // The payload fields are joined by "?::?": phone, amount, item13, choice.
                    // patientCompleteBookingOptions then prefixes the session user id.
                    patientCompleteBookingOptions("$phoneWithCode?::?$cashAmount?::?${model.item13}?::?$choice", view)
                }
            }
            if (onsitepay.isChecked) {
                requestBook(model.item13, view)
            }
            if (paypal.isChecked) {
                requestBook(model.item13, view)
            }
        }
        // Stored in the field so that the requestBook or patientCompleteBookingOptions callback
        // can dismiss this dialog.
        alertDialog = builder.create()
        val back = ColorDrawable(Color.TRANSPARENT)
        val inset = InsetDrawable(back, 20)
        alertDialog!!.window!!.setBackgroundDrawable(inset)
        alertDialog!!.show()

    }

    /**
     * Sends "<userid>?::?<phone>?::?<amount>?::?<item13>?::?<choice>" to loadcredit. A 2xx reply
     * always closes the dialog and hides the bar. getResult() "failed" gives a warning, and any
     * other result gives the success banner. A non-2xx reply gives an error banner. In onFailure
     * only timeouts and unknown hosts are handled; other throwables leave the dialog and bar as
     * they are.
     */
    private fun patientCompleteBookingOptions(data: String, view: View) {
        val session = SessionManager(activity)
        val call: Call<ServerResponse> = RetroClient.getApiService(activity)
            .loadcredit(session.userid() + "?::?" + data)
        call.enqueue(object : Callback<ServerResponse> {
            override fun onResponse(call: Call<ServerResponse>, response: Response<ServerResponse>) {
                if (response.isSuccessful) {
                    determinateBar!!.visibility = View.GONE
                    alertDialog!!.dismiss()
                    val serverResponse: ServerResponse? = response.body()
                    if (serverResponse!!.getResult() == "failed") {
                        Banner.make(view, activity, Banner.WARNING, "Transaction failed, try later.", Banner.TOP, 4000)
                            .show()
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
     * Sends "<userid>?::?<item13>" to requestBooking. A 2xx reply always closes the dialog, but a
     * banner appears only when getResult() is "success". The handling of HTTP errors and failures
     * matches patientCompleteBookingOptions.
     */
    private fun requestBook(data: String?, view: View) {
        val session = SessionManager(activity)
        val call: Call<ServerResponse> = RetroClient.getApiService(activity)
            .requestBooking(session.userid() + "?::?" + data)
        call.enqueue(object : Callback<ServerResponse> {
            override fun onResponse(call: Call<ServerResponse>, response: Response<ServerResponse>) {
                if (response.isSuccessful) {
                    determinateBar!!.visibility = View.GONE
                    alertDialog!!.dismiss()
                    val serverResponse: ServerResponse? = response.body()
                    if (serverResponse!!.getResult() == "success") {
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
     * Shows a time picker and, on set, sends "<data>?::?<hh:mm AM/PM>" to changeTime. The dialog
     * is dismissed right away, without waiting for the reply. Unlike requestBook, no user id is
     * prefixed.
     */
    private fun show_Timepicker(data: String?, view: View) {
        val viewGroup = view.findViewById<ViewGroup>(android.R.id.content)
        //then we will inflate the custom alert dialog xml that we created
        val dialogView =
            LayoutInflater.from(activity).inflate(R.layout.dialog_timer, viewGroup, false)
        val setTime = dialogView.findViewById<MaterialButton>(R.id.item7)
        val timePicker = dialogView.findViewById<TimePicker>(R.id.timepicker1)
        timePicker.visibility = View.VISIBLE
        setTime.setOnClickListener {
            val hour: Int
            // The hour and minute getters need API 23 (M), so older devices fall back to
            // currentHour and currentMinute. Both give a 0 to 23 hour.
            hour = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                timePicker.hour
            } else {
                timePicker.currentHour
            }
            val minute: Int
            minute = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                timePicker.minute
            } else {
                timePicker.currentMinute
            }
            appointmenttime = format(hour, minute)
            changeTime(data + "?::?" + appointmenttime, view)
            alertDialog!!.dismiss()
        }
        //Now we need an AlertDialog.Builder object
        val builder = AlertDialog.Builder(activity)

        //setting the view of the builder to our custom view that we already inflated
        builder.setView(dialogView)

        //finally creating the alert dialog and displaying it
        alertDialog = builder.create()
        val back = ColorDrawable(Color.TRANSPARENT)
        val inset = InsetDrawable(back, 20)
        alertDialog!!.window!!.setBackgroundDrawable(inset)
        alertDialog!!.show()
    }


    /**
     * Builds the cancellation dialog. Save sends "<data>?::?<reason>" through cancelNow. An empty
     * reason still sends, ending in "?::?". The dialog stays open until the reply decides whether
     * to close it.
     */
    private fun cancelAppointmentDialog(view: View, data: String) {
        //then we will inflate the custom alert dialog xml that we created
        val dialogView =
            LayoutInflater.from(activity).inflate(R.layout.dialog_cancel_appointment_patient, null, false)
        val saveReason = dialogView.findViewById<MaterialButton>(R.id.savereason)
        saveReason.setOnClickListener {
            // String concatenation turns the Editable into its text.
            val payload = data + "?::?" + dialogView.findViewById<TextInputEditText>(R.id.reason).text
            cancelNow(view, payload)
        }
        //Now we need an AlertDialog.Builder object
        val builder = AlertDialog.Builder(activity)

        //setting the view of the builder to our custom view that we already inflated
        builder.setView(dialogView)

        //finally creating the alert dialog and displaying it
        alertDialog = builder.create()
        val back = ColorDrawable(Color.TRANSPARENT)
        val inset = InsetDrawable(back, 20)
        alertDialog!!.window!!.setBackgroundDrawable(inset)
        alertDialog!!.show()
    }

    /**
     * Checks getRegister(), not getResult(). Only "success" closes the dialog, shows the banner
     * and notifies cancelAppointment. Any other result or a non-2xx reply leaves the dialog open.
     * onFailure closes it for every throwable, but shows a banner only for timeouts and unknown
     * hosts.
     */
    private fun cancelNow(view: View, data: String) {
        val call: Call<ServerResponse> = RetroClient.getApiService(activity)
            .patientcancellingappoint(data)
        call.enqueue(object : Callback<ServerResponse> {
            override fun onResponse(call: Call<ServerResponse>, response: Response<ServerResponse>) {
                if (response.isSuccessful) {
                    val serverResponse: ServerResponse? = response.body()
                    if (serverResponse!!.getRegister() == "success") {
                        alertDialog!!.dismiss()
                        Banner.make(
                            view,
                            activity,
                            Banner.SUCCESS,
                            "Appointment cancelled, Doctor will be notified.",
                            Banner.TOP,
                            4000
                        ).show()
                        cancelAppointment.onCancelAppointmentPatientSide()
                    }
                }
            }

            override fun onFailure(call: Call<ServerResponse>, t: Throwable) {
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
     * Turns a 0 to 23 hour into 12-hour text. For example, 0:05 gives "12:05 AM", 12:00 gives
     * "12:00 PM", and 13:30 gives "01:30 PM".
     */
    fun format(hour: Int, minutes: Int): String {
        val timeSet: String = if (hour > 11) {
            "PM"
        } else {
            "AM"
        }
        // This shadows the parameter. 0 and 12 both map to 12, and other hours reduce mod 12.
        val hour = if (hour % 12 == 0) 12 else hour % 12
        return String.format("%02d:%02d %s", hour, minutes, timeSet)
    }


    /**
     * Sends the payload built in show_Timepicker to changeappointmentRequestPatient. A banner
     * appears only for getRegister() "success", or for timeouts and unknown hosts. No dialog or
     * progress bar is touched here.
     */
    fun changeTime(data: String, view: View) {
        val call: Call<ServerResponse> = RetroClient.getApiService(activity)
            .changeappointmentRequestPatient(data)
        call.enqueue(object : Callback<ServerResponse> {
            override fun onResponse(call: Call<ServerResponse>, response: Response<ServerResponse>) {
                if (response.isSuccessful) {
                    val serverResponse: ServerResponse? = response.body()
                    if (serverResponse!!.getRegister() == "success") {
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
                if (t is SocketTimeoutException) {
                    Banner.make(view, activity, Banner.INFO, "Connectivity Failure", Banner.TOP).show()
                } else if (t is UnknownHostException) {
                    Banner.make(view, activity, Banner.INFO, "No Network Connection", Banner.TOP).show()
                }
            }
        })
    }

}
