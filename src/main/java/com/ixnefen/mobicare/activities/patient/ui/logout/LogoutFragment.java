/*
 * Inflates the fragment_notifications layout as this fragment's view and obtains a LogoutViewModel
 * scoped to the fragment, whose text is not read here.
 */
package com.ixnefen.mobicare.activities.patient.ui.logout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.ixnefen.mobicare.R;

public class LogoutFragment extends Fragment {

    private LogoutViewModel logoutViewModel;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // ViewModelProviders.of(this) returns the same instance for this fragment across
        // configuration changes.
        logoutViewModel =
                ViewModelProviders.of(this).get(LogoutViewModel.class);
        View root = inflater.inflate(R.layout.fragment_notifications, container, false);
        return root;
    }
}
