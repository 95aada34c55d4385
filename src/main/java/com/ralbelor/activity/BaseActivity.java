/*
 * Supplies the shared screen chrome and session behaviour for the app's activities. onCreate
 * replaces the support action bar with an inflated layout (chosen by getActionBarLayout) wrapped
 * in a RelativeLayout. It tints the bar, lets subclasses bind it through initActionBar, and
 * registers with EventBus and for the local "receive_notification" broadcast. While the screen is
 * between onResume and onPause, such a broadcast shows the newest stored notification in a red
 * banner over the bar for five seconds, and tapping the banner opens that notification. logout
 * clears the session and posts a logout event that finishes every activity registered on the bus.
 */
package com.ralbelor.activity;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralbelor.ClickApplication;
import com.ralbelor.R;
import com.ralbelor.api.RestClient;
import com.ralbelor.api.service.ApiService;
import com.ralbelor.app.BaseAppHandler;
import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.Case;
import com.ralbelor.db.model.Notification;
import com.ralbelor.helper.QuestionnaireHelper;
import com.ralbelor.helper.TrackingHelper;
import com.ralbelor.model.event.MessageEvent;
import com.ralbelor.util.DateUtil;
import com.ralbelor.util.ResourceUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.greenrobot.event.EventBus;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Date;

/**
 * Subclasses customise the bar by overriding getActionBarLayout, onAttachActionBarView and
 * initActionBar. All three run inside super.onCreate, before the subclass's own onCreate body, so
 * they must not rely on fields that body sets.
 */
public abstract class BaseActivity extends AppCompatActivity {
    private TextView titleTv;
    protected ActionBar actionBar;
    /**
     * Shared by two paths: loadCaseAndOpenQuestionnaire replaces it with a new dialog on each
     * call, and showLoading and hideLoading reuse whatever instance is stored here.
     */
    ProgressDialog pgbLoading;
    /**
     * Holds the latest case download subscription so onDestroy can dispose it and drop callbacks
     * that would touch a destroyed screen.
     */
    Disposable disposable;
    /**
     * Null when the root of the inflated bar layout is not a RelativeLayout, because the banner is
     * only built in that case.
     */
    protected TextView tvNotification;
    /**
     * Remembered when the banner is shown, so a tap opens the same notification that was
     * displayed.
     */
    private Notification latestNotification;
    /**
     * A single shared Runnable instance, so removeCallbacks in checkLatestNotification can cancel
     * the hide it posted earlier; a fresh lambda each time would not match.
     */
    private final Runnable hideTopNotificationRunnable = this::hideTopNotification;
    /**
     * Message text of the MessageEvent that logout posts; onEvent compares it ignoring case.
     */
    public static final String ACTION_LOGOUT = "logout";
    /**
     * True only between onResume and onPause; it gates the notification receiver so banners appear
     * only on the visible screen.
     */
    private boolean isActive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            int color;
            // Custom-branded builds take the primary colour from ResourceUtil, except on the login
            // screen, which always uses the packaged colour.
            if (getResources().getBoolean(R.bool.custom_app) && !(this instanceof LoginActivity)) {
                try {
                    color = ResourceUtil.getPrimaryColor();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        getWindow().setStatusBarColor(color);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // If getPrimaryColor throws, the bar falls back to colorPrimary and the status
                    // bar keeps its default, because setStatusBarColor is only reached after a
                    // successful read.
                    color = getResources().getColor(R.color.colorPrimary);
                }
            } else {
                color = getResources().getColor(R.color.colorPrimary);
            }

            // Hides the built-in title and shows only the custom view, so the title text comes
            // from the layout's actionBarTitle view through setActionBarTitle.
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(getActionBarView());
            actionBar.setElevation(0f);
            actionBar.getCustomView().setBackgroundColor(color);
            // The custom view sits inside the AppCompat Toolbar. The Toolbar is tinted too, and
            // its content insets are zeroed so the custom view spans the full width with no gap at
            // the start.
            Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
            parent.setBackgroundColor(color);
            parent.setContentInsetsAbsolute(0,0);
            // Runs after the custom view is set, because initActionBar looks up views inside it.
            initActionBar();
            // Registration happens only when an action bar exists, so screens without one never
            // receive the logout event through onEvent.
            EventBus.getDefault().register(this);
        }

        // Registered on every screen, with or without an action bar, and removed in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("receive_notification"));
    }

    /**
     * LocalBroadcastManager delivers on the main thread. Intents that arrive while the screen is
     * paused are dropped, not queued.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isActive) {
                checkLatestNotification(intent);
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, so no event or broadcast reaches the activity once
        // teardown starts.
        EventBus.getDefault().unregister(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        super.onDestroy();
        // Cancels an unfinished case download so its callbacks do not dismiss a dialog or start a
        // screen from a destroyed activity.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
    }

    /**
     * Default wiring: the back image calls onBackPressed and the logout view calls logout. Either
     * view may be absent from a given layout, hence the null checks. Overrides should call super
     * first so titleTv is set before setActionBarTitle is used.
     */
    protected void initActionBar() {
        titleTv = actionBar.getCustomView().findViewById(R.id.actionBarTitle);
        ImageView imgBack = actionBar.getCustomView().findViewById(com.ralbelor.dermutopia.R.id.imgBack);
        if (imgBack != null) {
            imgBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        View tvLogout = actionBar.getCustomView().findViewById(R.id.tvLogout);
        if (tvLogout != null) {
            tvLogout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logout();
                }
            });
        }
    }

    /**
     * The inflated layout fills a RelativeLayout wrapper, subclass views are added through
     * onAttachActionBarView, and the banner is added last. Being the last child of a
     * RelativeLayout, the banner draws over everything and covers the whole bar when visible.
     */
    private View getActionBarView() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customActionBar = inflater.inflate(getActionBarLayout(), null);

        RelativeLayout contentLayout = new RelativeLayout(this);
        contentLayout.addView(customActionBar, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        if (customActionBar instanceof RelativeLayout) {
            onAttachActionBarView(inflater, contentLayout);

            tvNotification = new TextView(this);
            tvNotification.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tvNotification.setTextColor(Color.WHITE);
            tvNotification.setBackgroundColor(Color.RED);
            tvNotification.setGravity(Gravity.CENTER);
            // Padding is given in raw pixels, not dp.
            tvNotification.setPadding(16, 10, 16, 10);
            // Starts hidden. checkLatestNotification shows it, and the posted runnable or a tap
            // hides it again.
            tvNotification.setVisibility(View.GONE);
            tvNotification.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLatestNotificationClick();
                }
            });
            contentLayout.addView(tvNotification, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }

        return contentLayout;
    }

    protected int getActionBarLayout() {
        return R.layout.actionbar;
    }

    /**
     * Hook for subclasses to add views to the bar wrapper. It is called only when the inflated
     * layout root is a RelativeLayout, and before the banner is added, so these views stay
     * underneath the banner.
     */
    protected void onAttachActionBarView(LayoutInflater inflater, RelativeLayout contentLayout) {

    }

    /**
     * Does nothing until initActionBar has found actionBarTitle, for example on screens without an
     * action bar or with a layout that lacks that id.
     */
    public void setActionBarTitle(String title) {
        if (titleTv != null) {
            titleTv.setText(title);
        }
    }

    /**
     * The session is cleared and the login screen started before the logout event is posted, so
     * registered screens finish while login is opening. Cookie clearing, cancelling shown system
     * notifications and the tracking event follow.
     */
    public void logout() {
        UserInfo.logout();
        ClickApplication.getInstance().clearNotifications();
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("start_from_logout", true);
        startActivity(intent);
        EventBus.getDefault().post(new MessageEvent(ACTION_LOGOUT));
        clearCookies(ClickApplication.getInstance());
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        TrackingHelper.trackEvent("logout");
    }

    /**
     * Wipes all WebView cookies. From API 22 on, removeAllCookies plus flush persists the change;
     * older releases go through the deprecated CookieSyncManager, which is the only use of
     * context.
     */
    @SuppressWarnings("deprecation")
    public static void clearCookies(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        }
        else
        {
            CookieSyncManager cookieSyncMngr=CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager=CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * EventBus delivers posted MessageEvents to this method by its name on the posting thread. A
     * logout message finishes the screen, so one logout closes every registered activity.
     */
    public void onEvent(MessageEvent messageEvent) {
        if (messageEvent.message.equalsIgnoreCase(ACTION_LOGOUT)) {
            finish();
        }
    }

    /**
     * The intent is not read. The banner always shows whatever Notification.getLatestNotification
     * returns, and is hidden when that is null.
     */
    protected void checkLatestNotification(Intent intent) {
        latestNotification = Notification.getLatestNotification();

        if (latestNotification != null && tvNotification != null) {
            tvNotification.setText(latestNotification.content);
            tvNotification.setVisibility(View.VISIBLE);
            // A newer notification restarts the five seconds of the banner.
            tvNotification.removeCallbacks(hideTopNotificationRunnable);
            tvNotification.postDelayed(hideTopNotificationRunnable, 5000);
        } else {
            if (tvNotification != null) {
                tvNotification.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called by the banner's click listener. It hides the banner first, then opens the stored
     * notification through BaseAppHandler; if none was stored, it only hides.
     */
    void onLatestNotificationClick() {
        hideTopNotification();
        if (latestNotification != null) {
            BaseAppHandler.getInstance().openNotification(this, latestNotification);
        }
    }

    public void openQuestionnaire(long questionnaireId) {
        QuestionnaireHelper.openQuestionnaire(this, questionnaireId);
    }

    /**
     * Expects tvNotification to exist. It is reached only from the banner's listener and from the
     * runnable posted on the banner, and both need the banner.
     */
    protected void hideTopNotification() {
        tvNotification.setVisibility(View.GONE);
    }

    /**
     * caseId selects the case to download. questionId is only the fallback used when the response
     * is not ok or the request fails, and label is passed only together with a downloaded case.
     */
    public void loadCaseAndOpenQuestionnaire(long caseId, final int questionId, final String label) {
        pgbLoading = new ProgressDialog(this);
        pgbLoading.setMessage(getString(R.string.processing));
        pgbLoading.show();
        // The request runs on the IO scheduler and both callbacks run on the main thread, where
        // dialog and screen changes are allowed.
        disposable = RestClient.Companion.getInstance().createService(ApiService.class).getCase(UserInfo.getAccessToken(), caseId)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(apiResponse -> {
                    pgbLoading.dismiss();
                    if (apiResponse.isOk()) {
                        // Only the first entry of the "cases" array is used.
                        JsonObject dataObject = apiResponse.getData().getAsJsonArray("cases").get(0).getAsJsonObject();
                        Case c = new Case();
                        JsonElement createdAt = dataObject.get("created_at");
                        // A JSON null leaves the date field unset. So does a string DateUtil
                        // cannot parse with this pattern, which has no zone or fraction part.
                        if (!createdAt.isJsonNull()) {
                            String createdAtStr = createdAt.getAsString();
                            Date createdAtDate = DateUtil.stringToDate(createdAtStr, "yyyy-MM-dd'T'HH:mm:ss");
                            if (createdAtDate != null) {
                                c.setCreateAt(createdAtDate);
                            }
                        }
                        JsonElement updatedAt = dataObject.get("updated_at");
                        if (!updatedAt.isJsonNull()) {
                            String updatedAtStr = updatedAt.getAsString();
                            Date updatedAtDate = DateUtil.stringToDate(updatedAtStr, "yyyy-MM-dd'T'HH:mm:ss");
                            if (updatedAtDate != null) {
                                c.setUpdatedAt(updatedAtDate);
                            }
                        }
                        c.setQuestionnaireId(dataObject.get("questionnaire_id").getAsInt());
                        c.setFacilityId(dataObject.get("facility_id").getAsInt());
                        c.setPatientId(dataObject.get("patient_id").getAsInt());
                        c.setCaseId(dataObject.get("id").getAsLong());
                        // Questions are stored as the raw JSON array text.
                        c.setQuestions(dataObject.get("questions").getAsJsonArray().toString());
                        // Saved before opening, so the questionnaire screen works with a stored
                        // case.
                        c.save();
                        QuestionnaireHelper.openQuestionnaire(BaseActivity.this, c, label);
                    } else {
                        QuestionnaireHelper.openQuestionnaire(BaseActivity.this, questionId);
                    }
                }, throwable -> {
                    // Failures are logged and reported to Crashlytics, then handled like a non-ok
                    // response by opening the questionnaire by questionId.
                    pgbLoading.dismiss();
                    throwable.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(throwable);
                    QuestionnaireHelper.openQuestionnaire(BaseActivity.this, questionId);
                });
    }

    /**
     * Creates the dialog lazily and then reuses it. Any exception from show is swallowed, so a
     * failed show simply leaves no dialog.
     */
    protected void showLoading() {
        if (pgbLoading == null) {
            pgbLoading = new ProgressDialog(this);
            pgbLoading.setMessage(getString(R.string.processing));
        }
        if (!pgbLoading.isShowing()) {
            try {
                pgbLoading.show();
            } catch (Exception e) {
                //NOP
            }
        }
    }

    protected void hideLoading() {
        if (pgbLoading != null && pgbLoading.isShowing()) {
            pgbLoading.dismiss();
        }
    }

    /**
     * Plain error dialog; its OK button only closes it.
     */
    protected void showError(String error) {
        new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(error)
                .setPositiveButton(R.string.ok, null).show();
    }
}
