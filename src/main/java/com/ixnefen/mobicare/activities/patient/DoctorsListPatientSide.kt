/*
 * Lists doctors for a patient from a server call, filters the list as search text is typed, and
 * starts an audio or video call with a chosen doctor through QuickBlox. onCreate reads an optional
 * appointmentType extra, sets up the list and calls getDoctors. The Retrofit callback in
 * getDoctors builds the adapter, and the search box can only filter after that adapter exists. The
 * adapter calls back into onViewCallOptions, which either asks for permissions, starts a re-login,
 * or hands off to startCall. startCall creates the RTC session, sends a push to the doctor and
 * opens the call screen.
 */
package com.ixnefen.mobicare.activities.patient

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixnefen.mobicare.R
import com.ixnefen.mobicare.adapters.patientSideDoctorsListAdaptor
import com.ixnefen.mobicare.quickblox.activities.CallActivity
import com.ixnefen.mobicare.quickblox.activities.PermissionsActivity
import com.ixnefen.mobicare.quickblox.services.LoginService
import com.ixnefen.mobicare.quickblox.utils.CollectionsUtils
import com.ixnefen.mobicare.quickblox.utils.Consts
import com.ixnefen.mobicare.quickblox.utils.PermissionsChecker
import com.ixnefen.mobicare.quickblox.utils.PushNotificationSender
import com.ixnefen.mobicare.quickblox.utils.SharedPrefsHelper
import com.ixnefen.mobicare.quickblox.utils.ToastUtils
import com.ixnefen.mobicare.quickblox.utils.WebRtcSessionManager
import com.quickblox.chat.QBChatService
import com.quickblox.users.model.QBUser
import com.quickblox.videochat.webrtc.QBRTCClient
import com.quickblox.videochat.webrtc.QBRTCTypes
import com.ixnefen.mobicare.utils.RetroClient
import com.ixnefen.mobicare.utils.ServerResponse
import com.ixnefen.mobicare.utils.pojoitem_main
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Response

class  DoctorsListPatientSide : AppCompatActivity(), patientSideDoctorsListAdaptor.CallListner {

    var doctorAdaptor: patientSideDoctorsListAdaptor? = null
    /**
     * Passed unchanged to the adapter, and stays "2" unless the launching intent supplies another
     * value.
     */
    var appointmentType:String="2"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_doctors_list_patient_side)



        var intent=getIntent()

        if(intent!=null) {

            // Only a non-null extra replaces the default.
            if (intent.getStringExtra("appointmentType") != null) {
                appointmentType = intent.getStringExtra("appointmentType")!!
            }
        }

        var recycler_view=findViewById<RecyclerView>(R.id.recycler_view)

        recycler_view.setLayoutManager(LinearLayoutManager(this))



        getDoctors()


        findViewById<EditText>(R.id.searchview).addTextChangedListener(object : TextWatcher{
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Typing before the doctor list arrives does nothing, because doctorAdaptor is
                // still null.
                doctorAdaptor?.filter?.filter(s.toString())
            }

            override fun afterTextChanged(s: Editable) {


            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {


            }

        })

    }



    fun getDoctors(){

            RetroClient.getApiService(this).getDoctors_list_for_patient_search("1")
                .enqueue(object : retrofit2.Callback<ServerResponse> {
                    override fun onResponse(
                        call: Call<ServerResponse?>,
                        response: Response<ServerResponse?>
                    ) {

                        // An unsuccessful response leaves the list as it was.
                        if (response.isSuccessful) {

                            // A successful response is assumed to carry a body, and an empty
                            // datalist1 clears the list.
                            if (response.body()!!.datalist1.isEmpty()) {
                                findViewById<RecyclerView>(R.id.recycler_view).adapter = null
                            } else {
                                doctorAdaptor = patientSideDoctorsListAdaptor(
                                    this@DoctorsListPatientSide,
                                    response.body()!!.datalist1,
                                    appointmentType,
                                    this@DoctorsListPatientSide
                                )

                                findViewById<RecyclerView>(R.id.recycler_view).adapter =
                                    doctorAdaptor



                                // Scrolls back to the top after each new adapter is set.
                                findViewById<RecyclerView>(R.id.recycler_view).smoothScrollToPosition(
                                    0
                                )
                            }
                        }
                    }

                    override fun onFailure(call: Call<ServerResponse>, t: Throwable) {
                        if (t is SocketTimeoutException || t is UnknownHostException) {

                        }
                    }

                })


    }

    override fun onViewCallOptions(item: pojoitem_main?, calltype: String?) {
        val user = QBUser()
        // Maps the item's fields onto a QBUser. item7 must parse as an Int, or toInt throws
        // NumberFormatException.
        user.fullName = item!!.item10
        user.login = item.item8
        user.id = item.item7!!.toInt()
        user.password = item.item9
        if (QBChatService.getInstance().isLoggedIn) {
            // With any permission missing, only the permission screen opens and no call starts, so
            // the user has to choose the call again.
            if (PermissionsChecker(applicationContext).lacksPermissions(*Consts.PERMISSIONS)) {
                PermissionsActivity.startActivity(this, false, *Consts.PERMISSIONS)
            } else {
                // calltype "1" gives an audio call, and any other value, null included, gives a
                // video call.
                startCall(arrayListOf(user), calltype != "1")
            }
        } else {
            // When chat is not logged in, a re-login starts only if a user was saved, the wait
            // toast shows either way, and no call is placed.
            if (SharedPrefsHelper.getInstance().hasQbUser()) {
                LoginService.start(this, SharedPrefsHelper.getInstance().qbUser)
            }
            ToastUtils.shortToast(R.string.dlg_relogin_wait)
        }
    }

    private fun startCall(selectedUsers: ArrayList<QBUser>, isVideoCall: Boolean) {
        val currentUser = SharedPrefsHelper.getInstance().qbUser
        // Opponent ids are taken before the current user is inserted, so the caller is not among
        // the opponents.
        val opponentsList = CollectionsUtils.getIdsSelectedOpponents(selectedUsers)
        val conferenceType = if (isVideoCall) QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO
        else QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO
        val session = QBRTCClient.getInstance(applicationContext).createNewSessionWithOpponents(opponentsList, conferenceType)
        // Stored as the current session before CallActivity starts, so the call screen can use it.
        WebRtcSessionManager.getInstance(this).setCurrentSession(session)
        // Putting the caller first makes the ids and names lists start with them; for caller 10
        // and doctor 42, ids is "10,42".
        selectedUsers.add(0, currentUser)
        val ids = selectedUsers.joinToString(",") { it.id.toString() }
        // An empty full name falls back to the login.
        val names = selectedUsers.joinToString(",") { if (TextUtils.isEmpty(it.fullName)) it.login else it.fullName }
        PushNotificationSender.sendPushMessage(opponentsList, currentUser.fullName, session.sessionID, ids, names, isVideoCall)
        CallActivity.start(this, false)
    }


}
