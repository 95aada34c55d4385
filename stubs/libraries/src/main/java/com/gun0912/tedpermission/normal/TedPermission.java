/*
 * Stand-in for TedPermission (io.github.ParkSangGwon:tedpermission-normal), written from the app's calls, because no
 * registry serves it.
 *
 * TedPermission.create() (or new TedPermission.Builder()).setPermissionListener(l).setPermissions(...)
 * [.setDeniedMessage(..)].check(): when every permission is already granted the listener hears onPermissionGranted()
 * at once; otherwise com.gun0912.tedpermission.TedPermissionActivity (transparent, no UI of its own) asks the user
 * with ActivityCompat.requestPermissions, shows the denied message (if any) in a dialog when something was refused,
 * and then reports to the listener. The app's manifest must declare that activity:
 *   <activity android:name="com.gun0912.tedpermission.TedPermissionActivity" android:exported="false"
 *       android:theme="@android:style/Theme.Translucent.NoTitleBar"
 *       android:configChanges="orientation|screenSize|keyboardHidden|screenLayout|uiMode"/>
 * No context is passed: the application context is taken from the running application.
 */
package com.gun0912.tedpermission.normal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermissionActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TedPermission {
    private TedPermission() {
    }

    public static Builder create() {
        return new Builder();
    }

    public static class Builder {
        private PermissionListener listener;
        private String[] permissions = new String[0];
        private CharSequence deniedMessage;
        private int deniedMessageRes;

        public Builder() {
        }

        public Builder setPermissionListener(PermissionListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setPermissions(String... permissions) {
            this.permissions = permissions.clone();
            return this;
        }

        public Builder setDeniedMessage(CharSequence message) {
            deniedMessage = message;
            deniedMessageRes = 0;
            return this;
        }

        public Builder setDeniedMessage(int stringRes) {
            deniedMessageRes = stringRes;
            deniedMessage = null;
            return this;
        }

        public void check() {
            if (listener == null) throw new IllegalArgumentException("You must setPermissionListener() on TedPermission");
            if (permissions.length == 0) throw new IllegalArgumentException("You must setPermissions() on TedPermission");
            Context context = applicationContext();
            List<String> missing = new ArrayList<>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            if (missing.isEmpty()) {
                listener.onPermissionGranted();
                return;
            }
            CharSequence message = deniedMessageRes != 0 ? context.getText(deniedMessageRes) : deniedMessage;
            Intent intent = new Intent(context, TedPermissionActivity.class)
                    .putExtra(TedPermissionActivity.EXTRA_PERMISSIONS, new ArrayList<>(Arrays.asList(permissions)))
                    .putExtra(TedPermissionActivity.EXTRA_DENIED_MESSAGE, message)
                    .putExtra(TedPermissionActivity.EXTRA_LISTENER_KEY, TedPermissionActivity.register(listener))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(intent);
        }

        private static Context applicationContext() {
            try {
                return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("no application context for TedPermission", e);
            }
        }
    }
}
