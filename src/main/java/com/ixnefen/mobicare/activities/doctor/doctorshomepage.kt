/*
 * Hosts the doctor's home screen: a bottom bar switches between a home fragment and a reminders
 * fragment, and its third tab logs out. On every start it fetches the account's activation date,
 * stores it in the session, and, once 180 or more days have passed, opens reactivate and closes
 * itself. Timeout and unknown-host failures retry the fetch after three seconds through
 * reloadcheck, and this repeats for as long as such failures continue. The bar is kept in a
 * companion field so other code can reach it.
 */
package com.ixnefen.mobicare.activities.doctor

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem
import com.google.firebase.auth.FirebaseAuth
import com.quickblox.messages.services.SubscribeService
import com.ixnefen.mobicare.App
import com.ixnefen.mobicare.R
import com.ixnefen.mobicare.activities.auth.login
import com.ixnefen.mobicare.activities.auth.reactivate
import com.ixnefen.mobicare.activities.doctor.ui.doctorhome.DoctorHomeFragment
import com.ixnefen.mobicare.activities.doctor.ui.reminders.RemindersFragment
import com.ixnefen.mobicare.quickblox.services.LoginService
import com.ixnefen.mobicare.quickblox.util.QBResRequestExecutor
import com.ixnefen.mobicare.quickblox.utils.UsersUtils
import com.ixnefen.mobicare.utils.RetroClient
import com.ixnefen.mobicare.utils.ServerResponse
import com.ixnefen.mobicare.utils.SessionManager
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.DateFormat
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

class doctorshomepage : AppCompatActivity() {

    /**
     * Taken from the App singleton; onCreate signs it out straight away, before any tab is shown.
     */
    protected var requestExecutor: QBResRequestExecutor? = null
    private var session: SessionManager? = null


    var pattern:String ="yyyy-MM-dd"
    /**
     * Raw date string from the last successful reply; empty until one arrives.
     */
    var activition_date:String =""



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_doctorshomepage)




        requestExecutor = App.getInstance().qbResRequestExecutor
        requestExecutor!!.signOut()

        bottomNavigation = findViewById(R.id.bottom_navigation)
        val item1 = AHBottomNavigationItem("Home", R.drawable.ic_home, R.color.colorPrimary)
        val item2 = AHBottomNavigationItem("Messages", R.drawable.ic_messaging, R.color.colorPrimary)
        val item3 = AHBottomNavigationItem("Logout", R.drawable.ic_logout, R.color.colorPrimary)


        val activityintent = intent

        if (activityintent != null) {
            // A "notidata" extra opens the app on RemindersFragment; without it the home fragment
            // loads.
            if (activityintent.getStringExtra("notidata") != null) {
                loadFragment(RemindersFragment())


            } else {

                loadFragment(DoctorHomeFragment())


            }

        }



        // add item
        bottomNavigation!!.addItem(item1)
        bottomNavigation!!.addItem(item2)
        bottomNavigation!!.addItem(item3)
        bottomNavigation!!.setDefaultBackgroundColor(Color.parseColor("#ffffff"))
        // setting bottom navigation behavior
        bottomNavigation!!.isBehaviorTranslationEnabled = false
        bottomNavigation!!.accentColor = Color.parseColor("#318ff3")
        bottomNavigation!!.inactiveColor = Color.parseColor("#7d7d7d")



        bottomNavigation!!.currentItem = 0
        bottomNavigation!!.setNotificationBackgroundColor(Color.parseColor("#1F3E72"))



        // Returning true marks the tab as selected; any position outside 0–2 returns false and the
        // selection does not change.
        bottomNavigation!!.setOnTabSelectedListener(AHBottomNavigation.OnTabSelectedListener { position, wasSelected ->

            if (position == 0) {

                loadFragment(DoctorHomeFragment())

                return@OnTabSelectedListener true
            } else if (position == 1) {

                loadFragment(RemindersFragment())



                return@OnTabSelectedListener true
            } else if (position == 2) {


                // Logout order: Firebase sign-out, start login with FLAG_ACTIVITY_CLEAR_TOP, then
                // push unsubscription, QuickBlox logout and removal of stored user data. This
                // activity itself is not finished here.
                FirebaseAuth.getInstance().signOut()
                startActivity(Intent(this@doctorshomepage, login::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                SubscribeService.unSubscribeFromPushes(this@doctorshomepage)
                LoginService.logout(this@doctorshomepage)
                UsersUtils.removeUserData(this@doctorshomepage)

                return@OnTabSelectedListener true
            }
            false
        })

    }


    /**
     * replace without addToBackStack, so Back leaves the activity instead of stepping back through
     * fragments.
     */
    private fun loadFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.frame_container, fragment)
        transaction.commit()
    }

    override fun onStart() {
        super.onStart()

        // Runs on every onStart, so the 180-day check repeats each time the activity becomes
        // visible again.
        getActivationDate()

    }


    private fun reloadcheck() {
        // Each call schedules one more fetch 3000 ms later; nothing removes the runnable, so it
        // still runs if the activity has stopped meanwhile.
        Handler().postDelayed(
            Runnable {

                getActivationDate()

            },
            3000
        )


    }

    companion object {

        /**
         * Holds a view in a static field; each onCreate replaces it with the new activity's bar.
         */
        @SuppressLint("StaticFieldLeak")
        var bottomNavigation: AHBottomNavigation? = null
    }



    private fun getCurrentDate(): String {
        // Both branches give today's date as yyyy-MM-dd, through java.time on API 26 and above and
        // through SimpleDateFormat with the default locale otherwise.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val current = LocalDateTime.now()
            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
            current.format(formatter)
        } else {
            SimpleDateFormat("yyyy-MM-dd").format(Date())
        }
    }






    fun getActivationDate() {

        // A fresh SessionManager is built on every check, including the retries.
        session = SessionManager(this)
        val dateFormat: DateFormat = SimpleDateFormat(pattern)

        val today: Date = Calendar.getInstance().time








        RetroClient.getApiService(this).getActivationDate(session!!.keyUseridmain).enqueue(object :
            Callback<ServerResponse> {
            override fun onResponse(call: Call<ServerResponse>, response: Response<ServerResponse>) {
                if (response.isSuccessful) {

                    val serverResponse = response.body()!!
                    if (serverResponse.getResult() == "success") {
                        // The reply's code field carries the activation date; it is saved in the
                        // session before the day count is computed.
                        session!!.activation_date(serverResponse.getCode())


                        activition_date = serverResponse.getCode()




                        val calendar = Calendar.getInstance()


                        var joinDate: Date? = null
                        var today2: Date? = null
                        try {
                            // Today is formatted with pattern and then parsed back, which drops
                            // the time of day, so both dates are midnight in the default time
                            // zone. If either parse fails, the exception is only printed, the date
                            // stays null, and setTime or the !! below throws.
                            joinDate = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(activition_date)
                            today2 = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(dateFormat.format(today))
                        } catch (e: ParseException) {
                            e.printStackTrace()
                        }



                        calendar.setTime(joinDate)




                        val time1 = joinDate!!.time
                        val time2 = today2!!.time
                        // days elapsed since the activation date
                        val duration = ((time2 - time1) / (1000 * 60 * 60 * 24)).toInt()

                        // For example, midnights 180 days apart differ by 15,552,000,000 ms, and
                        // dividing by 86,400,000 gives 180, which opens reactivate. The integer
                        // division truncates, so a span that loses an hour to a clock change gives
                        // 179 and does not trigger.
                        if (duration>=180) {
                            val intent = Intent(this@doctorshomepage, com.ixnefen.mobicare.activities.auth.reactivate::class.java)
                            startActivity(intent)
                            // finish removes this screen, so Back from reactivate does not return
                            // to it.
                            finish()

                        }

                    }

                }
            }

            override fun onFailure(call: Call<ServerResponse>, t: Throwable) {
                // Only these two failure types schedule a retry; any other failure ends the check
                // until the next onStart.
                if (t is SocketTimeoutException) {

                    reloadcheck()
                } else if (t is UnknownHostException) {
                    reloadcheck()
                }
            }
        })
    }



}
