package com.ralbelor.db.model;

import android.content.ContentValues;
import android.graphics.Color;
import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.ralbelor.app.UserInfo;
import com.ralbelor.util.DateUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * A calendar event of a user. id is the server's event id (0 until the server has the event);
 * caseId the case it was created with. The text attributes are stored under the field names of
 * the event form (activity/EditEventActivity), which are also the server's keys; startTime (epoch
 * ms) and color (ARGB, -1 = white) are derived from them.
 */
@Table(name = "Event")
public class Event extends Model {
    private static final String EVENT_NAME = "event_name";
    private static final String EVENT_TYPE = "event_type";
    private static final String EVENT_START_DATE = "event_start_date";
    private static final String EVENT_START_TIME = "event_start_time";
    private static final String EVENT_END_DATE = "event_end_date";
    private static final String EVENT_END_TIME = "event_end_time";
    private static final String EVENT_LOCATION = "event_location";
    private static final String EVENT_DESCRIPTION = "event_description";
    private static final String EVENT_COLORS = "event_colors";
    private static final String EVENT_REMINDER_MINUTES = "event_reminder_minutes";
    private static final String TIMEZONE = "timezone";
    private static final String EVENT_REMINDER_METHOD = "event_reminder_method";
    private static final String[] FIELDS = {EVENT_NAME, EVENT_TYPE, EVENT_START_DATE, EVENT_START_TIME, EVENT_END_DATE,
            EVENT_END_TIME, EVENT_LOCATION, EVENT_DESCRIPTION, EVENT_COLORS, EVENT_REMINDER_MINUTES, TIMEZONE,
            EVENT_REMINDER_METHOD};

    @Column(name = "event_id", index = true)
    public int id;

    @Column(name = "case_id")
    public int caseId;

    @Column(name = "user_id", index = true)
    public int userId;

    @Column(name = EVENT_NAME)
    public String name;

    @Column(name = EVENT_TYPE)
    public String type;

    /**
     * yyyy-MM-dd.
     */
    @Column(name = EVENT_START_DATE)
    public String startDate;

    /**
     * HH:mm.
     */
    @Column(name = EVENT_START_TIME)
    public String startHour;

    @Column(name = EVENT_END_DATE)
    public String endDate;

    @Column(name = EVENT_END_TIME)
    public String endHour;

    @Column(name = EVENT_LOCATION)
    public String location;

    @Column(name = EVENT_DESCRIPTION)
    public String description;

    /**
     * Colour text, e.g. #2a6f97.
     */
    @Column(name = EVENT_COLORS)
    public String colors;

    @Column(name = EVENT_REMINDER_MINUTES)
    public String reminderMinutes;

    /**
     * Time zone id of the start and end, e.g. Europe/Paris; the device's when empty.
     */
    @Column(name = TIMEZONE)
    public String timezone;

    @Column(name = EVENT_REMINDER_METHOD)
    public String reminderMethod;

    @Column(name = "start_time", index = true)
    public long startTime;

    @Column(name = "color")
    public int color = -1;

    /**
     * Changed here and not yet sent to the server.
     */
    @Column(name = "pending_update")
    public boolean pendingUpdate;

    @Column(name = "updated_at")
    public Date updatedAt;

    public Event() {
    }

    /**
     * The form fields that have a value.
     */
    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<>();
        put(map, EVENT_NAME, name);
        put(map, EVENT_TYPE, type);
        put(map, EVENT_START_DATE, startDate);
        put(map, EVENT_START_TIME, startHour);
        put(map, EVENT_END_DATE, endDate);
        put(map, EVENT_END_TIME, endHour);
        put(map, EVENT_LOCATION, location);
        put(map, EVENT_DESCRIPTION, description);
        put(map, EVENT_COLORS, colors);
        put(map, EVENT_REMINDER_MINUTES, reminderMinutes);
        put(map, TIMEZONE, timezone);
        put(map, EVENT_REMINDER_METHOD, reminderMethod);
        return map;
    }

    private static void put(Map<String, String> map, String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    /**
     * Sets the form fields present in the map (other keys are ignored), then startTime and color.
     */
    public void update(Map<String, String> fields) {
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            String value = entry.getValue();
            switch (entry.getKey()) {
                case EVENT_NAME: name = value; break;
                case EVENT_TYPE: type = value; break;
                case EVENT_START_DATE: startDate = value; break;
                case EVENT_START_TIME: startHour = value; break;
                case EVENT_END_DATE: endDate = value; break;
                case EVENT_END_TIME: endHour = value; break;
                case EVENT_LOCATION: location = value; break;
                case EVENT_DESCRIPTION: description = value; break;
                case EVENT_COLORS: colors = value; break;
                case EVENT_REMINDER_MINUTES: reminderMinutes = value; break;
                case TIMEZONE: timezone = value; break;
                case EVENT_REMINDER_METHOD: reminderMethod = value; break;
                default: break;
            }
        }
        startTime = TextUtils.isEmpty(startDate) ? 0
                : DateUtil.getDate(startDate, TextUtils.isEmpty(startHour) ? "00:00" : startHour,
                        TextUtils.isEmpty(timezone) ? TimeZone.getDefault().getID() : timezone).getTime();
        color = -1;
        if (!TextUtils.isEmpty(colors)) {
            try {
                color = Color.parseColor(colors.trim());
            } catch (IllegalArgumentException e) {
                // not a colour: white
            }
        }
    }

    /**
     * All columns but the row id, for EventProvider.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("event_id", id);
        values.put("case_id", caseId);
        values.put("user_id", userId);
        Map<String, String> map = toMap();
        for (String key : FIELDS) {
            values.put(key, map.get(key));
        }
        values.put("start_time", startTime);
        values.put("color", color);
        values.put("pending_update", pendingUpdate);
        values.put("updated_at", updatedAt != null ? updatedAt.getTime() : null);
        return values;
    }

    /**
     * A new event of the logged-in user from a filled form's fields; not saved.
     */
    public static Event fromFields(HashMap<String, String> fields) {
        Event event = new Event();
        event.userId = UserInfo.getUserLoggedIn().userId;
        event.update(fields);
        return event;
    }

    /**
     * A new event from the server's JSON (the form keys plus id, case_id and updated_at,
     * yyyy-MM-dd'T'HH:mm:ss UTC); userId is left for the caller. Not saved.
     */
    public static Event fromJson(JSONObject json) {
        Event event = new Event();
        event.id = json.optInt("id");
        event.caseId = json.optInt("case_id");
        HashMap<String, String> fields = new HashMap<>();
        for (String key : FIELDS) {
            if (!json.isNull(key)) {
                fields.put(key, json.optString(key));
            }
        }
        event.update(fields);
        event.updatedAt = json.isNull("updated_at") ? null
                : DateUtil.stringToDate(json.optString("updated_at"), DateUtil.DATE_TIME_FORMAT);
        return event;
    }

    /**
     * The stored event with this server id, else the one of this case (ids of 0 match nothing).
     */
    public static Event getByIdOrCaseId(int id, int caseId) {
        Event event = id > 0 ? new Select().from(Event.class).where("event_id = ?", id).executeSingle() : null;
        if (event == null && caseId > 0) {
            event = new Select().from(Event.class).where("case_id = ?", caseId).executeSingle();
        }
        return event;
    }

    /**
     * The user's events starting within [start, end], by start time.
     */
    public static List<Event> getEvents(int userId, Date start, Date end) {
        return new Select().from(Event.class)
                .where("user_id = ? AND start_time >= ? AND start_time <= ?", userId, start.getTime(), end.getTime())
                .orderBy("start_time ASC").execute();
    }

    public static List<Event> getPendingUpdateEvents(int userId) {
        return new Select().from(Event.class).where("user_id = ? AND pending_update = ?", userId, true).execute();
    }
}
