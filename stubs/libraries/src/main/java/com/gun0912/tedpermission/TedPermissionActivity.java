/*
 * Stand-in for TedPermission (io.github.ParkSangGwon:tedpermission), written from the app's calls, because no
 * registry serves it.
 *
 * The transparent activity that asks for permissions for TedPermission.Builder.check(); the app's manifest must
 * declare it (see normal/TedPermission.java).
 */
package com.gun0912.tedpermission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class TedPermissionActivity extends Activity {
    public static final String EXTRA_PERMISSIONS = "tedpermission.permissions";
    public static final String EXTRA_DENIED_MESSAGE = "tedpermission.denied_message";
    public static final String EXTRA_LISTENER_KEY = "tedpermission.listener";

    private static final int REQUEST_CODE = 0x7ED;
    private static final Map<Integer, PermissionListener> LISTENERS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_KEY = new AtomicInteger(1);

    /** For TedPermission.Builder: listeners are not parcelable, so they wait here under a key that the intent carries. */
    public static int register(PermissionListener listener) {
        int key = NEXT_KEY.getAndIncrement();
        LISTENERS.put(key, listener);
        return key;
    }

    private ArrayList<String> permissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissions = getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS);
        if (permissions == null) permissions = new ArrayList<>();
        if (savedInstanceState != null) return; // recreated while asking: the answer comes to this instance
        List<String> missing = deniedPermissions();
        if (missing.isEmpty()) {
            finishWith(missing);
        } else {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] requested, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, requested, grantResults);
        if (requestCode != REQUEST_CODE) return;
        List<String> denied = deniedPermissions();
        CharSequence message = getIntent().getCharSequenceExtra(EXTRA_DENIED_MESSAGE);
        if (denied.isEmpty() || TextUtils.isEmpty(message)) {
            finishWith(denied);
            return;
        }
        // This stub shows only an OK button, whereas TedPermission's denied dialog also shows,
        // unless turned off, a button that opens the app's settings page.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> finishWith(denied))
                .show();
    }

    private List<String> deniedPermissions() {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    private void finishWith(List<String> denied) {
        PermissionListener listener = LISTENERS.remove(getIntent().getIntExtra(EXTRA_LISTENER_KEY, 0));
        finish();
        overridePendingTransition(0, 0);
        if (listener == null) return;
        if (denied.isEmpty()) listener.onPermissionGranted();
        else listener.onPermissionDenied(denied);
    }
}
