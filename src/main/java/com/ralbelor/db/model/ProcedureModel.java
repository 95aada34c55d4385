/*
 * Stores procedures (forms) in the local Procedures table through ActiveAndroid and reads them
 * back, with each procedure's questions kept as a JSON string. Static finders select rows by id,
 * code, title, type or flag. Several of them order by updated_at descending, so when rows share a
 * key the single-row lookup returns the most recently updated copy. The group-scoped lookups get
 * group ids from UserGroup for the logged-in or named user and write them into an IN clause.
 * getTitle reads the languages JSON for a localized name, and getSeriesV2Questions reads the
 * procedure JSON.
 */
package com.ralbelor.db.model;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.ralbelor.app.UserInfo;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Table(name = ProcedureModel.TABLE_NAME)
public class ProcedureModel extends Model {
    /**
     * ID and TITLE hold the same names as the procedure_id and title columns below.
     */
    public static final String TABLE_NAME = "Procedures";
    public static final String ID = "procedure_id";
    public static final String TITLE = "title";

    @Column(name = "procedure_id")
    public int procedureId;

    @Column(name = "icon")
    public String icon;

    @Column(name = "type")
    public String type;

    @Column(name = "facility_id")
    public int facilityId;

    /**
     * JSON array of question objects, each read by getSeriesV2Questions for its type and hidden
     * keys.
     */
    @Column(name = "procedure")
    public String procedure;

    @Column(name = "title")
    public String title;

    @Column(name = "updated_at")
    public long updatedAt;

    @Column(name = "first_time_open")
    public boolean firstTimeOpen;

    @Column(name = "is_follow_up")
    public boolean isFollowUp;

    @Column(name = "group_id")
    public int groupId;

    @Column(name = "code")
    public String code;

    @Column(name = "order_number")
    public int orderNumber;

    /**
     * JSON array of translation objects with field, lang and text keys, read by getTitle.
     */
    @Column(name = "languages")
    public String languages;

    @Column(name = "tooltip")
    public String tooltip;

    @Column(name = "notification_message")
    public String notificationMessage;

    @Column(name = "is_profile")
    public boolean isProfile;

    @Column(name = "is_calendar")
    public boolean isCalendar;

    @Column(name = "hidden")
    public boolean hidden;

    @Column(name = "upload_only")
    public boolean isUploadOnly;

    @Column(name = "patient_id_option")
    public String patientIdOption;

    @Column(name = "is_release")
    public boolean isRelease;

    @Column(name = "external_url")
    public String externalUrl;

    @Column(name = "user_name")
    public String userName;

    @Column(name = "author")
    public String author;

    @Column(name = "notification_config")
    public String notificationConfig;

    @Column(name = "pre_submit_script")
    public String preSubmitScript;

    @Column(name = "new_ui")
    public boolean newUI;

    @Column(name = "next_questionnaire_id")
    public int nextQuestionnaireId;

    @Column(name = "id_placeholder")
    public String idPlaceHolder;

    @Column(name = "search_placeholder")
    public String searchPlaceholder;

    @Column(name = "view_only")
    public boolean viewOnly;

    public ProcedureModel() {
        super();
    }

    /**
     * Sets only the seven given fields; every other column, procedureId included, keeps its Java
     * default (0, false or null) until assigned.
     */
    public ProcedureModel(String title, String author, int groupId, boolean isFollowUp, String userName, String procedure, String icon){
        this.title = title;
        this.author = author;
        this.groupId = groupId;
        this.isFollowUp = isFollowUp;
        this.userName = userName;
        this.procedure = procedure;
        this.icon = icon;
    }

    /**
     * Ordering by updated_at descending makes executeSingle return the most recently updated row
     * when several share procedure_id; null when none match.
     */
    public static ProcedureModel getById(int procedureId) {
        From selection = new Select().from(ProcedureModel.class)
                .where("procedure_id = ?", procedureId).orderBy("updated_at DESC");
        return selection.executeSingle();
    }

    /**
     * Uses the groups of the user from UserInfo.getUserLoggedIn() and returns null when UserGroup
     * gives no group list.
     */
    public static ProcedureModel getByIdInUserGroup(int procedureId) {
        int userId = UserInfo.getUserLoggedIn().userId;
        List<Group> groups = UserGroup.getGroups(userId);
        if (groups == null) {
            return null;
        }
        List<Integer> groupIds = new ArrayList<>();
        for (Group group : groups) {
            groupIds.add(group.groupId);
        }
        // Joins the ids into a literal list, e.g. groups 3 and 7 give (3,7), and the newest
        // matching row inside those groups is returned.
        String groupIdList = String.format("(%s)", TextUtils.join(",", groupIds));

        From selection = new Select().from(ProcedureModel.class)
                .where("procedure_id = ? AND group_id IN " + groupIdList, procedureId).orderBy("updated_at DESC");
        return selection.executeSingle();
    }

    /**
     * Matches both keys exactly with no ordering, so if several rows match, SQLite decides which
     * one comes back.
     */
    public static ProcedureModel getById(int procedureId, int groupId) {
        From selection = new Select().from(ProcedureModel.class)
                .where("procedure_id = ? AND group_id = ?", procedureId, groupId);
        return selection.executeSingle();
    }

    public static void deleteAll() {
        new Delete().from(ProcedureModel.class).execute();
    }

    /**
     * Keeps only rows whose group_id is listed, e.g. [3, 7] deletes every row with a group_id
     * other than 3 or 7.
     */
    public static void deleteNotInGroups(List<Integer> groupIds) {
        String result = String.format("(%s)", TextUtils.join(",", groupIds));
        new Delete().from(ProcedureModel.class).where("group_id NOT IN " + result).execute();
    }

    /**
     * Deletes the procedures of every group the named user belongs to, and does nothing when the
     * user is unknown or has no groups; ids are joined by hand, e.g. groups 3 and 7 give (3, 7).
     */
    public static void deleteByUser(String userName) {
        User user = User.getByUsernameOrEmail(userName);
        if (user != null) {
            List<Group> groups = UserGroup.getGroups(user.userId);
            if (groups == null || groups.isEmpty()) return;
            String result = "(" + groups.get(0).groupId;
            for (int i = 1; i < groups.size(); ++i) {
                result += ", " + groups.get(i).groupId;
            }
            result += ")";
            new Delete().from(ProcedureModel.class).where("group_id IN " + result).execute();
        }
    }

    /**
     * Runs one query per group id and appends the results in the order of groupIds, so the list is
     * grouped, not sorted. user_name and icon must also match exactly. An empty groupIds gives an
     * empty list.
     */
    public static List<ProcedureModel> getByGroupId(List<Integer> groupIds, String userName, String icon) {
        List<ProcedureModel> result = new LinkedList<ProcedureModel>();
        for (Integer id : groupIds) {
            From selection = new Select().from(ProcedureModel.class)
                    .where("group_id = ? AND user_name = ? AND icon = ?", id, userName, icon);
            List<ProcedureModel> list = selection.execute();
            if (list != null) {
                result.addAll(list);
            }
        }
        return result;
    }

    /**
     * Returns null for a null or empty group list. Otherwise titles must begin with Form: (SQLite
     * LIKE, case-insensitive for ASCII), and rows are sorted by order_number, then title.
     */
    public static List<ProcedureModel> getFormByGroups(List<Group> groups) {
        if (groups != null && !groups.isEmpty()) {
            String result = "(" + groups.get(0).groupId;
            for (int i = 1; i < groups.size(); ++i) {
                result += ", " + groups.get(i).groupId;
            }
            result += ")";

            // Uses the reduced column list, so procedure, languages, type and the other unlisted
            // columns are not selected for these models.
            From selection = createProcedureListSelect().from(ProcedureModel.class)
                    .where("title LIKE 'Form:%'" + " AND group_id IN " + result)
                    .orderBy("order_number ASC, title ASC");
            return selection.execute();
        } else {
            return null;
        }
    }

    /**
     * Same as getFormByGroups without the title filter: null for null or empty groups, otherwise
     * every row in those groups sorted by order_number, then title.
     */
    public static List<ProcedureModel> getByGroups(List<Group> groups) {
        if (groups != null && !groups.isEmpty()) {
            String result = "(" + groups.get(0).groupId;
            for (int i = 1; i < groups.size(); ++i) {
                result += ", " + groups.get(i).groupId;
            }
            result += ")";

            From selection = createProcedureListSelect().from(ProcedureModel.class)
                    .where("group_id IN " + result)
                    .orderBy("order_number ASC, title ASC");
            return selection.execute();
        } else {
            return null;
        }
    }

    /**
     * Column list shared by getFormByGroups and getByGroups. A field that callers of those methods
     * read must be listed here, or it is not selected.
     */
    private static Select createProcedureListSelect() {
        return new Select("Id",
                "author",
                "code",
                "external_url",
                "first_time_open",
                "group_id",
                "hidden",
                "icon",
                "procedure_id",
                "title",
                "is_follow_up",
                "is_profile",
                "is_release",
                "order_number",
                "patient_id_option",
                "next_questionnaire_id",
                "facility_id",
                "tooltip",
                "updated_at", "user_name");
    }

    /**
     * LIKE with no % must match the whole type value, ignoring ASCII case; the newest match is
     * returned.
     */
    public static ProcedureModel getPatientRecord() {
        From selection = new Select().from(ProcedureModel.class).where("type LIKE ?", "patient_record").orderBy("updated_at DESC");
        return selection.executeSingle();
    }

    /**
     * Same type match as getPatientRecord but unordered, so with several tutorial rows SQLite
     * decides which one comes back.
     */
    public static ProcedureModel getTutorial() {
        From selection = new Select().from(ProcedureModel.class).where("type LIKE ?", "tutorial");
        return selection.executeSingle();
    }

    /**
     * Returns true when the user exists, has at least one group, and the newest row for
     * procedureId (from getById) lies in one of those groups. Only that newest row's group_id is
     * compared. Example: with groups 3 and 7, a newest row in group 7 gives true, while one in
     * group 5 gives false even if an older copy sits in group 3.
     */
    public static boolean canAccess(String userName, int procedureId) {
        User user = User.getByUsernameOrEmail(userName);
        if (user == null) {
            return false;
        }
        List<Group> groups = UserGroup.getGroups(user.userId);
        if (groups == null || groups.isEmpty()) {
            return false;
        }

        ProcedureModel form = getById(procedureId);
        if (form == null) {
            return false;
        }

        for (Group group : groups) {
            if (group.groupId == form.groupId) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the text of the first entry whose field is name and whose lang equals
     * UserInfo.getLanguage() ignoring case; e.g. {field: name, lang: fr, text: Suivi} with
     * language FR gives Suivi. Falls back to title when languages is empty, has no match or fails
     * to parse.
     */
    public String getTitle() {
        if (!TextUtils.isEmpty(languages)) {
            try {
                JSONArray jsonArray = new JSONArray(languages);

                for (int i = 0; i < jsonArray.length(); i++) {
                    // optJSONObject gives null for non-object elements, so they are skipped
                    // instead of ending the loop.
                    JSONObject jsonObject = jsonArray.optJSONObject(i);

                    if (jsonObject != null && "name".equals(jsonObject.optString("field"))) {
                        if (UserInfo.getLanguage().equalsIgnoreCase(jsonObject.optString("lang"))) {
                            return jsonObject.optString("text");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return title;
    }

    /**
     * LIKE makes the match ignore ASCII case, and % or _ in name act as wildcards; the newest
     * match wins.
     */
    public static ProcedureModel getByName(String name) {
        From selection = new Select().from(ProcedureModel.class).where("title LIKE ?", name).orderBy("updated_at DESC");
        return selection.executeSingle();
    }

    public static ProcedureModel getByCode(String code) {
        From selection = new Select().from(ProcedureModel.class).where("code LIKE ?", code).orderBy("updated_at DESC");
        return selection.executeSingle();
    }

    /**
     * Tries three lookups in turn and stops at the first hit: code schedule, then title Schedule,
     * then the newest row flagged is_calendar. Returns null when all three miss.
     */
    public static ProcedureModel getSchedule() {
        ProcedureModel scheduleForm = getByCode("schedule");

        if (scheduleForm == null) {
            scheduleForm = getByName("Schedule");
            if (scheduleForm == null) {
                // Booleans are stored as integers, so the flag is compared with 1.
                From selection = new Select().from(ProcedureModel.class).where("is_calendar = ? ", 1).orderBy("updated_at DESC");
                scheduleForm = selection.executeSingle();
            }
        }

        return scheduleForm;
    }

    /**
     * The icon test drops rows whose icon is the text null, and also rows whose icon is SQL NULL,
     * because a comparison with NULL is never true.
     */
    public static List<ProcedureModel> getByGroup(int groupId) {
        From selection = new Select().from(ProcedureModel.class)
                .where("group_id = ? AND icon <> ?", groupId, "null").orderBy("order_number ASC, title ASC");

        return selection.execute();
    }

    /**
     * Newest row flagged is_profile, or null when none is.
     */
    public static ProcedureModel getProfile() {
        From selection = new Select().from(ProcedureModel.class).where("is_profile = ?", 1).orderBy("updated_at DESC");
        return selection.executeSingle();
    }

    /**
     * Collects, in order, the elements whose type is series_v2 and whose hidden flag is not true;
     * a missing flag counts as false. An empty procedure gives an empty list.
     */
    public List<JSONObject> getSeriesV2Questions() {
        List<JSONObject> result = new ArrayList<>();

        if (!TextUtils.isEmpty(procedure)) {
            try {
                JSONArray jsonArray = new JSONArray(procedure);

                for (int i = 0; i < jsonArray.length(); ++i) {
                    // getJSONObject throws on a non-object element. The catch then ends the scan,
                    // keeping the matches found so far and reporting the error to Crashlytics.
                    JSONObject jObj = jsonArray.getJSONObject(i);
                    boolean isHidden = jObj.optBoolean("hidden");
                    if (!isHidden && "series_v2".equals(jObj.optString("type"))) {
                        result.add(jObj);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        return result;
    }
}
