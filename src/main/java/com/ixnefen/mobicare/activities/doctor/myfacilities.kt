/*
 * Shows a doctor's facilities and lets them add, edit or change the status of their weekly
 * consulting schedules. getFacilityList fills the list, and the adapter calls back into
 * onViewDetails and onEditFacilityScheduleDetails for each row. The schedule dialogs share one
 * time picker: ticking a day sets a flag field, onTimeSet stores the picked range in
 * SessionManager for the flagged day, then NumberDialog stores that day's appointment limit the
 * same way. On submit, the weekdays, fromTime, toTime and appointLimits getters read the session
 * back into comma lists, which are joined with "?::?" and sent by addfacility; the list then
 * reloads. Session week times are cleared when each schedule dialog opens and after a successful
 * save, so days picked in one dialog do not carry into the next.
 */
package com.ixnefen.mobicare.activities.doctor

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.InsetDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.borax12.materialdaterangepicker.time.RadialPickerLayout
import com.borax12.materialdaterangepicker.time.TimePickerDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.shawnlin.numberpicker.NumberPicker
import com.ixnefen.mobicare.R
import com.ixnefen.mobicare.adapters.doctorsfacilitiesAdaptor
import com.ixnefen.mobicare.utils.Banner
import com.ixnefen.mobicare.utils.DatalistValidator
import com.ixnefen.mobicare.utils.RetroClient
import com.ixnefen.mobicare.utils.ServerResponse
import com.ixnefen.mobicare.utils.SessionManager
import com.ixnefen.mobicare.utils.pojocontitem_main
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.ArrayList
import java.util.Calendar
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as the time-picker listener and as both row listeners of the facilities adapter, so every
 * dialog and list row calls back into this one instance and shares its fields.
 */
class myfacilities : AppCompatActivity(), TimePickerDialog.OnTimeSetListener,
    doctorsfacilitiesAdaptor.getFaciltyDoctorsListner, doctorsfacilitiesAdaptor.EditFaciltyListner {

    /**
     * Start and end time labels of the schedule dialog opened last. Each dialog rebinds them, and
     * onTimeSet, the day-box handlers and getInitEditVals write to them.
     */
    var tv1: TextView? = null
    var tv2: TextView? = null
    var facilityLabel: TextView? = null
    /**
     * Names the day whose time is being picked, or shows "Week Day" after a box is unticked.
     */
    var dayTitle: TextView? = null
    /**
     * Root container set in init. It anchors every Banner and is the view passed to the dialog
     * builders from callbacks.
     */
    lateinit var view: View
    private var session: SessionManager? = null
    /**
     * The schedule or status dialog shown last; addfacility and DisableOrDiactivateFacility
     * dismiss it after a "success" reply.
     */
    var alertDialog: AlertDialog? = null
    /**
     * The appointment-limit dialog from NumberDialog, held apart so the schedule dialog under it
     * stays referenced.
     */
    var alertDialog1: AlertDialog? = null
    /**
     * Day flags for the next picked time and limit: mo through su mark Monday through Sunday, and
     * all marks every day. setDay, onDayBoxClick and the freelancer box handlers leave at most one
     * of them at 1, so onTimeSet and NumberDialog take a single branch.
     */
    var mo: Int = 0
    var tu: Int = 0
    var we: Int = 0
    var th: Int = 0
    var fr: Int = 0
    var sa: Int = 0
    var su: Int = 0
    var all: Int = 0
    /**
     * One time-range picker shared by all dialogs and rebuilt by init at the current time. Each
     * tick replaces its cancel listener, so cancelling unticks the box that opened it.
     */
    var tpd: TimePickerDialog? = null
    var freelance: String = "0"
    var facility: ArrayList<pojocontitem_main> = ArrayList()
    var adaptor: doctorsfacilitiesAdaptor? = null
    var datalistValidator: DatalistValidator? = null
    /**
     * Status code sent by DisableOrDiactivateFacility, which also uses it to pick the success
     * banner: "0" re-activate, "1" disable, "2" deactivate.
     */
    var num: String? = null
    /**
     * Set from the facility picker result. facilityId is also set from the edited row in
     * getInitEditVals and is sent in the schedule data.
     */
    var facilityName: String? = null
    var facilityId: String? = null
    /**
     * Request code for the facility picker started by fab; onActivityResult acts only on results
     * with this code.
     */
    val REQ_CODE = 1


    /**
     * Sets up the screen, then uses the "type" extra to choose which add buttons show: "1" shows
     * fab only, "2" shows fab1 only and "3" shows both. Any other value, or none, leaves the
     * visibility set in the layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_myfacilities)

        // Back button in the layout: onBackPressed runs, then finish.
        findViewById<View>(R.id.view_adx).setOnClickListener { view1 ->
            onBackPressed()
            finish()
        }

        session = SessionManager(applicationContext)
        init()
        val i = intent
        if (i.getStringExtra("type") == "1") {
            findViewById<View>(R.id.fab).visibility = View.VISIBLE
            findViewById<View>(R.id.fab1).visibility = View.GONE
        }
        if (i.getStringExtra("type") == "2") {
            findViewById<View>(R.id.fab).visibility = View.GONE
            findViewById<View>(R.id.fab1).visibility = View.VISIBLE
        }
        if (i.getStringExtra("type") == "3") {
            findViewById<View>(R.id.fab).visibility = View.VISIBLE
            findViewById<View>(R.id.fab1).visibility = View.VISIBLE
        }

        // fab adds a facility schedule. It first opens FacilityList for a result, and
        // onActivityResult then opens dayDialog for the chosen facility.
        findViewById<View>(R.id.fab).setOnClickListener { view1 ->
            val intent = Intent(this@myfacilities, FacilityList::class.java)
            intent.putExtra("page", "0")
            startActivityForResult(intent, REQ_CODE)
        }

        // fab1 adds a freelancer schedule. When the session flag marks one as already set, a
        // banner is shown and no dialog opens.
        findViewById<View>(R.id.fab1).setOnClickListener { view1 ->
            if (session!!.keyFreelancingschedulecheck == "1") {
                Banner.make(view, this@myfacilities, Banner.WARNING, "You Already Have A Schedule As A Freelancer.", Banner.TOP, 3000).show()
            } else {

                dayLancerDialog(view1)


            }
        }
    }

    /**
     * Binds the list and its layout, rebuilds the shared time picker at the current hour and
     * minute, and starts a list reload. It runs from onCreate and again on each schedule submit,
     * so the list is refetched and the picker reset at those points too.
     */
    private fun init() {
        view = findViewById(R.id.container)
        datalistValidator = DatalistValidator(view)
        findViewById<RecyclerView>(R.id.recyclerview).layoutManager = LinearLayoutManager(this@myfacilities)
        findViewById<RecyclerView>(R.id.recyclerview).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerview).smoothScrollToPosition(0)
        findViewById<RecyclerView>(R.id.recyclerview).isNestedScrollingEnabled = false
        // On the first call adaptor is still null; getFacilityList builds and sets the adapter
        // once rows arrive.
        findViewById<RecyclerView>(R.id.recyclerview).adapter = adaptor
        // Empties the current list. getFacilityList replaces the reference with the server's list
        // when it returns.
        facility.clear()

        val instance = Calendar.getInstance()
        tpd = TimePickerDialog.newInstance(this@myfacilities, instance.get(Calendar.HOUR_OF_DAY), instance.get(Calendar.MINUTE), false)
        getFacilityList(this@myfacilities)
    }

    /**
     * Shows the appointment-limit picker after a time range is picked. Its listener passes the
     * value to the session for the flagged day, as day index 1 (Monday) to 7 (Sunday), or for all
     * seven days when all is 1, matching the indices onTimeSet uses for times.
     */
    private fun NumberDialog(view1: View) {
        val viewGroup = view1.findViewById<ViewGroup>(android.R.id.content)
        val v: View = LayoutInflater.from(this@myfacilities).inflate(R.layout.dialog_numberpicker, viewGroup, false)

        val no = v.findViewById<MaterialButton>(R.id.item6)
        val picker = v.findViewById<NumberPicker>(R.id.number_picker)
        // The limit is stored for the value shown on opening and again on every change, so the
        // last value shown is the one kept. The close button only dismisses the dialog.
        val storeLimit = NumberPicker.OnValueChangeListener { picker, oldVal, newVal ->
            if (mo == 1) {
                session!!.registerAppointLimit(1, newVal.toString())
            }
            if (tu == 1) {
                session!!.registerAppointLimit(2, newVal.toString())
            }
            if (we == 1) {
                session!!.registerAppointLimit(3, newVal.toString())
            }
            if (th == 1) {
                session!!.registerAppointLimit(4, newVal.toString())
            }
            if (fr == 1) {
                session!!.registerAppointLimit(5, newVal.toString())
            }
            if (sa == 1) {
                session!!.registerAppointLimit(6, newVal.toString())
            }
            if (su == 1) {
                session!!.registerAppointLimit(7, newVal.toString())
            }
            if (all == 1) {
                session!!.registerAppointLimit(1, newVal.toString())
                session!!.registerAppointLimit(2, newVal.toString())
                session!!.registerAppointLimit(3, newVal.toString())
                session!!.registerAppointLimit(4, newVal.toString())
                session!!.registerAppointLimit(5, newVal.toString())
                session!!.registerAppointLimit(6, newVal.toString())
                session!!.registerAppointLimit(7, newVal.toString())
            }

        }
        picker.setOnValueChangedListener(storeLimit)
        storeLimit.onValueChange(picker, picker.value, picker.value)
        no.setOnClickListener {
            alertDialog1!!.dismiss()

        }
        val builder = AlertDialog.Builder(this@myfacilities)
        builder.setView(v)
        alertDialog1 = builder.create()
        // A transparent background inset by 20 pixels on each side, so the layout's own shape
        // shows. Every dialog in this activity uses the same styling.
        val back = ColorDrawable(Color.TRANSPARENT)
        val inset = InsetDrawable(back, 20)
        alertDialog1!!.window!!.setBackgroundDrawable(inset)
        alertDialog1!!.show()
    }

    /**
     * Schedule dialog for a facility chosen in FacilityList. It clears the session's week times
     * first, so weekdays and the other getters see only days picked in this dialog. All eight
     * boxes, the seven days and then the all-days box, share one click listener built from them
     * and this activity.
     */
    private fun dayDialog(view1: View) {
        val viewGroup = view1.findViewById<ViewGroup>(android.R.id.content)
        val v: View = LayoutInflater.from(this@myfacilities).inflate(R.layout.dialog_schedule, viewGroup, false)
        tv1 = v.findViewById(R.id.tv1)
        tv2 = v.findViewById(R.id.tv2)
        dayTitle = v.findViewById(R.id.titleday)
        facilityLabel = v.findViewById(R.id.facility)
        facilityLabel!!.text = facilityName
        session!!.ClearWeekTime()
        val check1 = v.findViewById<CheckBox>(R.id.radio3)
        val check2 = v.findViewById<CheckBox>(R.id.radio4)
        val check3 = v.findViewById<CheckBox>(R.id.radio5)
        val check4 = v.findViewById<CheckBox>(R.id.radio6)
        val check5 = v.findViewById<CheckBox>(R.id.radio7)
        val check6 = v.findViewById<CheckBox>(R.id.radio8)
        val check7 = v.findViewById<CheckBox>(R.id.radio9)
        val check8 = v.findViewById<CheckBox>(R.id.radio10)
        val submit = v.findViewById<MaterialButton>(R.id.item6)
        val mProgress = v.findViewById<ProgressBar>(R.id.progress_indeterminate_horizontal)

        val dayBoxes = DayBoxClickListener(check1, check2, check3, check4, check5, check6, check7, check8, this@myfacilities)
        for (box in arrayOf(check1, check2, check3, check4, check5, check6, check7, check8)) {
            box.setOnClickListener(dayBoxes)
        }
        // The pieces are user id, facility id, days, start times, end times, limits, an empty
        // schedule id and the fee. For example, user 42 at facility 7 on Monday 9 to 5 with limit
        // 10 and fee 500 gives "42?::?7?::?,MON?::?,09:00 AM?::?,05:00 PM?::?,10?::??::?500".
        submit.setOnClickListener {
            mProgress.visibility = View.VISIBLE
            // Fields are joined with the "?::?" separator
            val data = session!!.userid() + "?::?" + facilityId + "?::?" + weekdays + "?::?" + fromTime + "?::?" + toTime + "?::?" + appointLimits + "?::??::?" + v.findViewById<TextInputEditText>(R.id.consultationfees).text.toString()
            // init starts a list reload and resets the picker as the add request is sent;
            // addfacility reloads the list again on success.
            init()
            addfacility(data)
        }
        val builder = AlertDialog.Builder(this@myfacilities)
        builder.setView(v)
        alertDialog = builder.create()
        val back = ColorDrawable(Color.TRANSPARENT)
        val inset = InsetDrawable(back, 20)
        alertDialog!!.window!!.setBackgroundDrawable(inset)
        alertDialog!!.show()
    }


    /**
     * Schedule dialog for freelance work. It uses the same layout as dayDialog, but only the seven
     * day boxes are wired, and each handler is written out. all is reset here because no box in
     * this dialog sets it, so onTimeSet takes only its single-day branches.
     */
    private fun dayLancerDialog(view1: View) {
        val viewGroup = view1.findViewById<ViewGroup>(android.R.id.content)
        val v: View = LayoutInflater.from(this@myfacilities).inflate(R.layout.dialog_schedule, viewGroup, false)
        tv1 = v.findViewById(R.id.tv1)
        tv2 = v.findViewById(R.id.tv2)
        dayTitle = v.findViewById(R.id.titleday)
        facilityLabel = v.findViewById(R.id.facility)
        // Freelancer schedules carry no facility, so the label is fixed and facilityId is not used.
        facilityLabel!!.text = "Freelancer"
        session!!.ClearWeekTime()
        all = 0
        val check1 = v.findViewById<CheckBox>(R.id.radio3)
        val check2 = v.findViewById<CheckBox>(R.id.radio4)
        val check3 = v.findViewById<CheckBox>(R.id.radio5)
        val check4 = v.findViewById<CheckBox>(R.id.radio6)
        val check5 = v.findViewById<CheckBox>(R.id.radio7)
        val check6 = v.findViewById<CheckBox>(R.id.radio8)
        val check7 = v.findViewById<CheckBox>(R.id.radio9)
        val submit = v.findViewById<MaterialButton>(R.id.item6)
        val mProgress = v.findViewById<ProgressBar>(R.id.progress_indeterminate_horizontal)

        // Ticking a day opens the picker and flags only that day, as setDay does, but leaves all
        // as it is; cancelling the picker unticks the box. Unticking clears that day's stored
        // times and resets the labels. The six handlers below follow the same pattern for Tuesday
        // to Sunday.
        check1.setOnClickListener(View.OnClickListener {
            if (check1.isChecked) {
                tpd!!.setOnCancelListener { dialog -> check1.isChecked = false }
                tpd!!.show(fragmentManager, "Timepickerdialog")
                mo = 1
                tu = 0
                we = 0
                th = 0
                fr = 0
                sa = 0
                su = 0
                dayTitle!!.text = "Monday Time"


            } else {
                tv1!!.text = "00:00"
                tv2!!.text = "00:00"
                session!!.monclear()
                dayTitle!!.text = "Week Day"
            }

        })
        check2.setOnClickListener(View.OnClickListener {
            if (check2.isChecked) {
                tpd!!.setOnCancelListener { dialog -> check2.isChecked = false }
                tpd!!.show(fragmentManager, "Timepickerdialog")
                mo = 0
                tu = 1
                we = 0
                th = 0
                fr = 0
                sa = 0
                su = 0
                dayTitle!!.text = "Tuesday Time"


            } else {
                tv1!!.text = "00:00"
                tv2!!.text = "00:00"
                session!!.tuesclear()
                dayTitle!!.text = "Week Day"
            }

        })
        check3.setOnClickListener(View.OnClickListener {
            if (check3.isChecked) {
                tpd!!.setOnCancelListener { dialog -> check3.isChecked = false }
                tpd!!.show(fragmentManager, "Timepickerdialog")
                mo = 0
                tu = 0
                we = 1
                th = 0
                fr = 0
                sa = 0
                su = 0
                dayTitle!!.text = "Wednesday Time"
            } else {
                tv1!!.text = "00:00"
                tv2!!.text = "00:00"
                session!!.wedclear()
                dayTitle!!.text = "Week Day"
            }

        })
        check4.setOnClickListener(View.OnClickListener {
            if (check4.isChecked) {
                tpd!!.setOnCancelListener { dialog -> check4.isChecked = false }
                tpd!!.show(fragmentManager, "Timepickerdialog")
                mo = 0
                tu = 0
                we = 0
                th = 1
                fr = 0
                sa = 0
                su = 0
                dayTitle!!.text = "Thursday Time"

            } else {
                tv1!!.text = "00:00"
                tv2!!.text = "00:00"
                session!!.thuclear()
                dayTitle!!.text = "Week Day"
            }

        })
        check5.setOnClickListener(View.OnClickListener {
            if (check5.isChecked) {
                tpd!!.setOnCancelListener { dialog -> check5.isChecked = false }
                tpd!!.show(fragmentManager, "Timepickerdialog")
                mo = 0
                tu = 0
                we = 0
                th = 0
                fr = 1
                sa = 0
                su = 0
                dayTitle!!.text = "Friday Time"

            } else {
                tv1!!.text = "00:00"
                tv2!!.text = "00:00"
                session!!.friclear()
                dayTitle!!.text = "Week Day"
            }

        })
        check6.setOnClickListener(View.OnClickListener {
            if (check6.isChecked) {
                tpd!!.setOnCancelListener { dialog -> check6.isChecked = false }
                tpd!!.show(fragmentManager, "Timepickerdialog")
                mo = 0
                tu = 0
                we = 0
                th = 0
                fr = 0
                sa = 1
                su = 0
                dayTitle!!.text = "Saturday Time"


            } else {
                tv1!!.text = "00:00"
                tv2!!.text = "00:00"
                session!!.satclear()
                dayTitle!!.text = "Week Day"
            }

        })
        check7.setOnClickListener(View.OnClickListener {
            if (check7.isChecked) {
                tpd!!.setOnCancelListener { dialog -> check7.isChecked = false }
                tpd!!.show(fragmentManager, "Timepickerdialog")
                mo = 0
                tu = 0
                we = 0
                th = 0
                fr = 0
                sa = 0
                su = 1
                dayTitle!!.text = "Sunday Time"

            } else {
                tv1!!.text = "00:00"
                tv2!!.text = "00:00"
                session!!.sunclear()
                dayTitle!!.text = "Week Day"
            }

        })

        // For example, user 42 working Friday 08:00 AM to 12:00 PM with limit 5 and fee 300 gives
        // "42?::?f?::?,FRI?::?,08:00 AM?::?,12:00 PM?::?,5?::??::?300".
        submit.setOnClickListener {
            mProgress.visibility = View.VISIBLE
            // For a freelancer, "f" stands in the facility id position; the id field is empty and
            // the fee follows, as in dayDialog.
            val data = session!!.userid() + "?::?f?::?" + weekdays + "?::?" + fromTime + "?::?" + toTime + "?::?" + appointLimits + "?::??::?" + v.findViewById<TextInputEditText>(R.id.consultationfees).text.toString()
            init()
            addfacility(data)
        }
        val builder = AlertDialog.Builder(this@myfacilities)
        builder.setView(v)
        alertDialog = builder.create()
        val back = ColorDrawable(Color.TRANSPARENT)
        val inset = InsetDrawable(back, 20)
        alertDialog!!.window!!.setBackgroundDrawable(inset)
        alertDialog!!.show()
    }

    /**
     * Lists, from Monday to Sunday, each day that has both a start and an end time in the session,
     * with a comma before each name. Monday and Wednesday give ",MON,WED", and no days give "".
     * fromTime and toTime test the same condition in the same order, so their nth entries line up
     * with the nth day here.
     */
    private val weekdays: String
        get() {
            var day = ""
            if (session!!.monEnd() != null && session!!.monStart() != null) {
                day = "$day,MON"
            }
            if (session!!.tueEnd() != null && session!!.tueStart() != null) {
                day = "$day,TUE"
            }
            if (session!!.wedEnd() != null && session!!.wedStart() != null) {
                day = "$day,WED"
            }
            if (session!!.thuEnd() != null && session!!.thuStart() != null) {
                day = "$day,THU"
            }
            if (session!!.friEnd() != null && session!!.friStart() != null) {
                day = "$day,FRI"
            }
            if (session!!.satEnd() != null && session!!.satStart() != null) {
                day = "$day,SAT"
            }
            if (session!!.sunEnd() != null && session!!.sunStart() != null) {
                day = "$day,SUN"
            }

            return day
        }
    /**
     * Start times of the days listed by weekdays, in the same order, for example ",09:00 AM,02:00
     * PM".
     */
    private val fromTime: String
        get() {
            var day = ""
            if (session!!.monEnd() != null && session!!.monStart() != null) {
                day = day + "," + session!!.monStart()
            }
            if (session!!.tueEnd() != null && session!!.tueStart() != null) {
                day = day + "," + session!!.tueStart()
            }
            if (session!!.wedEnd() != null && session!!.wedStart() != null) {
                day = day + "," + session!!.wedStart()
            }
            if (session!!.thuEnd() != null && session!!.thuStart() != null) {
                day = day + "," + session!!.thuStart()
            }
            if (session!!.friEnd() != null && session!!.friStart() != null) {
                day = day + "," + session!!.friStart()
            }
            if (session!!.satEnd() != null && session!!.satStart() != null) {
                day = day + "," + session!!.satStart()
            }
            if (session!!.sunEnd() != null && session!!.sunStart() != null) {
                day = day + "," + session!!.sunStart()
            }

            return day
        }
    /**
     * End times of the days listed by weekdays, matched to them by position.
     */
    private val toTime: String
        get() {
            var day = ""
            if (session!!.monEnd() != null && session!!.monStart() != null) {
                day = day + "," + session!!.monEnd()
            }
            if (session!!.tueEnd() != null && session!!.tueStart() != null) {
                day = day + "," + session!!.tueEnd()
            }
            if (session!!.wedEnd() != null && session!!.wedStart() != null) {
                day = day + "," + session!!.wedEnd()
            }
            if (session!!.thuEnd() != null && session!!.thuStart() != null) {
                day = day + "," + session!!.thuEnd()
            }
            if (session!!.friEnd() != null && session!!.friStart() != null) {
                day = day + "," + session!!.friEnd()
            }
            if (session!!.satEnd() != null && session!!.satStart() != null) {
                day = day + "," + session!!.satEnd()
            }
            if (session!!.sunEnd() != null && session!!.sunStart() != null) {
                day = day + "," + session!!.sunEnd()
            }

            return day
        }
    /**
     * A day counts here when its end time and its stored limit are both non-null; its start time
     * is not checked.
     */
    private val appointLimits: String
        get() {
            var day = ""
            if (session!!.monEnd() != null && session!!.keyAppointmentLimitMon != null) {
                day = day + "," + session!!.keyAppointmentLimitMon
            }
            if (session!!.tueEnd() != null && session!!.keyAppointmentLimitTue != null) {
                day = day + "," + session!!.keyAppointmentLimitTue
            }
            if (session!!.wedEnd() != null && session!!.keyAppointmentLimitWed != null) {
                day = day + "," + session!!.keyAppointmentLimitWed
            }
            if (session!!.thuEnd() != null && session!!.keyAppointmentLimitThu != null) {
                day = day + "," + session!!.keyAppointmentLimitThu
            }
            if (session!!.friEnd() != null && session!!.keyAppointmentLimitFri != null) {
                day = day + "," + session!!.keyAppointmentLimitFri
            }
            if (session!!.satEnd() != null && session!!.keyAppointmentLimitSat != null) {
                day = day + "," + session!!.keyAppointmentLimitSat
            }
            if (session!!.sunEnd() != null && session!!.keyAppointmentLimitSun != null) {
                day = day + "," + session!!.keyAppointmentLimitSun
            }

            return day
        }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than RESULT_CANCELED opens the schedule dialog. The result is
        // expected to carry an intent with the facility name and id.
        if (resultCode != RESULT_CANCELED) {
            if (requestCode == REQ_CODE) {
                // facilityName labels the dialog, and facilityId goes into the submitted data.
                facilityName = data!!.getStringExtra("facilityname")
                facilityId = data.getStringExtra("facilityid")
                dayDialog(view)
            }
        }
    }

    /**
     * Sends the joined schedule string. On a "success" reply it clears the session week times,
     * closes the schedule dialog and reloads the list; any other reply or an HTTP error leaves the
     * dialog open. Failures show a banner only for a timeout or an unknown host.
     */
    private fun addfacility(data: String) {
        val call = RetroClient.getApiService(this@myfacilities).addmyfacility(data)
        call.enqueue(object : Callback<ServerResponse> {
            override fun onFailure(call: Call<ServerResponse>, t: Throwable) {
                if (t is SocketTimeoutException) {
                    Banner.make(view, this@myfacilities, Banner.INFO, "Connectivity Failure", Banner.TOP).show()
                } else if (t is UnknownHostException) {
                    Banner.make(view, this@myfacilities, Banner.INFO, "No Network Connection", Banner.TOP).show()
                }
            }

            override fun onResponse(call: Call<ServerResponse>, response: Response<ServerResponse>) {
                if (response.isSuccessful) {
                    if (response.body()!!.register == "success") {
                        session!!.ClearWeekTime()
                        alertDialog!!.dismiss()
                        getFacilityList(this@myfacilities)
                    }
                }
            }
        })
    }

    /**
     * Sends "<item1>?::?<status code>". On success it clears the session week times, closes the
     * status dialog, reloads the list and shows the banner chosen by num, so num must be set
     * before this call.
     */
    private fun DisableOrDiactivateFacility(data: String) {
        val call = RetroClient.getApiService(this@myfacilities).disablemyfacility(data)
        call.enqueue(object : Callback<ServerResponse> {
            override fun onFailure(call: Call<ServerResponse>, t: Throwable) {
                if (t is SocketTimeoutException) {
                    Banner.make(view, this@myfacilities, Banner.INFO, "Connectivity Failure", Banner.TOP).show()
                } else if (t is UnknownHostException) {
                    Banner.make(view, this@myfacilities, Banner.INFO, "No Network Connection", Banner.TOP).show()
                }
            }

            override fun onResponse(call: Call<ServerResponse>, response: Response<ServerResponse>) {
                if (response.isSuccessful) {
                    if (response.body()!!.register == "success") {
                        session!!.ClearWeekTime()
                        alertDialog!!.dismiss()
                        getFacilityList(this@myfacilities)
                        if (num == "0") {
                            Banner.make(view, this@myfacilities, Banner.SUCCESS, "Health Facility has been Re-activated successfully.", Banner.TOP, 4000).show()
                        }
                        if (num == "1") {
                            Banner.make(view, this@myfacilities, Banner.SUCCESS, "Health Facility has been disabled successfully.", Banner.TOP, 4000).show()
                        }
                        if (num == "2") {
                            Banner.make(view, this@myfacilities, Banner.SUCCESS, "Health Facility has been deactivated successfully.", Banner.TOP, 4000).show()
                        }
                    }
                }
            }
        })
    }

    /**
     * Loads this user's facilities. On an HTTP success it first reports success to the validator.
     * An empty list shows the empty message; otherwise the list field and a new adapter, with this
     * activity as both row listeners, replace the old ones. Timeouts and unknown hosts go to the
     * validator's static handlers, and other failures do nothing here.
     */
    fun getFacilityList(context: Activity) {
        val apiService = RetroClient.getApiService(context)
        apiService.getmyfacility(session!!.userid()).enqueue(object : Callback<ServerResponse> {
            override fun onFailure(call: Call<ServerResponse>, t: Throwable) {
                if (t is SocketTimeoutException) {
                    DatalistValidator.Datalist_TimeOut()
                } else if (t is UnknownHostException) {
                    DatalistValidator.Datalist_NoNetworkConnection()
                }
            }

            override fun onResponse(call: Call<ServerResponse>, response: Response<ServerResponse>) {
                if (response.isSuccessful) {
                    datalistValidator!!.Datalist_SuccessResult()
                    if (response.body()!!.facilitylist.isEmpty()) {
                        datalistValidator!!.DatalistEmpty("No Facilities Available")
                    } else {
                        facility = response.body()!!.facilitylist
                        adaptor = doctorsfacilitiesAdaptor(context, facility, this@myfacilities, this@myfacilities)
                        findViewById<RecyclerView>(R.id.recyclerview).adapter = adaptor
                        findViewById<RecyclerView>(R.id.recyclerview).smoothScrollToPosition(0)
                    }
                }
            }
        })
    }

    /**
     * Receives the picked range as start and end hour and minute. Both ends go through format, so
     * 9:05 to 17:30 gives "09:05 AM" and "05:30 PM", and are shown on the labels. The flagged
     * day's start (slot 0) and end (slot 1) are then stored under day index 1 to 7, or under all
     * seven days when all is 1, and the limit dialog opens.
     */
    override fun onTimeSet(view: RadialPickerLayout, hourOfDay: Int, minute: Int, hourOfDayEnd: Int, minuteEnd: Int) {
        val hourString = if (hourOfDay < 10) "0$hourOfDay" else "$hourOfDay"
        val minuteString = if (minute < 10) "0$minute" else "$minute"
        val hourEndString = if (hourOfDayEnd < 10) "0$hourOfDayEnd" else "$hourOfDayEnd"
        val minuteEndString = if (minuteEnd < 10) "0$minuteEnd" else "$minuteEnd"
        // The padded strings are parsed back to numbers, so format gets the plain hour and minute
        // and does its own padding.
        val startTime = format(Integer.parseInt(hourString), Integer.parseInt(minuteString))
        val endTime = format(Integer.parseInt(hourEndString), Integer.parseInt(minuteEndString))
        tv1!!.text = startTime
        tv2!!.text = endTime

        if (mo == 1) {
            session!!.registerWeekTime(1, 0, startTime)
            session!!.registerWeekTime(1, 1, endTime)
            NumberDialog(view)
        }
        if (tu == 1) {
            session!!.registerWeekTime(2, 0, startTime)
            session!!.registerWeekTime(2, 1, endTime)
            NumberDialog(view)
        }
        if (we == 1) {
            session!!.registerWeekTime(3, 0, startTime)
            session!!.registerWeekTime(3, 1, endTime)
            NumberDialog(view)
        }
        if (th == 1) {
            session!!.registerWeekTime(4, 0, startTime)
            session!!.registerWeekTime(4, 1, endTime)
            NumberDialog(view)
        }
        if (fr == 1) {
            session!!.registerWeekTime(5, 0, startTime)
            session!!.registerWeekTime(5, 1, endTime)
            NumberDialog(view)
        }
        if (sa == 1) {
            session!!.registerWeekTime(6, 0, startTime)
            session!!.registerWeekTime(6, 1, endTime)
            NumberDialog(view)
        }
        if (su == 1) {
            session!!.registerWeekTime(7, 0, startTime)
            session!!.registerWeekTime(7, 1, endTime)
            NumberDialog(view)
        }
        if (all == 1) {
            session!!.registerWeekTime(1, 0, startTime)
            session!!.registerWeekTime(1, 1, endTime)
            session!!.registerWeekTime(2, 0, startTime)
            session!!.registerWeekTime(2, 1, endTime)
            session!!.registerWeekTime(3, 0, startTime)
            session!!.registerWeekTime(3, 1, endTime)
            session!!.registerWeekTime(4, 0, startTime)
            session!!.registerWeekTime(4, 1, endTime)
            session!!.registerWeekTime(5, 0, startTime)
            session!!.registerWeekTime(5, 1, endTime)
            session!!.registerWeekTime(6, 0, startTime)
            session!!.registerWeekTime(6, 1, endTime)
            session!!.registerWeekTime(7, 0, startTime)
            session!!.registerWeekTime(7, 1, endTime)
            NumberDialog(view)
        }
    }

    // 12-hour time with an AM/PM suffix
    fun format(hour: Int, minutes: Int): String {
        val timeSet: String
        // hour runs from 0 to 23; 12 and above are PM.
        if (hour > 11) {
            timeSet = "PM"
        } else {
            timeSet = "AM"

        }
        // For example 14:05 gives "02:05 PM", 12:30 gives "12:30 PM" and 0:15 gives "12:15 AM".
        val hourFormat = if (hour % 12 == 0) 12 else hour % 12
        return String.format("%02d:%02d %s", hourFormat, minutes, timeSet)
    }

    /**
     * Status dialog for a row. item8 is the row's current state: "0" offers disabling (num "1")
     * and "1" offers re-activation (num "0"); any other value leaves the first option's layout
     * text and the previous num. The second option always deactivates with code 2. Each option
     * sends item1 with its code as soon as its radio button is checked.
     */
    private fun OptionsForEditAndChangeStatus(view1: View, item: pojocontitem_main) {
        val viewGroup = view1.findViewById<ViewGroup>(android.R.id.content)
        val v: View = LayoutInflater.from(this@myfacilities).inflate(R.layout.dialog_status, viewGroup, false)


        val status1 = v.findViewById<RadioButton>(R.id.radio1)
        val status2 = v.findViewById<RadioButton>(R.id.radio2)
        if (item.item8 == "0") {
            status1.text = "Disable Health Facility"
            num = "1"
        }
        if (item.item8 == "1") {
            status1.text = "Re-activate Health Facility"
            num = "0"
        }

        status1.setOnClickListener(View.OnClickListener {
            if (status1.isChecked) {
                DisableOrDiactivateFacility(item.item1 + "?::?" + num)
            }

        })
        status2.setOnClickListener(View.OnClickListener {
            if (status2.isChecked) {
                num = "2"
                DisableOrDiactivateFacility(item.item1 + "?::?" + 2)
            }

        })
        val builder = AlertDialog.Builder(this@myfacilities)
        builder.setView(v)
        alertDialog = builder.create()
        val back = ColorDrawable(Color.TRANSPARENT)
        val inset = InsetDrawable(back, 20)
        alertDialog!!.window!!.setBackgroundDrawable(inset)
        alertDialog!!.show()
    }

    /**
     * Adapter callback for a row's details action; it opens the status dialog on the container.
     */
    override fun onViewDetails(item: pojocontitem_main) {
        OptionsForEditAndChangeStatus(view, item)
    }

    /**
     * Adapter callback for editing a row's schedule.
     */
    override fun onEditFacilityScheduleDetails(item: pojocontitem_main) {
        EditdayDialog(view, item)
    }

    // Fills the day boxes and session times/limits from the item's comma-separated lists
    private fun getInitEditVals(item: pojocontitem_main, check1: CheckBox, check2: CheckBox, check3: CheckBox, check4: CheckBox, check5: CheckBox, check6: CheckBox, check7: CheckBox) {
        // item3 holds day names, item4 start times, item5 end times and item6 limits, each
        // separated by commas. All four must be non-null.
        val days = item.item3!!.split(",".toRegex()).toTypedArray()
        val starts = item.item4!!.split(",".toRegex()).toTypedArray()
        val ends = item.item5!!.split(",".toRegex()).toTypedArray()
        val limits = item.item6!!.split(",".toRegex()).toTypedArray()
        // item7 is the facility id sent again when the edit is submitted.
        facilityId = item.item7
        // The four lists are read by the same index. A time or limit missing from a shorter list
        // reads as empty, as the server reads it (an empty limit is no limit).
        for (i in 0 until days.size) {
            val day = days[i]
            val start = starts.getOrElse(i) { "" }
            val end = ends.getOrElse(i) { "" }
            val limit = limits.getOrElse(i) { "" }
            // If the lists begin with a comma, as the strings built by weekdays and the other
            // getters do, element 0 is empty and matches no day: ",MON,WED" splits to "", "MON"
            // and "WED". Index 1 then holds the first saved day, whose times fill the labels.
            if (i == 1) {
                tv1!!.text = start
                tv2!!.text = end
            }

            println("++++++++++++++++++++++++++++++++++++++++$day")
            // Names are compared exactly, so only the upper-case three-letter names tick a box;
            // other entries are skipped.
            if (day.equals("MON")) {
                check1.isChecked = true
                session!!.registerWeekTime(1, 0, start)
                session!!.registerWeekTime(1, 1, end)
                session!!.registerAppointLimit(1, limit)
            }
            if (day.equals("TUE")) {
                check2.isChecked = true
                session!!.registerWeekTime(2, 0, start)
                session!!.registerWeekTime(2, 1, end)
                session!!.registerAppointLimit(2, limit)
            }
            if (day.equals("WED")) {
                check3.isChecked = true
                session!!.registerWeekTime(3, 0, start)
                session!!.registerWeekTime(3, 1, end)
                session!!.registerAppointLimit(3, limit)
            }
            if (day.equals("THU")) {
                check4.isChecked = true
                session!!.registerWeekTime(4, 0, start)
                session!!.registerWeekTime(4, 1, end)
                session!!.registerAppointLimit(4, limit)
            }
            if (day.equals("FRI")) {
                check5.isChecked = true
                session!!.registerWeekTime(5, 0, start)
                session!!.registerWeekTime(5, 1, end)
                session!!.registerAppointLimit(5, limit)
            }
            if (day.equals("SAT")) {
                check6.isChecked = true
                session!!.registerWeekTime(6, 0, start)
                session!!.registerWeekTime(6, 1, end)
                session!!.registerAppointLimit(6, limit)
            }
            if (day.equals("SUN")) {
                check7.isChecked = true
                session!!.registerWeekTime(7, 0, start)
                session!!.registerWeekTime(7, 1, end)
                session!!.registerAppointLimit(7, limit)
            }

        }
    }

    /**
     * Edit dialog for a saved schedule, with the fee taken from item11 and the label from item2.
     * The session is cleared and then loaded with the saved days, so days the user does not touch
     * are sent again unchanged on submit. Only the seven day boxes are wired, so this dialog has
     * no all-days mode.
     */
    private fun EditdayDialog(view1: View, item: pojocontitem_main) {
        val viewGroup = view1.findViewById<ViewGroup>(android.R.id.content)
        val v: View = LayoutInflater.from(this@myfacilities).inflate(R.layout.dialog_schedule, viewGroup, false)
        tv1 = v.findViewById(R.id.tv1)
        tv2 = v.findViewById(R.id.tv2)
        dayTitle = v.findViewById(R.id.titleday)
        facilityLabel = v.findViewById(R.id.facility)
        v.findViewById<TextInputEditText>(R.id.consultationfees).setText(item.item11)
        facilityLabel!!.text = item.item2
        session!!.ClearWeekTime()
        val check1 = v.findViewById<CheckBox>(R.id.radio3)
        val check2 = v.findViewById<CheckBox>(R.id.radio4)
        val check3 = v.findViewById<CheckBox>(R.id.radio5)
        val check4 = v.findViewById<CheckBox>(R.id.radio6)
        val check5 = v.findViewById<CheckBox>(R.id.radio7)
        val check6 = v.findViewById<CheckBox>(R.id.radio8)
        val check7 = v.findViewById<CheckBox>(R.id.radio9)
        val submit = v.findViewById<MaterialButton>(R.id.item6)
        val mProgress = v.findViewById<ProgressBar>(R.id.progress_indeterminate_horizontal)

        getInitEditVals(item, check1, check2, check3, check4, check5, check6, check7)

        val dayBoxes = EditDayBoxClickListener(check1, this@myfacilities, item, check2, check3, check4, check5, check6, check7)
        for (box in arrayOf(check1, check2, check3, check4, check5, check6, check7)) {
            box.setOnClickListener(dayBoxes)
        }
        // For example, with item1 "15" the data reads "42?::?7?::?,MON?::?,09:00 AM?::?,05:00
        // PM?::?,10?::?15?::?500".
        submit.setOnClickListener {
            mProgress.visibility = View.VISIBLE
            // The saved item's getItem1 fills the id field that is left empty when a new facility
            // is added, and facilityId comes from getItem7 in getInitEditVals.
            val data = session!!.userid() + "?::?" + facilityId + "?::?" + weekdays + "?::?" + fromTime + "?::?" + toTime + "?::?" + appointLimits + "?::?" + item.item1 + "?::?" + v.findViewById<TextInputEditText>(R.id.consultationfees).text.toString()
            init()
            addfacility(data)
        }
        val builder = AlertDialog.Builder(this@myfacilities)
        builder.setView(v)
        alertDialog = builder.create()
        val back = ColorDrawable(Color.TRANSPARENT)
        val inset = InsetDrawable(back, 20)
        alertDialog!!.window!!.setBackgroundDrawable(inset)
        alertDialog!!.show()
    }

    /**
     * dayNames is indexed 0 (Monday) to 6 (Sunday), the same indices checkDay and setDay use.
     */
    companion object {
        private val dayNames = arrayOf("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday")

        /** Day-box clicks of dayDialog: seven day boxes, Monday first, then the "all days" box. */
        fun onDayBoxClick(check1: CheckBox, check2: CheckBox, check3: CheckBox, check4: CheckBox, check5: CheckBox, check6: CheckBox, check7: CheckBox, check8: CheckBox, facilities: myfacilities, v: View) {
            val days = arrayOf(check1, check2, check3, check4, check5, check6, check7)
            // Any box other than check8 is a single day; indexOf turns it into 0 for Monday
            // through 6 for Sunday.
            if (v !== check8) {
                checkDay(facilities, days, days.indexOf(v)) {}
                return
            }
            with(facilities) {
                if (check8.isChecked) {
                    // Ticking all days ticks the seven boxes before the picker opens; cancelling
                    // the picker unticks all eight.
                    days.forEach { it.isChecked = true }
                    tpd!!.setOnCancelListener { dialog ->
                        check8.isChecked = false
                        days.forEach { it.isChecked = false }
                    }
                    tpd!!.show(fragmentManager, "Timepickerdialog")
                    setDay(-1)
                    // The single-day flags are cleared, so onTimeSet takes only its all-days branch
                    // until a single day is picked again.
                    all = 1
                    dayTitle!!.text = "All Days Time"
                } else {
                    // Unticking all days unticks every box and clears every stored time at once,
                    // not day by day.
                    days.forEach { it.isChecked = false }
                    tv1!!.text = "00:00"
                    tv2!!.text = "00:00"
                    session!!.ClearWeekTime()
                    all = 0
                    dayTitle!!.text = "Week Day"
                }
            }
        }

        /** Day-box clicks of EditdayDialog: seven day boxes, Monday first, and the edited schedule. */
        fun onEditDayBoxClick(check1: CheckBox, facilities: myfacilities, item: pojocontitem_main, check2: CheckBox, check3: CheckBox, check4: CheckBox, check5: CheckBox, check6: CheckBox, check7: CheckBox, v: View) {
            val days = arrayOf(check1, check2, check3, check4, check5, check6, check7)
            // After the picker opens, every saved day is ticked and stored again, so a saved day
            // unticked earlier in this dialog is restored, and the time picked next overwrites only
            // the flagged day.
            checkDay(facilities, days, days.indexOf(v)) { facilities.getInitEditVals(item, check1, check2, check3, check4, check5, check6, check7) }
        }

        /**
         * Handles one day box. When the box is ticked, it opens the shared picker, flags that day
         * and runs ticked after the flag is set. When it is unticked, it clears only that day's
         * stored times. The picker's cancel listener unticks just this box.
         */
        private fun checkDay(facilities: myfacilities, days: Array<CheckBox>, day: Int, ticked: () -> Unit) = with(facilities) {
            val box = days[day]
            if (box.isChecked) {
                tpd!!.setOnCancelListener { dialog -> box.isChecked = false }
                tpd!!.show(fragmentManager, "Timepickerdialog")
                setDay(day)
                dayTitle!!.text = dayNames[day] + " Time"
                ticked()
            } else {
                tv1!!.text = "00:00"
                tv2!!.text = "00:00"
                // Index 0 maps to Monday through 5 to Saturday, and else covers 6, Sunday.
                when (day) {
                    0 -> session!!.monclear()
                    1 -> session!!.tuesclear()
                    2 -> session!!.wedclear()
                    3 -> session!!.thuclear()
                    4 -> session!!.friclear()
                    5 -> session!!.satclear()
                    else -> session!!.sunclear()
                }
                dayTitle!!.text = "Week Day"
            }
        }
    }

    // Flags the day (0 Monday .. 6 Sunday) that the next picked time belongs to; -1 flags none.
    private fun setDay(day: Int) {
        mo = if (day == 0) 1 else 0
        tu = if (day == 1) 1 else 0
        we = if (day == 2) 1 else 0
        th = if (day == 3) 1 else 0
        fr = if (day == 4) 1 else 0
        sa = if (day == 5) 1 else 0
        su = if (day == 6) 1 else 0
        // Callers that want all-days mode set all to 1 after this call, as onDayBoxClick does.
        all = 0
    }
}
