/*
 * Static helpers over an Android Context: a one-line description of the app and device, single-key
 * reads and writes on named private SharedPreferences, an alert dialog with one OK button, an HTML
 * page in a full-screen dialog, and string resource lookup by name. The methods share no state, so
 * they can be called in any order. Each preference method fetches the preferences by name on every
 * call. All popupMessage overloads end in the four-argument String version, which creates and
 * shows the dialog before returning it.
 */
package com.ralbelor.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.ralbelor.R;

import org.jetbrains.annotations.NotNull;

public class ContextUtil {
    @SuppressWarnings("deprecation")
    public static String getFullIdentifier(Context context) {
        // The app name is looked up by resource name in the context's own package, not through R.
        // If no "app_name" string exists, getIdentifier returns 0 and getText throws
        // Resources.NotFoundException.
        Resources resources = context.getResources();
        String name = resources.getText(resources.getIdentifier("app_name", "string",
                context.getPackageName())).toString();
        // This text stays only when the package lookup throws NameNotFoundException, which the
        // empty catch swallows.
        String version = "version unavailable";

        try {
            version = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException nnfe) {
            // ignore
        }

        String device = Build.BRAND + " " + Build.DEVICE + "/" + Build.DISPLAY
                + "/" + Build.MODEL;

        // The result takes the form "<app_name> <versionName> (Android <release>, <brand>
        // <device>/<display>/<model>)".
        return name + " " + version + " (Android " + Build.VERSION.RELEASE + ", " + device + ")";
    }

    /**
     * Returns defaultValue when the key is absent. If the key was stored with another type,
     * SharedPreferences.getString throws ClassCastException.
     */
    public static String getPrefsString(Context context, String prefsName, String key, String defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return prefs.getString(key, defaultValue);
    }

    public static String getPrefsString(Context context, String prefsName, String key) {
        // An absent key reads as "" here, not null.
        return getPrefsString(context, prefsName, key, "");
    }

    public static long getPrefsLong(Context context, String prefsName, String key) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // An absent key reads as 0, so callers cannot tell a stored 0 from a missing key.
        return prefs.getLong(key, 0);
    }

    public static int getPrefsInt(Context context, String prefsName, String key) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return prefs.getInt(key, 0);
    }

    public static String setPrefsString(Context context, String prefsName, String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, value);
        // commit() writes synchronously on the calling thread. Its boolean result is not checked,
        // so the method returns value whether or not the write succeeded.
        edit.commit();
        return value;
    }

    public static long setPrefsLong(Context context, String prefsName, String key, long value) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(key, value);
        edit.commit();
        return value;
    }

    public static long setPrefsInt(Context context, String prefsName, String key, int value) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(key, value);
        edit.commit();
        // The int is widened to the long return type, so the caller gets back exactly the int it
        // passed.
        return value;
    }

    public static void deletePrefs(Context context, String prefsName, String key) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        // Removing a key that does not exist still commits and changes nothing.
        edit.remove(key);
        edit.commit();
    }

    public static AlertDialog popupMessage(
            @NotNull Context context,
            @NotNull String title,
            @NotNull String message,
            @Nullable DialogInterface.OnClickListener listener
    ) {
        // A null listener still gives an OK button, which just dismisses the dialog.
        // setCancelable(true) lets the back key close the dialog without calling the listener.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setCancelable(true)
                .create();
        dialog.show();
        return dialog;
    }

    public static AlertDialog popupMessage(
            @NotNull Context context,
            @NotNull String title,
            @NotNull String message) {
        return popupMessage(context, title, message, null);
    }

    public static AlertDialog popupMessage(
            @NotNull Context context,
            @StringRes int titleResId,
            @NotNull String message,
            @Nullable DialogInterface.OnClickListener listener
    ) {
        // The title resource is resolved first, so an unknown id throws
        // Resources.NotFoundException before any dialog is built.
        return popupMessage(context, context.getString(titleResId), message, listener);
    }

    public static AlertDialog popupMessage(
            @NotNull Context context,
            @StringRes int titleResId,
            @NotNull String message
    ) {
        return popupMessage(context, titleResId, message, null);
    }

    public static void showWebviewDialog(String html, final Context context) {
        // The dialog is never shown directly. It becomes visible only when the WebView reports
        // onPageFinished, so nothing appears if the page never finishes loading.
        View promptView = LayoutInflater.from(context).inflate(R.layout.dialog_webview, null);

        final Dialog dialog = new Dialog(context);
        // requestWindowFeature must run before setContentView; Android throws
        // AndroidRuntimeException if the order is reversed.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(promptView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The layout params are widened to MATCH_PARENT after the content is set, so the dialog
        // fills the window instead of wrapping the layout.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(lp);

        WebView wView = promptView.findViewById(R.id.webview);
        wView.loadData(html, "text/html", "UTF-8");
        wView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                dialog.show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    context.startActivity(intent);
                } else if (url.startsWith("http:") || url.startsWith("https:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(intent);
                }
                return true;
            }
        });

        // The close button is the only dismiss path added here.
        promptView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    public static String getStringByName(Context context, String name) {
        if (name == null)
            return null;

        try {
            String packageName = context.getPackageName();
            // getIdentifier returns 0 for an unknown name, so the resId > 0 test turns a missing
            // resource into null.
            int resId = context.getResources().getIdentifier(name, "string", packageName);
            if (resId > 0)
                return context.getString(resId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * getIdentifier's 0 for an unknown name is returned as is, while a null name or an exception
     * gives -1. Callers must therefore treat both 0 and -1 as not found.
     */
    public static int getStringIdByName(Context context, String name) {
        if (name == null)
            return -1;

        try {
            String packageName = context.getPackageName();
            return context.getResources().getIdentifier(name, "string", packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }
}
