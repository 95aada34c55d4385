/*
 * Bridges a WebView's JavaScript dialogs and file inputs to the fragment's activity. Each dialog
 * callback answers the page's JsResult exactly once, by confirm or cancel, and only one dialog is
 * kept open at a time. A file chooser request stores the WebView's callback until onActivityResult
 * delivers the picked files; any pending callback is answered with null before it is replaced or
 * when doDestroy runs. doPause and doResume toggle whether an activity is available at all.
 */
package com.cogini;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

/**
 * The WebChromeClient of the app's web pages: shows the page's JavaScript alert, confirm and prompt
 * dialogs, and lets a page's file input pick a file (through the listener's startActivityForResult;
 * the result comes back through onActivityResult). While paused no dialog is shown (the page gets
 * a cancel); doDestroy closes what is open.
 */
public class SimpleJsChrome extends WebChromeClient {
    /**
     * The host must pass its onActivityResult calls here with this request code for the file pick
     * to complete.
     */
    public static final int REQUEST_FILE_CHOOSER = 7301;

    /**
     * Lets the host start the chooser from the fragment or activity so the result is routed back
     * to it.
     */
    public interface OnListener {
        void startActivityForResult(Intent intent, int requestCode);
    }

    private final Fragment fragment;
    private OnListener listener;
    /**
     * Pending file pick; the WebView waits for one answer on it, null meaning nothing was picked.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private AlertDialog dialog;
    private boolean paused;

    public SimpleJsChrome(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setOnListener(OnListener listener) {
        this.listener = listener;
    }

    /**
     * Null while paused, so callers treat a paused host the same as one without an activity.
     */
    private Activity activity() {
        return paused ? null : fragment.getActivity();
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        Activity activity = activity();
        // Returning true after cancel tells the WebView the alert was handled, so the page's
        // script resumes instead of waiting.
        if (activity == null || activity.isFinishing()) {
            result.cancel();
            return true;
        }
        showDialog(new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (d, w) -> result.confirm())
                .setOnCancelListener(d -> result.cancel()));
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        Activity activity = activity();
        if (activity == null || activity.isFinishing()) {
            result.cancel();
            return true;
        }
        showDialog(new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (d, w) -> result.confirm())
                .setNegativeButton(android.R.string.cancel, (d, w) -> result.cancel())
                .setOnCancelListener(d -> result.cancel()));
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        Activity activity = activity();
        if (activity == null || activity.isFinishing()) {
            result.cancel();
            return true;
        }
        // The prompt's input starts with the page's default value; OK returns whatever text it
        // holds then.
        EditText input = new EditText(activity);
        input.setText(defaultValue);
        showDialog(new AlertDialog.Builder(activity)
                .setMessage(message)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (d, w) -> result.confirm(input.getText().toString()))
                .setNegativeButton(android.R.string.cancel, (d, w) -> result.cancel())
                .setOnCancelListener(d -> result.cancel()));
        return true;
    }

    private void showDialog(AlertDialog.Builder builder) {
        // Cancelling the open dialog fires its cancel listener, so the earlier page dialog's
        // result is cancelled before the new one is shown.
        dismissDialog();
        dialog = builder.show();
    }

    private void dismissDialog() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.cancel();
            }
            dialog = null;
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // Returning false leaves the file input to the WebView's default handling, without a
        // chooser.
        if (listener == null || activity() == null) {
            return false;
        }
        // The earlier pick is answered with null so its callback is not left unanswered when the
        // new one replaces it.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
        }
        filePathCallback = callback;
        try {
            listener.startActivityForResult(params.createIntent(), REQUEST_FILE_CHOOSER);
        } catch (ActivityNotFoundException e) {
            // On false the WebView does not expect an answer, so the stored callback is dropped.
            filePathCallback = null;
            return false;
        }
        return true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_FILE_CHOOSER || filePathCallback == null) {
            return;
        }
        // parseResult yields null for a cancelled or empty result, which the page sees as no file
        // chosen.
        filePathCallback.onReceiveValue(FileChooserParams.parseResult(resultCode, data));
        filePathCallback = null;
    }

    public void doPause() {
        paused = true;
    }

    public void doResume() {
        paused = false;
    }

    /**
     * Closing the dialog cancels its page result, and a pending pick is answered with null, so
     * nothing on the page is left waiting.
     */
    public void doDestroy() {
        dismissDialog();
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
    }
}
