/*
 * Hosts four tabbed pages of the patient's appointments: Pending, Confirmed, Cancelled and
 * Completed. A ViewPager with SectionsPagerAdapter backs the tabs, and three of the fragments also
 * receive page-change events. The user's Firebase status is set online on resume and offline on
 * pause.
 */
package com.ixnefen.mobicare.activities.patient;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.ixnefen.mobicare.R;
import com.ixnefen.mobicare.activities.doctor.ui.main.SectionsPagerAdapter;
import com.ixnefen.mobicare.utils.DatalistValidator;
import com.ixnefen.mobicare.utils.SessionManager;
import com.ixnefen.mobicare.utils.pojocontitem_main;

import java.util.ArrayList;
import java.util.HashMap;

public class myAppointments extends AppCompatActivity {

    View vcontainer;

    private static RecyclerView recyclerView;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private SectionsPagerAdapter adapter;

    private SessionManager session;
    DatalistValidator datalistValidator;


    public static ArrayList<pojocontitem_main> secondlayerItems = new ArrayList<>();
    DatabaseReference reference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_appointments);

        findViewById(R.id.btnback).setOnClickListener(v -> {

            onBackPressed();
            finish();

        });

        // The adapter is attached here while still empty and attached again after the fragments
        // are added. The second setupWithViewPager then builds tabs from the filled adapter.
        adapter = new SectionsPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.view_pager);
        vcontainer = findViewById(R.id.vcontainer);
        viewPager.setAdapter(adapter);
        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        datalistValidator = new DatalistValidator(vcontainer);



        PendingFragment pending = new PendingFragment();
        MyConfirmedFragment confirmed = new MyConfirmedFragment();
        MyCompletedFragment completed = new MyCompletedFragment();
        adapter.addFragment(pending, "Pending");
        adapter.addFragment(confirmed, "Confirmed");
        // Tab order follows the order of addFragment, so the Cancelled tab shows RejectedFragment
        // third.
        adapter.addFragment(new RejectedFragment(), "Cancelled");
        adapter.addFragment(completed, "Completed");
        // Only Pending, Confirmed and Completed get page-change callbacks; RejectedFragment is not
        // registered.
        viewPager.addOnPageChangeListener(pending);
        viewPager.addOnPageChangeListener(confirmed);
        viewPager.addOnPageChangeListener(completed);
        // With four pages, a limit of 3 keeps every page within reach of the current one, so none
        // is destroyed while swiping.
        viewPager.setOffscreenPageLimit(3);


        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        // Created here because onResume, which runs after onCreate, calls status and needs it.
        session = new SessionManager(getApplicationContext());
    }

    /**
     * Merges {"status": value} into Users/<Firebase chat id>, the same write the doctor screen
     * makes.
     */
    private void status(String status){

        reference = FirebaseDatabase.getInstance().getReference("Users").child(session.getKeyFirebasechatid());

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("status", status);

        reference.updateChildren(hashMap);
    }

    @Override
    protected void onResume() {
        super.onResume();

        status("online");
    }

    @Override
    protected void onPause() {
        super.onPause();
        status("offline");
    }
}
