package com.ralbelor.db.model;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.ralbelor.util.DateUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A notification of the logged-in user, from the server's list (asynctask.LoadNotificationTask) or
 * a push payload (notification.NotificationHandler). Cleared at logout.
 */
@Table(name = "Notification")
public class Notification extends Model {
    @Column(name = "notification_id", index = true)
    public String notificationId;

    /**
     * HTML.
     */
    @Column(name = "content")
    public String content;

    /**
     * Image URL; empty for the default bell.
     */
    @Column(name = "icon")
    public String icon;

    @Column(name = "action")
    public String action;

    /**
     * 1 open the questionnaire whose id is action, 2 open the URL in action, 3 reward, 4 chat tab.
     */
    @Column(name = "action_type")
    public int actionType;

    @Column(name = "case_id")
    public long caseId;

    @Column(name = "patient_id")
    public String patientId;

    @Column(name = "is_read")
    public boolean isRead;

    @Column(name = "created_at")
    public Date createdAt;

    /**
     * JSON array text of {name, url, css}.
     */
    @Column(name = "buttons")
    public String buttons;

    public Notification() {
    }

    public int getActionType() {
        return actionType;
    }

    /**
     * The buttons, or null when there are none.
     */
    public JsonArray getButtons() {
        if (TextUtils.isEmpty(buttons)) {
            return null;
        }
        return new Gson().fromJson(buttons, JsonArray.class);
    }

    /**
     * The stored row with the notification_id of this JSON object (or a new one), with every field
     * set from it (a row already read stays read). Keys: notification_id, content, icon, action, action_type, case_id, patient_id,
     * is_read, created_at (yyyy-MM-dd'T'HH:mm:ss, UTC), buttons. Not saved.
     */
    public static Notification fromJson(JSONObject json) {
        String notificationId = json.isNull("notification_id") ? null : json.optString("notification_id");
        Notification notification = notificationId != null ? getByNotificationId(notificationId) : null;
        if (notification == null) {
            notification = new Notification();
        }
        notification.notificationId = notificationId;
        notification.content = json.isNull("content") ? "" : json.optString("content");
        notification.icon = json.isNull("icon") ? "" : json.optString("icon");
        notification.action = json.isNull("action") ? null : json.optString("action");
        notification.actionType = json.optInt("action_type");
        notification.caseId = json.optLong("case_id");
        notification.patientId = json.isNull("patient_id") ? null : json.optString("patient_id");
        // One opened here stays read, though the server (told only of the case ones) still lists it as unread.
        notification.isRead = json.optBoolean("is_read") || notification.isRead;
        notification.createdAt = json.isNull("created_at") ? new Date()
                : DateUtil.stringToDate(json.optString("created_at"), DateUtil.DATE_TIME_FORMAT);
        JSONArray buttonArray = json.optJSONArray("buttons");
        notification.buttons = buttonArray != null ? buttonArray.toString() : null;
        return notification;
    }

    public static Notification getByNotificationId(String notificationId) {
        return new Select().from(Notification.class).where("notification_id = ?", notificationId).executeSingle();
    }

    /**
     * The newest unread notification, or null.
     */
    public static Notification getLatestNotification() {
        return new Select().from(Notification.class).where("is_read = ?", false)
                .orderBy("created_at DESC, Id DESC").executeSingle();
    }

    public static void deleteAll() {
        new Delete().from(Notification.class).execute();
    }
}
