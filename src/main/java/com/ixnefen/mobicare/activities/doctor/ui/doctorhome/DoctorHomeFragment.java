/*
 * Runs the doctor's home screen, showing a live greeting from the Firebase "Users" record of the
 * signed-in user and five clickable areas. The popmenu area opens a popup menu. Each of the other
 * four tiles passes a direction code from "1" to "4" to checkAccounttype. That method asks the
 * server for the account status, stores its code in the session, and then either calls
 * switchviews, which starts the activity for that direction, or shows a banner explaining why the
 * feature is blocked. The popup menu opens external pages in a browser or shows an about dialog.
 * The greeting listener is attached in onCreateView and removed in onDestroyView.
 */
package com.ixnefen.mobicare.activities.doctor.ui.doctorhome;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.ixnefen.mobicare.R;
import com.ixnefen.mobicare.activities.doctor.PatientHistory;
import com.ixnefen.mobicare.activities.doctor.mypatients;
import com.ixnefen.mobicare.activities.doctor.settings;
import com.ixnefen.mobicare.activities.doctor.todaysAppintments;
import com.ixnefen.mobicare.fchat.Model.User;
import com.ixnefen.mobicare.utils.Banner;
import com.ixnefen.mobicare.utils.RetroClient;
import com.ixnefen.mobicare.utils.ServerResponse;
import com.ixnefen.mobicare.utils.SessionManager;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DoctorHomeFragment extends Fragment {
    DatabaseReference reference;
    ValueEventListener greeting;
    FirebaseUser firebaseUser;
    AlertDialog alertDialog;
    private SessionManager session;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_doctor, container, false);
        TextView username = root.findViewById(R.id.title);
        session = new SessionManager(getActivity());
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // getCurrentUser returns null when nobody is signed in, so this screen needs an
        // authenticated Firebase user before its view is built.
        reference = FirebaseDatabase.getInstance().getReference("Users").child(firebaseUser.getUid());

        // A value listener fires on every change to the record, so the greeting stays current
        // while the listener is attached. onDestroyView removes it.
        greeting = reference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                User user = dataSnapshot.getValue(User.class);
                // The record must exist and map onto User, otherwise getValue yields null.
                username.setText("Hello "+user.getUsername());
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        root.findViewById(R.id.popmenu).setOnClickListener(v -> onPopupButtonClick(v));
        // Tile ids map to the direction codes "1" through "4", which switchviews and the result
        // checks below rely on.
        root.findViewById(R.id.v3).setOnClickListener(v -> checkAccounttype(getActivity(),"1"));
        root.findViewById(R.id.v10).setOnClickListener(v -> checkAccounttype(getActivity(),"2"));
        root.findViewById(R.id.v11).setOnClickListener(v -> checkAccounttype(getActivity(),"3"));
        root.findViewById(R.id.v12).setOnClickListener(v -> checkAccounttype(getActivity(),"4"));

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        reference.removeEventListener(greeting);
    }
    public void checkAccounttype(final Activity context,final String direction)
    {
        // The account check runs again on every tile tap, so navigation always follows the
        // server's latest status.
        Call<ServerResponse> call = RetroClient.getApiService(context).checkaccount(session.userid());
        call.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                if (response.isSuccessful())
                {
                    ServerResponse resp = response.body();
                    // Only a register value of "success" leads anywhere, and any other value
                    // leaves the screen unchanged without a message.
                    if (resp.getRegister().equals("success"))
                    {
                        // The session receives the server's code before branching, so it is
                        // updated even when navigation is then refused.
                        session.freelancingschedulecheckstatus(resp.getCode());
                        // Results "1", "2" and "3" allow every tile, and the result value is
                        // passed on for tile "4" to forward.
                        if (resp.getResult().equals("1")||resp.getResult().equals("2")||resp.getResult().equals("3"))
                        {
                            switchviews(direction,resp.getResult());
                        }
                        else if (resp.getResult().equals("0"))
                        {
                            // Result "0" blocks only the tile "4" screen. For example, result "0"
                            // with direction "2" still opens todaysAppintments, while direction
                            // "4" shows the setup banner.
                            if (direction.equals("4"))
                            {
                                Banner.make(getView(), context, Banner.SUCCESS, "Please, Go to Settings Under Account Type To Complete Setup", Banner.TOP, 3000).show();
                            }
                            else
                            {
                                switchviews(direction,resp.getResult());
                            }
                        }
                        else if (resp.getResult().equals("4"))
                        {
                            Banner.make(getView(), context, Banner.SUCCESS, "Your Account Is Under Validation", Banner.TOP, 3000).show();
                        }
                        else if (resp.getResult().equals("5"))
                        {
                            // This banner is made without the 3000 duration argument used by the
                            // others.
                            Banner.make(getView(), context, Banner.SUCCESS, "Please, Reactivate Your Account", Banner.TOP).show();
                        }
                        else if (resp.getResult().equals("6"))
                        {
                            Banner.make(getView(), context, Banner.SUCCESS, "Your Account Has Been Deactivated, Please Contact MobiCare For More Information.", Banner.TOP, 3000).show();
                        }
                        else
                        {
                            Banner.make(getView(), context, Banner.SUCCESS, "Your Account Does not Require This Feature", Banner.TOP, 3000).show();
                        }

                    }
                }
            }
            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                if (t instanceof SocketTimeoutException){
                    Banner.make(getView(), context, Banner.INFO, "Connectivity Failure", Banner.TOP).show();
                } else if (t instanceof UnknownHostException){
                    Banner.make(getView(), context, Banner.INFO, "No Network Connection", Banner.TOP).show();
                }
            }
        });

    }
    /**
     * The direction strings are distinct, so at most one branch runs, and an unknown direction
     * starts nothing. Only direction "4" uses result, passing it to PatientHistory as the "type"
     * extra.
     */
    public void switchviews(String direction,String result) {
        if (direction.equals("1"))
        {
            startActivity(new Intent(getActivity(), mypatients.class));
        }
        if (direction.equals("2"))
        {
            startActivity(new Intent(getActivity(), todaysAppintments.class));
        }
        if (direction.equals("3"))
        {
            startActivity(new Intent(getActivity(), settings.class));
        }
        if (direction.equals("4"))
        {
            Intent intent = new Intent(getActivity(), PatientHistory.class);
            intent.putExtra("type", result);
            startActivity(intent);
        }


    }
    private void addPop() {
        ViewGroup viewGroup =   getView().findViewById(android.R.id.content);
        final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_pop, viewGroup, false);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        // The listener reads the alertDialog field when tapped, which is after create has assigned
        // it below.
        dialogView.findViewById(R.id.bord).setOnClickListener(e ->
        {
            alertDialog.dismiss();
        });
        this.alertDialog = builder.create();
        // below line is to get our inset layout.
        ColorDrawable back = new ColorDrawable(Color.TRANSPARENT);
        // A transparent background inset by 20 pixels on each side leaves a margin around the
        // dialog's own layout.
        InsetDrawable inset = new InsetDrawable(back, 20);
        alertDialog.getWindow().setBackgroundDrawable(inset);
        alertDialog.show();
    }
    public void onPopupButtonClick(View button) {
        PopupMenu menu = new PopupMenu(getActivity(), button);
        menu.getMenuInflater().inflate(R.menu.pop, menu.getMenu());
        // The parish and subcounty items open fixed web pages through ACTION_VIEW, about shows the
        // dialog, and other ids do nothing.
        menu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId())
            {
                case R.id.parish:
                    Intent term =new Intent(Intent.ACTION_VIEW, Uri.parse("http://203.0.113.10/dashboard/terms.php"));
                    startActivity(term);
                    break;
                case R.id.subcounty:
                    Intent policy =new Intent(Intent.ACTION_VIEW, Uri.parse("http://203.0.113.10/dashboard/policy.php"));
                    startActivity(policy);
                    break;
                case R.id.about:
                    addPop();
                    break;
                default:
                    break;
            }

            // Returning true marks every item click as handled, including ids that matched no
            // case.
            return true;
        });
        menu.show();
    }
}
