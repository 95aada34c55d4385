package com.cogini;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.ralbelor.R;

/**
 * Starts an intent when some app can take it; when none can, says so (title and message given) and
 * offers to look for such an app in the store.
 */
public class AutoIntent {
    private final Activity activity;
    private final CharSequence title;
    private final CharSequence message;

    /**
     * @param titleRes string resource, 0 for no title
     * @param msgRes   string resource, 0 for no message
     */
    public AutoIntent(Activity activity, int titleRes, int msgRes) {
        this(activity, titleRes != 0 ? activity.getString(titleRes) : null, msgRes != 0 ? activity.getString(msgRes) : null);
    }

    public AutoIntent(Activity activity, String title, String message) {
        this(activity, (CharSequence) title, (CharSequence) message);
    }

    private AutoIntent(Activity activity, CharSequence title, CharSequence message) {
        this.activity = activity;
        this.title = title;
        this.message = message;
    }

    public void run(Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
            return;
        } catch (ActivityNotFoundException e) {
            // no app takes it: prompt below
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.yes, (dialog, which) -> findApp(intent))
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Searches the store for an app that opens the intent's type (or its scheme).
     */
    private void findApp(Intent intent) {
        String query = !TextUtils.isEmpty(intent.getType()) ? intent.getType()
                : intent.getData() != null ? intent.getData().getScheme() : null;
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=" + Uri.encode(query != null ? query : "")));
        try {
            activity.startActivity(market);
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/search?q=" + Uri.encode(query != null ? query : "") + "&c=apps")));
        }
    }
}
