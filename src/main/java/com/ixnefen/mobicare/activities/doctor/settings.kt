/*
 * Runs a doctor's settings screen where each row opens a dialog or another screen. The profile,
 * password, account-type and balance dialogs are built on demand and send their data to the
 * backend through RetroClient as strings joined by "?::?". getProfile fills the cached profile
 * fields that the profile dialog reads later. A profile picture picked in the dialog comes back
 * through onActivityResult and is uploaded to Firebase Storage under the user's uid. A password
 * change updates the backend, then Firebase Auth, and puts the old backend password back if the
 * Firebase step fails.
 */
package com.ixnefen.mobicare.activities.doctor

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.InsetDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.quickblox.messages.services.SubscribeService
import com.squareup.picasso.Picasso
import com.ixnefen.mobicare.App
import com.ixnefen.mobicare.R
import com.ixnefen.mobicare.activities.auth.login
import com.ixnefen.mobicare.quickblox.services.LoginService
import com.ixnefen.mobicare.quickblox.util.QBResRequestExecutor
import com.ixnefen.mobicare.quickblox.utils.UsersUtils
import com.ixnefen.mobicare.utils.Banner
import com.ixnefen.mobicare.utils.RetroClient
import com.ixnefen.mobicare.utils.ServerResponse
import com.ixnefen.mobicare.utils.SessionManager

import de.hdodenhof.circleimageview.CircleImageView

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Keeps one alertDialog slot that every dialog method overwrites, so each OK handler dismisses
 * whichever dialog was created last.
 */
class settings : AppCompatActivity() {
    /**
     * The root container view, used as the anchor for every Banner and passed into the dialog
     * builders.
     */
    var view: View? = null
    /**
     * Set when a dialog is created and read by the OK handlers and by the save callback in
     * profile.
     */
    var alertDialog: AlertDialog? = null
    /**
     * Account-type choice written by the radio listeners in account(), either "1", "2" or "3",
     * with the facility text appended on OK for "2" and "3". It stays set between dialogs and
     * starts empty.
     */
    var option = ""
    /**
     * fname, phn1, phn2 and bio are filled only by a successful getProfile response and stay null
     * until then.
     */
    var fname: String? = null
    var phn1: String? = null
    var phn2: String? = null
    var bio: String? = null
    /**
     * New password typed in the password dialog, read later by ChangePassword when it updates
     * Firebase Auth.
     */
    var passcode: String? = null
    /**
     * Content Uri of the picked image, set in onActivityResult and uploaded by sendUserData.
     */
    var imagePath: Uri? = null
    /**
     * Assigned only after a successful password change, just before signOut is called on it.
     */
    protected var requestExecutor: QBResRequestExecutor? = null
    private var session: SessionManager? = null
    /**
     * Assigned only when the profile dialog is built, and the picture picker is reachable only
     * from that dialog, so the dialog exists before onActivityResult uses this view.
     */
    private var profileImageView: CircleImageView? = null
    private var databaseReference: DatabaseReference? = null
    private var firebaseAuth: FirebaseAuth? = null
    private var firebaseStorage: FirebaseStorage? = null
    private var storageReference: StorageReference? = null
    /**
     * Inflates the layout, starts the profile fetch and wires every settings row to its handler.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        view = findViewById(R.id.container)
        session = SessionManager(this)
        // Started early so the cached profile fields are usually filled before the user opens the
        // profile dialog. It uses only session, which is already set at this point.
        getProfile(this, view)
        findViewById<View>(R.id.back)!!.setOnClickListener {
            onBackPressed()
            finish()
        }
        findViewById<View>(R.id.profile)!!.setOnClickListener { profile(view!!) }
        findViewById<View>(R.id.password)!!.setOnClickListener { password(view!!) }
        findViewById<View>(R.id.accountbalance)!!.setOnClickListener {
            accountBalance(view!!)
        }
        findViewById<View>(R.id.paymethods)!!.setOnClickListener {
            startActivity(Intent(this@settings, paymentmethods::class.java))
        }
        findViewById<View>(R.id.transactions)!!.setOnClickListener {
            startActivity(Intent(this@settings, transactions::class.java))
        }
        findViewById<View>(R.id.facility)!!.setOnClickListener {
            // Passes direction "4" for the facility row. Both non-setup branches in
            // checkAccounttype show the same banner text.
            checkAccounttype(this@settings, "4")
        }
        findViewById<View>(R.id.accounttype)!!.setOnClickListener { account(view!!) }
        // The Firebase fields are set after the listeners, but the listeners only fire on clicks,
        // which come after onCreate returns.
        firebaseAuth =
            FirebaseAuth.getInstance()
        databaseReference = FirebaseDatabase.getInstance().reference
        firebaseStorage = FirebaseStorage.getInstance()
        storageReference = firebaseStorage!!.reference
    }

    /**
     * Handles only the image chooser started from the profile dialog, matched by PICK_IMAGE and
     * RESULT_OK. Any other result goes straight to the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK) {
            if (data!!.data != null) {
                // Stored in a field because sendUserData reads the Uri from imagePath rather than
                // taking it as a parameter.
                imagePath = data.data
                try {
                    // The decoded bitmap is shown as a preview at once, before the upload has
                    // finished.
                    val bitmap =
                        MediaStore.Images.Media.getBitmap(contentResolver, imagePath)
                    profileImageView!!.setImageBitmap(bitmap)
                    sendUserData()
                } catch (e: IOException) {
                    // If decoding fails, the preview stays as it was and no upload is started.
                    e.printStackTrace()
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Uploads imagePath to Storage at <uid>/Images/Profile Pic and reports the outcome only as a
     * short Toast.
     */
    private fun sendUserData() {
        val firebaseDatabase = FirebaseDatabase.getInstance()
        val reference = firebaseDatabase.getReference(firebaseAuth!!.uid!!)
        val storageReference = storageReference!!.child(firebaseAuth!!.uid!!)
            .child("Images").child("Profile Pic")
        // Each upload writes to the same fixed path, so a new picture replaces the stored one.
        // That path is also where profile() loads the picture from.
        storageReference.putFile(imagePath!!)
            .addOnFailureListener { // notify when uploading fails
                Toast.makeText(this@settings, "Error: Uploading profile picture", Toast.LENGTH_SHORT)
                    .show()
            }
            .addOnSuccessListener { // showing uploaded if it is a success
                Toast.makeText(this@settings, "Profile picture uploaded", Toast.LENGTH_SHORT).show()
            }
    }

    /**
     * Builds the profile dialog, fills it from the cached fields, loads the stored picture and
     * saves the edited values to the backend.
     */
    private fun profile(view: View) {
        val viewGroup = view.findViewById<ViewGroup>(android.R.id.content)
        val dialogView =
            LayoutInflater.from(this@settings).inflate(R.layout.dialog_profile, viewGroup, false)
        val okButton = dialogView.findViewById<MaterialButton>(R.id.item6)
        val picture = dialogView.findViewById<MaterialButton>(R.id.changepic)
        val fullname = dialogView.findViewById<EditText>(R.id.full_name)
        val phone = dialogView.findViewById<EditText>(R.id.phone)
        val phone2 = dialogView.findViewById<EditText>(R.id.phone2)
        profileImageView = dialogView.findViewById(R.id.profilepic)
        // The bio is kept as up to three parts joined by "|". For example, "Cardiology|10
        // years|Lagos" gives three parts. A null bio becomes "", which splits to one empty part.
        val bio = bio.orEmpty().split(Regex("\\|")).toTypedArray()
        fullname.setText(fname)
        // Only sizes 1 to 3 fill fields. A bio with four or more parts leaves all three bio fields
        // as the layout sets them.
        if (bio.size == 1) {
            dialogView.findViewById<TextInputEditText>(R.id.bio1).setText(bio[0])
        }
        if (bio.size == 2) {
            dialogView.findViewById<TextInputEditText>(R.id.bio1).setText(bio[0])
            dialogView.findViewById<TextInputEditText>(R.id.bio2).setText(bio[1])
        }
        if (bio.size == 3) {
            dialogView.findViewById<TextInputEditText>(R.id.bio1).setText(bio[0])
            dialogView.findViewById<TextInputEditText>(R.id.bio2).setText(bio[1])
            dialogView.findViewById<TextInputEditText>(R.id.bio3).setText(bio[2])
        }
        phone.setText(phn1)
        phone2.setText(phn2)
        // Loads the picture asynchronously from the same Storage path that sendUserData writes. If
        // no picture exists, the success listener never runs and the view keeps its layout image.
        storageReference!!.child(firebaseAuth!!.uid!!).child("Images")
            .child("Profile Pic").downloadUrl.addOnSuccessListener { uri ->
                Picasso.get().load(uri).fit().centerInside()
                    .into(profileImageView)
            }
        picture.setOnClickListener { v: View? ->
            val intent = Intent()
            intent.type = "image/*"
            intent.action = Intent.ACTION_GET_CONTENT
            // PICK_IMAGE is the request code that onActivityResult matches to recognise this
            // chooser's result.
            startActivityForResult(Intent.createChooser(intent, "Select Image."), PICK_IMAGE)
        }
        okButton.setOnClickListener { v: View? ->
            val bio1 = dialogView.findViewById<TextInputEditText>(R.id.bio1).text
            val bio2 = dialogView.findViewById<TextInputEditText>(R.id.bio2).text
            val bio3 = dialogView.findViewById<TextInputEditText>(R.id.bio3).text
            // The three bios are rejoined with "|" so getProfile can split them again. Empty
            // fields give empty parts, for example "a||" when only the first bio is filled.
            val code = "$bio1|$bio2|$bio3"
            println("++++++$code")
            val service = RetroClient.getApiService(applicationContext)
            val userId = session!!.usermainid()
            val full_name = fullname.text
            val phone1 = phone.text
            // With userId 7, name Ann, bios a, b, c and phones 111 and 222, the request string is
            // "7?::?Ann?::?a|b|c?::?111?::?222".
            val phone_2 = phone2.text
            // the profile fields are sent as one string joined by "?::?"
            service.saveprofile("$userId?::?$full_name?::?$code?::?$phone1?::?$phone_2")
                .enqueue(object : Callback<ServerResponse?> {
                    override fun onResponse(
                        call: Call<ServerResponse?>,
                        response: Response<ServerResponse?>
                    ) {
                        // Only a "success" result closes the dialog and fetches the profile again,
                        // so the cached fields match what was saved. Any other result leaves the
                        // dialog open with no message.
                        if (response.isSuccessful) {
                            if (response.body()!!.result == "success") {
                                alertDialog!!.dismiss()
                                getProfile(this@settings, view)
                            }
                        }
                    }

                    // Only timeouts and unknown-host errors show a banner. Any other failure is
                    // silent.
                    override fun onFailure(call: Call<ServerResponse?>, t: Throwable) {
                        if (t is SocketTimeoutException) {
                            Banner.make(view, this@settings, Banner.INFO, "Connectivity Failure", Banner.TOP).show()
                        } else if (t is UnknownHostException) {
                            Banner.make(view, this@settings, Banner.INFO, "No Network Connection", Banner.TOP).show()
                        }
                    }
                })
        }
        val builder = AlertDialog.Builder(this@settings)
        builder.setView(dialogView)
        alertDialog = builder.create()
        // transparent, inset background for the dialog
        val colorDrawable = ColorDrawable(Color.TRANSPARENT)
        val insetDrawable = InsetDrawable(colorDrawable, 20)
        alertDialog!!.window!!.setBackgroundDrawable(insetDrawable)
        alertDialog!!.show()
    }

    /**
     * Asks the backend for the account's type and either opens myfacilities or shows a banner
     * about the account's state.
     */
    fun checkAccounttype(activity: Activity?, direction: String) {
        val apiService = RetroClient.getApiService(activity)
        apiService.checkaccount(session!!.userid())
            .enqueue(object : Callback<ServerResponse?> {
                override fun onResponse(
                    call: Call<ServerResponse?>, response: Response<ServerResponse?>
                ) {
                    if (response.isSuccessful) {
                        val serverResponse = response.body()
                        // Nothing happens unless register is "success". In that case the response
                        // code is stored in the session before result is checked.
                        if (serverResponse!!.register == "success") {
                            session!!.freelancingschedulecheckstatus(serverResponse.code)
                            // Results "1" to "3" open myfacilities with the result as the "type"
                            // extra. "0" means setup is not finished, "4" under validation, "5"
                            // needs reactivation and "6" deactivated. Any other value shows the
                            // banner that the feature is not needed.
                            if (serverResponse.result == "1" || serverResponse.result == "2" || serverResponse.result == "3") {
                                startActivity(
                                    Intent(
                                        this@settings,
                                        myfacilities::class.java
                                    ).putExtra("type", serverResponse.result)
                                )
                            } else if (serverResponse.result == "0") {
                                if (direction == "4") {
                                    Banner.make(view, activity, Banner.SUCCESS, "Please, Go to Settings Under Account Type To Complete Setup", Banner.TOP, 3000).show()
                                } else {
                                    Banner.make(view, activity, Banner.SUCCESS, "Please, Go to Settings Under Account Type To Complete Setup", Banner.TOP, 3000).show()
                                }
                            } else if (serverResponse.result == "4") {
                                Banner.make(view, activity, Banner.SUCCESS, "Your Account Is Under Validation", Banner.TOP, 3000).show()
                            } else if (serverResponse.result == "5") {
                                Banner.make(view, activity, Banner.SUCCESS, "Please, Reactivate Your Account", Banner.TOP).show()
                            } else if (serverResponse.result == "6") {
                                Banner.make(view, activity, Banner.SUCCESS, "Your Account Has Been Deactivated, Please Contact MobiCare For More Information.", Banner.TOP, 3000).show()
                            } else {
                                Banner.make(view, activity, Banner.SUCCESS, "Your Account Does not Require This Feature", Banner.TOP, 3000).show()
                            }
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

    /**
     * Builds the account-type dialog. The chosen radio and the facility text become the payload
     * for setAccount.
     */
    private fun account(view: View) {
        val viewGroup = view.findViewById<ViewGroup>(android.R.id.content)
        val dialogView =
            LayoutInflater.from(this@settings).inflate(R.layout.dialog_account, viewGroup, false)
        val okButton = dialogView.findViewById<MaterialButton>(R.id.item6)
        val radio1 = dialogView.findViewById<RadioButton>(R.id.radio1)
        val radio2 = dialogView.findViewById<RadioButton>(R.id.radio2)
        val radio3 = dialogView.findViewById<RadioButton>(R.id.radio3)
        val facility = dialogView.findViewById<EditText>(R.id.full_name)
        // Option 1 hides the affiliate section. Options 2 and 3 show it, because those choices
        // also send the facility name typed in the full_name field.
        radio1.setOnClickListener { v: View? ->
            if (radio1.isChecked) {
                dialogView.findViewById<View>(R.id.affiliate).visibility = View.GONE
                option = "1"
            }
        }
        radio2.setOnClickListener { v: View? ->
            if (radio2.isChecked) {
                dialogView.findViewById<View>(R.id.affiliate).visibility = View.VISIBLE
                option = "2"
            }
        }
        radio3.setOnClickListener { v: View? ->
            if (radio3.isChecked) {
                dialogView.findViewById<View>(R.id.affiliate).visibility = View.VISIBLE
                option = "3"
            }
        }
        okButton.setOnClickListener { v: View? ->
            alertDialog!!.dismiss()
            val uid = session!!.userid()
            // For uid 42 with option 2 and facility "City Clinic", setAccount receives
            // "42?::?2?::?City Clinic". With option 1 it receives "42?::?1".
            if (option == "2" || option == "3") {
                option += "?::?" + facility.text
            }
            setAccount(this@settings, "$uid?::?$option", view)
        }
        val builder = AlertDialog.Builder(this@settings)
        builder.setView(dialogView)
        alertDialog = builder.create()
        // transparent, inset background for the dialog
        val colorDrawable = ColorDrawable(Color.TRANSPARENT)
        val insetDrawable = InsetDrawable(colorDrawable, 20)
        alertDialog!!.window!!.setBackgroundDrawable(insetDrawable)
        alertDialog!!.show()
    }

    /**
     * Shows a dialog with the balance fetched from the backend. The dialog appears at once and the
     * balance text is filled in whenever the response arrives.
     */
    private fun accountBalance(view: View) {
        val viewGroup = view.findViewById<ViewGroup>(android.R.id.content)
        val dialogView =
            LayoutInflater.from(this@settings).inflate(
                R.layout.dialog_account_balance,
                viewGroup,
                false
            )
        val okButton = dialogView.findViewById<MaterialButton>(R.id.item6)
        val balance = dialogView.findViewById<TextView>(R.id.balance)
        val service = RetroClient.getApiService(this@settings)
        service.checkbalance(session!!.userid()).enqueue(object : Callback<ServerResponse?> {
            override fun onResponse(
                call: Call<ServerResponse?>, response: Response<ServerResponse?>
            ) {
                if (response.isSuccessful) {
                    // If the result is not "success", the balance keeps the layout's default text.
                    if (response.body()!!.result == "success") {
                        balance.text = response.body()!!.balance
                    }
                }
            }

            override fun onFailure(call: Call<ServerResponse?>, t: Throwable) {
                if (t is SocketTimeoutException) {
                    Banner.make(view, this@settings, Banner.INFO, "Connectivity Failure", Banner.TOP).show()
                } else if (t is UnknownHostException) {
                    Banner.make(view, this@settings, Banner.INFO, "No Network Connection", Banner.TOP).show()
                }
            }
        })
        // The OK button only closes the dialog and sends nothing.
        okButton.setOnClickListener { v: View? -> alertDialog!!.dismiss() }
        val builder = AlertDialog.Builder(this@settings)
        builder.setView(dialogView)
        alertDialog = builder.create()
        // transparent, inset background for the dialog
        val colorDrawable = ColorDrawable(Color.TRANSPARENT)
        val insetDrawable = InsetDrawable(colorDrawable, 20)
        alertDialog!!.window!!.setBackgroundDrawable(insetDrawable)
        alertDialog!!.show()
    }

    /**
     * Builds the password dialog. On OK, the new password goes both into passcode and into the
     * payload for ChangePassword.
     */
    private fun password(view: View) {
        val viewGroup = view.findViewById<ViewGroup>(android.R.id.content)
        val dialogView =
            LayoutInflater.from(this@settings).inflate(R.layout.dialog_pass, viewGroup, false)
        val okButton = dialogView.findViewById<MaterialButton>(R.id.item6)
        val newPassword = dialogView.findViewById<EditText>(R.id.full_name)
        okButton.setOnClickListener { v: View? ->
            alertDialog!!.dismiss()
            // Must be set before ChangePassword runs, because its Firebase step reads passcode
            // rather than the payload.
            passcode = newPassword.text.toString()
            // For uid 42 and password "abc123", the payload is "42?::?abc123".
            ChangePassword(this@settings, session!!.userid() + "?::?" + newPassword.text, view)
        }
        val builder = AlertDialog.Builder(this@settings)
        builder.setView(dialogView)
        alertDialog = builder.create()
        // transparent, inset background for the dialog
        val colorDrawable = ColorDrawable(Color.TRANSPARENT)
        val insetDrawable = InsetDrawable(colorDrawable, 20)
        alertDialog!!.window!!.setBackgroundDrawable(insetDrawable)
        alertDialog!!.show()
    }

    /**
     * Sends the account-type payload built in account(). Only a register value of "success" gives
     * feedback, and other results are silent.
     */
    fun setAccount(activity: Activity?, data: String?, view: View?) {
        val apiService = RetroClient.getApiService(activity)
        apiService.setaccount(data)
            .enqueue(object : Callback<ServerResponse?> {
                override fun onResponse(
                    call: Call<ServerResponse?>,
                    response: Response<ServerResponse?>
                ) {
                    if (response.isSuccessful) {
                        val serverResponse = response.body()
                        if (serverResponse!!.register == "success") {
                            Banner.make(
                                view,
                                activity,
                                Banner.SUCCESS,
                                "Account Has Been Successfully Setup.",
                                Banner.TOP,
                                4000
                            ).show()
                        }
                    }
                }

                override fun onFailure(call: Call<ServerResponse?>, t: Throwable) {
                    if (t is SocketTimeoutException) {
                        Banner.make(view, activity, Banner.INFO, "Connectivity Failure",
                            Banner.TOP).show()
                    } else if (t is UnknownHostException) {
                        Banner.make(view, activity, Banner.INFO, "No Network Connection",
                            Banner.TOP).show()
                    }
                }
            })
    }

    /**
     * Changes the password on the backend first and then in Firebase Auth. If a Firebase step
     * fails, the old password is sent back to the backend, so both systems stay on the same
     * password.
     */
    fun ChangePassword(activity: Activity?, data: String?, view: View?) {
        // keyUserPass holds the current, old password. It is used both to re-authenticate with
        // Firebase and to roll back the backend.
        val mPrefs = SessionManager(applicationContext)
        val firebaseUser = FirebaseAuth.getInstance().currentUser
        val email = firebaseUser!!.email
        val credential =
            EmailAuthProvider.getCredential(email!!, mPrefs.keyUserPass)
        val apiService = RetroClient.getApiService(activity)
        // Puts the old password back on the server when the sign-in account keeps it
        val restore = {
            apiService.changepassword(session!!.userid() + "?::?" + mPrefs.keyUserPass)
                .enqueue(object : Callback<ServerResponse?> {
                    // The rollback's result is ignored both ways, so a failed restore is never
                    // reported to the user.
                    override fun onResponse(call: Call<ServerResponse?>, response: Response<ServerResponse?>) {}
                    override fun onFailure(call: Call<ServerResponse?>, t: Throwable) {}
                })
        }
        apiService.changepassword(data)
            .enqueue(object : Callback<ServerResponse?> {
                override fun onResponse(
                    call: Call<ServerResponse?>,
                    response: Response<ServerResponse?>
                ) {
                    if (response.isSuccessful) {
                        val serverResponse = response.body()
                        // This endpoint reports success through the login field rather than result
                        // or register. If it is not "success", nothing changes in Firebase.
                        if (serverResponse!!.login == "success") {
                            firebaseUser.reauthenticate(credential)
                                .addOnCompleteListener { task ->
                                    if (task.isSuccessful) {
                                        firebaseUser.updatePassword(passcode!!)
                                            .addOnCompleteListener { task1 ->
                                                if (!task1.isSuccessful) {
                                                    // The backend already holds the new password at this
                                                    // point, so it is rolled back to keyUserPass to
                                                    // match Firebase.
                                                    restore()
                                                    Banner.make(view, activity, Banner.SUCCESS, "Something went wrong. Please try again later", Banner.TOP, 4000).show()
                                                } else {
                                                    Banner.make(view, activity, Banner.SUCCESS, "Password Successfully Modified", Banner.TOP, 4000).show()
                                                    // After a successful change the user must sign in
                                                    // again: this opens the login screen with CLEAR_TOP
                                                    // and then clears push subscriptions, the login
                                                    // service, stored user data and the QuickBlox
                                                    // session.
                                                    startActivity(
                                                        Intent(
                                                            this@settings,
                                                            login::class.java
                                                        )
                                                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                                    )
                                                    SubscribeService.unSubscribeFromPushes(this@settings)
                                                    LoginService.logout(this@settings)
                                                    UsersUtils.removeUserData(this@settings)
                                                    requestExecutor = App.getInstance().qbResRequestExecutor
                                                    requestExecutor!!.signOut()
                                                }
                                            }
                                    } else {
                                        // Re-authentication failed, so Firebase still has the old
                                        // password and the backend change is undone.
                                        restore()
                                        Banner.make(view, activity, Banner.SUCCESS, "Authentication Failed", Banner.TOP,4000).show()
                                    }
                                }
                        }
                    }
                }

                override fun onFailure(call: Call<ServerResponse?>, t: Throwable) {
                    if (t is SocketTimeoutException) {
                        Banner.make(view, activity, Banner.INFO, "Connectivity Failure",
                            Banner.TOP).show()
                    } else if (t is UnknownHostException) {
                        Banner.make(view, activity, Banner.INFO, "No Network Connection",
                            Banner.TOP).show()
                    }
                }
            })
    }

    /**
     * Fetches the profile and caches it in fname, bio, phn1 and phn2. It is called from onCreate
     * and again after each successful profile save.
     */
    fun getProfile(activity: Activity?, view: View?) {
        val apiService = RetroClient.getApiService(activity)
        apiService.getProfile(session!!.userid())
            .enqueue(object : Callback<ServerResponse?> {
                override fun onResponse(
                    call: Call<ServerResponse?>, response: Response<ServerResponse?>
                ) {
                    if (response.isSuccessful) {
                        val serverResponse = response.body()
                        // On any result other than "success", the previously cached values are
                        // kept as they were.
                        if (serverResponse!!.result == "success") {
                            fname = serverResponse.fullname
                            bio = serverResponse.code
                            phn1 = serverResponse.phone1
                            phn2 = serverResponse.phone2
                        }
                    }
                }

                override fun onFailure(call: Call<ServerResponse?>, t: Throwable) {
                    if (t is SocketTimeoutException) {
                        Banner.make(view, activity, Banner.INFO, "Connectivity Failure",
                            Banner.TOP).show()
                    } else if (t is UnknownHostException) {
                        Banner.make(view, activity, Banner.INFO, "No Network Connection",
                            Banner.TOP).show()
                    }
                }
            })
    }

    companion object {
        /**
         * Request code that links the chooser started in profile() to its result in
         * onActivityResult.
         */
        private const val PICK_IMAGE = 123
    }
}
