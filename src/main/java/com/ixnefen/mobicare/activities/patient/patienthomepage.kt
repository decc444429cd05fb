/*
 * Serves as the patient's main screen: a bottom bar whose three tabs swap fragments in one
 * container or log the user out. onCreate picks the first fragment from the notidata extra, calls
 * signOut on the app's shared request executor, builds the bar, and finally starts the login
 * service for a stored user. The bar lives in a companion field, shared by all instances and
 * overwritten by each onCreate. Each onResume reopens the call screen while CallService is
 * running, then cancels the app's notifications.
 */
package com.ixnefen.mobicare.activities.patient

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem
import com.google.firebase.auth.FirebaseAuth
import com.quickblox.messages.services.SubscribeService
import com.ixnefen.mobicare.App
import com.ixnefen.mobicare.R
import com.ixnefen.mobicare.activities.auth.login
import com.ixnefen.mobicare.activities.doctor.ui.reminders.RemindersFragment
import com.ixnefen.mobicare.activities.patient.ui.home.PatientHomeFragment
import com.ixnefen.mobicare.activities.patient.ui.tips.TipsFragment
import com.ixnefen.mobicare.quickblox.activities.CallActivity
import com.ixnefen.mobicare.quickblox.services.CallService
import com.ixnefen.mobicare.quickblox.services.LoginService
import com.ixnefen.mobicare.quickblox.util.QBResRequestExecutor
import com.ixnefen.mobicare.quickblox.utils.SharedPrefsHelper
import com.ixnefen.mobicare.quickblox.utils.UsersUtils

class patienthomepage : AppCompatActivity() {


    protected var sharedPrefsHelper: SharedPrefsHelper?=null
    protected var requestExecutor: QBResRequestExecutor?=null
    companion object {
        /**
         * Static, so it holds the bar of the most recently created instance of this screen.
         */
        var bottomNavigation: AHBottomNavigation? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        sharedPrefsHelper = SharedPrefsHelper.getInstance()

        // A notidata extra with any non-null value opens the reminders fragment first; otherwise
        // the home fragment is shown.
        var intent: Intent? = intent
        if (intent != null) {
            val notidata = intent.getStringExtra("notidata")
            if(notidata!=null){
                loadFragment(RemindersFragment())
            }else{
                loadFragment(PatientHomeFragment())
            }

        }


        requestExecutor = App.getInstance().qbResRequestExecutor
        // This runs on every creation, before startLoginService is called at the end of onCreate.
        requestExecutor!!.signOut()

        bottomNavigation = findViewById(R.id.bottom_navigation)

        // Create items
        val item1 = AHBottomNavigationItem("Home", R.drawable.ic_home, R.color.colorPrimary)
        val item2 = AHBottomNavigationItem("Messaging", R.drawable.ic_messaging, R.color.colorPrimary)
        val item3 = AHBottomNavigationItem("Logout", R.drawable.ic_logout, R.color.colorPrimary)

        // Add items
        bottomNavigation!!.addItem(item1)
        bottomNavigation!!.addItem(item2)
        bottomNavigation!!.addItem(item3)

        // Set background color
        bottomNavigation!!.defaultBackgroundColor = Color.parseColor("#ffffff")

        // Disable the translation inside the CoordinatorLayout
        bottomNavigation!!.isBehaviorTranslationEnabled = false

        // Change colors
        bottomNavigation!!.accentColor = Color.parseColor("#318ff3")
        bottomNavigation!!.inactiveColor = Color.parseColor("#7d7d7d")

        // Set current item programmatically
        bottomNavigation!!.currentItem = 0

        // Customize notification background
        bottomNavigation!!.setNotificationBackgroundColor(Color.parseColor("#1F3E72"))

        // Set listener
        bottomNavigation!!.setOnTabSelectedListener { position, wasSelected ->
            when (position) {
                0 -> {
                    loadFragment(PatientHomeFragment())
                    true
                }
                1 -> {
                    // The tab labelled "Messaging" shows TipsFragment.
                    loadFragment(TipsFragment())
                    true
                }

                // Logout clears the Firebase session, opens login with CLEAR_TOP, then
                // unsubscribes from pushes, logs out LoginService, removes stored user data and
                // closes this screen.
                2 -> {
                    FirebaseAuth.getInstance().signOut()
                    // CLEAR_TOP only removes activities above an existing login instance in this
                    // task; if there is none, a new login screen is simply started.
                    val i = Intent(this, login::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(i)
                    SubscribeService.unSubscribeFromPushes(this)
                    LoginService.logout(this)
                    UsersUtils.removeUserData(this)
                    finish()
                    true
                }

                else -> false
            }
        }

        // The position listener is set but has an empty body.
        bottomNavigation!!.setOnNavigationPositionListener { y -> }

        // This is started only after signOut has already been called earlier in onCreate.
        startLoginService()
    }

        /**
         * Every switch after the first fragment is pushed onto the back stack, so Back returns
         * through previously shown fragments and, from the first one, leaves the screen.
         */
        private fun loadFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.frame_container, fragment)
        if (supportFragmentManager.findFragmentById(R.id.frame_container) != null) transaction.addToBackStack(null)
        transaction.commit()
    }

    private fun startLoginService() {
        // Without a stored QuickBlox user, the login service is not started.
        if (sharedPrefsHelper!!.hasQbUser()) {
            val qbUser = sharedPrefsHelper!!.qbUser
            LoginService.start(this, qbUser)
        }
    }

    override fun onResume() {
        super.onResume()
        // Reads the stored conversation_reason flag, defaulting to false, and passes it to
        // CallActivity.start as whether the call is incoming.
        var isIncomingCall = SharedPrefsHelper.getInstance().get("conversation_reason", false)
        // Resuming while CallService runs sends the user straight back to the call screen.
        if (isCallServiceRunning(CallService::class.java)) {
            Log.d("TAG", "CallService is running now")
            CallActivity.start(this, isIncomingCall)
        }
        clearAppNotifications()
    }

    private fun isCallServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Integer.MAX_VALUE asks for every running service. Matching uses the fully qualified
        // class name, so only that exact class counts. From Android 8 on, the list holds only this
        // app's own services, which still includes CallService.
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }
    private fun clearAppNotifications() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Removes every notification this app has posted, not only call notifications, each time
        // the screen resumes.
        notificationManager.cancelAll()
    }

}
