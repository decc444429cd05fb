/*
 * Builds a view whose three buttons each start one messaging screen. When the host activity was
 * launched with a "notidata" extra, it also opens Reminders once, on first creation.
 */
package com.ixnefen.mobicare.activities.doctor.ui.reminders;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.ixnefen.mobicare.R;
import com.ixnefen.mobicare.activities.messaging.NotificationMessages;
import com.ixnefen.mobicare.activities.messaging.Reminders;
import com.ixnefen.mobicare.activities.messaging.chat;

/** The doctor's Messages tab, and the screen a push notification opens: chats, reminders, messages. */
public class RemindersFragment extends Fragment {

    private RemindersViewModel remindersViewModel;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        remindersViewModel =
                ViewModelProviders.of(this).get(RemindersViewModel.class);
        View root = inflater.inflate(R.layout.fragment_reminders, container, false);
        // Each button starts a new activity over the host; the fragment keeps no state about them.
        root.findViewById(R.id.chats).setOnClickListener(v -> startActivity(new Intent(getActivity(), chat.class)));
        root.findViewById(R.id.reminders).setOnClickListener(v -> startActivity(new Intent(getActivity(), Reminders.class)));
        root.findViewById(R.id.notificationmessages).setOnClickListener(v -> startActivity(new Intent(getActivity(), NotificationMessages.class)));
        // opened from a notification: show the reminders straight away
        if (savedInstanceState == null && getActivity().getIntent().getStringExtra("notidata") != null) {
            // The extra is removed before the launch, so a later fresh view of this tab, which
            // reads the same activity intent, does not open Reminders again.
            getActivity().getIntent().removeExtra("notidata");
            startActivity(new Intent(getActivity(), Reminders.class));
        }
        return root;
    }
}
