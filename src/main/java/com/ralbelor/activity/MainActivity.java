package com.ralbelor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralbelor.app.UserInfo;

/**
 * Entry of the app's status-bar notifications (the background sync's): opens the home screen when a
 * user is logged in, else the login screen, and closes.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent;
        if (UserInfo.isUserLoggedIn()) {
            intent = new Intent(this, HomeActivity.class);
            intent.putExtra("ralbelor.Username", UserInfo.getUsername());
            intent.putExtra("ralbelor.Password", UserInfo.getPassword());
            // the background sync that posted the notification is running, no start-up sync
            intent.putExtra("isSynced", true);
        } else {
            intent = new Intent(this, LoginActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
