/*
 * Receives Firebase Cloud Messaging pushes, saves each refreshed registration token to shared
 * preferences, and turns data pushes into a local notification. A message's data map is parsed as
 * JSON by onMessageReceived and passed to handleDataMessage. That method reads a nested "data"
 * object and hands its title, message and payload to sendMyNotification. sendMyNotification picks
 * the patient or doctor home page from the SessionManager user type and posts the notification on
 * channel "CH_ID". A notification-only push reaches handleNotification, which has an empty body,
 * so it shows nothing from here.
 */
package com.ixnefen.mobicare.noti.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.ixnefen.mobicare.R
import com.ixnefen.mobicare.activities.doctor.doctorshomepage
import com.ixnefen.mobicare.activities.patient.patienthomepage
import com.ixnefen.mobicare.utils.SessionManager

import org.json.JSONException
import org.json.JSONObject

class MyFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * Null until the first sendMyNotification call, which replaces it with a new SessionManager on
     * every call.
     */
    private var session: SessionManager? = null
    /**
     * The new token goes to the "mobicare" preferences under key "regId" through storeRegIdInPref.
     */
    override fun onNewToken(refreshedToken: String) {
        super.onNewToken(refreshedToken)
        Log.e(TAG, "My Token refreshed")
        storeRegIdInPref(refreshedToken)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.e(TAG, "From: " + remoteMessage.from)
        // The body is logged and passed to handleNotification, which does nothing with it.
        if (remoteMessage.notification != null) {
            Log.e(TAG, "Notification Body: " + remoteMessage.notification!!.body)
            handleNotification(remoteMessage.notification!!.body)
        }
        if (!remoteMessage.data.isEmpty()) {
            Log.e(TAG, "Data Payload: " + remoteMessage.data)
            try {
                // Parses the string form of the data map; any exception, including a parse
                // failure, is only logged, so that push shows no notification.
                val json = JSONObject(remoteMessage.data.toString())
                handleDataMessage(json)
            } catch (e: Exception) {
                Log.e(TAG, "Exception: " + e.message)
            }
        }
    }

    private fun handleNotification(message: String?) {}
    private fun handleDataMessage(json: JSONObject) {
        Log.e(TAG, "push json: $json")
        try {
            // Each getString or getJSONObject throws JSONException when its key is absent, so a
            // push missing "image" or "timestamp" is dropped even though only title, message and
            // payload are used after logging.
            val data = json.getJSONObject("data")
            val title = data.getString("title")
            val message = data.getString("message")
            val imageUrl = data.getString("image")
            val timestamp = data.getString("timestamp")
            val payload = data.getJSONObject("payload")
            Log.e(TAG, "title: " + title + " message: " + message + " payload: " +
                    payload + " imageUrl: " + imageUrl +
                    " timestamp: " + timestamp)
            sendMyNotification(message, title, payload)
        } catch (e: JSONException) {
            Log.e(TAG, "Json Exception: " + e.message)
        } catch (e: Exception) {
            Log.e(TAG, "Exception: " + e.message)
        }
    }

    private fun storeRegIdInPref(token: String) {
        val pref = applicationContext.getSharedPreferences("mobicare", Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putString("regId", token)
        // commit writes to disk synchronously; its boolean result is ignored.
        editor.commit()
    }

    /**
     * Throws JSONException when the payload has no "issueID"; handleDataMessage catches it, so no
     * notification is shown.
     */
    @Throws(JSONException::class)
    fun sendMyNotification(message: String?, title: String?, payload: JSONObject) {


        val issueID = payload.getString("issueID")




        session = SessionManager(applicationContext)


        val intent: Intent

        // A user type of exactly "0" opens the patient home page and any other value opens the
        // doctor home page; both get the issue id as extra "notidata".
        intent = if (session!!.usertype() == "0"){
            Intent(this, patienthomepage::class.java)
                .putExtra("notidata",issueID)
        }else{
            Intent(this, doctorshomepage::class.java)
                .putExtra("notidata",issueID)
        }
        // CLEAR_TOP removes activities above an existing instance of the target activity and
        // brings that instance to the front, instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 with FLAG_ONE_SHOT means the intent can be sent once; FLAG_UPDATE_CURRENT
        // puts this push's issue id into one still unsent from an earlier push.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The URI points at the raw audio_noti resource by its numeric id in this package;
        // Uri.parse returns a non-null Uri for this string, so the null check below does not skip
        // the channel setup.
        val soundUri: Uri? = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + applicationContext.packageName + "/" + R.raw.audio_noti)
        // The builder's channel id must match the "CH_ID" channel created below; from Android 8
        // the channel's sound and importance apply, and the builder's sound and defaults matter
        // only on older versions.
        var mBuilder = NotificationCompat.Builder(this, "CH_ID")
            .setSmallIcon(R.drawable.ic_launch_noti)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setSound(soundUri)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setContentIntent(pendingIntent)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created on every push; once a channel with this id exists, the system
        // keeps its original sound and importance, so changing them here does not affect installed
        // apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && soundUri != null) {
            // Changing Default mode of notification
            mBuilder.setDefaults(Notification.DEFAULT_VIBRATE)

            // Creating an Audio Attribute
            val attrib = AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_ALARM)
                .build()

            // Creating Channel
            val NOTIFICATION_CHANNEL_ID = "CH_ID"
            val notificationChannel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "MobiCare_Audio", NotificationManager.IMPORTANCE_HIGH
            )
            notificationChannel.setSound(soundUri, attrib)
            notificationManager.createNotificationChannel(notificationChannel)
        }
        // Notification id 0 is fixed, so each new push replaces the previous notification rather
        // than adding another.
        notificationManager.notify(0, mBuilder.build())
    }

    companion object {
        private const val TAG = "MyFirebaseMessagingService"
    }


}
