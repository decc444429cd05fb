/*
 * Registers a patient in two on-screen steps: the full name is checked by an annotation validator
 * before the second step is shown, and the final button checks that the passwords match, the terms
 * box is ticked and no field is empty. Sign-up then runs as a chain of callbacks: a Firebase email
 * account is created, a profile map is written under Users/<uid>, and the joined form fields plus
 * that uid are posted to the app's server through Retrofit. Every failure after the account
 * exists, except a timeout, goes through signupFailed, which deletes that account again. A server
 * success stores the name and email in the session and opens a dialog leading to the login screen,
 * while the district comes from a separate picker activity's result.
 */
package com.ixnefen.mobicare.activities.auth;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationStyle;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.hbb20.CountryCodePicker;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.ixnefen.mobicare.R;
import com.ixnefen.mobicare.activities.Districts;
import com.ixnefen.mobicare.fchat.Utils;
import com.ixnefen.mobicare.utils.Banner;
import com.ixnefen.mobicare.utils.RetroClient;
import com.ixnefen.mobicare.utils.ServerResponse;
import com.ixnefen.mobicare.utils.SessionManager;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class signupAspatient extends AppCompatActivity implements Validator.ValidationListener {
    private SessionManager session;
    /**
     * Only this field carries a Saripaar rule, so step one passes or fails on the full name alone.
     */
    @NotEmpty
    private TextInputEditText fullname;
    TextInputEditText phone;
    TextInputEditText email;
    TextInputEditText district;
    TextInputEditText confirmpass;
    TextInputEditText password;
    CheckBox termsandconditions;
    /**
     * Anchor view for every Banner message; it is looked up in inits.
     */
    View view;
    /**
     * Set from the newly created Firebase user and appended as the last field of the server
     * payload.
     */
    String userid;
    DatabaseReference reference;
    FirebaseAuth auth;
    /**
     * Set only in onActivityResult, so it stays null until a district is returned from the picker.
     */
    String districtID;
    CountryCodePicker ccp;
    RadioButton female, male, rb3, rb4, rb5, rb6,rb7,rb8,rb9;
    private Validator validator;
    private RadioGroup mFirstGroup;
    private RadioGroup mSecondGroup;
    /**
     * Guard shared by both age group listeners so that clearing one group from inside the other's
     * listener is not handled as a new choice.
     */
    private boolean isChecking = true;
    /**
     * The age radio id last checked in either group; it starts at radio3, so bracket "1" is sent
     * if the user never touches the groups.
     */
    private int mCheckedId = R.id.radio3;
    ProgressDialog dialog;
    String age_bracket;
    private AwesomeValidation awesomeValidation;
    /**
     * Request code for the district picker, matched again in onActivityResult.
     */
    final static int REQ_CODE = 1;
    /**
     * Matches leading zeros; removing them turns "0712345678" into "712345678" before the number
     * is joined with the separately sent country code.
     */
    String strPattern = "^0+";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_aspatient);
        awesomeValidation = new AwesomeValidation(ValidationStyle.BASIC);
        inits();
        // Ties item10 (confirm) to item8 (password): validate() later fails with the confirmation
        // error unless both fields hold the same text.
        awesomeValidation.addValidation(this, R.id.item10, R.id.item8, R.string.err_password_confirmation);
        // The validator reads this activity's annotated fields; its outcome arrives in
        // onValidationSucceeded or onValidationFailed.
        validator = new Validator(this);
        validator.setValidationListener(this);

        findViewById(R.id.itemnext).setOnClickListener(v -> {
            validator.validate();
        });

        findViewById(R.id.itemback).setOnClickListener(v -> {
            // Going back only switches visibility, so anything typed in step two is kept.
            findViewById(R.id.steptwo).setVisibility(View.GONE);
            findViewById(R.id.stepone).setVisibility(View.VISIBLE);
        });

        findViewById(R.id.finalizeme).setOnClickListener(v -> {
            String name = fullname.getText().toString();
            String userdistrict = district.getText().toString();
            String userphone = phone.getText().toString();
            String usermail = email.getText().toString();
            String userpass = password.getText().toString();
            String useconfirmpass= confirmpass.getText().toString();
            String code = ccp.getSelectedCountryCodeWithPlus();
            // This local shadows the field of the same name; getAge_bracket also updates the
            // field.
            String age_bracket = getAge_bracket();

            // Gender stays an empty string when neither radio is checked; female sends "0" and
            // male "1".
            String gender = "";
            if (female.isChecked()) {
                gender = "0";
            }
            if (male.isChecked()) {
                gender = "1";
            }

            // A password mismatch stops here before the terms and empty-field checks run.
            if (awesomeValidation.validate()==true) {
                if (!termsandconditions.isChecked()) {
                    Banner.make(view, this, Banner.INFO, "Agree to the Terms of Use and Privacy Policy", Banner.TOP).show();
                } else if (!usermail.isEmpty() && !name.isEmpty() && !age_bracket.isEmpty() && !userdistrict.isEmpty() && !userphone.isEmpty() && !userpass.isEmpty()) {
                    String mydata = name+"?::?"+gender+"?::?"+age_bracket + "?::?" + districtID + "?::?" + userphone.replaceAll(strPattern, "")+"?::?"+userpass+"?::?"+code+"?::?"+usermail;
                    registerPatientsDetails(mydata);
                } else {
                    Banner.make(view, this, Banner.INFO, "Some fields are empty!!", Banner.TOP).show();
                }
            }
        });

        findViewById(R.id.chooseDistrict).setOnClickListener(v -> {
            Intent intent = new Intent(this, Districts.class);
            // The picker returns facilityid and facilityname extras, read in onActivityResult.
            intent.putExtra("page", "1");
            startActivityForResult(intent, REQ_CODE);
        });
    }

    /**
     * Must run after setContentView because every lookup reads the inflated layout; onCreate also
     * needs the fields set before the first click.
     */
    public void inits() {
        auth = FirebaseAuth.getInstance();
        session = new SessionManager(getApplicationContext());
        TextView terms = findViewById(R.id.termstxt);
        TextView policy = findViewById(R.id.policytxt);

        // Html.fromHtml renders the <u> tags, so the links appear underlined.
        terms.setText(Html.fromHtml(String.format("<u>Terms of Use </u>")));
        policy.setText(Html.fromHtml(String.format(" <u> Privacy Policy</u>")));

        terms.setOnClickListener(v -> {
            // Opened with ACTION_VIEW, so the page is shown by whatever app handles the URL.
            String url = "http://203.0.113.10/mobicare/dashboard/terms.php";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        });

        policy.setOnClickListener(v -> {
            String url = "http://203.0.113.10/mobicare/dashboard/policy.php";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        });

        view = findViewById(androidx.navigation.ui.R.id.container);
        fullname = findViewById(R.id.item14);
        phone = findViewById(R.id.item15);
        email = findViewById(R.id.item11);
        district = findViewById(R.id.chooseDistrict);
        password = findViewById(R.id.item8);
        confirmpass = findViewById(R.id.item10);
        ccp = findViewById(R.id.ccp1);
        female = findViewById(R.id.radio1);
        male = findViewById(R.id.radio2);
        termsandconditions = findViewById(R.id.terms);
        mFirstGroup = findViewById(R.id.first_group);
        mSecondGroup = findViewById(R.id.second_group);

        //set age listener
        mFirstGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // A -1 id arrives when this group is cleared from the other group's listener; skipping
            // it keeps mCheckedId at the choice just made.
            if (checkedId != -1) {
                if (isChecking) {
                    isChecking = false;
                    // Clearing the other group makes the two rows behave like one radio group
                    // across six choices.
                    mSecondGroup.clearCheck();
                    mCheckedId = checkedId;
                }
            }
            // Reset after every event so the next user tap is handled again.
            isChecking = true;
        });

        mSecondGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // Mirror of the first group's listener with the roles of the two groups swapped.
            if (checkedId != -1) {
                if (isChecking) {
                    isChecking = false;
                    mFirstGroup.clearCheck();
                    mCheckedId = checkedId;
                }
            }
            isChecking = true;
        });
    }

    /**
     * Maps radio3 to radio8 onto "1" to "6"; any other id leaves the field's previous value as the
     * result.
     */
    public String getAge_bracket() {
        if (mCheckedId == R.id.radio3) {
            age_bracket = "1";
        }else if (mCheckedId == R.id.radio4) {
            age_bracket = "2";
        }else if (mCheckedId == R.id.radio5) {
            age_bracket = "3";
        }else if (mCheckedId == R.id.radio6) {
            age_bracket = "4";
        }else if (mCheckedId == R.id.radio7) {
            age_bracket = "5";
        }else if (mCheckedId == R.id.radio8) {
            age_bracket = "6";
        }
        return age_bracket;
    }

    /**
     * Each step starts only after the previous one succeeds: auth account, then profile write,
     * then server call; every branch dismisses the loader.
     */
    private void registerPatientsDetails(String details) {
        dialog = Utils.showLoader(this);
        // Email and password are read again from the fields rather than parsed from details.
        auth.createUserWithEmailAndPassword(email.getText().toString(), password.getText().toString()).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // After a successful create, the current user is the account just made.
                userid = auth.getCurrentUser().getUid();
                reference = FirebaseDatabase.getInstance().getReference("Users").child(userid);

                HashMap<String, String> userInfo = new HashMap<>();
                userInfo.put("id", userid);
                userInfo.put("username", fullname.getText().toString());
                userInfo.put("imageURL", "default");
                userInfo.put("status", "offline");
                userInfo.put("bio", "");
                // A lowercased copy of the name is stored under "search" next to the display name.
                userInfo.put("search", fullname.getText().toString().toLowerCase());

                // The server is called only after the profile write succeeds, so the uid it
                // receives already has a profile node.
                reference.setValue(userInfo).addOnCompleteListener(task1 -> {
                    if (task1.isSuccessful()) {
                        // The uid is appended with the same separator, becoming the payload's last
                        // field.
                        RetroClient.getApiService(this).signUpasPatient(details + "?::?" + userid).enqueue(new Callback<ServerResponse>() {
                            @Override
                            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                                if (response.isSuccessful()) {
                                    ServerResponse serverResponse = response.body();
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }

                                    if ((serverResponse.getRegister().equals("success"))) {
                                        // A successful register response with login "1" means the
                                        // phone number is taken, so the new auth account is
                                        // removed through signupFailed.
                                        if (serverResponse.getLogin().equals("1")) {
                                            signupFailed("User Account with " + ccp.getSelectedCountryCodeWithPlus() + phone.getText() + " already exits. user another number and try again.");
                                        } else {
                                            // Name and email go into the session before the login
                                            // dialog is shown.
                                            session.addfullNemail(fullname.getText().toString(), email.getText().toString());
                                            LoginNow(view, "Your account has been created successfully, Use " + ccp.getSelectedCountryCodeWithPlus() + phone.getText() + " as the phone number. And password you used for registration.");
                                        }
                                    } else {
                                        signupFailed("Something went wrong. Please try again later");
                                    }
                                } else {
                                    signupFailed("Something went wrong. Please try again later");
                                }
                            }

                            @Override
                            public void onFailure(Call<ServerResponse> call, Throwable t) {
                                dialog.dismiss();
                                if (t instanceof SocketTimeoutException) {
                                    // the server may have made the account all the same: its auth account stays
                                    Banner.make(view, signupAspatient.this, Banner.WARNING, "Connectivity Failure", Banner.TOP).show();
                                } else if (t instanceof UnknownHostException) {
                                    // An unresolvable host is reported as having no network
                                    // connection.
                                    signupFailed("No Network Connection");
                                } else {
                                    signupFailed("Something went wrong. Please try again later");
                                }
                            }
                        });
                    } else {
                        signupFailed("Something went wrong. Please try again later");
                    }
                });
            } else {
                // Creation failed, so there is no account to delete; only the loader is closed.
                Toast.makeText(this, "You can't register with this email or password", Toast.LENGTH_SHORT).show();
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }

    // the auth account made for this sign-up is deleted, so that the same email can be used again
    private void signupFailed(String message) {
        if (dialog != null) {
            dialog.dismiss();
        }
        // Removes the account created by createUserWithEmailAndPassword, which is the current user
        // at this point.
        auth.getCurrentUser().delete();
        Banner.make(view, this, Banner.WARNING, message, Banner.TOP).show();
    }

    /**
     * Builds a dialog that cannot be cancelled, so Done is the only way out, and it leads to the
     * login screen.
     */
    private void LoginNow(View view, String message) {
        // The group is used only as the inflate parent for layout parameters; the layout is not
        // attached to it.
        ViewGroup viewGroup = view.findViewById(android.R.id.content);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_reason, viewGroup, false);

        TextView msgTxtv = dialogView.findViewById(R.id.terms_text_view);
        TextView titleText = dialogView.findViewById(R.id.title);
        MaterialButton done = dialogView.findViewById(R.id.done);

        titleText.setText("User Login Details");
        msgTxtv.setText(message);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setView(dialogView);
        AlertDialog alertDialog = builder.create();

        ColorDrawable back = new ColorDrawable(Color.TRANSPARENT);
        // A transparent background inset by 20 pixels lets the inflated layout draw its own card
        // with a margin around it.
        InsetDrawable inset = new InsetDrawable(back, 20);
        alertDialog.getWindow().setBackgroundDrawable(inset);

        alertDialog.show();
        done.setOnClickListener(v -> {
            alertDialog.dismiss();
            Intent intent = new Intent(signupAspatient.this, login.class);
            // Clearing the task drops this screen and everything below it, so back from login does
            // not return here.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        });
    }

    @Override
    public void onValidationSucceeded() {
        // Runs only when the full name passes, revealing step two in place of step one.
        findViewById(R.id.stepone).setVisibility(View.GONE);
        findViewById(R.id.steptwo).setVisibility(View.VISIBLE);
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // Messages are shown only on EditText views; errors on other view types are not displayed.
        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getCollatedErrorMessage(this);

            if (view instanceof EditText) {
                ((EditText) view).setError(message);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker leaves both the district text and districtID unchanged.
        if (resultCode == RESULT_CANCELED) {
            // back button pressed or not added any new content
            // do nothing here
        } else {
            // Only the district picker's result is handled; its id and display name are stored
            // separately.
            if (requestCode == REQ_CODE) {
                districtID = data.getStringExtra("facilityid");
                district.setText(data.getStringExtra("facilityname"));
            }
        }
    }
}
