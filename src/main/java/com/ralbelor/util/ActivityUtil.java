package com.ralbelor.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.StringRes;

import com.google.gson.Gson;
import com.ralbelor.model.QuestionnaireInstance;
import com.ralbelor.upload.UploadReceiver;

import java.io.File;
import java.security.SecureRandom;
import java.util.UUID;

/**
 * The customer (organisation server) this device works with, the device's id, the questionnaire
 * being filled, and small screen helpers. Values are kept in the "ralbelor.Preferences" file.
 */
public class ActivityUtil {
    private static final String PREFS = "ralbelor.Preferences";
    private static final String CUSTOMER_ID = "customer_id";
    private static final String CUSTOMER_URL = "customer_url";
    private static final String DEVICE_ID = "device_id_";
    private static final String PATIENT_ID = "patient_id";
    private static final String FACILITY_ID = "facility_id";
    private static final String QUESTIONNAIRE = "questionnaire";
    private static final String SYNC_PATIENT_NETWORK_OPTION = "sync_patient_network_option";
    private static final String ACTION_UPLOAD = "com.ralbelor.akomapa.intent.action.UPLOAD";
    private static final long UPLOAD_RETRY_DELAY = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
    private static final String ID_CHARACTERS = "0123456789ABCDEFGHJKLMNPQRSTUVWXYZ";

    /**
     * The customer id (a name looked up in the customer directory, or an IPv4:port server address);
     * "" when none was set.
     */
    public static String getCustomerId(Context context) {
        return ContextUtil.getPrefsString(context, PREFS, CUSTOMER_ID, "");
    }

    /**
     * Whether the customer id is a server address (IPv4:port, as for a server on this machine) rather than a name.
     */
    public static boolean isServerAddress(Context context) {
        return getCustomerId(context).matches("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])(:(\\d){2,5})$");
    }

    /**
     * Saves the customer id and the base URL of its server (null when it is not known yet).
     */
    public static void setCustomerId(Context context, String customerId, Uri customerUrl) {
        ContextUtil.setPrefsString(context, PREFS, CUSTOMER_ID, customerId != null ? customerId : "");
        if (customerUrl == null) {
            ContextUtil.deletePrefs(context, PREFS, CUSTOMER_URL);
        } else {
            String url = customerUrl.toString();
            ContextUtil.setPrefsString(context, PREFS, CUSTOMER_URL, url.endsWith("/") ? url : url + "/");
        }
    }

    /**
     * The base URL of the customer's server, with scheme and final "/" (e.g. "http://127.0.0.1:8080/");
     * for a customer id that is a server address (IPv4:port) "http://" + address + "/", as the sync uses it, until a
     * sync stored one; null for a customer name until a sync found its URL.
     */
    public static String getCustomerUrl(Context context) {
        String url = ContextUtil.getPrefsString(context, PREFS, CUSTOMER_URL, null);
        if (TextUtils.isEmpty(url) && isServerAddress(context)) {
            return "http://" + getCustomerId(context) + "/";
        }
        return TextUtils.isEmpty(url) ? null : url;
    }

    /**
     * A URL on the customer's server: the base URL followed by the path.
     */
    public static String getCustomerUrl(Context context, String path) {
        String base = getCustomerUrl(context);
        if (base == null) {
            base = "";
        }
        return base + (path.startsWith("/") ? path.substring(1) : path);
    }

    public static String getCustomerUrl(Context context, @StringRes int pathRes) {
        return getCustomerUrl(context, context.getString(pathRes));
    }

    /**
     * The customer's base URL as a Uri (empty when unknown), for Uri.withAppendedPath(..., "api/...").
     */
    public static Uri getBaseUri(Context context) {
        String url = getCustomerUrl(context);
        return Uri.parse(url != null ? url : "");
    }

    /**
     * This device's id at the customer: made once (random) and kept.
     */
    public static String getDeviceId(Context context, String customerId) {
        String key = DEVICE_ID + (customerId != null ? customerId : "");
        String id = ContextUtil.getPrefsString(context, PREFS, key, null);
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            ContextUtil.setPrefsString(context, PREFS, key, id);
        }
        return id;
    }

    /**
     * This device's id at the current customer.
     */
    public static String getDeviceId(Context context) {
        return getDeviceId(context, getCustomerId(context));
    }

    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        hideKeyboard(activity, view != null ? view : activity.getWindow().getDecorView());
    }

    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null && view != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void dismissVirtualKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static int getActionBarHeight(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }

    /**
     * Free space of the file system that holds the file, in megabytes.
     */
    public static long megabytesAvailable(File file) {
        StatFs stat = new StatFs(file.getPath());
        return stat.getAvailableBytes() / (1024 * 1024);
    }

    /**
     * Stores the network the patient list may be synced over ("wifi_only" or "any_network").
     */
    public static void setSyncPatientNetworkOptionId(Context context, String optionId) {
        ContextUtil.setPrefsString(context, PREFS, SYNC_PATIENT_NETWORK_OPTION, optionId);
    }

    /**
     * The patient id of the case being filled ("" when none).
     */
    public static String getPatientId(Context context) {
        return ContextUtil.getPrefsString(context, PREFS, PATIENT_ID, "");
    }

    public static void savePatientId(Context context, String patientId) {
        ContextUtil.setPrefsString(context, PREFS, PATIENT_ID, patientId);
    }

    /**
     * The facility id of the case being filled (-1 when none).
     */
    public static int getFacilityId(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(FACILITY_ID, -1);
    }

    public static void saveFacilityId(Context context, int facilityId) {
        ContextUtil.setPrefsInt(context, PREFS, FACILITY_ID, facilityId);
    }

    /**
     * Forgets the patient and facility of the case being filled.
     */
    public static void forgetCaseData(Context context) {
        savePatientId(context, "");
        saveFacilityId(context, -1);
    }

    /**
     * The questionnaire draft kept between openings, or null.
     */
    public static QuestionnaireInstance getQuestionnaire(Context context) {
        String json = ContextUtil.getPrefsString(context, PREFS, QUESTIONNAIRE, null);
        return TextUtils.isEmpty(json) ? null : new Gson().fromJson(json, QuestionnaireInstance.class);
    }

    /**
     * Keeps the questionnaire draft; null forgets it.
     */
    public static void saveQuestionnaire(Context context, QuestionnaireInstance questionnaire) {
        if (questionnaire == null) {
            ContextUtil.deletePrefs(context, PREFS, QUESTIONNAIRE);
        } else {
            ContextUtil.setPrefsString(context, PREFS, QUESTIONNAIRE, new Gson().toJson(questionnaire));
        }
    }

    /**
     * A new patient id made on this device: ten characters, from the time and chance.
     */
    public static String getLocalPatientId(Context context) {
        StringBuilder id = new StringBuilder(Long.toString(System.currentTimeMillis() / 1000, 36));
        SecureRandom random = new SecureRandom();
        while (id.length() < 10) {
            id.append(ID_CHARACTERS.charAt(random.nextInt(ID_CHARACTERS.length())));
        }
        return id.toString();
    }

    /**
     * Sets the alarm that starts the pending uploads again later (UploadReceiver, action UPLOAD).
     */
    public static void resetAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + UPLOAD_RETRY_DELAY,
                    uploadIntent(context));
        }
    }

    public static void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(uploadIntent(context));
        }
    }

    private static PendingIntent uploadIntent(Context context) {
        Intent intent = new Intent(context, UploadReceiver.class);
        intent.setAction(ACTION_UPLOAD);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
