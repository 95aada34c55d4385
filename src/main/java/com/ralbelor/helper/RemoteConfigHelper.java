/*
 * Lazily created singleton around Firebase Remote Config. init must run before fetch or the
 * getters, because it assigns the Remote Config instance they all use. init sets a 900-second
 * minimum fetch interval and in-app defaults from an XML resource. fetch activates any new values
 * and, on success, sends a local "fetched_configs" broadcast so that listeners can read them
 * again.
 */
package com.ralbelor.helper;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralbelor.ClickApplication;
import com.ralbelor.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

public class RemoteConfigHelper {
    private static RemoteConfigHelper instance;

    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    /**
     * Created on the first call and then reused for the life of the process.
     */
    public static RemoteConfigHelper getInstance() {
        if (instance == null) {
            instance = new RemoteConfigHelper();
        }

        return instance;
    }

    private RemoteConfigHelper() {

    }

    public void init() {
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(900L).build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
    }

    public void fetch() {
        // The broadcast is sent after every successful fetch, even when updated is false because
        // no values changed.
        mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                boolean updated = task.getResult();
                Log.d("RemoteConfigHelper", "Config params updated: " + updated);
                LocalBroadcastManager.getInstance(ClickApplication.getInstance()).sendBroadcast(new Intent("fetched_configs"));
            } else {
                Log.e("RemoteConfigHelper", "Fetch remote config failed");
            }
        });
    }

    /**
     * Returns the active value for the key, or its XML default when no fetched value has been
     * activated.
     */
    public String getConfig(String key) {
        return mFirebaseRemoteConfig.getString(key);
    }

    public boolean getBoolean(String key) {
        return mFirebaseRemoteConfig.getBoolean(key);
    }
}
