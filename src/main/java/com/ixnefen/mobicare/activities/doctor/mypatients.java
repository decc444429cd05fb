/*
 * Shows a doctor's patients in two swipeable tabs, incoming requests then confirmed ones, with the
 * tab headers linked to the pager. While the screen is in the foreground it marks the doctor
 * "online" in Firebase Realtime Database under Users/<chat id>, and it writes "offline" when the
 * screen pauses. onCreate must create the session before onResume reads the chat id from it.
 */
package com.ixnefen.mobicare.activities.doctor;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.ixnefen.mobicare.R;
import com.ixnefen.mobicare.activities.doctor.ui.main.SectionsPagerAdapter;
import com.ixnefen.mobicare.utils.SessionManager;

import java.util.HashMap;

public class mypatients extends AppCompatActivity{
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private SectionsPagerAdapter adapter;
    private SessionManager session;
    DatabaseReference reference;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mypatients);

        View back = findViewById(R.id.back);
        // Back first runs the normal back handling and then finishes the activity.
        back.setOnClickListener(v -> {
            onBackPressed();
            finish();
        });
        adapter = new SectionsPagerAdapter(getSupportFragmentManager());
        viewPager   = findViewById(R.id.view_pager);
        viewPager.setAdapter(adapter);
        tabLayout   = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // The order of addFragment calls sets the tab order: incoming requests first, confirmed
        // second.
        adapter.addFragment(new PendingConfirmationFragment(), "Incoming Requests"); //Tab
        adapter.addFragment(new ConfirmedFragment(), "Confirmed Requests"); //Tab

        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        session = new SessionManager(getApplicationContext());
    }

    /**
     * updateChildren writes only the status child of the user's node and leaves the other fields
     * under Users/<chat id> untouched.
     */
    private void status(String status){
        reference = FirebaseDatabase.getInstance().getReference("Users").child(session.getKeyFirebasechatid());
        HashMap<String, Object> map = new HashMap<>();
        map.put("status",status);
        reference.updateChildren(map);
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
