/*
 * Checks a set of runtime permissions, asks the user only for those not yet granted, then closes
 * itself. Callers pass the permissions as an extra, or ask for the microphone only, which replaces
 * any list passed. When nothing is missing, the activity finishes without prompting. Otherwise it
 * finishes once the system reports the result, after showing one toast if any permission was
 * refused.
 */
package com.ixnefen.mobicare.quickblox.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.ixnefen.mobicare.R;
import com.ixnefen.mobicare.quickblox.utils.Consts;
import com.ixnefen.mobicare.quickblox.utils.PermissionsChecker;
import com.ixnefen.mobicare.quickblox.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class PermissionsActivity extends AppCompatActivity {
    private static final int PERMISSION_CODE = 0;

    public static void startActivity(Activity activity, boolean checkOnlyAudio, String... permissions) {
        Intent intent = new Intent(activity, PermissionsActivity.class);
        intent.putExtra(Consts.EXTRA_PERMISSIONS, permissions);
        intent.putExtra(Consts.EXTRA_CHECK_ONLY_AUDIO, checkOnlyAudio);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);

        boolean checkOnlyAudio = getIntent().getBooleanExtra(Consts.EXTRA_CHECK_ONLY_AUDIO, false);
        // Audio-only mode ignores the permissions extra and asks for RECORD_AUDIO alone.
        String[] permissions = checkOnlyAudio ? new String[]{Manifest.permission.RECORD_AUDIO}
                : getIntent().getStringArrayExtra(Consts.EXTRA_PERMISSIONS);
        PermissionsChecker checker = new PermissionsChecker(this);
        List<String> missing = new ArrayList<>();
        // Each permission is checked on its own so that only the missing ones are requested; for
        // example, with camera granted and audio not, only audio is asked for.
        for (String permission : permissions) {
            if (checker.lacksPermissions(permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            finish();
        } else {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), PERMISSION_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // At most one toast is shown, however many permissions are refused. An empty result array,
        // as when the request is interrupted, shows none.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                ToastUtils.longToast(getString(R.string.permissions_denied));
                break;
            }
        }
        // The activity closes whether or not the permissions were granted. The request code is not
        // compared, since this activity makes only one request.
        finish();
    }
}
