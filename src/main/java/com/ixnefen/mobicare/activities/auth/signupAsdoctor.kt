/*
 * Drives a two-step doctor sign-up screen: the Next button runs the Saripaar validator over the
 * annotated fields, and only a pass swaps the first panel for the second. The finish button runs
 * an AwesomeValidation password-confirmation check and an emptiness check, then starts a chain of
 * three asynchronous stages. First a Firebase Auth account is created from the email and password.
 * Then a profile map is written under Users/<uid> in the Realtime Database, and finally the joined
 * form fields plus uid, bio and subcategory are posted through Retrofit. CatID and SubCatID come
 * back from a picker activity via onActivityResult, and failures after account creation go through
 * signupFailed.
 */
package com.ixnefen.mobicare.activities.auth

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.InsetDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.basgeekball.awesomevalidation.AwesomeValidation
import com.basgeekball.awesomevalidation.ValidationStyle
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.hbb20.CountryCodePicker
import com.mobsandgeeks.saripaar.ValidationError
import com.mobsandgeeks.saripaar.Validator
import com.mobsandgeeks.saripaar.annotation.Checked
import com.mobsandgeeks.saripaar.annotation.Email
import com.mobsandgeeks.saripaar.annotation.NotEmpty
import com.ixnefen.mobicare.R
import com.ixnefen.mobicare.fchat.Utils
import com.ixnefen.mobicare.utils.Banner
import com.ixnefen.mobicare.utils.RetroClient
import com.ixnefen.mobicare.utils.ServerResponse
import com.ixnefen.mobicare.utils.SessionManager

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlinx.android.synthetic.main.activity_signup.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class signupAsdoctor : AppCompatActivity(), Validator.ValidationListener {
    internal var session: SessionManager? = null
    var mauth: FirebaseAuth? = null
    var progressDialog: ProgressDialog? = null

    /**
     * email, fullname and phone1 carry annotations read by the Validator, so they must be assigned
     * in inits() before validate() is first called.
     */
    @Email @NotEmpty var email : TextInputEditText? = null
    private var password : TextInputEditText? = null
    var registrationNumber :TextInputEditText?=null
    var qualifications :TextInputEditText?=null
    var bio :TextInputEditText?=null
    var male : RadioButton?=null
    var female : RadioButton?=null
    /**
     * Both ids stay null until the picker returns. The finish handler refuses to submit while
     * SubCatID is null, but the empty string set for a top-level category passes that check.
     */
    var CatID:String?=null
    var SubCatID:String?=null
    @NotEmpty var fullname : TextInputEditText? = null
    @NotEmpty var phone1 : TextInputEditText? = null
    private var phone2 : TextInputEditText? = null
    var ccp1 : CountryCodePicker?=null
    var ccp2 : CountryCodePicker?=null
    var view: View? = null
    var userid: String? = null
    /**
     * Holds the loader from Utils.showLoader, which each outcome of the registration chain
     * dismisses.
     */
    var dialog: ProgressDialog ?= null
    private var awesomeValidation: AwesomeValidation? = null
    @Checked private var termsandconditions : CheckBox? = null
    // matches leading zeros of a phone number
    var strPattern =  "^0+"
    var nxt="0"
    private var validator: Validator? = null
    var reference: DatabaseReference? = null
    /**
     * Order matters: inits() binds the annotated fields and initValid() registers the password
     * rule before the Validator is built and before any click can fire.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)
        awesomeValidation =  AwesomeValidation(ValidationStyle.BASIC)
        inits()
        initValid()
        validator = Validator(this)
        validator!!.setValidationListener(this)
        // A failed run leaves the first panel showing, because only onValidationSucceeded switches
        // panels.
        itemnext.setOnClickListener {
            validator!!.validate()
        }
        // Going back clears the AwesomeValidation error marks, so a previous password mismatch is
        // not shown again on return.
        itemback.setOnClickListener {
            lay2.visibility = View.GONE
            lay1.visibility = View.VISIBLE
            clearValidation()

        }
        // The picker's answer returns in onActivityResult under REQ_CODE.
        item6.setOnClickListener {
                val intent = Intent(this, HealthSpecialistCategories::class.java)
                startActivityForResult(intent,REQ_CODE)
        }

        itemfinish.setOnClickListener{
            val username = fullname!!.text.toString()
            val email_no = email!!.text.toString()
            val phone_no1 = phone1!!.text.toString()
            val phone_no2 = phone2!!.text.toString()
            val pass = password!!.text.toString()
            // bio1, bio2 and bio3 are layout views reached through synthetic accessors, not the
            // bio field. Their texts are joined with "|", e.g. "MBBS", "" and "Surgery" give
            // "MBBS||Surgery".
            val bio1 = bio1.text
            val bio2 = bio2.text
            val bio3 = bio3.text
            val bio = "${bio1}|${bio2}|${bio3}"
            val regnumber = registrationNumber!!.text.toString()
            val catID = CatID
            val Ccp1Code = ccp1!!.selectedCountryCodeWithPlus
            val Ccp2Code = ccp2!!.selectedCountryCodeWithPlus
            // Gender stays "" if neither radio button is checked. Because male is tested last, it
            // wins if both are checked.
            var gender = ""
            if (female!!.isChecked) {
                gender = "0"
            }
            if (male!!.isChecked) {
                gender = "1"
            }
            // This checks only the password-confirmation rule from initValid; the emptiness test
            // below covers the other required fields. The second phone and bio are not required.
            if (awesomeValidation!!.validate()){
                if (username.isNotEmpty() && email_no.isNotEmpty() && phone_no1.isNotEmpty() && pass.isNotEmpty() && regnumber.isNotEmpty() && SubCatID != null){
                     // Leading zeros are stripped, e.g. "0071234" becomes "71234". The country
                     // code is sent as its own field.
                     val  phone= phone_no1.replace(strPattern.toRegex(), "")
                     val  secondPhone= phone_no2.replace(strPattern.toRegex(), "")
                        // fields sent to the server, separated by "?::?"
                        val data = "$username?::?$gender?::?$phone?::?$secondPhone?::?$email_no?::?$catID?::?$regnumber?::?" +
                                "$pass?::?$Ccp1Code?::?$Ccp2Code"
                    // registerDoctorsDetails appends uid, bio and SubCatID to this string, which
                    // makes thirteen fields in all.
                    registerDoctorsDetails(data,bio,SubCatID!!)
                }
                else{
                    Banner.make(view, this@signupAsdoctor, Banner.WARNING, "Some fields are empty!!", Banner.TOP).show()
                }
            }

        }
    }

    private fun initValid() {
        // Ties item10 to the password field item8: validation fails with err_password_confirmation
        // unless the two texts match.
        awesomeValidation!!.addValidation(this, R.id.item10, R.id.item8, R.string.err_password_confirmation)
    }

    private fun clearValidation(){
        if (awesomeValidation != null) {
            awesomeValidation!!.clear()
        }
    }

    /**
     * Must run after setContentView, because it looks up every view this class uses and stores it
     * in a nullable field that the handlers later dereference with !!. The terms and policy labels
     * are underlined through HTML, and each opens its page with ACTION_VIEW.
     */
    fun inits() {
        mauth = FirebaseAuth.getInstance()
        session = SessionManager(applicationContext)
        val terms = findViewById<TextView>(R.id.termstxt)
        val  policy = findViewById<TextView>(R.id.policytxt)
        val s = String.format("<u>Terms of Use </u>")
        terms.setText(Html.fromHtml(s))
        val s1 = String.format(" <u> Privacy Policy</u>")
        policy.setText(Html.fromHtml(s1))
        terms.setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://203.0.113.10/app/dashboard/terms.php"))) }
        policy.setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://203.0.113.10/app/dashboard/policy.php"))) }
        // The root container is the anchor for every Banner and for the LoginNow dialog.
        view = findViewById(R.id.container)
        fullname = findViewById(R.id.item1)
        phone1 = findViewById(R.id.item3)
        phone2 = findViewById(R.id.item4)
        email = findViewById(R.id.item5)
        registrationNumber = findViewById(R.id.item7)
        password = findViewById(R.id.item8)
        bio = findViewById(R.id.item11)
        ccp1 = findViewById(R.id.ccp1)
        ccp2 = findViewById(R.id.ccp2)
        female = findViewById(R.id.radio1)
        male = findViewById(R.id.radio2)
        termsandconditions = findViewById(R.id.terms)
        // item6 is the same view that onCreate makes open the category picker. The picker's chosen
        // name is written back into it.
        qualifications = findViewById(R.id.item6)
    }

    companion object {
        const val REQ_CODE= 1
    }


    /**
     * A cancelled picker leaves the ids and the text unchanged. When calltype is "1", a top-level
     * category was chosen: SubCatID becomes "", which the finish check accepts, and catname is
     * shown. Otherwise both ids and the subcategory name are taken.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode!= Activity.RESULT_CANCELED){
            when(requestCode) {
                REQ_CODE -> {
                    if (data!!.getStringExtra("calltype") == "1") {
                        CatID = data.getStringExtra("catid")
                        SubCatID = ""
                        qualifications!!.setText(data.getStringExtra("catname"))
                    } else {
                        CatID = data.getStringExtra("catid")
                        SubCatID = data.getStringExtra("subcatid")
                        qualifications!!.setText(data.getStringExtra("subcatname"))
                    }
                }
            }
        }
    }



    /**
     * Each stage starts only inside the success branch of the one before, and every terminal path
     * dismisses the loader. Any createUser failure shows the email-in-use toast; no account was
     * made then, so signupFailed is not called and nothing is deleted.
     */
    private fun registerDoctorsDetails(data:String,biodata:String,SubCatID:String) {
        dialog = Utils.showLoader(this)
        val email = email!!.text.toString()
        val pass = password!!.text.toString()
        mauth!!.createUserWithEmailAndPassword(email, pass).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val firebaseUser = mauth!!.currentUser!!
                userid = firebaseUser.uid
                // The node is keyed by the new uid. search holds the lowercased name, e.g. "Ann
                // Lee" becomes "ann lee". The profile's bio is left empty, separate from the bio
                // sent to the server.
                reference = FirebaseDatabase.getInstance().getReference("Users").child(userid!!)
                val hashMap: HashMap<String, Any> = HashMap()
                hashMap["id"] = userid!!
                hashMap["username"] = fullname!!.text.toString()
                hashMap["imageURL"] = "default"
                hashMap["status"] = "offline"
                hashMap["bio"] = ""
                val search: String = fullname!!.text.toString().toLowerCase()
                hashMap["search"] = search
                reference!!.setValue(hashMap).addOnCompleteListener { task1 ->
                    if (task1.isSuccessful) {
                        // uid, bio and SubCatID are appended with the same "?::?" separator, so
                        // the server receives them as the last three fields.
                        RetroClient.getApiService(this).signUpasDoctor("${data}?::?$userid?::?$biodata?::?$SubCatID").enqueue(object :
                            Callback<ServerResponse> {
                            override fun onResponse(call: Call<ServerResponse>, response: Response<ServerResponse>) {
                                if (response.isSuccessful) {
                                    val serverResponse: ServerResponse = response.body()!!
                                    if (dialog != null) {
                                        dialog!!.dismiss()
                                    }
                                    // Only register "success" with login other than "1" counts as
                                    // a new account. login "1" is treated as the phone number
                                    // being taken, and signupFailed removes the new auth account.
                                    if (serverResponse.register == "success") {
                                        if(serverResponse.login == "1") {
                                            signupFailed("User Account with ${ccp1!!.selectedCountryCodeWithPlus}${phone1!!.text} already exits. user another number and try again.")

                                        }
                                        else {
                                            // The name and email are stored in the session before
                                            // the dialog sends the user on to login.
                                            session!!.addfullNemail(fullname!!.text.toString(), this@signupAsdoctor.email!!.text.toString())
                                            LoginNow(view, "Your account has been created successfully, Use ${ccp1!!.selectedCountryCodeWithPlus}${phone1!!.text} as the phone number. And password used for registration.")
                                        }
                                    } else {
                                        signupFailed("Something went wrong. Please try again later")
                                    }
                                } else {
                                    signupFailed("Something went wrong. Please try again later")
                                }
                            }

                            // Unlike the timeout case, an unknown host or any other error goes
                            // through signupFailed.
                            override fun onFailure(call: Call<ServerResponse>, t: Throwable) {
                                dialog?.dismiss()
                                if (t is SocketTimeoutException) {
                                    // the server may have made the account all the same: its auth account stays
                                    Banner.make(view, this@signupAsdoctor, Banner.INFO, "Connectivity Failure", Banner.TOP).show()
                                } else if (t is UnknownHostException) {
                                    signupFailed("No Network Connection")
                                } else {
                                    signupFailed("Something went wrong. Please try again later")
                                }
                            }
                        })
                    } else {
                        signupFailed("Something went wrong. Please try again later")
                    }
                }
            } else {
                Toast.makeText(this, "You can't register with this email, it's in use already", Toast.LENGTH_SHORT).show()
                if (dialog != null) {
                    dialog!!.dismiss()
                }
            }

        }
    }

    // the auth account made for this sign-up is deleted, so that the same email can be used again
    private fun signupFailed(message: String) {
        dialog?.dismiss()
        // The safe call skips deletion when no user is signed in. delete() is not awaited, so the
        // banner may show before the deletion finishes.
        mauth!!.currentUser?.delete()
        Banner.make(view, this, Banner.WARNING, message, Banner.TOP).show()
    }

    /**
     * Shows a non-cancellable dialog whose only exit is its button. The button opens login in a
     * new task with the back stack cleared and finishes this screen. view must be non-null, and
     * the window gets a transparent background inset by 20 pixels on each side.
     */
    @SuppressLint("InflateParams")
    internal fun LoginNow(view: View?, data: String) {
        val viewGroup = view!!.findViewById<ViewGroup>(android.R.id.content)
        val dialogView: View = LayoutInflater.from(this).inflate(R.layout.dialog_reason, viewGroup, false)
        val txtmsg = dialogView.findViewById<TextView>(R.id.txt)
        val titleText = dialogView.findViewById<TextView>(R.id.title)
        val btn_submit = dialogView.findViewById<MaterialButton>(R.id.item6)
        titleText.text = "User Login Details"
        txtmsg.text = data
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
        builder.setView(dialogView)
        val alertDialog = builder.create()
        alertDialog.window!!.setBackgroundDrawable(InsetDrawable(ColorDrawable(Color.TRANSPARENT), 20))
        alertDialog.show()
        btn_submit.setOnClickListener {
            alertDialog.dismiss()
            val i = Intent(this@signupAsdoctor, login::class.java)
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(i)
            finish()

        }
    }



    /**
     * Runs the same auth and database stages as registerDoctorsDetails but makes no server call.
     * The loader is dismissed before the write completes, and the success dialog appears only if
     * the write succeeds.
     */
    private fun register_user(username:String,email:String,password:String) {
       mauth!!.createUserWithEmailAndPassword(email,password).addOnCompleteListener { task ->
            if (task.isSuccessful){
                val firebaseUser = mauth!!.currentUser!!
                val userid = firebaseUser.uid
                reference = FirebaseDatabase.getInstance().getReference("Users").child(userid)
                val hashMap: HashMap<String, Any> = HashMap()
                hashMap["id"] = userid
                hashMap["username"] = username
                hashMap["imageURL"] = "default"
                hashMap["status"] = "offline"
                hashMap["bio"] = ""
                val search: String = username.toLowerCase()
                hashMap["search"] = search
               if (dialog != null) {
                   dialog!!.dismiss()
               }
                reference!!.setValue(hashMap).addOnCompleteListener {
                    task1 ->
                    if (task1.isSuccessful){
                        LoginNow(view,"Your account has been created successfully, Use ${ccp1!!.selectedCountryCodeWithPlus}${phone1!!.text} as the phone number. And password you used for registration.")
                    }
                }
            } else {
                Toast.makeText(this,"You can't register with this email, it's in use already", Toast.LENGTH_SHORT).show()
                if (dialog != null) {
                    dialog!!.dismiss()
                }
            }
        }
    }


    /**
     * Reached from the Next button's Saripaar run; shows the second panel.
     */
    override fun onValidationSucceeded() {
        lay1.visibility = View.GONE
        lay2.visibility = View.VISIBLE
    }

    /**
     * Only EditText views get the collated message. For other views, such as the terms CheckBox,
     * the loop sets nothing.
     */
    override fun onValidationFailed(errors: List<ValidationError>) {
        for (error in errors){
            val view = error.view
            val message = error.getCollatedErrorMessage(this)
            if (view is EditText) {
                view.error = message
            }
        }
    }

}
