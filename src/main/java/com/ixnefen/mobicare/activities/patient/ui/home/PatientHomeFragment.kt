/*
 * Drives the patient home screen: it greets the signed-in user with a username read live from the
 * "Users" node of the Realtime Database, and sends taps on its tiles and popup menu to other
 * screens or to dialogs. Each dialog is built the same way and stored in the shared alertDialog
 * field, so the close and submit buttons dismiss whichever dialog was created last. The account
 * dialog joins two flows. Picking an image sets imagePath, then onActivityResult shows it in
 * profileImageView and uploads it to Firebase Storage. Submitting a password updates it on the
 * app's server, then re-authenticates with Firebase using the stored old password and updates it
 * there, sending the old password back to the server if Firebase fails.
 */
package com.ixnefen.mobicare.activities.patient.ui.home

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
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.quickblox.messages.services.SubscribeService
import com.squareup.picasso.Picasso
import com.ixnefen.mobicare.App
import com.ixnefen.mobicare.R
import com.ixnefen.mobicare.activities.auth.login
import com.ixnefen.mobicare.activities.patient.DoctorsListPatientSide
import com.ixnefen.mobicare.activities.patient.PatientsSpecialistCategories
import com.ixnefen.mobicare.activities.patient.insuranceList
import com.ixnefen.mobicare.activities.patient.myAppointments
import com.ixnefen.mobicare.activities.patient.mydoctors
import com.ixnefen.mobicare.fchat.Model.User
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

class PatientHomeFragment: Fragment() {

    /**
     * Obtained in onCreateView; its text is observed with an empty observer, so nothing on screen
     * depends on it.
     */
    private var homeViewModel: ProfileViewModel? = null
    var firebaseUser: FirebaseUser? = null
    var reference: DatabaseReference? = null
    var alertDialog: AlertDialog? = null
    /**
     * New password typed in the account dialog; it is set just before ChangePassword runs and is
     * read later, inside the Firebase callbacks.
     */
    var passcode: String? = null
    /**
     * Filled from the App instance only after a successful password change, then used to sign out.
     */
    protected var requestExecutor: QBResRequestExecutor? = null
    private var firebaseAuth: FirebaseAuth? = null
    private var databaseReference: DatabaseReference? = null
    private var firebaseStorage: FirebaseStorage? = null
    private var storageReference: StorageReference? = null
    /**
     * Content URI returned by the image picker; sendUserData uploads whatever this holds, so it
     * must be set before that call.
     */
    var imagePath: Uri? = null
    /**
     * Request code that pairs the startActivityForResult call in password() with the check in
     * onActivityResult.
     */
    private val PICKIMAGE = 123
    /**
     * Belongs to the account dialog and stays null until password() runs; onActivityResult
     * dereferences it, so a picked image can only be shown after that dialog has been opened.
     */
    private var profileImageView: CircleImageView? = null

    private var session: SessionManager? = null



    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View {
        homeViewModel = ViewModelProviders.of(this).get(ProfileViewModel::class.java)
        val root = inflater.inflate(R.layout.fragment_home, container, false)
        val popupMenuButton: View = root.findViewById(R.id.popmenu)


        // Kept for password(), which reads usermainid from it to build the server payload.
        session = SessionManager(activity)


        val hello: TextView? = root.findViewById(R.id.title)

        firebaseUser = FirebaseAuth.getInstance().currentUser
        // Requires a signed-in Firebase user; the !! throws if currentUser is null.
        reference = FirebaseDatabase.getInstance().getReference("Users").child(firebaseUser!!.uid)
        println("++++++++++++++++++++++++++++++++++++")
        // A value listener fires once with the current data and again on every change, so the
        // greeting follows later username edits.
        reference!!.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                println("++++++++++++++++++++++++++++++++++++" + dataSnapshot)
                val user: User? = dataSnapshot.getValue(User::class.java)

                // A missing node gives a null user, and the greeting keeps its layout text.
                user?.let { hello!!.text = "Hello " + it.username }
            }

            // Read errors are ignored, which also leaves the layout text in place.
            override fun onCancelled(databaseError: DatabaseError) {}
        })


        homeViewModel!!.text.observe(viewLifecycleOwner, {
        })



        popupMenuButton.setOnClickListener {
            onPopupButtonClick(it)
        }

        root.findViewById<View>(R.id.bookappointment).setOnClickListener {
            getDoctorMethodDialog()
        }

        root.findViewById<View>(R.id.myappointments).setOnClickListener {
            startActivity(Intent(activity, myAppointments::class.java))
        }

        root.findViewById<View>(R.id.mydoctors).setOnClickListener {
            startActivity(Intent(activity, mydoctors::class.java))
        }

        root.findViewById<View>(R.id.myinsurance).setOnClickListener {
            startActivity(Intent(activity, insuranceList::class.java))
        }

        // These references are set last, but the dialog and upload code only runs from later
        // clicks, by which point they are filled.
        firebaseAuth = FirebaseAuth.getInstance()
        databaseReference = FirebaseDatabase.getInstance().reference
        firebaseStorage = FirebaseStorage.getInstance()
        storageReference = firebaseStorage!!.reference


        return root
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only image-picker results with RESULT_OK are handled; a cancelled pick leaves imagePath
        // and the preview unchanged.
        if (requestCode == PICKIMAGE && resultCode == Activity.RESULT_OK) {
            if (data!!.data != null) {
                imagePath = data.data
                try {
                    // Decodes the whole image for the preview; if this throws IOException, the
                    // catch also skips the upload because sendUserData comes after it.
                    val bitmap = MediaStore.Images.Media.getBitmap(requireActivity().contentResolver, imagePath)
                    profileImageView!!.setImageBitmap(bitmap)
                    sendUserData()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        // Called for every result so other request codes still reach the base class.
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Uploads imagePath to <uid>/Images/Profile Pic in Storage. This is the same path whose
     * download URL password() loads, so the next time the dialog opens it shows the new picture.
     */
    private fun sendUserData() {
        val firebaseDatabase = FirebaseDatabase.getInstance()
        val databaseReference = firebaseDatabase.getReference(firebaseAuth!!.uid!!)
        val filepath = storageReference!!.child(firebaseAuth!!.uid!!).child("Images").child("Profile Pic")
        filepath.putFile(imagePath!!).addOnFailureListener {
            Toast.makeText(activity, "Error: Uploading profile picture", Toast.LENGTH_SHORT).show()
        }.addOnSuccessListener {
            Toast.makeText(activity, "Profile picture uploaded", Toast.LENGTH_SHORT).show()
        }
    }

    private fun addPop() {
        val viewGroup = requireView().findViewById<ViewGroup>(android.R.id.content)
        // Inflated with attachToRoot false, so the view is hosted only by the dialog built below.
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_pop1,viewGroup, false)
        val builder = AlertDialog.Builder(requireActivity())
        builder.setView(dialogView)



        // Dismisses through the shared field, which holds this dialog once builder.create() below
        // has run.
        dialogView.findViewById<View>(R.id.more).setOnClickListener {
            alertDialog!!.dismiss()
        }


        alertDialog = builder.create()
        // Sets a transparent window background inset by 20 pixels on every side, so only the
        // custom layout is drawn, with a margin around it.
        val inset = InsetDrawable(ColorDrawable(Color.TRANSPARENT),20)
        alertDialog!!.window!!.setBackgroundDrawable(inset)
        alertDialog!!.show()
    }

    private fun getDoctorMethodDialog() {
        val viewGroup = requireView().findViewById<ViewGroup>(android.R.id.content)
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_get_doctor_method,viewGroup, false)
        val builder = AlertDialog.Builder(requireActivity())
        builder.setView(dialogView)



        dialogView.findViewById<ImageView>(R.id.close).setOnClickListener {
            alertDialog!!.dismiss()
        }

        // Opens the doctor list. The chooser dialog is not dismissed, so it is still there when
        // the user returns.
        dialogView.findViewById<LinearLayout>(R.id.bydoctor).setOnClickListener {
            startActivity(Intent(activity, DoctorsListPatientSide::class.java))
        }

        // Opens the specialist categories screen, again leaving the chooser open.
        dialogView.findViewById<LinearLayout>(R.id.byfacility).setOnClickListener {
            startActivity(Intent(activity, PatientsSpecialistCategories::class.java))
        }


        alertDialog = builder.create()
        val inset = InsetDrawable(ColorDrawable(Color.TRANSPARENT),20)
        alertDialog!!.window!!.setBackgroundDrawable(inset)
        alertDialog!!.show()
    }



    /**
     * Here data is the server payload built by password() as id + "?::?" + new password. The steps
     * run in a fixed order: the server replies with login "success", Firebase re-authenticates
     * with the old password, then Firebase takes passcode. A non-2xx reply or any other login
     * value ends the flow without a banner.
     */
    fun ChangePassword(context: Activity?, data: String?, view: View?) {
        val manager = SessionManager(activity)
        val currentUser = FirebaseAuth.getInstance().currentUser
        // Built from the old password stored in SessionManager before any call. Firebase can
        // refuse updatePassword unless the user has signed in recently, which is why
        // re-authentication comes first.
        val credential = EmailAuthProvider.getCredential(currentUser!!.email!!, manager.keyUserPass)
        // Puts the old password back on the server when the sign-in account keeps it
        val restore = {
            RetroClient.getApiService(context).changepassword(manager.userid() + "?::?" + manager.keyUserPass)
                .enqueue(object : Callback<ServerResponse?> {
                    // The outcome of the restore request is ignored in both callbacks.
                    override fun onResponse(call: Call<ServerResponse?>, response: Response<ServerResponse?>) {}
                    override fun onFailure(call: Call<ServerResponse?>, t: Throwable) {}
                })
        }
        RetroClient.getApiService(context).changepassword(data).enqueue(object : Callback<ServerResponse?> {
            override fun onResponse(call: Call<ServerResponse?>, response: Response<ServerResponse?>) {
                if (response.isSuccessful) {
                    // On a successful HTTP reply the body is expected; the !! throws if it is
                    // empty.
                    val result = response.body()!!.login
                    if (result == "success") {
                        currentUser.reauthenticate(credential).addOnCompleteListener { task ->
                            if (task.isSuccessful) {
                                // passcode holds the same text that was sent in data, because
                                // password() sets it just before calling this method.
                                currentUser.updatePassword(passcode!!).addOnCompleteListener { task1 ->
                                    if (!task1.isSuccessful) {
                                        // Firebase kept the old password, so the server is given
                                        // it back to keep the two passwords matching.
                                        restore()
                                        Banner.make(
                                            view,
                                            context,
                                            Banner.SUCCESS,
                                            "Something went wrong. Please try again later",
                                            Banner.TOP,
                                            4000
                                        ).show()
                                    } else {
                                        Banner.make(
                                            view,
                                            context,
                                            Banner.SUCCESS,
                                            "Password Successfully Modified",
                                            Banner.TOP,
                                            4000
                                        ).show()
                                        // startActivity only queues the login screen, so the push
                                        // unsubscribe, logout, user-data removal and sign-out
                                        // below still run in this callback.
                                        startActivity(Intent(activity, login::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                                        SubscribeService.unSubscribeFromPushes(this@PatientHomeFragment.context)
                                        LoginService.logout(this@PatientHomeFragment.context)
                                        UsersUtils.removeUserData(this@PatientHomeFragment.context)
                                        requestExecutor = App.getInstance().qbResRequestExecutor
                                        requestExecutor!!.signOut()
                                    }
                                }
                            } else {
                                // Re-authentication failed after the server had already changed
                                // the password, so the old one is sent back here as well.
                                restore()
                                Banner.make(
                                    view,
                                    context,
                                    Banner.SUCCESS,
                                    "Authentication Failed",
                                    Banner.TOP,
                                    4000
                                ).show()
                            }
                        }
                    }
                }
            }

            override fun onFailure(call: Call<ServerResponse?>, t: Throwable) {
                // Only timeouts and unknown hosts show a banner; any other failure is silent.
                if (t is SocketTimeoutException) {
                    Banner.make(view, context, Banner.INFO, "Connectivity Failure", Banner.TOP).show()
                } else if (t is UnknownHostException) {
                    Banner.make(view, context, Banner.INFO, "No Network Connection", Banner.TOP).show()
                }
            }
        })
    }

    /**
     * Builds the account dialog, which combines a picture preview, an image picker and a
     * new-password field.
     */
    private fun password(view: View?) {
        val viewGroup = requireView().findViewById<ViewGroup>(android.R.id.content)
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_pass1, viewGroup, false)
        val buttonreset = dialogView.findViewById<MaterialButton>(R.id.item6)
        val pickimage = dialogView.findViewById<MaterialButton>(R.id.changepic)
        val yourpass = dialogView.findViewById<EditText>(R.id.password)
        profileImageView = dialogView.findViewById(R.id.profilepic)
        // Loads the current picture. There is no failure listener, so if no upload exists yet the
        // preview keeps its layout image.
        storageReference!!.child(firebaseAuth!!.uid!!).child("Images").child("Profile Pic").downloadUrl.addOnSuccessListener { uri ->
            Picasso.get().load(uri).fit().centerInside().into(profileImageView)
        }

        pickimage.setOnClickListener {
            val intent = Intent()
            intent.type = "image/*"
            intent.action = Intent.ACTION_GET_CONTENT
            // The chosen image comes back through onActivityResult under PICKIMAGE.
            startActivityForResult(Intent.createChooser(intent, "Select Image."), PICKIMAGE)
        }
        buttonreset.setOnClickListener {

            // Dismissing first does not clear the EditText, so its text is still read on the next
            // lines.
            alertDialog!!.dismiss()
            // Must be set before ChangePassword, whose Firebase update reads this field
            // asynchronously.
            passcode = yourpass.text.toString()
            ChangePassword(activity, session!!.usermainid() + "?::?" + yourpass.text, view)
        }

        val builder = AlertDialog.Builder(requireActivity())
        builder.setView(dialogView)
        alertDialog = builder.create()
        val inset = InsetDrawable(ColorDrawable(Color.TRANSPARENT), 20)
        alertDialog!!.window!!.setBackgroundDrawable(inset)
        alertDialog!!.show()
    }


    fun onPopupButtonClick(button: View?) {
        // The menu is anchored to the tapped button.
        val popup = PopupMenu(activity, button)
        popup.menuInflater.inflate(R.menu.pop1, popup.menu)
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {    //process clicks
                R.id.about -> {
                    addPop()
                    true
                }
                // Opens a fixed web page in whichever app handles ACTION_VIEW for that address.
                R.id.parish -> {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://203.0.113.10/mobicare/dashboard/terms.php")
                        )
                    )
                    true
                }
                // Opens a second fixed web page in the same way.
                R.id.subcounty -> {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://203.0.113.10/mobicare/dashboard/policy.php")
                        )
                    )
                    true
                }
                // Passes the fragment's root view, which ChangePassword later uses as the parent
                // for its banners.
                R.id.changedetials -> {
                    password(view)
                    true
                }
                else -> true
            }
        }
        popup.show()
    }


}
