/*
 * Lists the signed-in user's notifications, read ones on a plain background and unread ones in
 * bold on their own background. onCreate starts LoadNotificationTask with this activity as its
 * listener, and onCompleted fills the NotificationAdapter from the result or shows the task's
 * error. onDestroy cancels the task. Each row is drawn from the Notification's content, read flag
 * and icon.
 */
package com.ralbelor.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ralbelor.R;
import com.ralbelor.app.BaseAppHandler;
import com.ralbelor.asynctask.LoadNotificationTask;
import com.ralbelor.db.model.Notification;
import com.ralbelor.util.ImageUtil;

import java.util.List;

/**
 * The user's notifications, loaded by LoadNotificationTask; unread ones are in bold. A tap opens
 * the notification through BaseAppHandler.openNotification, which also marks it read.
 */
public class NotificationActivity extends BaseActivity implements LoadNotificationTask.OnLoadNotificationListener {
    /**
     * Holds the loaded notifications; the click listener reads its items by position, so it must
     * stay the adapter of the list view.
     */
    private NotificationAdapter adapter;
    private View pgbLoading;
    private TextView tvEmpty;
    /**
     * Kept so onDestroy can cancel the same task that onCreate started.
     */
    private LoadNotificationTask loadNotificationTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        ListView lvNotifications = findViewById(R.id.notification_listView);
        pgbLoading = findViewById(R.id.notification_pgbLoading);
        tvEmpty = findViewById(R.id.notification_tvEmpty);
        adapter = new NotificationAdapter(this);
        lvNotifications.setAdapter(adapter);
        // The tapped item is taken from the adapter, so positions line up with what onCompleted
        // added.
        lvNotifications.setOnItemClickListener((parent, view, position, id) -> {
            BaseAppHandler.getInstance().openNotification(this, adapter.getItem(position));
            // Redraws the rows so that a read flag changed on the shown Notification object takes
            // effect at once (bold and unread background go away) without reloading the list.
            adapter.notifyDataSetChanged();
        });

        loadNotificationTask = new LoadNotificationTask(this, false);
        // The listener is set before execute so the result of this run reaches onCompleted.
        loadNotificationTask.setOnLoadNotificationListener(this);
        loadNotificationTask.execute();
    }

    @Override
    public void onCompleted(List<Notification> notifications, Exception e) {
        pgbLoading.setVisibility(View.GONE);
        adapter.clear();
        if (e != null) {
            tvEmpty.setText(e.getLocalizedMessage());
        } else if (notifications != null) {
            adapter.addAll(notifications);
        }
        tvEmpty.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels with interruption allowed, so a load still running when the screen closes is
        // asked to stop.
        loadNotificationTask.cancel(true);
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        setActionBarTitle(getString(R.string.screens_notifications_title));
    }

    @Override
    protected int getActionBarLayout() {
        return R.layout.actionbar_questionnaire;
    }

    private static class NotificationAdapter extends ArrayAdapter<Notification> {
        NotificationAdapter(Context context) {
            // Resource 0 is never inflated, because getView below inflates item_notification
            // itself.
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is passed in; every field below is set on each call,
            // so nothing from the row's previous notification is left over.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.item_notification, parent, false);
            Notification notification = getItem(position);
            TextView tvContent = view.findViewById(R.id.notificationItem_tvContent);
            // The notification content is HTML and is rendered as styled text rather than raw
            // markup.
            tvContent.setText(Html.fromHtml(notification.content));
            // Both read states set the typeface and background explicitly; otherwise a recycled
            // bold row could keep its bold for a read item.
            tvContent.setTypeface(null, notification.isRead ? Typeface.NORMAL : Typeface.BOLD);
            view.setBackgroundColor(ContextCompat.getColor(getContext(),
                    notification.isRead ? R.color.screens_read_background : R.color.screens_unread_background));
            ImageView imgIcon = view.findViewById(R.id.notificationItem_imgIcon);
            // A null or empty icon falls back to the bell drawable, which also replaces any image
            // left on a recycled row.
            if (TextUtils.isEmpty(notification.icon)) {
                imgIcon.setImageResource(R.drawable.ic_bell);
            } else {
                ImageUtil.loadImage(imgIcon, notification.icon);
            }
            return view;
        }
    }
}
