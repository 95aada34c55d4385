/*
 * Hosts the signed-in user's main screen. It builds a bottom tab bar and a pager that cannot be
 * swiped from the nav items in the user's org config, folds tabs past the fourth under a More tab,
 * and can lay an overlay fragment over them. On first creation it starts a background sync, checks
 * the app version and follows links from the launch intent; onNewIntent follows later links. Local
 * broadcasts registered in onCreate and removed in onDestroy drive tab switching, web-page routing
 * and upload feedback. When the sync completes, onTaskCompleted refreshes the home fragment and
 * recreates the activity if the synced nav items differ from those the tabs were built from.
 */
package com.ralbelor.activity.base;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralbelor.ClickApplication;
import com.ralbelor.R;
import com.ralbelor.activity.PaymentActivity;
import com.ralbelor.activity.ProfileQuestionnaireActivity;
import com.ralbelor.activity.ResourceStatusActivity;
import com.ralbelor.activity.ViewCaseActivity;
import com.ralbelor.api.RestClient;
import com.ralbelor.api.service.ApiService;
import com.ralbelor.app.UserInfo;
import com.ralbelor.auth.SynchronizeTask;
import com.ralbelor.db.model.ProcedureModel;
import com.ralbelor.db.model.Resource;
import com.ralbelor.db.model.User;
import com.ralbelor.fragment.BaseFragment;
import com.ralbelor.fragment.BaseWebFragment;
import com.ralbelor.fragment.CalendarFragment;
import com.ralbelor.fragment.ChatFragment;
import com.ralbelor.fragment.DashboardFragment;
import com.ralbelor.fragment.HelpFragment;
import com.ralbelor.fragment.MoreTabFragment;
import com.ralbelor.fragment.NewCalendarFragment;
import com.ralbelor.fragment.PatientListFragment;
import com.ralbelor.fragment.PatientsFragment;
import com.ralbelor.fragment.ProfileFragment;
import com.ralbelor.fragment.QuestionnairesFragment;
import com.ralbelor.fragment.SchoolsFragment;
import com.ralbelor.fragment.UploadStatusFragment;
import com.ralbelor.fragment.ViewCasesFragment;
import com.ralbelor.fragment.VisitsFragment;
import com.ralbelor.helper.BiometricAuthHelper;
import com.ralbelor.helper.CheckingUpdateHelper;
import com.ralbelor.helper.QuestionnaireHelper;
import com.ralbelor.helper.WebViewLocaleHelper;
import com.ralbelor.model.CommonModelClass;
import com.ralbelor.notification.NotificationHandler;
import com.ralbelor.service.DownloadService;
import com.ralbelor.sync.QuestionnaireSyncHelper;
import com.ralbelor.sync.adapter.SyncRecorder;
import com.ralbelor.sync.helper.TaskSyncHelper;
import com.ralbelor.upload.UploadReceiver;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.util.ContextUtil;
import com.ralbelor.util.DateUtil;
import com.ralbelor.util.NetworkUtil;
import com.ralbelor.util.Util;
import com.ralbelor.v2.he.data.repository.PatientRepository;
import com.ralbelor.v2.setting.SettingsActivity;
import com.ralbelor.view.CustomViewPager;
import com.ralbelor.view.TabLayout;
import com.cogini.AsyncActivity;
import com.cogini.TaskComplete;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses shape the screen through the protected hooks getTabs, getTabById, isShowUploadTab and
 * enableBiometricAuth. The activity is also the completion callback of its own SynchronizeTask and
 * the listener of its tab bar.
 */
public abstract class BaseHomeActivity extends AsyncActivity implements TaskComplete.OnTaskCompleted, TabLayout.OnTabChangedListener {

    public static final int PROCEDURE_RUNNER_RESULT = 1;
    public static final int PROCEDURE_FOLLOWUP = 2;
    /**
     * Launch extra; when true, onCreate skips the startup sync.
     */
    public static final String BUNDLE_KEY_IS_SYNCED = "isSynced";
    private TextView tvPatients;
    private ImageView imgSync;
    /**
     * Launch extra set after a password login; with it, onCreate may offer to turn on biometric
     * login.
     */
    public static final String LOGIN_BY_PASSWORD = "login_by_password";
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;
    private Executor executor;
    /**
     * Every nav item id from the config, in order, including ids that map to no tab;
     * checkUpdateTabs compares this list with the ids after a sync. It stays null when the user
     * has no org config.
     */
    private List<String> tabIds;

    /**
     * One tab entry: an id used for matching, a label, an icon drawable, the fragment class the
     * pager instantiates and optional fragment arguments. Fields are public and mutable, and
     * getTabs rewrites title from the role alias.
     */
    public static class TabInfo implements Serializable {
        public String id;
        public String title;
        public int icon;
        public Class fragmentClass;
        public Bundle args;

        /**
         * Leaves args null, so Fragment.instantiate creates the fragment without arguments.
         */
        public TabInfo(String id, String title, int icon, Class fragmentClass) {
            this.id = id;
            this.title = title;
            this.icon = icon;
            this.fragmentClass = fragmentClass;
        }

        public TabInfo(String id, String title, int icon, Class fragmentClass, Bundle args) {
            this.id = id;
            this.title = title;
            this.icon = icon;
            this.fragmentClass = fragmentClass;
            this.args = args;
        }
    }

    /**
     * Overlay container, visible only between showOverlayFragment and hideOverlayFragment.
     */
    protected View fltContainer;
    private View vwResource;
    private CustomViewPager mViewPager;
    protected TabLayout tabLayout;
    protected PagerAdapter mPagerAdapter;
    private SynchronizeTask mSyncTask;
    private CheckingUpdateHelper checkingUpdateHelper;
    protected List<TabInfo> tabs;
    /**
     * Index into tabs after More folding, so it is also the pager position; saved and restored
     * under "TabIndex".
     */
    protected int mCurrentSelectedTab = 0;
    private Disposable disposable;
    /**
     * True from starting the startup sync until onTaskCompleted or onDestroy. While true, onResume
     * skips the questionnaire sync check, and its saved value lets a recreated activity restart
     * the sync.
     */
    protected boolean isSyncingData;
    /**
     * Non-null only while an overlay is shown; back() uses it to decide between closing the
     * overlay and leaving the app.
     */
    protected Fragment overlayFragment;
    private ProgressDialog pgbLoading;
    /**
     * Upload the progress dialog waits for. A wait broadcast without an id stores -1, while a
     * failure broadcast without one reads -2, so two id-less broadcasts never match each other.
     */
    private long waitingUploadId;
    /**
     * Set by SyncOptionSelectListener and saved by SyncOptionConfirmClickListener, which is why it
     * is package-private.
     */
    String syncPatientNetworkOption = "any_network";

    /**
     * Handles "back_to_home" by selecting index 0, where getTabs places the home tab.
     */
    private BroadcastReceiver backToHomeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switchTab(0);
        }
    };
    /**
     * Closes any wait dialog first, then routes next_page_url by path: a path containing videochat
     * opens video chat, tasks/redirect starts a task sync, and otherwise a URL with qid, patient
     * and fid all set opens that questionnaire. For example, ?qid=12&patient=p1&fid=3 opens
     * questionnaire 12 for p1 at form version 3. Any other URL goes to ViewCaseActivity. qid and
     * fid must be numeric, or Long.parseLong and Integer.parseInt throw.
     */
    private BroadcastReceiver openWebPageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (pgbLoading != null && pgbLoading.isShowing())
                pgbLoading.cancel();
            String nextUrl = intent.getStringExtra("next_page_url");
            if (nextUrl != null) {
                Uri uri = Uri.parse(nextUrl);
                if (uri.getPath() != null && uri.getPath().contains("videochat")) {
                    Util.openVideoChat(BaseHomeActivity.this, nextUrl);
                } else if (uri.getPath() != null && uri.getPath().contains("tasks/redirect")) {
                    TaskSyncHelper.getInstance().async(ClickApplication.getInstance());
                } else {
                    String qid = uri.getQueryParameter("qid");
                    String patientId = uri.getQueryParameter("patient");
                    String formVersion = uri.getQueryParameter("fid");
                    if (!TextUtils.isEmpty(qid) && !TextUtils.isEmpty(patientId) && !TextUtils.isEmpty(formVersion))
                        QuestionnaireHelper.openQuestionnaire(BaseHomeActivity.this, Long.parseLong(qid), patientId, Integer.parseInt(formVersion), null);
                    else {
                        Intent openIntent = new Intent(BaseHomeActivity.this, ViewCaseActivity.class);
                        openIntent.putExtra("url", nextUrl);
                        startActivity(openIntent);
                    }
                }
            }

        }
    };

    /**
     * Stores the awaited upload id and shows a cancellable wait dialog. If one is already showing,
     * only the awaited id changes.
     */
    private BroadcastReceiver waitOpenQuestionnaireReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            waitingUploadId = intent.getLongExtra("upload_id", -1);
            if (pgbLoading == null || !pgbLoading.isShowing()) {
                pgbLoading = new ProgressDialog(BaseHomeActivity.this);
                pgbLoading.setMessage(context.getString(R.string.wait_upload_complete_message));
                pgbLoading.setCancelable(true);
                pgbLoading.show();
            }
        }
    };

    /**
     * The dialog closes only when the failed upload is the awaited one, but the error toast shows
     * for every failure.
     */
    private BroadcastReceiver uploadFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getLongExtra("upload_id", -2) == waitingUploadId && pgbLoading != null && pgbLoading.isShowing())
                pgbLoading.cancel();
            Toast.makeText(context, intent.getStringExtra("error"), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * The wait dialog is not closed here; the open_web_page receiver closes it.
     */
    private BroadcastReceiver uploadSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, R.string.submitted_successfully, Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected int getActionBarLayout() {
        return R.layout.actionbar_home;
    }

    /**
     * Hook; returning false makes getTabById give null for "uploads", so that nav item gets no
     * tab.
     */
    protected boolean isShowUploadTab() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        try {
            // A failure of the WebView locale workaround is recorded and startup continues.
            new WebViewLocaleHelper(this).implementWorkaround();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        // Runs only on first creation, not after rotation or process restore. This keeps the
        // version check and notification deep links from firing twice. The startup sync also runs
        // again when a recreation cancelled it (onDestroy) before it finished.
        if (savedInstanceState == null || savedInstanceState.getBoolean("isSyncingData")) {

            // The sync is skipped when the launcher marks the data as synced or when there is no
            // connection. Username and password come from the launch extras, so getExtras() must
            // be non-null on this path.
            if (!getIntent().getBooleanExtra(BUNDLE_KEY_IS_SYNCED, false))
                if (NetworkUtil.hasNetConnectivity(this)) {
                    mSyncTask = new SynchronizeTask(this, getIntent().getExtras().getString("ralbelor.Username"), getIntent().getExtras().getString("ralbelor.Password"), this);
                    mSyncTask.executeInParallel();
                    mSyncTask.detach();
                    isSyncingData = true;
                }
        }
        if (savedInstanceState == null) {
            checkingUpdateHelper = new CheckingUpdateHelper(this);
            checkingUpdateHelper.checkVersion();
            // A next_page_url takes precedence over the "custom" notification payload, and only
            // one of them is followed. Unlike the open_web_page receiver, only video chat paths
            // are singled out here; every other URL opens in ViewCaseActivity.
            String nextUrl = getIntent().getStringExtra("next_page_url");
            if (!TextUtils.isEmpty(nextUrl)) {
                Uri uri = Uri.parse(nextUrl);
                if (uri.getPath() != null && uri.getPath().contains("videochat")) {
                    Util.openVideoChat(this, nextUrl);
                } else {
                    Intent openIntent = new Intent(this, ViewCaseActivity.class);
                    openIntent.putExtra("url", nextUrl);
                    startActivity(openIntent);
                }
            } else {
                String custom = getIntent().getStringExtra("custom");
                if (!TextUtils.isEmpty(custom))
                    new NotificationHandler(this).openNotification(custom);
            }
        }

        try {
            // Warns when external storage or the internal files directory has under 10 MB free; an
            // error while measuring is recorded and ignored.
            if (ActivityUtil.megabytesAvailable(Environment.getExternalStorageDirectory()) < 10 || ActivityUtil.megabytesAvailable(getFilesDir()) < 10) {
                ContextUtil.popupMessage(this, getString(R.string.main_storage_space_low_title), getString(R.string.main_storage_space_low_suggestion));
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // With no tabs, the pager, tab bar and mPagerAdapter stay unset. The restored index is
        // applied before initialiseViewPager, which then clamps it.
        tabs = getTabs();
        if (tabs != null && !tabs.isEmpty()) {
            if (savedInstanceState != null)
                mCurrentSelectedTab = savedInstanceState.getInt("TabIndex", 0);
            initialiseViewPager();
        }

        fltContainer = findViewById(R.id.fltOverlayContainer);
        // Links in the launch intent's data are followed only on first creation; later links
        // arrive through onNewIntent.
        if (savedInstanceState == null)
            checkOpenFromUri(getIntent());

        User user = UserInfo.getUserLoggedIn();
        // A user who must update their profile is sent to the profile questionnaire with the
        // launch extras and their user name as patient id. This activity then finishes before any
        // receiver is registered or download starts. If no profile questionnaire exists, a toast
        // is shown and the home screen opens normally.
        if (UserInfo.getUserLoggedIn().needUpdateProfile) {
            final ProcedureModel model = ProcedureModel.getProfile();
            if (model != null) {
                Intent intent = new Intent(this, ProfileQuestionnaireActivity.class);
                intent.putExtras(getIntent());
                intent.putExtra("ralbelor.PatientId", user.userName);
                intent.putExtra("procedure_id", (long) model.procedureId);
                intent.putExtra("questionnaire_name", model.title);
                startActivity(intent);
                finish();
                return;
            } else
                Toast.makeText(this, "Profile questionnaire not found", Toast.LENGTH_SHORT).show();
        }

        // These receivers stay active from here until onDestroy, including while the activity is
        // stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(backToHomeReceiver, new IntentFilter("back_to_home"));
        LocalBroadcastManager.getInstance(this).registerReceiver(openWebPageReceiver, new IntentFilter("open_web_page"));
        LocalBroadcastManager.getInstance(this).registerReceiver(waitOpenQuestionnaireReceiver, new IntentFilter("wait_open_questionnaire"));
        LocalBroadcastManager.getInstance(this).registerReceiver(uploadFailedReceiver, new IntentFilter("upload_failed"));
        LocalBroadcastManager.getInstance(this).registerReceiver(uploadSuccessReceiver, new IntentFilter("upload_success"));

        // From API 33 on, WRITE_EXTERNAL_STORAGE is no longer granted to apps, so the download
        // service is started without asking for it; below, it is started at once when the
        // permission was granted before, and otherwise once the user grants it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                || ActivityCompat.checkSelfPermission(ClickApplication.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            try {
                Intent intent = new Intent(this, DownloadService.class);
                // Stopping first means a running DownloadService is restarted rather than left as
                // it was.
                this.stopService(intent);
                startService(intent);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            if (ActivityCompat.checkSelfPermission(ClickApplication.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                PermissionListener permissionListener = new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        Intent intent = new Intent(BaseHomeActivity.this, DownloadService.class);
                        BaseHomeActivity.this.stopService(intent);
                        startService(intent);
                    }

                    @Override
                    public void onPermissionDenied(List<String> deniedPermissions) {

                    }
                };
                // The download service starts only if the user grants the permission; a denial
                // leaves it unstarted.
                TedPermission.create()
                        .setPermissionListener(permissionListener)
                        .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .setDeniedMessage(R.string.storage_permission_denied_message)
                        .check();
            }
        }
        // The offer appears only when the subclass allows it, the activity was opened after a
        // password login and the device supports biometrics. No turns the setting off; Yes runs
        // the enrollment flow.
        if (enableBiometricAuth()) {
            if (getIntent().getBooleanExtra(LOGIN_BY_PASSWORD, false)) {
                if (BiometricAuthHelper.isAvailable(this)) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.biometric_authentication)
                            .setMessage(R.string.enable_biometric_prompt)
                            .setPositiveButton(R.string.yes, (dialog, which) -> {
                                enableBiometricAuthentication();
                            })
                            .setNegativeButton(R.string.no, (dialog, which) -> {
                                UserInfo.setEnableBiometricAuthentication(false);
                            })
                            .show();
                }
            }
        }


    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkOpenFromUri(intent);
    }

    /**
     * A procedure_id extra takes precedence over the data URI. The URL passed on drops scheme and
     * host and is rebuilt as path, then #fragment, then ?query: /cases/view/5 with fragment tab
     * and query a=1 becomes "/cases/view/5#tab?a=1". Invoice links keep only their last segment,
     * so /x/invoices/pay/77 becomes "/invoices/pay/77". Other paths are ignored.
     */
    private void checkOpenFromUri(Intent intent) {
        long procedureId = intent.getLongExtra("procedure_id", -1);
        if (procedureId != -1) {
            QuestionnaireHelper.openQuestionnaire(this, procedureId, intent.getStringExtra("patient_id"));
        } else {
            Uri uri = intent.getData();
            if (uri != null) {
                String path = uri.getPath();
                String query = uri.getQuery();
                String fragment = uri.getFragment();
                String url = path + (fragment != null ? "#" + fragment : "") + (query != null ? "?" + query : "");
                if (path.contains("cases/view")) {
                    Intent openIntent = new Intent(this, ViewCaseActivity.class);
                    openIntent.putExtra("url", url);
                    startActivity(openIntent);
                } else if (path.contains("invoices/pay")) {
                    Intent payIntent = new Intent(this, PaymentActivity.class);
                    url = "/invoices/pay/" + uri.getLastPathSegment();
                    payIntent.putExtra("url", url);
                    payIntent.putExtra("NEED_SHOW_ALERT", false);
                    startActivity(payIntent);
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("TabIndex", mCurrentSelectedTab);
        // Keeps the flag of a sync that was still running, so the next onCreate starts it again.
        outState.putBoolean("isSyncingData", isSyncingData);

    }

    /**
     * Fetches the FCM token asynchronously and hands it to subscribeNotification. On failure the
     * error is recorded and nothing is sent or retried.
     */
    protected void registerNotification() {

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Log.i("Notification", "Register fcm token failed");
                FirebaseCrashlytics.getInstance().recordException(new Exception("Cannot get FCM token"));
                if (task.getException() != null) {
                    task.getException().printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(task.getException());
                }
                return;
            }

            // Get new FCM registration token
            String fcmToken = task.getResult();

            subscribeNotification(fcmToken);

        });
    }

    /**
     * The device id is derived from the customer id. The registration sends the token, platform,
     * app id from resources, device time zone id, language and user name on the io scheduler, and
     * the outcome is only logged. The Disposable is kept so onDestroy can dispose of it; a later
     * call overwrites the field.
     */
    private void subscribeNotification(String fcmToken) {
        String deviceId = ActivityUtil.getDeviceId(this, ActivityUtil.getCustomerId(this));
        disposable = RestClient.Companion.getInstance().createService(ApiService.class)
                .subscribeNotification(deviceId,
                        fcmToken,
                        "android",
                        getString(R.string.notification_app_id),
                        TimeZone.getDefault().getID(),
                        UserInfo.getLanguage(),
                        UserInfo.getUsername())
                .subscribeOn(Schedulers.io())
                .subscribe(response -> Log.i("Notification", "subscribeNotification success"),
                        throwable -> {
                            throwable.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(throwable);
                        });

    }

    /**
     * Each view is looked up in the custom action bar and may be absent from a given layout, hence
     * the null checks.
     */
    @Override
    protected void initActionBar() {
        super.initActionBar();
        this.vwResource = actionBar.getCustomView().findViewById(R.id.imgDownload);
        this.tvPatients = actionBar.getCustomView().findViewById(R.id.tvPatients);
        this.imgSync = actionBar.getCustomView().findViewById(R.id.imgSync);
        if (vwResource != null)
            vwResource.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openResourcesScreen();
                }
            });
        if (imgSync != null) {
            // A tap broadcasts "home_refresh" for whatever listens for it.
            imgSync.setOnClickListener(v -> LocalBroadcastManager.getInstance(BaseHomeActivity.this)
                    .sendBroadcast(new Intent("home_refresh")));
            // A long press shows the last patient sync time. getLastSyncedAt must return epoch
            // milliseconds as a numeric string, or Long.parseLong throws.
            imgSync.setOnLongClickListener(v -> {
                PatientRepository patientRepository = new PatientRepository();
                long timestamp = Long.parseLong(patientRepository.getLastSyncedAt());
                Toast.makeText(BaseHomeActivity.this,
                        DateUtil.dateToString(new Date(timestamp), "HH:mm:ss dd/MM/yyyy"),
                        Toast.LENGTH_LONG).show();
                return true;
            });
        }


        checkShowResourceIcon();
        if (tvPatients != null)
            tvPatients.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Shows the patient and case API call counts SyncRecorder holds for this
                    // user's email as "patients, cases". Returning false leaves the long click
                    // unconsumed.
                    int patientsCallTimes = SyncRecorder.getCallApiTime(UserInfo.getUserLoggedIn().email, "patient");
                    int caseCallTimes = SyncRecorder.getCallApiTime(UserInfo.getUserLoggedIn().email, "case");
                    Toast.makeText(BaseHomeActivity.this, String.format(Locale.ENGLISH, "%d, %d", patientsCallTimes, caseCallTimes), Toast.LENGTH_LONG).show();
                    return false;
                }
            });

        View imgSetting = actionBar.getCustomView().findViewById(R.id.imgSetting);
        if (imgSetting != null)
            imgSetting.setOnClickListener(v -> {
                Intent settingsActivity = new Intent(BaseHomeActivity.this, SettingsActivity.class);
                // Settings receives the same launch extras as this activity.
                settingsActivity.putExtras(getIntent());
                startActivity(settingsActivity);
            });
    }

    /**
     * The download icon shows only when the user has stored resources; onTaskCompleted calls this
     * again after a sync.
     */
    protected void checkShowResourceIcon() {
        List<Resource> resources = Resource.getByUsername(UserInfo.getUsername());
        if (vwResource != null)
            if (resources != null && !resources.isEmpty()) {
                vwResource.setVisibility(View.VISIBLE);
            } else {
                vwResource.setVisibility(View.GONE);
            }
    }

    private void openResourcesScreen() {
        Intent intent = new Intent(BaseHomeActivity.this, ResourceStatusActivity.class);
        startActivity(intent);
    }

    /**
     * With more than five tabs, the first four stay and the rest move in order under a More tab at
     * index 4. For example, seven tabs become four plus More holding the old indexes 4 to 6.
     * Walking from the end and inserting at 0 preserves their order.
     */
    private void initialiseViewPager() {
        ArrayList<TabInfo> moreTabs = null;
        if (tabs.size() > 5) {
            moreTabs = new ArrayList<>();
            for (int i = tabs.size() - 1; i >= 4; i--) {
                moreTabs.add(0, tabs.remove(i));
            }
            tabs.add(new TabInfo("More", getString(R.string.more), R.drawable.selector_tab_more, MoreTabFragment.class));
        }
        // A restored tab index may be past the tabs of a config synced since: the last tab is taken then.
        mCurrentSelectedTab = Math.min(mCurrentSelectedTab, tabs.size() - 1);
        FragmentManager fm = getSupportFragmentManager();
        // One fragment per tab is created up front in tab order, so pager position equals tab
        // index. More gets its hidden tabs instead of a class to instantiate.
        List<Fragment> fragments = new Vector<Fragment>();
        for (TabInfo tab : tabs) {
            if (tab.fragmentClass == MoreTabFragment.class) {
                fragments.add(MoreTabFragment.newInstance(tab.title, moreTabs));
            } else {
                fragments.add(Fragment.instantiate(this, tab.fragmentClass.getName(), tab.args));
            }
        }
        mPagerAdapter = new PagerAdapter(fm, fragments);

        mViewPager = super.findViewById(R.id.viewpager);
        mViewPager.setAdapter(mPagerAdapter);
        // After folding there are at most five pages, so a limit of 10 keeps them all alive.
        // Paging is off, so only the tab bar changes pages.
        mViewPager.setOffscreenPageLimit(10);
        mViewPager.setPagingEnabled(false);
        tabLayout = findViewById(R.id.tabs);
        tabLayout.init(tabs);
        tabLayout.setOnTabChangedListener(this);
        tabLayout.setSelectedTab(mCurrentSelectedTab);

        setActionBarTitle(tabs.get(mCurrentSelectedTab).title);
    }

    /**
     * The org config is either an object with nav_items and an optional role_alias, or a bare
     * array of ids; when parsing it as an object fails, it is parsed as an array. A JSONException
     * later in the loop returns the tabs built so far.
     */
    protected List<TabInfo> getTabs() {
        ArrayList<TabInfo> tabs = new ArrayList<>();
        User user = UserInfo.getUserLoggedIn();
        // Without a config, the list is empty and tabIds stays null.
        if (TextUtils.isEmpty(user.orgConfig))
            return tabs;
        try {
            TabInfo homeTab = null;
            JSONArray navItems;
            JSONObject roleAlias = null;
            try {
                JSONObject orgConfig = new JSONObject(user.orgConfig);
                navItems = orgConfig.getJSONArray("nav_items");
                roleAlias = orgConfig.optJSONObject("role_alias");
            } catch (Exception e) {
                navItems = new JSONArray(user.orgConfig);
            }

            tabIds = new ArrayList<>();
            for (int i = 0; i < navItems.length(); i++) {
                String navId = navItems.getString(i);
                tabIds.add(navId);
                TabInfo tabInfo = getTabById(navItems.getString(i));
                if (tabInfo != null) {
                    // A role alias renames the tab: "members" in any case uses the localized
                    // string, and any other alias has its first letter capitalized, so "nurses"
                    // becomes "Nurses".
                    if (roleAlias != null && roleAlias.has(navId)) {
                        String aliasRole = roleAlias.getString(navId);
                        if ("members".equalsIgnoreCase(aliasRole)) {
                            tabInfo.title = getString(R.string.main_members);
                        } else {
                            tabInfo.title = aliasRole.substring(0, 1).toUpperCase() + aliasRole.substring(1);
                        }
                    }
                    // For the org identifier "yp", the calendar item uses the CalendarFragment
                    // variant. Because a new TabInfo replaces the old one, any alias title set
                    // above is lost.
                    if (navId.equalsIgnoreCase("calendar") && "yp".equalsIgnoreCase(user.orgIdentifier)) {
                        tabInfo = getTabById("calendar_web");
                    }
                    tabs.add(tabInfo);
                    // Home is recognised by the tab id "Home", ignoring case.
                    if (tabInfo.id.equalsIgnoreCase("Home"))
                        homeTab = tabInfo;
                }
            }

            // Unless parsing failed, a home tab is added if the config lacks one and is moved to
            // index 0 by a swap. The old first tab takes home's place, so [Patients, Cases, Home]
            // becomes [Home, Cases, Patients].
            if (homeTab == null) {
                homeTab = getTabById("home");
                tabs.add(homeTab);
            }
            int idx = tabs.indexOf(homeTab);
            if (idx > 0) {
                Collections.swap(tabs, 0, tabs.indexOf(homeTab));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tabs;
    }

    /**
     * Maps a config id to a new TabInfo on each call, so title edits never touch other tabs.
     * Matching is exact and case-sensitive. The result is null for unknown ids, and for "uploads"
     * when isShowUploadTab is false. Both calendar ids produce the tab id "Calendar" but use
     * different fragments.
     */
    protected TabInfo getTabById(String id) {
        TabInfo tabInfo = null;
        switch (id) {
            case "home":
                tabInfo = new TabInfo("Home", getString(R.string.main_home), R.drawable.selector_tab_home, QuestionnairesFragment.class);
                break;
            case "patients":
                tabInfo = new TabInfo("Patients", getString(R.string.main_patients), R.drawable.selector_tab_patients, PatientsFragment.class);
                break;
            case "patient_list":
                tabInfo = new TabInfo("PatientList", getString(R.string.main_patients), R.drawable.selector_tab_patients, PatientListFragment.class);
                break;
            case "visits":
                tabInfo = new TabInfo("visits", getString(R.string.main_visits), R.drawable.selector_tab_visit, VisitsFragment.class);
                break;
            case "cases":
                tabInfo = new TabInfo("ViewCases", getString(R.string.main_view_cases), R.drawable.selector_tab_view_case, ViewCasesFragment.class);
                break;
            case "schools":
                tabInfo = new TabInfo("Schools", getString(R.string.main_schools), R.drawable.selector_tab_school, SchoolsFragment.class);
                break;
            case "chatbot":
                tabInfo = new TabInfo("Chat", getString(R.string.chat), R.drawable.selector_tab_chat, ChatFragment.class);
                break;
            case "uploads":
                if (isShowUploadTab())
                    tabInfo = new TabInfo("Upload", getString(R.string.main_uploads), R.drawable.selector_tab_upload, UploadStatusFragment.class);
                break;
            case "profile":
                tabInfo = new TabInfo("Profile", getString(R.string.main_profile), R.drawable.selector_tab_profile, ProfileFragment.class);
                break;
            case "calendar":
                tabInfo = new TabInfo("Calendar", getString(R.string.main_calendar), R.drawable.selector_tab_calendar, NewCalendarFragment.class);
                break;
            case "help":
                tabInfo = new TabInfo("Help", getString(R.string.help), R.drawable.selector_tab_help, HelpFragment.class);
                break;
            case "dashboard":
                tabInfo = new TabInfo("Dashboard", getString(R.string.main_dashboard), R.drawable.selector_tab_dashboard, DashboardFragment.class);
                break;
            case "calendar_web":
                tabInfo = new TabInfo("Calendar", getString(R.string.main_calendar), R.drawable.selector_tab_calendar, CalendarFragment.class);
                break;
        }
        return tabInfo;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The questionnaire sync check is skipped while the startup sync is running.
        if (!isSyncingData)
            QuestionnaireSyncHelper.checkToSyncQuestionnaire();
        // Every resume sends the upload action to UploadReceiver as an explicit broadcast.
        Intent intent = new Intent(this, UploadReceiver.class);
        intent.setAction("com.ralbelor.akomapa.intent.action.UPLOAD");
        sendBroadcast(intent);
        CommonModelClass.getSingletonObject().setbaseActivity(this);

        try {
            // Refreshes the patient list when it is the current tab. Errors, including a missing
            // pager adapter, are printed and ignored.
            Fragment currentFragment = mPagerAdapter.getItem(mCurrentSelectedTab);
            // A tab under More is current while More shows it.
            if (currentFragment instanceof MoreTabFragment)
                currentFragment = currentFragment.getChildFragmentManager().findFragmentById(R.id.moreTab_childContainer);
            if (currentFragment != null && currentFragment instanceof PatientListFragment)
                ((PatientListFragment) currentFragment).refresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // The overlay is removed and the receivers are unregistered before super.onDestroy.
        hideOverlayFragment();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(backToHomeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(openWebPageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(waitOpenQuestionnaireReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadFailedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadSuccessReceiver);
        super.onDestroy();
        // onSaveInstanceState has already run by now, so clearing the flag does not change the
        // saved value that lets the next onCreate restart the cancelled sync.
        isSyncingData = false;

        if (mSyncTask != null) {
            mSyncTask.cancel(true);
        }

        if (checkingUpdateHelper != null) {
            checkingUpdateHelper.onDestroy();
        }
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the overlay or sends the task to the background; it never finishes this
        // activity.
        back();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to every pager fragment, whichever one started the request.
        for (int i = 0; i < mPagerAdapter.getCount(); i++) {
            Fragment fragment = mPagerAdapter.getItem(i);
            if (fragment != null)
                fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Compares the stored nav ids with those in the current config. Count and order matter but
     * case does not: [home, cases] against [cases, home] differs and recreates the activity. A
     * bare array config, an empty config or a null tabIds throws into the catch and gives false.
     */
    public boolean checkUpdateTabs() {
        try {
            User user = UserInfo.getUserLoggedIn();
            JSONObject orgConfig = new JSONObject(user.orgConfig);
            JSONArray navItems = orgConfig.getJSONArray("nav_items");
            List<String> tabIdsAfterSyn = new ArrayList<>();
            for (int i = 0; i < navItems.length(); i++) {
                tabIdsAfterSyn.add(navItems.getString(i));
            }
            if (isListDifferent(tabIds, tabIdsAfterSyn)) {
                recreate();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return false;
    }

    private boolean isListDifferent(List<String> tabIds, List<String> tabIdsAfterSyn) {
        if (tabIds.size() != tabIdsAfterSyn.size())
            return true;
        for (int i = 0; i < tabIds.size(); i++) {
            if (!tabIds.get(i).equalsIgnoreCase(tabIdsAfterSyn.get(i)))
                return true;
        }
        return false;
    }

    @Override
    public void onTaskCompleted() {
        // Clearing the flag first means a recreation from checkUpdateTabs saves false, so the sync
        // is not started again.
        isSyncingData = false;
        updateFragment(QuestionnairesFragment.class);
        checkShowResourceIcon();
        checkUpdateTabs();
    }

    @Override
    public void onSessionExpired() {
        // Logs out, then clears the stored user.
        logout();
        UserInfo.clearUser();
    }

    /**
     * Only the first pager fragment of the class is updated. Tabs held under More are not pager
     * items and are not reached.
     */
    protected void updateFragment(Class<? extends BaseFragment> fragmentClass) {
        if (mPagerAdapter != null) {
            for (int i = 0; i < mPagerAdapter.getCount(); i++) {
                Fragment fragment = mPagerAdapter.getItem(i);
                if (fragment != null) {
                    if (fragmentClass.isInstance(fragment)) {
                        ((BaseFragment) fragment).update();
                        break;
                    }
                }
            }
        }
    }

    public void back() {
        // Leaves the app only when no overlay is showing.
        if (overlayFragment != null) {
            hideOverlayFragment();
        } else
            moveTaskToBack(true);
    }

    /**
     * Layouts with imgIcon show the icon; others show the title as text. Without a custom view
     * nothing changes.
     */
    public void setActionBarIcon(int id, String title) {
        if (actionBar.getCustomView() != null) {
            ImageView imgIcon = actionBar.getCustomView().findViewById(R.id.imgIcon);
            if (imgIcon != null)
                imgIcon.setImageResource(id);
            else
                setActionBarTitle(title);
        }
    }

    /**
     * Handles both a new selection and a repeat selection of the current tab. A new tab moves the
     * pager, updates the upload status fragment and sets the action bar from the tab, or from the
     * child More is showing. A repeat selection reloads a web tab or returns More to its list.
     */
    @Override
    public void onTabChanged(int tabIndex) {
        hideOverlayFragment();
        Fragment fragment = mPagerAdapter.getItem(tabIndex);
        if (mCurrentSelectedTab != tabIndex) {
            mViewPager.setCurrentItem(tabIndex);
            mCurrentSelectedTab = tabIndex;
            updateFragment(UploadStatusFragment.class);
            TabInfo tab = tabs.get(tabIndex);
            if (fragment instanceof MoreTabFragment) {
                TabInfo currentTab = ((MoreTabFragment) fragment).getCurrentTab();
                if (currentTab != null)
                    setActionBarIcon(currentTab.icon, currentTab.title);
                else
                    setActionBarIcon(tab.icon, tab.title);
            } else
                setActionBarIcon(tab.icon, tab.title);
        } else {
            Fragment currentFragment = mPagerAdapter.getItem(mCurrentSelectedTab);
            if (currentFragment instanceof BaseWebFragment)
                ((BaseWebFragment) currentFragment).refresh();
            else if (currentFragment instanceof MoreTabFragment) {
                ((MoreTabFragment) currentFragment).hideChildTab();
                setActionBarIcon(R.drawable.selector_tab_more, ((MoreTabFragment) currentFragment).getTitle());
            }
        }

        // The patient count label shows only with the patient list tab.
        if (fragment instanceof PatientListFragment) {
            try {
                ((PatientListFragment) fragment).refresh();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (tvPatients != null)
                tvPatients.setVisibility(View.VISIBLE);
        } else {
            if (tvPatients != null)
                tvPatients.setVisibility(View.GONE);
        }
        if (fragment instanceof ProfileFragment) {
            try {
                ((ProfileFragment) fragment).refresh();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Leaving for any other tab clears the chat session. Opening chat resets its badge and
        // reloads its base URL.
        if (!(fragment instanceof ChatFragment)) {
            for (Fragment f : mPagerAdapter.fragments) {
                if (f instanceof ChatFragment) {
                    ((ChatFragment) f).clearSession();
                    break;
                }
            }
        } else {
            tabLayout.setBadgeCount(mCurrentSelectedTab, 0);
            ((ChatFragment) fragment).loadBaseUrl(false);
        }


    }

    public void switchTab(int tabIndex) {
        // Goes through the tab bar rather than the pager.
        tabLayout.setSelectedTab(tabIndex);
    }

    /**
     * Replaces any overlay already in the container and does nothing without a container.
     * commitAllowingStateLoss lets the transaction run even after the state has been saved.
     */
    public void showOverlayFragment(Fragment overlayFragment) {
        if (fltContainer != null) {
            this.overlayFragment = overlayFragment;
            fltContainer.setVisibility(View.VISIBLE);
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.enter, R.anim.exit)
                    .replace(R.id.fltOverlayContainer, overlayFragment)
                    .commitAllowingStateLoss();
        }

    }

    public void hideOverlayFragment() {
        if (fltContainer != null) {
            // INVISIBLE hides the container but keeps its layout space.
            fltContainer.setVisibility(View.INVISIBLE);
            if (overlayFragment != null) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .remove(overlayFragment)
                        .commitAllowingStateLoss();
                overlayFragment = null;
            }
        }
    }

    public void updatePatientCount(int count) {
        if (tvPatients != null)
            tvPatients.setText(String.valueOf(count));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is consumed and does nothing.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Selects the first tab whose fragment is ChatFragment. A chat tab folded under More is not
     * found, because tabs then holds the More entry.
     */
    public void showChatTab() {
        for (int i = 0; i < tabs.size(); i++)
            if (tabs.get(i).fragmentClass == ChatFragment.class) {
                tabLayout.setSelectedTab(i);
                break;
            }

    }

    /**
     * Generates a key, initialises the cipher for encryption and stores its IV, then shows the
     * biometric prompt with that cipher. On success, the authenticated cipher encrypts the stored
     * password, the Base64 result is saved and the setting is turned on. Cancelling or an error
     * leaves the setting unchanged, since only success sets it. Callbacks run on the main
     * executor, so they can show toasts directly.
     */
    private void enableBiometricAuthentication() {
        executor = ContextCompat.getMainExecutor(this);
        biometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                try {
                    Cipher cipher = result.getCryptoObject().getCipher();
                    String encryptedPassword = Base64.encodeToString(cipher.doFinal(UserInfo.getPassword().getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
                    UserInfo.setEncryptedPassword(encryptedPassword);
                    UserInfo.setEnableBiometricAuthentication(true);
                    Toast.makeText(BaseHomeActivity.this, R.string.biometric_authentication_enabled, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Toast.makeText(BaseHomeActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                Toast.makeText(getApplicationContext(), "Authentication failed", Toast.LENGTH_SHORT).show();
            }
        });

        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.biometric_authentication))
                .setSubtitle(getString(R.string.enable_biometric_authentication))
                .setNegativeButtonText(getString(R.string.cancel))
                .build();
        try {
            BiometricAuthHelper.generateSecretKey();
            Cipher cipher = BiometricAuthHelper.getCipher();
            cipher.init(Cipher.ENCRYPT_MODE, BiometricAuthHelper.getSecretKey());

            // The IV is saved before authentication, because decrypting needs the same IV; it
            // remains stored even if the user cancels.
            UserInfo.setEncryptedIV(Base64.encodeToString(cipher.getParameters().getParameterSpec(IvParameterSpec.class).getIV(), Base64.DEFAULT));
            biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(cipher));
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void showDownloadPatientOptions() {
    }

    /**
     * Hook; returning false suppresses the biometric offer in onCreate.
     */
    protected boolean enableBiometricAuth() {
        return true;
    }

    public boolean showExternalLinkQuestionnaire(ProcedureModel model) {
        return false;
    }

    /**
     * Serves the fixed list of fragments built in initialiseViewPager. getItem returns the
     * prebuilt instance, and this class calls getItem directly to reach tab fragments.
     */
    public static class PagerAdapter extends FragmentPagerAdapter {

        private List<Fragment> fragments;

        public PagerAdapter(final FragmentManager fragmentManager, final List<Fragment> fragments) {
            super(fragmentManager);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(final int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        public List<Fragment> getFragments() {
            return fragments;
        }
    }
}
