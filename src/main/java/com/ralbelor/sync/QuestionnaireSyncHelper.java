/*
 * Keeps the local database in step with the server's account data and schedules refreshes.
 * checkToSyncQuestionnaire starts UpdateQuestionnaireService when the last update is over 12 hours
 * old, and starts a series sync when SeriesSyncService isn't running. setAlarm and cancelAlarm
 * manage a daily inexact alarm that starts the same service. save writes users with their groups,
 * facilities and roles, then questionnaire groups and questionnaires, in two transactions. It then
 * queues media resources, stores the device public key, empties the media cache folder, records
 * the update time and calls syncSeries, which queues SeriesSyncService work for unfinished series
 * questions.
 */
package com.ralbelor.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.ralbelor.ClickApplication;
import com.ralbelor.R;
import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.Facility;
import com.ralbelor.db.model.Group;
import com.ralbelor.db.model.ProcedureModel;
import com.ralbelor.db.model.QuestionnaireGroup;
import com.ralbelor.db.model.Resource;
import com.ralbelor.db.model.Role;
import com.ralbelor.db.model.SeriesOption;
import com.ralbelor.db.model.SeriesQuestion;
import com.ralbelor.db.model.Upload;
import com.ralbelor.db.model.User;
import com.ralbelor.db.model.UserFacility;
import com.ralbelor.db.model.UserGroup;
import com.ralbelor.db.model.UserRole;
import com.ralbelor.net.JSONRequest;
import com.ralbelor.service.SeriesSyncService;
import com.ralbelor.service.UpdateQuestionnaireService;
import com.ralbelor.util.ContextUtil;
import com.ralbelor.util.DateUtil;
import com.ralbelor.util.IOUtil;
import com.ralbelor.util.Util;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionnaireSyncHelper {
    private static final String TAG = "QuestionnaireSyncHelper";
    private static final int HOUR_TRIGGER_ALARM = 1;
    /**
     * 60 * 60 * 1000 * 12 = 43,200,000 ms, which is 12 hours and fits in an int without overflow.
     */
    private static final long UPDATE_FREQUENCY = 60 * 60 * 1000 * 12;
    /**
     * setAlarm and cancelAlarm build the PendingIntent from the same request code and intent, so
     * cancel matches the alarm that was set.
     */
    private static final int ALARM_RECEIVER_REQUEST_CODE = 1061;

    /**
     * Check and sync data question
     */
    public static void checkToSyncQuestionnaire() {
        Log.i(TAG, "checkToSyncQuestionnaire");
        long lastUpdate = UserInfo.getLastUpdatedQuestionnaire();
        long current = new Date().getTime();
        // If the stored time is later than now, the difference is negative and no update starts.
        if (current - lastUpdate > UPDATE_FREQUENCY) {
            try {
                Intent intent = new Intent(ClickApplication.getInstance(), UpdateQuestionnaireService.class);
                ClickApplication.getInstance().startService(intent);
                Log.i(TAG, "Start sync service");
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        // Skipped while SeriesSyncService runs, so its current queue isn't joined by a second
        // round of work.
        if (!Util.isServiceRunning(SeriesSyncService.class)) {
            syncSeries();
        }
    }

    public static void setAlarm() {
        Context context = ClickApplication.getInstance();
        // Cancelling first removes any existing alarm for this PendingIntent before the new
        // repeating one is set.
        cancelAlarm(context);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (mgr != null) {
            int flags = PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pi = PendingIntent.getService(context, ALARM_RECEIVER_REQUEST_CODE,
                    new Intent(context, UpdateQuestionnaireService.class), flags);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // Only the hour is changed; minutes and seconds keep their current values. At 14:25
            // this gives 01:25 today, a time already past, so the first delivery comes promptly
            // and later ones come about daily.
            calendar.set(Calendar.HOUR_OF_DAY, HOUR_TRIGGER_ALARM);
            mgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY, pi);
            Log.i(TAG, "Set Alarm");
        }
    }

    public static void cancelAlarm(Context context) {
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (mgr != null) {
            int flags = PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pi = PendingIntent.getService(context, ALARM_RECEIVER_REQUEST_CODE,
                    new Intent(context, UpdateQuestionnaireService.class), flags);
            mgr.cancel(pi);
            Log.i(TAG, "Cancel Alarm");
        }
    }

    public static JSONRequest.Response save(JSONRequest.Response response) {
        Log.d(TAG, "Updating account database...");
        Log.d(TAG, "Building DB contents...");

        // A reply with neither "users" nor "user" is returned unchanged and no local data is
        // touched.
        if (response.json == null || (!response.json.has("users") && !response.json.has("user"))) {
            // Nothing to save
            return response;
        }

        final Context context = ClickApplication.getInstance();

        String publicKey;
        try {
            long start = System.currentTimeMillis();
            ActiveAndroid.beginTransaction();
            //delete all user roles
            UserRole.deleteAll();
            Role.deleteAll();

            JSONArray users = response.json.optJSONArray("users");
            // The "users" array wins. Otherwise "user" must be an object; if it isn't,
            // getJSONObject throws and the transaction is rolled back in finally.
            if (users != null) {
                for (int i = 0; i < users.length(); i++) {
                    JSONObject user = users.getJSONObject(i);
                    saveUser(user);
                }
            } else {
                JSONObject user = response.json.getJSONObject("user");
                saveUser(user);
            }

            // Committing here keeps the user data even if the questionnaire part later fails.
            ActiveAndroid.setTransactionSuccessful();
            ActiveAndroid.endTransaction();

            // The username scopes the questionnaire deletion below and is stored as the owner of
            // new resources.
            String username = ContextUtil.getPrefsString(context,
                    "ralbelor.Preferences.username", "prefs_username");

            ActiveAndroid.beginTransaction();

            //save questionnaire groups
            JSONArray groups = response.json.optJSONArray("groups");
            if (groups != null) {
                for (int i = 0; i < groups.length(); i++) {
                    JSONObject data = groups.getJSONObject(i);
                    int groupId = data.getInt("id");
                    // Groups are upserted by id; groups absent from the reply are left in place.
                    QuestionnaireGroup group = QuestionnaireGroup.getById(groupId);
                    if (group == null) {
                        group = new QuestionnaireGroup();
                    }
                    group.groupId = groupId;
                    group.name = data.optString("name");
                    group.icon = data.optString("icon");
                    group.code = data.optString("code");
                    JSONArray languages = data.optJSONArray("languages");
                    if (languages != null) {
                        group.languages = languages.toString();
                    }
                    group.save();
                }
            }

            JSONArray questionnaires = response.json.optJSONArray("questionnaires");
            if (questionnaires != null) {
                // This user's questionnaires are removed only when the reply carries the array,
                // and are then rebuilt from it.
                ProcedureModel.deleteByUser(username);
                for (int i = 0; i < questionnaires.length(); i++) {
                    JSONObject data = questionnaires.getJSONObject(i);
                    ProcedureModel procedure = ProcedureModel
                            .getById(data.getInt("id"), data.getInt("group_id"));

                    if (procedure == null) {
                        procedure = new ProcedureModel();
                    }

                    procedure.procedureId = data.getInt("id");
                    // Fields read with getX are required: a missing one throws JSONException,
                    // rolls back this whole second transaction and returns the error response.
                    // Fields read with optX fall back to empty, false or 0.
                    procedure.title = data.getString("title");
                    procedure.author = data.getString("author");
                    procedure.groupId = data.getInt("group_id");
                    procedure.isFollowUp = data.getBoolean("is_followup");
                    procedure.icon = data.getString("icon");
                    procedure.procedure = data.getJSONArray("questions").toString();
                    procedure.externalUrl = data.getString("external_url");
                    procedure.type = data.optString("type");
                    procedure.isUploadOnly = data.optBoolean("upload_only");
                    procedure.preSubmitScript = data.optString("pre_submit_script");
                    procedure.idPlaceHolder = data.optString("id_helper_text");
                    // A missing or explicit null value keeps the previously stored placeholder.
                    if (!data.isNull("search_helper_text")) {
                        procedure.searchPlaceholder = data.optString("search_helper_text");
                    }
                    procedure.patientIdOption = data.optString("patient_id_option");
                    procedure.orderNumber = data.optInt("order_number");
                    procedure.firstTimeOpen = data.optBoolean("first_time_open");
                    procedure.isProfile = data.optBoolean("is_profile");
                    procedure.tooltip = data.optString("tooltip");
                    // -1 stands for no next questionnaire when the field is absent.
                    procedure.nextQuestionnaireId = data.optInt("next_questionnaire_id", -1);
                    procedure.isCalendar = data.optBoolean("is_calendar");
                    procedure.isRelease = data.optBoolean("is_release");
                    procedure.viewOnly = data.optBoolean("view_only");
                    procedure.hidden = data.optBoolean("hidden");
                    procedure.notificationMessage = data.optString("notification_message");
                    procedure.code = data.optString("code");
                    procedure.newUI = data.optBoolean("new_ui");
                    JSONArray notificationConfig = data.optJSONArray("notification_config");
                    if (notificationConfig != null) {
                        procedure.notificationConfig = notificationConfig.toString();
                    }

                    JSONArray languages = data.optJSONArray("languages");
                    if (languages != null) {
                        procedure.languages = languages.toString();
                    }

                    procedure.facilityId = data.optInt("facility_id");
                    // Stamped with the local clock, not a server time.
                    procedure.updatedAt = System.currentTimeMillis();
                    procedure.save();
                }
            }

            ActiveAndroid.setTransactionSuccessful();
            ActiveAndroid.endTransaction();

            // Load and configure all the media files
            JSONObject jsonResources = response.json.optJSONObject("resources");
            if (jsonResources == null) {
                // A reply without resources has none to download.
                jsonResources = new JSONObject();
            }
            // Keys of the resources object are ignored: only their URL arrays are gathered. A
            // value that isn't an array is skipped.
            List<String> downloadQueue = new ArrayList<String>();
            Iterator<String> keys = jsonResources.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                JSONArray jsonResource = jsonResources.optJSONArray(key);
                if (jsonResource != null) {
                    for (int i = 0; i < jsonResource.length(); i++) {
                        downloadQueue.add(jsonResource.getString(i));
                    }
                }
            }

            int length = downloadQueue.size();
            String[] downloadQueueArray = new String[length];
            downloadQueue.toArray(downloadQueueArray);

            for (String resourceUrl : downloadQueueArray) {
                String fileName = IOUtil.fileNameFromURL(resourceUrl);
                // The name derived from the URL is the lookup key. An existing Resource is left as
                // is; a new one is saved outside any transaction with Upload.Status.WRITING, the
                // URL, file name, username and category.
                String indexName = IOUtil.createNameFromURL(resourceUrl);
                String fileType = IOUtil
                        .getFileExtension(resourceUrl);

                fileType = assignCategory(fileType);

                // Mark for Download
                Resource mediaFile = Resource.getByName(indexName);

                if (mediaFile == null) {
                    mediaFile = new Resource(Upload.Status.WRITING,
                            0, "", 0,
                            new Date(), new Date(0),
                            indexName, fileName, resourceUrl,
                            username, fileType);
                    mediaFile.save();
                }
            }


            long duration = System.currentTimeMillis() - start;
            Log.i("Duration: ", duration + "");

            // "public_key" is read last. If it is missing, the error response is returned even
            // though both transactions have already committed.
            publicKey = response.json.getString("public_key");

            System.gc();
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().log("Parsing user data JSON failed.");
            String errorMessage = context.getString(R.string.sync_invalid_json);
            return new JSONRequest.Response(errorMessage);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().log("unexpected error");
            FirebaseCrashlytics.getInstance().recordException(ex);
            String errorMessage = context.getString(R.string.sync_invalid_json);
            return new JSONRequest.Response(errorMessage);
        } finally {
            // a failure inside a transaction leaves it open: end it (rolled back, as it was not marked successful)
            if (ActiveAndroid.getDatabase().inTransaction()) ActiveAndroid.endTransaction();
        }

        // Reached only on success, so the stored key and update time change only when parsing
        // completed.
        ContextUtil.setPrefsString(context, "ralbelor.Preferences",
                "device_public_key", publicKey);

        // Wipe media cache
        File cacheDirectory = context.getExternalCacheDir();
        File mediaDirectory = new File(cacheDirectory, "Link Question Cache");
        // Only direct children are deleted; File.delete doesn't remove a non-empty subfolder.
        // list() returns null when the folder is missing, which the check skips.
        String[] children = mediaDirectory.list();
        if (children != null) {
            for (String child : children) {
                new File(mediaDirectory, child).delete();
            }
        }

        Log.d(TAG, "Database synchronization complete.");

        // Recording the time makes checkToSyncQuestionnaire wait another 12 hours before starting
        // an update.
        UserInfo.setLastUpdatedQuestionnaire(System.currentTimeMillis());
        UserInfo.updateUserLoggedIn();
        // Unlike checkToSyncQuestionnaire, this starts a series sync without checking whether
        // SeriesSyncService is running.
        syncSeries();
        return response;
    }

    /**
     * Upserts the user by id from the required fields, then rebuilds the user's groups, facilities
     * and roles from objects that map numeric-string ids to names. For example, {"12":"A"} links
     * the user to group 12 named A.
     */
    private static void saveUser(JSONObject data) throws JSONException {
        int userId = data.getInt("id");
        User user = User.getById(userId);
        if (user == null) {
            user = new User();
        }
        user.userId = userId;
        user.userName = data.getString("username");
        user.passWord = data.getString("password");
        user.email = data.getString("email");
        user.privateKey = data.getString("private_key");
        user.privateKeyIv = data.getString("private_key_iv");
        user.name = data.getString("name");
        user.orgIdentifier = data.optString("org_identifier");
        JSONObject orgConfig = data.optJSONObject("org_config");
        if (orgConfig != null) {
            user.orgConfig = orgConfig.toString();
        }
        user.needUpdateProfile = data.optBoolean("need_update_profile");
        JSONObject patientFields = data.optJSONObject("patient_fields");
        if (patientFields != null) {
            user.patientFields = patientFields.toString();
        }
        user.accessToken = data.optString("access_token");
        user.googleId = data.optString("google_id");
        user.temporaryPassword = data.optString("temporary_password");
        user.save();

        //save user-group
        JSONObject jsonGroups = data.optJSONObject("groups");
        JSONArray groupKeys = jsonGroups != null ? jsonGroups.names() : null;
        // The old links are deleted even when "groups" is absent, so a reply without it leaves the
        // user with no groups.
        UserGroup.deleteByUser(user);
        if (groupKeys != null) {
            for (int j = 0; j < groupKeys.length(); j++) {
                // getInt converts a numeric-string key; a non-numeric key throws JSONException,
                // which aborts the whole user transaction.
                int groupId = groupKeys.getInt(j);
                Group group = Group.insertGroup(groupId, jsonGroups.getString(groupKeys.getString(j)));
                group.save();
                UserGroup userGroup = new UserGroup(user, group);
                userGroup.save();
            }
        }
        //save user-facility
        JSONObject jsonFacilities = data.optJSONObject("facilities");
        JSONArray facilityKeys = jsonFacilities != null ? jsonFacilities.names() : null;
        UserFacility.deleteByUser(user);
        if (facilityKeys != null) {
            for (int j = 0; j < facilityKeys.length(); j++) {
                int facilityId = facilityKeys.getInt(j);
                Facility facility = Facility.insertFacility(facilityId, jsonFacilities.getString(facilityKeys.getString(j)));
                facility.save();
                UserFacility userFacility = new UserFacility(user, facility);
                userFacility.save();
            }
        }
        //save user-role
        JSONObject jsonRoles = data.optJSONObject("roles");
        JSONArray roleKeys = jsonRoles != null ? jsonRoles.names() : null;
        // No per-user delete is needed here because save cleared every role and role link before
        // any user was processed.
        if (roleKeys != null) {
            for (int j = 0; j < roleKeys.length(); j++) {
                Role role = new Role(roleKeys.getInt(j), jsonRoles.getString(roleKeys.getString(j)));
                role.save();
                UserRole userRole = new UserRole(user, role);
                userRole.save();
            }
        }
    }

    /**
     * Lowercases with the default locale, then picks a category: "pdf" gives index 1, image
     * extensions 2, video 3, audio 4, anything else 5. Index 0 is never returned. List lookups are
     * exact matches against the lowercased value.
     */
    private static String assignCategory(String fileType) {
        fileType = fileType.toLowerCase(Locale.getDefault());
        if (fileType.equalsIgnoreCase("pdf")) {
            return IOUtil.FILE_CATEGORIES[1];
        } else if (Arrays.asList(IOUtil.IMAGE_EXTENSIONS).contains(fileType)) {
            return IOUtil.FILE_CATEGORIES[2];
        } else if (Arrays.asList(IOUtil.VIDEO_EXTENSIONS).contains(fileType)) {
            return IOUtil.FILE_CATEGORIES[3];
        } else if (Arrays.asList(IOUtil.AUDIO_EXTENSIONS).contains(fileType)) {
            return IOUtil.FILE_CATEGORIES[4];
        } else {
            return IOUtil.FILE_CATEGORIES[5];
        }
    }

    /**
     * Runs on a new thread because it reads and writes the database. Any exception stops the
     * remaining questions and is only logged and recorded.
     */
    private static void syncSeries() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    User user = UserInfo.getUserLoggedIn();
                    if (user == null) {
                        return;
                    }
                    List<ProcedureModel> procedures = ProcedureModel.getByGroups(UserGroup.getGroups(user.userId));
                    if (procedures == null) {
                        return;
                    }
                    List<JSONObject> series = new ArrayList<>();
                    for (ProcedureModel procedure : procedures) {
                        // getByGroups reads a reduced column list without "procedure": the whole row is loaded
                        series.addAll(ProcedureModel.load(ProcedureModel.class, procedure.getId()).getSeriesV2Questions());
                    }
                    for (JSONObject question : series) {
                        // Each series question must have a data_table with a search_id; if not,
                        // getJSONObject or getInt throws and ends the whole pass.
                        JSONObject dataTable = question.getJSONObject("data_table");
                        int searchId = dataTable.getInt("search_id");
                        String updatedAt = dataTable.optString("updated_at");
                        long updatedAtLong = 0L;
                        if (!TextUtils.isEmpty(updatedAt)) {
                            // An empty or missing updated_at counts as 0, so any real server time
                            // later compares as newer.
                            updatedAtLong = DateUtil.stringToDate(updatedAt, "yyyy-MM-dd'T'HH:mm:ss.SSS").getTime();
                        }
                        SeriesQuestion snapshot = SeriesQuestion.getBySearchId(searchId);
                        if (snapshot == null) {
                            snapshot = new SeriesQuestion(question.getString("question"), searchId);
                            snapshot.updatedAt = updatedAtLong;
                            snapshot.save();
                        } else {
                            // A newer server time invalidates the stored options. They are deleted
                            // and the record is reset to page 1, as onHandleWork does when it sees
                            // the same change during a run.
                            if (snapshot.updatedAt < updatedAtLong) {
                                SeriesOption.deleteBySearchId(searchId);
                                snapshot.updatedAt = updatedAtLong;
                                snapshot.syncStatus = SeriesQuestion.SYNC_STATUS_NOT_SYNC_YET;
                                snapshot.page = 1;
                                snapshot.save();
                            }
                        }
                        // Every record not marked DONE is queued as its own work item for its
                        // search id, including records just created.
                        if (snapshot.syncStatus != SeriesQuestion.SYNC_STATUS_DONE) {
                            Intent intent = new Intent(ClickApplication.getInstance(), SeriesSyncService.class);
                            intent.putExtra("search_id", searchId);
                            SeriesSyncService.enqueueWork(ClickApplication.getInstance(), intent);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        });
        thread.start();
    }
}
