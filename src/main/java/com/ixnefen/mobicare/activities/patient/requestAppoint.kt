/*
 * Runs the screen where a patient books an appointment with one doctor at one facility. onCreate
 * reads the doctor, facility, fee and appointment type from the launching Intent, and init then
 * loads the doctor's weekly schedule into a RecyclerView. Tapping a schedule row reaches
 * onViewDetails, which stores that day's start and end times and opens dayDialog. In dayDialog,
 * picking a month makes monthdays fill the date slots, picking a date opens show_Timepicker, and
 * submit joins the fields with "?::?". addAppointment sends that string to the referral or the
 * direct endpoint, and the dialog-wide fields appointmenttime, timeSlot, starttime and endtime
 * carry state between these steps.
 */
package com.ixnefen.mobicare.activities.patient

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.InsetDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import android.widget.TimePicker

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.ixnefen.mobicare.R
import com.ixnefen.mobicare.activities.doctor.mypatients
import com.ixnefen.mobicare.adapters.ApointmentDaysAdaptor
import com.ixnefen.mobicare.utils.Banner
import com.ixnefen.mobicare.utils.RetroClient
import com.ixnefen.mobicare.utils.ServerResponse
import com.ixnefen.mobicare.utils.SessionManager
import com.ixnefen.mobicare.utils.pojocontitem_main

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.sql.Time
import java.text.ParseException
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Date
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Receives row taps from ApointmentDaysAdaptor through onViewDetails, which is the only way into
 * the booking dialogs.
 */
class requestAppoint : AppCompatActivity(),ApointmentDaysAdaptor.getFaciltyDoctorsListner {
    /**
     * Holds the current day dialog so the booking callbacks can dismiss it once the server reports
     * success.
     */
    var alertDialog: AlertDialog? = null
    /**
     * Kept as a field so the picker's own confirm button can dismiss the dialog it lives in.
     */
    var timeDialog: AlertDialog? = null
    /**
     * Found in onCreate; it is the anchor for the network banners and the view handed to
     * dayDialog, and show_Timepicker dereferences it with !!, so it must be set before any dialog
     * opens.
     */
    var view: View? = null
    var FacilityID: String?=null
    var DocID: String?=null
    /**
     * "x" means no valid time has been chosen; the submit button refuses to book while it holds
     * this value, and a time outside the schedule resets it to "x".
     */
    var appointmenttime:String="x"
    /**
     * Points at the time label of the most recently opened day dialog; show_Timepicker writes the
     * accepted time or "00:00" into it.
     */
    var timeSlot: TextView?=null
    var lay1: LinearLayout?=null
    var dialog:ProgressBar?=null
    var textView: TextView?=null
    /**
     * Expected as "<type>" or "<type>|<extra>"; addAppointment splits it on "|" and treats type
     * "1" as a referral.
     */
    var appointmentType:String=""
    var endtime:String=""
    /**
     * starttime and endtime are copied from the tapped schedule row and parsed in show_Timepicker
     * with "hh:mm a", so they must be in a form like "08:00 AM".
     */
    var starttime:String=""
    var hour:Int=0
    var minutes:Int=0
    var mYear:Int=0
    var mMonth:Int=0
    var mDay:Int=0
    companion object{

        /**
         * Zero-padded day/month/year; monthdays uses it both to format each date and to parse it
         * back, so the two steps must share this pattern.
         */
        private const val pattern = "dd/MM/yyyy"

        @SuppressLint("StaticFieldLeak")
        var adaptor: ApointmentDaysAdaptor? = null
        var recyclerView: RecyclerView? = null
        /**
         * One list shared by every instance; init replaces it with an empty list, and a non-empty
         * server reply replaces it again.
         */
        var appointmentdays=ArrayList<pojocontitem_main>()

        // Shows up to five upcoming dates of the given weekday in the given month
        fun monthdays(monthName: String, year: String, dayofweek: Int,dialog: View){
            val listOfDates = ArrayList<String>()
            val simpleDateFormat = SimpleDateFormat(pattern)
            // Callers pass lower-case names such as "march", so upper-casing lets the validity
            // check and the month table match them.
            val Month = monthName.uppercase(Locale.getDefault())
            var dateCount=0

            val isValidMonth = isValidMonth(Month)
            val isValidYear = isValidYear(year)
            if(isValidMonth && isValidYear){

                // Index 0 is the day count and index 1 the zero-based Calendar month, e.g. "APRIL"
                // gives [30, 3].
                val numberofDaysAndMonthNumber = getNumberofDaysAndMonthNumberByMonthName(Month, year)
                val noOfDays = numberofDaysAndMonthNumber[0]
                val monthNumber = numberofDaysAndMonthNumber[1]
                val mYear = year.toInt()


                // GregorianCalendar used to Calculate and modify a calendar's fields
                val mCalendar = Calendar.getInstance()
                mCalendar.set(Calendar.MONTH, monthNumber)
                mCalendar.set(Calendar.YEAR, mYear)

                // Sets each day in turn and keeps the ones on the wanted weekday; in a 31-day
                // month starting on a Monday the Mondays fall on days 1, 8, 15, 22 and 29, giving
                // five entries, and no month holds more than five of any weekday, so five slots
                // are enough.
                for (i in 1..noOfDays) {
                    mCalendar.set(Calendar.DAY_OF_MONTH, i)

                    // Keep the days falling on the requested weekday
                    if (mCalendar.get(Calendar.DAY_OF_WEEK)==dayofweek) {
                        //  Set Date as desired Format to add desired List
                        val date= mCalendar.getTime()
                        val dated = simpleDateFormat.format(date)
                        listOfDates.add(dated)
                        dateCount+=1
                        System.out.println("+++++++++++++++ : " + dated)
                    }
                }
                // The five date slots in the dialog, filled in order with the first to fifth
                // matching day of the month.
                val radio20=dialog.findViewById<RadioButton>(R.id.radio20)
                val radio21=dialog.findViewById<RadioButton>(R.id.radio21)
                val radio22=dialog.findViewById<RadioButton>(R.id.radio22)
                val radio23=dialog.findViewById<RadioButton>(R.id.radio23)
                val radio24=dialog.findViewById<RadioButton>(R.id.radio24)
                // All five slots are hidden first, so dates left over from a month picked earlier
                // in the same dialog disappear before the new month is shown.
                radio20.visibility=RadioButton.GONE
                radio21.visibility=RadioButton.GONE
                radio22.visibility=RadioButton.GONE
                radio23.visibility=RadioButton.GONE
                radio24.visibility=RadioButton.GONE
                System.out.println("Number of Mondays : " + dateCount)
                System.out.println("Dates are as follows :")
                if (dateCount>0){
                    for ( index in 0 until dateCount) {
                        // Holds the current moment including time of day, while listedDate is
                        // parsed from a date-only string and so falls at midnight.
                        val date = Calendar.getInstance().time
                        try {
                            val listedDate = simpleDateFormat.parse(listOfDates.get(index))
                            System.out.println(simpleDateFormat.format(listedDate)+"+++++++++++++++ : " + simpleDateFormat.format(date))
                            // Comparing formatted strings catches today's date, which the before()
                            // checks below would miss because the current moment is already past
                            // today's midnight.
                            if (simpleDateFormat.format(listedDate)==simpleDateFormat.format(date)){
                                System.out.println(listOfDates.get(index)+"______________________ : " + index)
                                if (index==0){
                                    radio20.text=listOfDates.get(index)
                                    radio20.visibility=RadioButton.VISIBLE
                                    // Each earlier slot hides radio24, but index 4 is always
                                    // processed last, so radio24 can still be shown again when the
                                    // fifth date qualifies.
                                    radio24.visibility=RadioButton.GONE
                                }
                                if (index==1){
                                    radio21.text=listOfDates.get(index)
                                    radio21.visibility=RadioButton.VISIBLE
                                    radio24.visibility=RadioButton.GONE
                                }
                                if (index==2){
                                    radio22.text=listOfDates.get(index)
                                    radio22.visibility=RadioButton.VISIBLE
                                    radio24.visibility=RadioButton.GONE
                                }
                                if (index==3){
                                    radio23.text=listOfDates.get(index)
                                    radio23.visibility=RadioButton.VISIBLE
                                    radio24.visibility=RadioButton.GONE
                                }
                                if (index==4){
                                    radio24.text=listOfDates.get(index)
                                    radio24.visibility=RadioButton.VISIBLE
                                }
                            }
                            // Only dates strictly after now are shown here, so days already past
                            // in the month keep their slot hidden; e.g. if today is the 10th,
                            // dates on the 1st and 8th stay hidden and the 15th onward are shown.
                            if (index==0 && date.before(listedDate)){
                                radio20.text=listOfDates.get(index)
                                radio20.visibility=RadioButton.VISIBLE
                                radio24.visibility=RadioButton.GONE
                            }
                            if (index==1 && date.before(listedDate)){
                                radio21.text=listOfDates.get(index)
                                radio21.visibility=RadioButton.VISIBLE
                                radio24.visibility=RadioButton.GONE
                            }
                            if (index==2 && date.before(listedDate)){
                                radio22.text=listOfDates.get(index)
                                radio22.visibility=RadioButton.VISIBLE
                                radio24.visibility=RadioButton.GONE
                            }
                            if (index==3 && date.before(listedDate)){
                                radio23.text=listOfDates.get(index)
                                radio23.visibility=RadioButton.VISIBLE
                                radio24.visibility=RadioButton.GONE
                            }
                            if (index==4 && date.before(listedDate)){
                                radio24.text=listOfDates.get(index)
                                radio24.visibility=RadioButton.VISIBLE
                            }
                        } catch (e: ParseException) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }

        /**
         * Maps upper-case full or short month names to their length and Calendar constant; an
         * unknown name falls through and returns [0, 0], so the day loop in monthdays runs zero
         * times.
         */
        private fun getNumberofDaysAndMonthNumberByMonthName(monthName: String, year: String): IntArray {
            var monthNumber = 0
            var noOfDays = 0
            when (monthName) {
                "JANUARY", "JAN" -> {
                    noOfDays = 31
                    monthNumber = Calendar.JANUARY
                }
                "FEBRUARY", "FEB" -> {
                    monthNumber = Calendar.FEBRUARY
                    // February's length depends on the year string, e.g. "2024" gives 29 and
                    // "2023" gives 28.
                    noOfDays = if (isLeapYear(year))
                        29
                    else
                        28
                }
                "MARCH", "MAR" -> {
                    noOfDays = 31
                    monthNumber = Calendar.MARCH
                }
                "APRIL", "APR" -> {
                    noOfDays = 30
                    monthNumber = Calendar.APRIL
                }
                "MAY" -> {
                    noOfDays = 31
                    monthNumber = Calendar.MAY
                }
                "JUNE" -> {
                    noOfDays = 30
                    monthNumber = Calendar.JUNE
                }
                "JULY" -> {
                    noOfDays = 31
                    monthNumber = Calendar.JULY
                }
                "AUGUST", "AUG" -> {
                    noOfDays = 31
                    monthNumber = Calendar.AUGUST
                }
                "SEPTEMBER", "SEP" -> {
                    noOfDays = 30
                    monthNumber = Calendar.SEPTEMBER
                }
                "OCTOBER", "OCT" -> {
                    noOfDays = 31
                    monthNumber = Calendar.OCTOBER
                }
                "NOVEMBER", "NOV" -> {
                    noOfDays = 30
                    monthNumber = Calendar.NOVEMBER
                }
                "DECEMBER", "DEC" -> {
                    noOfDays = 31
                    monthNumber = Calendar.DECEMBER
                }
            }
            return intArrayOf(noOfDays, monthNumber)
        }
        /**
         * Gregorian rule: divisible by 4 unless by 100, but divisible by 400 again, so 2000 is a
         * leap year, 1900 is not and 2024 is; a non-numeric string throws NumberFormatException
         * from toInt.
         */
        private fun isLeapYear(year: String): Boolean {
            val mYear = year.toInt()

            if (mYear % 4 == 0) {
                return if (mYear % 100 == 0) {
                    mYear % 400 == 0
                } else
                    true
            }
            return false
        }
        /**
         * Accepts full names and the short forms in the second list; that list has no "JUN" or
         * "JUL", so only "JUNE" and "JULY" pass for those months, which is what the callers send.
         */
        private fun isValidMonth(monthName: String): Boolean {
            val monthNameList1 = arrayOf( "JANUARY", "FEBRUARY", "MARCH", "APRIL", "MAY", "JUNE",
                "JULY", "AUGUST","SEPTEMBER","OCTOBER","NOVEMBER","DECEMBER")
            val monthNameList2 = arrayOf( "JAN", "FEB", "MAR", "APR", "AUG","SEP","OCT","NOV","DEC")
            // Converting Array to List
            val mList1 = monthNameList1.asList()
            val mList2 = monthNameList2.asList()

            // Checking is monthName valid or Not using List
            if (mList1.contains(monthName) || mList2.contains(monthName))
                return true
            return false
        }
        private fun isValidYear(year:String): Boolean {

            return true
        }


    }

    private var session: SessionManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_request_appointment)
        // Returns to the previous screen and also finishes this activity.
        findViewById<View>(R.id.back).setOnClickListener { _: View? ->
            onBackPressed()
            finish()
        }
        view = findViewById(androidx.navigation.ui.R.id.container)
        val intent: Intent? = intent
        // docName and facName are only displayed, while docID and FacilityID become part of every
        // request this screen sends.
        if (intent!=null) {
            DocID = intent.getStringExtra("docID")
            FacilityID = intent.getStringExtra("FacilityID")
            // Missing extras appear as the text "null", because Kotlin string concatenation turns
            // null into "null".
            findViewById<TextView>(R.id.headertext).text = intent.getStringExtra("docName")+" is available at "+intent.getStringExtra("facName")+" on the days below"
            // consultfees must be a whole-number string; "%,d" adds grouping separators, so
            // "50000" shows as "UGX 50,000" followed by a line break, and a missing or non-numeric
            // value throws.
            findViewById<TextView>(R.id.consultationAmount).text ="UGX " + "%,d\n".format(intent.getStringExtra("consultfees")!!.toInt())
            // Required: the !! throws if the extra is missing, and addAppointment later depends on
            // this value.
            appointmentType=intent.getStringExtra("appointmentType")!!
            System.out.println("::::::::::" + DocID+"::::::::::::::::::"+FacilityID)

        }
        // Must come after DocID and FacilityID are read, because init starts the schedule request
        // that uses them.
        init()

    }
    /**
     * Creates the session, binds an empty adapter so the list is usable before the network reply,
     * and then requests the schedule.
     */
    private fun init() {
        session= SessionManager(applicationContext)
        appointmentdays= ArrayList();
        // Adapter for the doctor's available days
        var context: Activity = this
        // The activity itself is passed as the listener, so row taps come back to onViewDetails.
        adaptor = ApointmentDaysAdaptor(context, appointmentdays,this)
        // Assign layout & Adapter for RecyclerView
        var llm  = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).setLayoutManager(llm);
        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true);
        findViewById<RecyclerView>(R.id.recyclerView).smoothScrollToPosition(0);
        findViewById<RecyclerView>(R.id.recyclerView).setNestedScrollingEnabled (false);
        findViewById<RecyclerView>(R.id.recyclerView).setAdapter(adaptor);
        appointmentdays.clear()
        // Load the doctor's schedule
        getDoctorSchedule(context)
    }

    /**
     * Uses the unpadded "h:m a" pattern, so 9:05 in the morning comes out as "9:5 AM"; both
     * branches give the same text, one through java.time on API 26+ and one through
     * SimpleDateFormat.
     */
    private fun getCurrentDateTime(): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val current = LocalDateTime.now()
            val formatter = DateTimeFormatter.ofPattern("h:m a")
            current.format(formatter)
        } else {
            SimpleDateFormat("h:m a").format(Date())
        }
    }

    /**
     * Shows a time picker for the chosen date and accepts the time only if it lies strictly inside
     * the tapped day's starttime and endtime.
     */
    private fun show_Timepicker(vw: View, selecteddate: String) {
        // Inflate a custom alert dialog layout
        val dialog_layout = LayoutInflater.from(this).inflate(
            R.layout.dialog_timer, view!!.findViewById<ViewGroup>(
                android.R.id.content
            ), false
        )
        dialog_layout.findViewById<TimePicker>(R.id.timePicker1).visibility = View.VISIBLE



        // Initialize the custom alert dialog components
        dialog_layout.findViewById<MaterialButton>(R.id.item7).setOnClickListener {
            var hour : Int
            var minute: Int
            // TimePicker.hour and minute exist from API 23; older devices fall back to currentHour
            // and currentMinute, which return the same 24-hour values.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                hour = dialog_layout.findViewById<TimePicker>(R.id.timePicker1).hour
                minute = dialog_layout.findViewById<TimePicker>(R.id.timePicker1).minute
            }
            else{
                hour = dialog_layout.findViewById<TimePicker>(R.id.timePicker1).currentHour
                minute = dialog_layout.findViewById<TimePicker>(R.id.timePicker1).currentMinute
            }
            // Converts the 24-hour picker value to the "hh:mm a" text that is later sent to the
            // server, e.g. 14:05 becomes "02:05 PM".
            appointmenttime=format(hour,minute)
            val pattern = "hh:mm a"
            val simpleDateFormat = SimpleDateFormat(pattern)
            // "hh:mm a" parses without a date, so all three values land on the same epoch day and
            // only their time of day is compared.
            val timevalue = simpleDateFormat.parse(appointmenttime)
            val starttimevalue = simpleDateFormat.parse(starttime)
            val endtimevalue = simpleDateFormat.parse(endtime)

            val gettimevalue = Time(timevalue.getTime());
            val getstarttimevalue = Time(starttimevalue.getTime());
            val getendimevalue = Time(endtimevalue.getTime());
            // Both bounds are exclusive: with a schedule of "08:00 AM" to "05:00 PM", 08:00 AM and
            // 05:00 PM are rejected while 08:01 AM and 04:59 PM are accepted.
            if (gettimevalue.after(getstarttimevalue) && gettimevalue.before(getendimevalue)) {
                timeSlot!!.text = appointmenttime
            }else{
                // Going back to "x" blocks submit until a valid time is picked again.
                appointmenttime="x"
                timeSlot!!.text = "00:00"
                Banner.make(vw, this, Banner.WARNING, "Please Book With Doctor's Scheduled Time.", Banner.TOP, 3000).show()

            }
            // The picker closes whether the time was accepted or rejected.
            timeDialog!!.dismiss()
        }


        // Finally, build the alert dialog using alert dialog builder
        val builder = AlertDialog.Builder(this)
        builder.setView(dialog_layout)
        timeDialog = builder.create()
        // Transparent inset background for the dialog window
        val back = ColorDrawable(Color.TRANSPARENT)
        // Insets the transparent background by 20 pixels on every side, so the custom layout's own
        // shape shows with a margin around it.
        val inset = InsetDrawable(back, 20)
        timeDialog!!.window!!.setBackgroundDrawable(inset)
        timeDialog!!.show()
    }
    private fun getDoctorSchedule(context: Activity) {
        // The doctor and facility ids go as one "?::?"-joined key, e.g. DocID "12" and FacilityID
        // "7" give "12?::?7".
        RetroClient
            .getApiService(context)
            .getdoctorschedule(DocID+"?::?"+FacilityID)
            .enqueue(object : Callback<ServerResponse> {
                override fun onResponse(call: Call<ServerResponse>, response: Response<ServerResponse>) {
                    if (response.isSuccessful) {

                        // An empty schedule leaves the empty adapter from init in place, so the
                        // list shows nothing.
                        if (response.body()!!.getDatalist().isNotEmpty()){
                            appointmentdays= response.body()!!.getDatalist()
                            // Builds a fresh adapter on the server list and binds it; the
                            // companion adaptor keeps pointing at the list from init.
                            val adaptor= ApointmentDaysAdaptor(context, appointmentdays,this@requestAppoint)
                            findViewById<RecyclerView>(R.id.recyclerView)!!.setAdapter(adaptor);
                            findViewById<RecyclerView>(R.id.recyclerView)!!.smoothScrollToPosition(0);
                        }

                    }

                }
                // Both known network errors hit empty branches, so a failed schedule load shows no
                // message and the list stays empty.
                override fun onFailure(call: Call<ServerResponse>, t: Throwable) {
                    when (t) {
                        is SocketTimeoutException -> {

                        }
                        is UnknownHostException -> {

                        }
                    }
                }
            })
    }
    /**
     * Month choices radio3..radio14 stand for January..December. radio20..radio24 are the date
     * slots that monthdays fills.
     */
    private fun dayDialog(view: View, dayofweek: Int, dayCode: String) {
        // Inflate a custom alert dialog layout

        val dialog_layout = LayoutInflater.from(this).inflate(
            R.layout.dialog_anotherpointmentday, view.findViewById<ViewGroup>(
                android.R.id.content
            ), false
        )
        // Initialize the custom alert dialog components

        val radio3=dialog_layout.findViewById<RadioButton>(R.id.radio3)
        val radio4=dialog_layout.findViewById<RadioButton>(R.id.radio4)
        val radio5=dialog_layout.findViewById<RadioButton>(R.id.radio5)
        val radio6=dialog_layout.findViewById<RadioButton>(R.id.radio6)
        val radio7=dialog_layout.findViewById<RadioButton>(R.id.radio7)

        val radio8=dialog_layout.findViewById<RadioButton>(R.id.radio8)
        val radio9=dialog_layout.findViewById<RadioButton>(R.id.radio9)
        val radio10=dialog_layout.findViewById<RadioButton>(R.id.radio10)
        val radio11=dialog_layout.findViewById<RadioButton>(R.id.radio11)
        val radio12=dialog_layout.findViewById<RadioButton>(R.id.radio12)
        val radio13=dialog_layout.findViewById<RadioButton>(R.id.radio13)
        val radio14=dialog_layout.findViewById<RadioButton>(R.id.radio14)
        val radio20=dialog_layout.findViewById<RadioButton>(R.id.radio20)
        val radio21=dialog_layout.findViewById<RadioButton>(R.id.radio21)
        val radio22=dialog_layout.findViewById<RadioButton>(R.id.radio22)
        val radio23=dialog_layout.findViewById<RadioButton>(R.id.radio23)
        val radio24=dialog_layout.findViewById<RadioButton>(R.id.radio24)
        val dayTimeLayout=dialog_layout.findViewById<LinearLayout>(R.id.dayTimeLayout)
        val submitButton: MaterialButton=dialog_layout.findViewById(R.id.item6)

        val titledays=dialog_layout.findViewById<TextView>(R.id.titledays)
        // timeSlot points at this dialog's time slot, so show_Timepicker writes its result here.
        timeSlot=dialog_layout.findViewById<TextView>(R.id.timeslot)

        // Hide the months that have already passed
        var calendar: Calendar = Calendar.getInstance()
        // Calendar months are zero-based, so this runs from 0 for January to 11 for December.
        var monthnumber=calendar.get(Calendar.MONTH)
        // Only the current year is offered, so monthdays is always called with it.
        val year=calendar.get(Calendar.YEAR).toString()
        // Hides every month before the current one; in May (4) the January to April buttons go
        // away and May through December stay.
        if (0<monthnumber){
            radio3.visibility=RadioButton.GONE
        }
        if (1<monthnumber){
            radio4.visibility=RadioButton.GONE
        }
        if (2<monthnumber){
            radio5.visibility=RadioButton.GONE
        }
        if (3<monthnumber){

            radio6.visibility=RadioButton.GONE
        }
        if (4<monthnumber){
            radio7.visibility=RadioButton.GONE
        }
        if (5<monthnumber){
            radio8.visibility=RadioButton.GONE
        }
        if (6<monthnumber){
            radio9.visibility=RadioButton.GONE
        }
        if (7<monthnumber){
            radio10.visibility=RadioButton.GONE
        }
        if (8<monthnumber){
            radio11.visibility=RadioButton.GONE
        }
        if (9<monthnumber){
            radio12.visibility=RadioButton.GONE
        }
        if (10<monthnumber){
            radio13.visibility=RadioButton.GONE
        }
        if (11<monthnumber) {
            radio14.visibility = RadioButton.GONE
        }


        // Each month button fills the date slots for that month, shows the date/time area, titles
        // it, e.g. "Mondays in Jan", and enables submit.
        radio3.setOnClickListener(){
            if (radio3.isChecked) {
                monthdays("jan", year, dayofweek,dialog_layout)
                dayTimeLayout.visibility=LinearLayout.VISIBLE
                titledays.text=dayCode+"s in Jan"
                submitButton.isEnabled=true
            }
        }

        radio4.setOnClickListener(){
            if (radio4.isChecked) {
                monthdays("feb", year, dayofweek,dialog_layout)
                dayTimeLayout.visibility=LinearLayout.VISIBLE
                titledays.text=dayCode+"s in Feb"
                submitButton.isEnabled=true
            }
        }
        radio5.setOnClickListener(){
            if (radio5.isChecked) {
                monthdays("march", year, dayofweek,dialog_layout)
                dayTimeLayout.visibility=LinearLayout.VISIBLE
                titledays.text=dayCode+"s in Mar"
                submitButton.isEnabled=true
            }
        }
        radio6.setOnClickListener(){
            if (radio6.isChecked) {
                monthdays("april", year, dayofweek,dialog_layout)
                dayTimeLayout.visibility=LinearLayout.VISIBLE
                titledays.text=dayCode+"s in Apr"
                submitButton.isEnabled=true
            }
        }
        radio7.setOnClickListener(){
            if (radio7.isChecked) {
                monthdays("may", year, dayofweek,dialog_layout)
                dayTimeLayout.visibility=LinearLayout.VISIBLE
                titledays.text=dayCode+"s in May"
                submitButton.isEnabled=true
            }
        }
        radio8.setOnClickListener(){
            if (radio8.isChecked) {
                monthdays("june", year, dayofweek,dialog_layout)
                dayTimeLayout.visibility=LinearLayout.VISIBLE
                titledays.text=dayCode+"s in Jun"
                submitButton.isEnabled=true
            }
        }
        radio9.setOnClickListener(){
            if (radio9.isChecked) {
                monthdays("july", year, dayofweek,dialog_layout)
                dayTimeLayout.visibility=LinearLayout.VISIBLE
                titledays.text=dayCode+"s in Jul"
                titledays.text=dayCode+"s in Jul"
                submitButton.isEnabled=true
            }
        }
        radio10.setOnClickListener(){
            if (radio10.isChecked) {
                monthdays("august", year, dayofweek,dialog_layout)
                dayTimeLayout.visibility=LinearLayout.VISIBLE
                titledays.text=dayCode+"s in Aug"
                submitButton.isEnabled=true
            }
        }
        radio11.setOnClickListener(){
            if (radio11.isChecked) {
                monthdays("september", year, dayofweek,dialog_layout)
                dayTimeLayout.visibility=LinearLayout.VISIBLE
                titledays.text=dayCode+"s in Sep"
                titledays.text=dayCode+"s in Sep"
                submitButton.isEnabled=true
            }
        }
        radio12.setOnClickListener(){
            if (radio12.isChecked) {
                monthdays("october", year, dayofweek,dialog_layout)
                dayTimeLayout.visibility=LinearLayout.VISIBLE
                titledays.text=dayCode+"s in Oct"
                submitButton.isEnabled=true
            }
        }
        radio13.setOnClickListener(){
            if (radio13.isChecked) {
                monthdays("november", year, dayofweek,dialog_layout)
                dayTimeLayout.visibility=LinearLayout.VISIBLE
                titledays.text=dayCode+"s in Nov"
                submitButton.isEnabled=true
            }
        }
        radio14.setOnClickListener(){
            if (radio14.isChecked) {
                monthdays("december", year, dayofweek,dialog_layout)
                dayTimeLayout.visibility=LinearLayout.VISIBLE
                titledays.text=dayCode+"s in Dec"
                submitButton.isEnabled=true
            }
        }

        // Each date slot opens the time picker, and the picked time is checked against the
        // schedule loaded for this dialog.
        radio20.setOnClickListener(){
            if (radio20.isChecked) {
                show_Timepicker(dialog_layout,radio20.text.toString())
            }
        }
        radio21.setOnClickListener(){
            if (radio21.isChecked) {
                show_Timepicker(dialog_layout,radio21.text.toString())
            }
        }
        radio22.setOnClickListener(){
            if (radio22.isChecked) {
                show_Timepicker(dialog_layout,radio22.text.toString())
            }
        }
        radio23.setOnClickListener(){
            if (radio23.isChecked) {
                show_Timepicker(dialog_layout,radio23.text.toString())
            }
        }
        radio24.setOnClickListener(){
            if (radio24.isChecked) {
                show_Timepicker(dialog_layout,radio24.text.toString())
            }
        }
        // If several date slots are checked, the last one checked here wins. If none is checked,
        // chosenDate stays empty and is still sent.
        submitButton.setOnClickListener {

            var chosenDate: String = ""
            if (radio20.isChecked) {
                chosenDate = radio20.text.toString()
            }
            if (radio21.isChecked) {
                chosenDate = radio21.text.toString()
            }
            if (radio22.isChecked) {
                chosenDate = radio22.text.toString()
            }
            if (radio23.isChecked) {
                chosenDate = radio23.text.toString()
            }
            if (radio24.isChecked) {
                chosenDate = radio24.text.toString()
            }

            // Only a time accepted by show_Timepicker lets the booking go out; "x" means none has
            // been accepted yet.
            if (appointmenttime=="x"){
                Banner.make(it, this, Banner.WARNING, "Set Appointment Time First", Banner.TOP).show()
            }else{
                // Sends user id, date, doctor id, facility id and time joined by "?::?", with the
                // date as dd/MM/yyyy and the time as "hh:mm a".
                addAppointment(session!!.userid() + "?::?" + chosenDate+"?::?"+DocID+"?::?"+FacilityID+"?::?"+appointmenttime)
            }


        }

        // Finally, build the alert dialog using alert dialog builder
        val builder = AlertDialog.Builder(this)
        builder.setView(dialog_layout)
        // Kept in alertDialog so the request callbacks can dismiss this dialog after a successful
        // booking.
        alertDialog = builder.create()
        // Transparent inset background for the dialog window
        val back = ColorDrawable(Color.TRANSPARENT)
        val inset = InsetDrawable(back, 20)
        alertDialog!!.window!!.setBackgroundDrawable(inset)
        alertDialog!!.show()
    }
    /**
     * Picks the endpoint from appointmentType: "1|45" goes to the referral request with "?::?45"
     * appended, and any other first part goes to the direct request unchanged.
     */
    private fun addAppointment(data: String) {
        // The bar is escaped because split takes a regex here, where a bare "|" would match the
        // empty string.
        val parts = appointmentType.split(Regex("\\|"))
        val type=parts[0]
        if (type=="1"){
            requestAppointmentReferral(data+"?::?"+parts[1])
        }else{
            requestAppointmentDirect(data)
        }


    }
    /**
     * Books a self-requested appointment and opens the patient's appointment list on success.
     */
    private fun requestAppointmentDirect(data: String) {
        RetroClient
            .getApiService(this)
            .requestAppoint(data)
            .enqueue(object : Callback<ServerResponse> {
                override fun onResponse(call: Call<ServerResponse>, response: Response<ServerResponse>) {
                    if (response.isSuccessful) {
                        // Only a register value of "success" acts; any other reply or an
                        // unsuccessful HTTP status leaves the dialog open with no message.
                        if (response.body()!!.getRegister() == "success") {
                            session!!.ClearWeekTime()
                            alertDialog!!.dismiss()
                            // This activity is not finished here, so it stays on the back stack
                            // behind myAppointments.
                            startActivity(Intent(this@requestAppoint, myAppointments::class.java))
                        }
                    }
                }
                override fun onFailure(call: Call<ServerResponse>, t: Throwable) {
                    when (t) {
                        is SocketTimeoutException -> {
                            // Only timeouts and unknown hosts show a banner; any other failure is
                            // silent.
                            Banner.make(view, this@requestAppoint, Banner.INFO, "Connectivity Failure", Banner.TOP).show()
                        }
                        is UnknownHostException -> {
                            Banner.make(view, this@requestAppoint, Banner.INFO, "No Network Connection", Banner.TOP).show()
                        }
                    }
                }
            })
    }
    /**
     * Books an appointment for a referral, with the referral value appended as the last "?::?"
     * field, and goes to mypatients on success.
     */
    private fun requestAppointmentReferral(data: String) {
        RetroClient
            .getApiService(this)
            .requestAppointforRefferral(data)
            .enqueue(object : Callback<ServerResponse> {
                override fun onResponse(call: Call<ServerResponse>, response: Response<ServerResponse>) {
                    if (response.isSuccessful) {
                        if (response.body()!!.getRegister() == "success") {
                            session!!.ClearWeekTime()
                            startActivity(Intent(this@requestAppoint, mypatients::class.java))
                            alertDialog!!.dismiss()
                            // Unlike the direct path, this activity is finished after opening
                            // mypatients.
                            finish()
                        }
                    }
                }
                override fun onFailure(call: Call<ServerResponse>, t: Throwable) {
                    when (t) {
                        is SocketTimeoutException -> {
                            Banner.make(view, this@requestAppoint, Banner.INFO, "Connectivity Failure", Banner.TOP).show()
                        }
                        is UnknownHostException -> {
                            Banner.make(view, this@requestAppoint, Banner.INFO, "No Network Connection", Banner.TOP).show()
                        }
                    }
                }
            })
    }

    /**
     * Turns the row's three-letter day code into a Calendar weekday; any code not listed stays
     * SUNDAY, the default.
     */
    override fun onViewDetails(item: pojocontitem_main) {
        var dayofweek=Calendar.SUNDAY
        if (item.item1=="MON"){
            dayofweek=Calendar.MONDAY
        }
        if (item.item1=="TUE"){
            dayofweek=Calendar.TUESDAY
        }
        if (item.item1=="WED"){
            dayofweek=Calendar.WEDNESDAY
        }
        if (item.item1=="THU"){
            dayofweek=Calendar.THURSDAY
        }
        if (item.item1=="FRI"){
            dayofweek=Calendar.FRIDAY
        }
        if (item.item1=="SAT"){
            dayofweek=Calendar.SATURDAY
        }
        if (item.item1=="SUN"){
            dayofweek=Calendar.SUNDAY
        }
        // These times bound what show_Timepicker accepts, and they stay in these fields until
        // another row is tapped.
        starttime=item.item6.toString()
        endtime=item.item7.toString()
        // The raw day code becomes the prefix of the dialog title, e.g. "MON" gives "MONs in Jan".
        dayDialog(view!!,dayofweek,item.item1.toString())
    }
    /**
     * Converts a 24-hour time to zero-padded 12-hour text: 0:07 gives "12:07 AM", 12:30 gives
     * "12:30 PM" and 23:59 gives "11:59 PM".
     */
    fun format(hour: Int, minutes: Int): String {
        var hour = hour
        val ampm = if (hour > 11) "PM" else "AM"
        // Midnight and noon both reduce to 0 here and become 12; only the AM/PM marker chosen
        // above tells them apart.
        hour = hour % 12
        if (hour == 0) hour = 12
        return String.format("%02d:%02d %s", hour, minutes, ampm)
    }

}
