package com.ralbelor;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.activeandroid.ActiveAndroid;
import com.google.firebase.FirebaseApp;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.ralbelor.api.models.he.Dispensation;
import com.ralbelor.app.UserInfo;
import com.ralbelor.asynctask.MarkReadTask;
import com.ralbelor.db.model.Case;
import com.ralbelor.db.model.Event;
import com.ralbelor.db.model.Facility;
import com.ralbelor.db.model.Favorite;
import com.ralbelor.db.model.FileModel;
import com.ralbelor.db.model.Group;
import com.ralbelor.db.model.Image;
import com.ralbelor.db.model.Notification;
import com.ralbelor.db.model.Patient;
import com.ralbelor.db.model.ProcedureModel;
import com.ralbelor.db.model.Questionnaire;
import com.ralbelor.db.model.QuestionnaireGroup;
import com.ralbelor.db.model.Resource;
import com.ralbelor.db.model.Role;
import com.ralbelor.db.model.SeriesOption;
import com.ralbelor.db.model.SeriesQuestion;
import com.ralbelor.db.model.Sync;
import com.ralbelor.db.model.Task;
import com.ralbelor.db.model.Upload;
import com.ralbelor.db.model.User;
import com.ralbelor.db.model.UserFacility;
import com.ralbelor.db.model.UserGroup;
import com.ralbelor.db.model.UserRole;
import com.ralbelor.helper.RemoteConfigHelper;
import com.ralbelor.util.ActivityUtil;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The application. Library manifests are not merged into this app, so it also does what their
 * start-up providers would have done: Firebase, the ActiveAndroid database (with every model class
 * of the app), WorkManager (on demand, through Configuration.Provider), remote config and the image
 * loader; then it applies the saved language.
 */
public class ClickApplication extends Application implements androidx.work.Configuration.Provider {
    /** Local broadcast: the unread notification count changed (int extra BUNDLE_KEY_BADGE_COUNT). */
    public static final String ACTION_UPDATE_BADGE_COUNT = "com.ralbelor.action.UPDATE_BADGE_COUNT";
    public static final String BUNDLE_KEY_BADGE_COUNT = "badge_count";

    private static final String DATABASE_NAME = "ralbelor.db";
    private static final String DEFAULT_DATE_FORMAT = "dd/MM/yyyy";

    private static ClickApplication instance;
    private static String dateFormat;

    public static ClickApplication getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Content providers are created before onCreate and may already need the instance.
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        FirebaseApp.initializeApp(this);

        ActiveAndroid.initialize(new com.activeandroid.Configuration.Builder(this)
                .setDatabaseName(DATABASE_NAME)
                .addModelClasses(Case.class, Dispensation.class, Event.class, Facility.class, Favorite.class,
                        FileModel.class, Group.class, com.ralbelor.api.models.he.Patient.class, Image.class,
                        Notification.class, Patient.class, ProcedureModel.class, Questionnaire.class,
                        QuestionnaireGroup.class, Resource.class, Role.class, SeriesOption.class, SeriesQuestion.class,
                        Sync.class, Task.class, Upload.class, User.class, UserFacility.class, UserGroup.class,
                        UserRole.class)
                .create());

        RemoteConfigHelper.getInstance().init();
        RemoteConfigHelper.getInstance().fetch();

        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .build())
                .build());

        applyLanguage(this, UserInfo.getLanguage());
    }

    @NonNull
    @Override
    public androidx.work.Configuration getWorkManagerConfiguration() {
        return new androidx.work.Configuration.Builder()
                .setMinimumLoggingLevel(Log.INFO)
                .build();
    }

    /**
     * The date pattern (SimpleDateFormat) of the logged-in user's organisation (org_config
     * "date_format"), else dd/MM/yyyy.
     */
    public static String getDateFormat() {
        if (dateFormat == null) {
            User user = UserInfo.getUserLoggedIn();
            if (user == null) {
                return DEFAULT_DATE_FORMAT;
            }
            String format = user.getOrgConfigField("date_format");
            if (!TextUtils.isEmpty(format)) {
                try {
                    new SimpleDateFormat(format, Locale.ENGLISH);
                } catch (IllegalArgumentException e) {
                    format = null;
                }
            }
            dateFormat = TextUtils.isEmpty(format) ? DEFAULT_DATE_FORMAT : format;
        }
        return dateFormat;
    }

    /**
     * Forgets the date pattern, so that it is read again from the (refreshed) user.
     */
    public static void resetDateFormat() {
        dateFormat = null;
    }

    /**
     * The chat page of the organisation's server.
     */
    public static String getChatUrl() {
        return ActivityUtil.getCustomerUrl(instance) + "chat";
    }

    /**
     * Removes the app's notifications from the status bar and sets the unread count to 0.
     */
    public void clearNotifications() {
        NotificationManagerCompat.from(this).cancelAll();
        UserInfo.setBadgeCount(0);
        Intent intent = new Intent(ACTION_UPDATE_BADGE_COUNT);
        intent.putExtra(BUNDLE_KEY_BADGE_COUNT, 0);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Removes the status-bar notification shown under this id (the notification's case id).
     */
    public void cancelNotification(int id) {
        NotificationManagerCompat.from(this).cancel(id);
    }

    /**
     * Tells the server that the notification was read; the status-bar notification of the case, when
     * a case id is given, is removed.
     */
    public void markReadNotification(String notificationId, String caseId) {
        new MarkReadTask(this, notificationId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        if (!TextUtils.isEmpty(caseId) && TextUtils.isDigitsOnly(caseId)) {
            cancelNotification(Integer.parseInt(caseId));
        }
    }

    /**
     * Saves the language (a code of R.array.language_codes) and applies it to the app's resources;
     * screens made after this show it (callers recreate the current one).
     */
    public void changeLanguage(String languageCode) {
        UserInfo.setLanguage(languageCode);
        applyLanguage(this, languageCode);
    }

    /**
     * Sets the language as the default locale and as the locale of the context's resources.
     */
    public static void applyLanguage(Context context, String languageCode) {
        if (TextUtils.isEmpty(languageCode)) {
            return;
        }
        Locale locale = Locale.forLanguageTag(languageCode.replace('_', '-'));
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
