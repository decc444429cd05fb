/*
 * Logs the user out as soon as this fragment's view is created, then returns the layout. It signs
 * out of Firebase, starts the login activity with FLAG_ACTIVITY_CLEAR_TOP, and then unsubscribes
 * from pushes, logs out of LoginService, clears stored user data through UsersUtils and signs out
 * the app-wide request executor. startActivity only queues the navigation, so all the cleanup
 * calls still finish within this method.
 */
package com.ixnefen.mobicare.activities.doctor.ui.notifications;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.google.firebase.auth.FirebaseAuth;
import com.quickblox.messages.services.SubscribeService;
import com.ixnefen.mobicare.App;
import com.ixnefen.mobicare.R;
import com.ixnefen.mobicare.activities.auth.login;
import com.ixnefen.mobicare.quickblox.services.LoginService;
import com.ixnefen.mobicare.quickblox.util.QBResRequestExecutor;
import com.ixnefen.mobicare.quickblox.utils.UsersUtils;

public class LogoutFragment extends Fragment {

    private NotificationsViewModel notificationsViewModel;
    protected QBResRequestExecutor requestExecutor;
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        notificationsViewModel =
                ViewModelProviders.of(this).get(NotificationsViewModel.class);
        View root = inflater.inflate(R.layout.fragment_notifications, container, false);
        FirebaseAuth.getInstance().signOut();
        // With FLAG_ACTIVITY_CLEAR_TOP, if a login activity is already in the task, the activities
        // above it are closed instead of a second copy being stacked.
        Intent in =new Intent(getActivity(), login.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(in);
        SubscribeService.unSubscribeFromPushes(getContext());
        LoginService.logout(getContext());
        UsersUtils.removeUserData(getContext());
        requestExecutor = App.getInstance().getQbResRequestExecutor();
        requestExecutor.signOut();
        return root;
    }
}
