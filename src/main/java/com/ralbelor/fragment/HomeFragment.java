/*
 * Shows the home screen's latest notification, its action buttons and, for one organization, a
 * count of pending dispensation submissions. onResume reads the newest stored notification and may
 * start a LoadUnreadNotificationTask, whose onCompleted and a local "receive_notification"
 * broadcast both re-run the same check. showNotification rebuilds the HTML text, the icon and the
 * button row each time it runs. Two receivers are registered in onViewCreated and released in
 * onDestroyView, where any running load task is also cancelled.
 */
package com.ralbelor.fragment;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ralbelor.R;
import com.ralbelor.activity.ViewCaseActivity;
import com.ralbelor.api.models.he.Dispensation;
import com.ralbelor.app.BaseAppHandler;
import com.ralbelor.app.UserInfo;
import com.ralbelor.asynctask.LoadNotificationTask;
import com.ralbelor.asynctask.LoadUnreadNotificationTask;
import com.ralbelor.db.model.Notification;
import com.ralbelor.helper.TrackingHelper;
import com.ralbelor.util.ImageUtil;
import com.ralbelor.util.Util;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * Home Fragment (Main screen)
 */

public class HomeFragment extends BaseFragment implements LoadNotificationTask.OnLoadNotificationListener {

    @BindView(R.id.notificationContainer)
    View notificationContainer;
    @BindView(R.id.tvLatestNotification)
    TextView tvLatestNotification;
    @BindView(R.id.imgNotificationIcon)
    ImageView imgNotificationIcon;
    @BindView(R.id.buttonContainer)
    LinearLayout buttonContainer;
    /**
     * Found by hand in onViewCreated rather than through the generated binding, so it is still
     * null before the view exists.
     */
    TextView tvLastSyncTime;

    /**
     * The notification now on screen; it is cleared after it is opened, so a second tap does
     * nothing.
     */
    private Notification latestNotification;
    /**
     * Kept only so onDestroyView can cancel a load that is still running.
     */
    private LoadNotificationTask loadNotificationTask;
    /**
     * Time in milliseconds when the last load started. Starting at 0 makes the first check always
     * load, because the current time minus 0 is far above two minutes.
     */
    private long lastUpdate = 0L;
    private boolean isSyncingData = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);
        // Runs on every view creation but asks only on API 33 and up, and only while the
        // permission is not yet granted.
        requestPostNotificationPermission();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver,
                new IntentFilter("receive_notification"));
        ImageView imgLogo = view.findViewById(com.ralbelor.dermutopia.R.id.imgLogo);
        // Shows the organization logo only when the resource flag allows it and the logged-in
        // user's config has a non-empty "logo" value.
        if (imgLogo != null && getResources().getBoolean(R.bool.home_show_logo)) {
            String logoUrl = UserInfo.getUserLoggedIn().getOrgConfigField("logo");
            if (!TextUtils.isEmpty(logoUrl)) {
                imgLogo.setVisibility(View.VISIBLE);
                // Clears any old bitmap before the new image loads.
                imgLogo.setImageBitmap(null);
                ImageUtil.loadImage(imgLogo, logoUrl);
            }
        }
        tvLastSyncTime = view.findViewById(R.id.tvLastSyncTime);
        // On API 33 and up the receiver is registered as not exported, so only this app's
        // broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(syncBroadcastReceiver, new IntentFilter("sync_dispensations_completed"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(syncBroadcastReceiver, new IntentFilter("sync_dispensations_completed"));
        }
    }

    private void requestPostNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    1001);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
        getActivity().unregisterReceiver(syncBroadcastReceiver);
        if (loadNotificationTask != null) {
            // Passes true, so a task in progress may be interrupted as well as stopped before it
            // reports back.
            loadNotificationTask.cancel(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes true, so when nothing is stored a fresh load starts even inside the two-minute
        // window.
        checkLatestNotification(true);
        TrackingHelper.trackScreen("Home", HomeFragment.class);
        updatePendingSubmissionsCount();
    }

    @OnClick({R.id.notificationContainer, R.id.tvLatestNotification})
    void onLatestNotificationClick() {
        if (latestNotification != null) {
            // Clearing the field and hiding the container keeps the box hidden until the next
            // check finds a notification.
            BaseAppHandler.getInstance().openNotification(getActivity(), latestNotification);
            notificationContainer.setVisibility(View.GONE);
            latestNotification = null;
        }
    }

    private void checkLatestNotification(boolean checkToLoad) {
        // The stored latest notification is shown at once, before any network load, so the screen
        // reflects local data straight away.
        latestNotification = Notification.getLatestNotification();
        if (latestNotification != null) {
            showNotification(latestNotification);
        } else {
            tvLatestNotification.setText(R.string.no_notification);
            notificationContainer.setVisibility(View.GONE);
        }
        if (getActivity() == null) return;
        // Loads when nothing is stored and the caller allows it, or when more than 120000 ms have
        // passed. Example: onCompleted calls with false just after lastUpdate was set, so neither
        // branch holds and no second load starts, which stops an empty result from reloading again
        // and again.
        if ((latestNotification == null && checkToLoad)
                || System.currentTimeMillis() - lastUpdate > 2 * 60 * 1000) {
            lastUpdate = System.currentTimeMillis();
            loadNotificationTask = new LoadUnreadNotificationTask(getActivity());
            loadNotificationTask.setOnLoadNotificationListener(this);
            loadNotificationTask.execute();
            Log.i("Notification", "load unread notifications");
        }
    }

    @Override
    public void update() {
        try {
            QuestionnairesFragment fragment = (QuestionnairesFragment) getChildFragmentManager().findFragmentById(R.id.questionnairesFragment);
            if (fragment != null) {
                fragment.update();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCompleted(List<Notification> notifications, Exception e) {
        // A failed load changes nothing; the notification already on screen stays.
        if (e == null) {
            checkLatestNotification(false);
        }
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkLatestNotification(false);
        }
    };

    private void showNotification(Notification notification) {
        notificationContainer.setVisibility(View.VISIBLE);
        // Any URL spans produced from the HTML content are swapped for handlers that open the link
        // in the app's own way.
        CharSequence text = Html.fromHtml(notification.content);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(text);
        URLSpan[] urls = strBuilder.getSpans(0, text.length(), URLSpan.class);
        for (URLSpan urlSpan : urls) {
            makeLinkClickable(strBuilder, urlSpan);
        }
        tvLatestNotification.setText(strBuilder);
        // Without this movement method the clickable spans would not respond to taps.
        tvLatestNotification.setMovementMethod(LinkMovementMethod.getInstance());
        if (TextUtils.isEmpty(notification.icon)) {
            imgNotificationIcon.setImageResource(R.drawable.ic_bell);
        } else {
            ImageUtil.loadImage(imgNotificationIcon, notification.icon);
        }
        // The row is emptied first so that repeated calls do not add the buttons twice.
        buttonContainer.removeAllViews();
        JsonArray buttons = notification.getButtons();
        if (buttons != null && buttons.size() > 0) {
            buttonContainer.setVisibility(View.VISIBLE);
            for (int index = 0; index < buttons.size(); index++) {
                JsonObject object = buttons.get(index).getAsJsonObject();
                Button button = createButton(object);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        getResources().getDimensionPixelOffset(R.dimen.notification_button_height));
                // This margin is in raw pixels, not dp.
                params.rightMargin = 24;
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), ViewCaseActivity.class);
                        // The target URL is read from the tag that createButton stored on the
                        // button.
                        intent.putExtra("url", v.getTag().toString());
                        getActivity().startActivity(intent);
                    }
                });
                buttonContainer.addView(button, params);
            }
        } else {
            buttonContainer.setVisibility(View.GONE);
        }
    }

    private Button createButton(JsonObject object) {
        Context context = getContext();
        Button button = new Button(context);
        // Each button object needs "name", "url" and "css" entries; a missing entry makes get
        // return null and the getAsString call throw.
        button.setText(object.get("name").getAsString());
        button.setTextColor(ContextCompat.getColor(context, R.color.white));
        button.setAllCaps(false);
        button.setPadding(12, 0, 12, 0);
        button.setTag(object.get("url").getAsString());
        String cssClass = object.get("css").getAsString();
        int colorResId = R.color.btn_primary;
        // The "css" value is compared ignoring case: "btn-success" and "btn-danger" get their own
        // colors, and any other value keeps the primary color.
        if ("btn-success".equalsIgnoreCase(cssClass)) {
            colorResId = R.color.btn_success;
        } else if ("btn-danger".equalsIgnoreCase(cssClass)) {
            colorResId = R.color.btn_danger;
        }
        button.setBackgroundColor(ContextCompat.getColor(context, colorResId));
        return button;
    }

    private void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        // Start, end and flags are read before the original span is removed, because after removal
        // they would no longer be found.
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                String url = span.getURL();
                Util.openUrl(widget.getContext(), url);
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        // Removing the URLSpan leaves only the custom span on that range, so a tap runs
        // Util.openUrl instead of the default link handling.
        strBuilder.removeSpan(span);
    }

    private BroadcastReceiver syncBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updatePendingSubmissionsCount();
        }
    };

    private void updatePendingSubmissionsCount() {
        // Runs only for the organization whose identifier matches "edisepense", ignoring case; for
        // any other organization the text view is left as it is.
        if (!"edisepense".equalsIgnoreCase(UserInfo.getUserLoggedIn().orgIdentifier)) {
            return;
        }
        try {
            List<Dispensation> pendingDispensations = Dispensation.Companion.getPendingDispensations();
            // Called from onResume and again whenever a "sync_dispensations_completed" broadcast
            // arrives, so the count follows each sync.
            tvLastSyncTime.setText(getString(R.string.pending_submissions_count, pendingDispensations.size()));
        } catch (Exception e) {
            // A failing query is reported to Crashlytics instead of crashing the screen, and the
            // old text stays.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
