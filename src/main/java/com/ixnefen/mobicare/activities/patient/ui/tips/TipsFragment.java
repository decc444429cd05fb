/*
 * Builds the patient messaging tab: four buttons, each starting its own screen over the host
 * activity. Unlike the doctor's messages tab, it adds health tips and does not react to a
 * notification extra.
 */
package com.ixnefen.mobicare.activities.patient.ui.tips;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.ixnefen.mobicare.R;
import com.ixnefen.mobicare.activities.messaging.HealthTips;
import com.ixnefen.mobicare.activities.messaging.NotificationMessages;
import com.ixnefen.mobicare.activities.messaging.Reminders;
import com.ixnefen.mobicare.activities.messaging.chat;

/** The patient's Messaging tab: chats, health tips, reminders and notification messages. */
public class TipsFragment extends Fragment {

    private TipsViewModel tipsViewModel;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The view model is scoped to this fragment and survives configuration changes.
        tipsViewModel =
                ViewModelProviders.of(this).get(TipsViewModel.class);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.fragment_tips, container, false);
        root.findViewById(R.id.chats).setOnClickListener(v -> startActivity(new Intent(getActivity(), chat.class)));
        root.findViewById(R.id.healthtips).setOnClickListener(v -> startActivity(new Intent(getActivity(), HealthTips.class)));
        // These are the same Reminders and NotificationMessages screens the doctor's tab opens.
        root.findViewById(R.id.reminders).setOnClickListener(v -> startActivity(new Intent(getActivity(), Reminders.class)));
        root.findViewById(R.id.notificationmessages).setOnClickListener(v -> startActivity(new Intent(getActivity(), NotificationMessages.class)));
        return root;
    }
}
