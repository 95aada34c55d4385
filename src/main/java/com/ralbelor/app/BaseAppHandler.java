/*
 * Routes app-level navigation: the login intent, the registration page in an in-app link screen,
 * tapped notifications, consult questionnaires, and the profile and case screens. Instances come
 * from getInstance, and the protected constructor lets subclasses override hooks such as
 * openRewardScreen, handleViewCaseNotification and showSyncNotification. openNotification
 * dispatches on the notification's action type, then saves the read flag and logs a tracking
 * event.
 */
package com.ralbelor.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;

import androidx.appcompat.app.AlertDialog;

import com.ralbelor.ClickApplication;
import com.ralbelor.R;
import com.ralbelor.activity.ExternalLinkActivity;
import com.ralbelor.activity.LoginActivity;
import com.ralbelor.activity.ViewCaseActivity;
import com.ralbelor.activity.base.BaseHomeActivity;
import com.ralbelor.db.model.Notification;
import com.ralbelor.db.model.ProcedureModel;
import com.ralbelor.helper.QuestionnaireHelper;
import com.ralbelor.helper.TrackingHelper;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.v2.dialog.PatientListDialog;
import com.ralbelor.v2.setting.EditProfileActivity;

import java.util.HashMap;
import java.util.Map;

public class BaseAppHandler {
    /**
     * Each call builds a new AppHandler; no handler instance is cached.
     */
    public static BaseAppHandler getInstance() {
        return new AppHandler();
    }

    protected BaseAppHandler() { }

    public Intent loginIntent(Activity activity) {
        return new Intent(activity, LoginActivity.class);
    }

    public void openRegisterScreen(Activity activity, int requestCode, Map<String, Object> extras) {
        // The url_format template is filled with the current customer id and the register_url
        // path.
        String url = activity.getString(R.string.url_format, ActivityUtil.getCustomerId(activity), activity.getString(R.string.register_url));

        Intent intent = new Intent(activity, ExternalLinkActivity.class);
        intent.putExtra("external_link_title", activity.getString(R.string.login_register));
        intent.putExtra("external_link", url);
        // Started for result, so the caller gets the outcome in onActivityResult under the
        // requestCode it passed.
        activity.startActivityForResult(intent, requestCode);
    }

    public void openNotification(Activity activity, Notification notification) {
        ClickApplication app = ClickApplication.getInstance();
        // The system notification is cancelled by the case id narrowed to int, so a long outside
        // the int range maps to a different id.
        app.cancelNotification((int) notification.caseId);

        // Action types other than 1 to 4 open nothing, but the notification is still marked read
        // and tracked below.
        switch (notification.getActionType()) {
            // For type 1 the action string holds the questionnaire id; a non-numeric value makes
            // Long.parseLong throw before the read flag and tracking run.
            case 1:
                // Open the questionnaire
                QuestionnaireHelper.openQuestionnaire(activity, Long.parseLong(notification.action), notification.patientId);

                break;
            case 2:
                handleViewCaseNotification(activity, notification);
                break;
            case 3:
                openRewardScreen(activity);
                break;
            case 4:
                // From any activity other than a home activity this type only marks the
                // notification read. The no-argument Handler binds to the calling thread's looper,
                // so this must run on a looper thread such as the main thread.
                if (activity instanceof BaseHomeActivity) {
                    // Switch to the chat tab after a short delay
                    new Handler().postDelayed(() -> ((BaseHomeActivity) activity).showChatTab(), 500);
                }
        }

        notification.isRead = true;
        notification.save();

        TrackingHelper.trackEvent("select_content",
                new Pair<>("content_type", "notification"),
                new Pair<>("item_id", notification.notificationId),
                new Pair<>("item_name", notification.content));
    }

    /**
     * Returns true at once, before any choice; the questionnaire opens later from the dialog
     * callbacks.
     */
    public boolean handleRequestConsult(Activity activity, ProcedureModel procedure) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.request_consult_title)
                .setItems(R.array.request_consult_options, (dialog, which) -> {
                    // Cleared for both options, so the caller's ProcedureModel is changed in
                    // place.
                    procedure.code = "";
                    // Index 0 consults for the logged-in user, index 1 picks another patient
                    // first; this order must match R.array.request_consult_options.
                    if (which == 0) {
                        HashMap<String, Object> fieldValues = new HashMap<>();
                        fieldValues.put("ConsultFor", "Myself");
                        fieldValues.put("ConsultPatientID", UserInfo.getUserLoggedIn().userName);
                        Bundle params = new Bundle();
                        params.putSerializable("ralbelor.Fields", fieldValues);

                        QuestionnaireHelper.openQuestionnaire(activity, procedure, UserInfo.getUserLoggedIn().userName, -1, params);
                    }
                    else if (which == 1) {
                        HashMap<String, Object> fieldValues = new HashMap<>();
                        fieldValues.put("ConsultFor", "Someone else");

                        new PatientListDialog(activity, procedure.procedureId, (patient) -> {
                            String patientId = null;
                            Bundle params = new Bundle();
                            // With no patient chosen, the questionnaire opens with a null patient
                            // id and without preloaded data, though ConsultFor is still sent.
                            if (patient != null) {
                                patientId = patient.getId();
                                fieldValues.put("ConsultPatientID", patientId);
                            }
                            else {
                                // Don't preload patient data
                                params.putBoolean("preload_patient_data", false);
                            }
                            // Show relationship question
                            params.putString("show_question_field", "ConsultRelationship");
                            params.putSerializable("ralbelor.Fields", fieldValues);

                            QuestionnaireHelper.openQuestionnaire(activity, procedure, patientId, -1, params);
                            return null;
                        }).show();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
        return true;
    }

    /**
     * Handle "View case" type notification.
     */
    protected void handleViewCaseNotification(Activity activity, Notification notification) {
        Intent intent = new Intent(activity, ViewCaseActivity.class);
        // Unlike type 1, the action is passed on as a URL string rather than parsed as an id.
        intent.putExtra("url", notification.action);
        intent.putExtra("id", notification.notificationId);
        activity.startActivity(intent);
    }

    public void openEditProfile(Activity activity) {
        activity.startActivity(new Intent(activity, EditProfileActivity.class));
    }

    public void openRewardScreen(Activity activity) {
        // No reward screen by default
    }

    /**
     * Overridable hook; this base class always returns true.
     */
    public boolean showSyncNotification() {
        return true;
    }
}
