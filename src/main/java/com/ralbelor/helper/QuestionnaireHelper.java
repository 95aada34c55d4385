/*
 * Static entry points that pick which screen to start for a questionnaire and pass it procedure,
 * patient and facility data as intent extras. The id, URL and profile overloads lead into the
 * ProcedureModel version. That version tries, in order, member cards, consult requests,
 * e-dispense, several kinds of external URL, and finally the in-app questionnaire screens. Before
 * an in-app questionnaire starts, saved questionnaire state that belongs to another procedure is
 * cleared through ActivityUtil. Most new intents copy the caller's extras first, so the putExtra
 * calls that follow override them.
 */
package com.ralbelor.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.ralbelor.activity.AirQualityActivity;
import com.ralbelor.activity.ExternalLinkActivity;
import com.ralbelor.activity.ExternalQuestionnaireActivity;
import com.ralbelor.activity.FoodActivity;
import com.ralbelor.activity.MemberActivity;
import com.ralbelor.activity.PDFViewerActivity;
import com.ralbelor.activity.QuestionnaireActivity;
import com.ralbelor.activity.QuestionnairesActivity;
import com.ralbelor.activity.StartQuestionnaireActivity;
import com.ralbelor.activity.base.BaseHomeActivity;
import com.ralbelor.app.BaseAppHandler;
import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.Case;
import com.ralbelor.db.model.ProcedureModel;
import com.ralbelor.model.QuestionnaireInstance;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.util.IOUtil;
import com.ralbelor.util.NumberUtil;
import com.ralbelor.util.Util;
import com.ralbelor.v2.he.findpatient.FindPatientActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;

public class QuestionnaireHelper {
    /**
     * Opens an existing case in edit mode; the saved questionnaire is kept only if its id equals
     * the case's questionnaire id, otherwise stored case data is forgotten first.
     */
    public static void openQuestionnaire(Activity activity, final Case hCase, String patientId) {
        QuestionnaireInstance savedQuestionnaire = ActivityUtil.getQuestionnaire(activity);
        if (savedQuestionnaire == null || savedQuestionnaire.getId() != hCase.getQuestionnaireId()) {
            ActivityUtil.forgetCaseData(activity);
            ActivityUtil.saveQuestionnaire(activity, null);
        }

        ProcedureModel procedure = ProcedureModel.getById(hCase.getQuestionnaireId());
        if (procedure == null) {
            Toast.makeText(activity, "Questionnaire not found", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(activity, QuestionnaireActivity.class);
        // The caller's extras are copied first so that the case values below replace any with the
        // same keys.
        intent.putExtras(activity.getIntent());
        intent.putExtra("questionnaire_name", procedure.title);
        intent.putExtra("IS_EDIT_MODE", true);
        intent.putExtra("case_id", hCase.getCaseId());
        intent.putExtra("local_case_id", hCase.getId());
        // Stored as a long, matching the procedure_id type written by the other paths.
        intent.putExtra("procedure_id", (long) hCase.getQuestionnaireId());
        intent.putExtra("ralbelor.PatientId", patientId);
        intent.putExtra("ralbelor.FacilityId", hCase.getFacilityId());

        activity.startActivity(intent);
    }

    /**
     * URLs containing "/cases/new" are read for the qid, fid and patient query parameters; all
     * other URLs open in the in-app link viewer. A query of qid=12&fid=3&patient=p1 opens
     * procedure 12 for facility 3 and patient p1, or the external view if that procedure's code is
     * HCC. A missing fid becomes -1.
     */
    public static void openQuestionnaire(Activity activity, String url) {
        if (url.contains("/cases/new")) {
            try {
                Uri uri = Uri.parse(url);
                // A missing or non-numeric qid makes parseLong throw; the catch below logs it,
                // reports it to Crashlytics and opens nothing.
                long procedureId = Long.parseLong(uri.getQueryParameter("qid"));
                int facilityId = NumberUtil.parseInt(uri.getQueryParameter("fid"), -1);
                String patientId = uri.getQueryParameter("patient");
                ProcedureModel procedureModel = ProcedureModel.getById((int) procedureId);
                if (procedureModel != null && "HCC".equalsIgnoreCase(procedureModel.code)) {  // HCC questionnaires open as external questionnaires
                    openExternalQuestionnaire(activity, procedureModel.title, url);
                } else {
                    openQuestionnaire(activity, procedureId, patientId, facilityId, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            Intent intent = new Intent(activity, ExternalLinkActivity.class);
            intent.putExtra("external_link_title", "");
            intent.putExtra("external_link", url);

            activity.startActivity(intent);
        }
    }

    public static void openQuestionnaire(Activity activity, long questionnaireId) {
        openQuestionnaire(activity, questionnaireId, null);
    }

    public static void openQuestionnaire(Activity activity, long questionnaireId, String patientId) {
        ProcedureModel procedureModel = ProcedureModel.getById((int) questionnaireId);
        openQuestionnaire(activity, procedureModel, patientId);
    }

    /**
     * The fields map is wrapped in a Bundle under "ralbelor.Fields", and the main overload merges
     * that Bundle into the questionnaire intent last.
     */
    public static void openQuestionnaire(Activity activity, long procedureId, String patientId, int facilityId, HashMap<String, String> fields) {
        ProcedureModel procedureModel = ProcedureModel.getById((int) procedureId);

        Bundle extras = new Bundle();
        extras.putSerializable("ralbelor.Fields", fields);

        openQuestionnaire(activity, procedureModel, patientId, facilityId, extras);
    }

    public static void openProfileQuestionnaire(Activity activity) {
        ProcedureModel procedureModel = ProcedureModel.getProfile();
        openQuestionnaire(activity, procedureModel, null);
    }

    private static void openQuestionnaire(Activity activity, ProcedureModel procedureModel, String patientId) {
        openQuestionnaire(activity, procedureModel, patientId, -1, null);
    }

    /**
     * Checks run in a fixed order and the first match starts its screen and returns. A missing
     * activity does nothing, and a missing model shows a toast.
     */
    public static void openQuestionnaire(Activity activity, ProcedureModel procedureModel, String patientId, int facilityId, Bundle extras) {
        if (activity == null) return;

        if (procedureModel == null) {
            Toast.makeText(activity, "Questionnaire not found", Toast.LENGTH_SHORT).show();
            return;
        }

        long procedureId = procedureModel.procedureId;
        if ("member_card".equalsIgnoreCase(procedureModel.type)) {
            Intent intent = new Intent(activity, MemberActivity.class);
            activity.startActivity(intent);
            return;
        }

        if ("request_consult".equalsIgnoreCase(procedureModel.code)) {
            // Returns only when the app handler reports that it handled the request; otherwise the
            // checks below continue.
            if (BaseAppHandler.getInstance().handleRequestConsult(activity, procedureModel)) return;
        }

        if ("edispense".equalsIgnoreCase(procedureModel.code)) {
            Intent intent = new Intent(activity, FindPatientActivity.class);
            // The facility extra is added only for a positive facility id.
            if (procedureModel.facilityId > 0) {
                intent.putExtra("ralbelor.FacilityId", procedureModel.facilityId);
            }
            activity.startActivity(intent);
            return;
        }

        String title = procedureModel.getTitle();
        // Every external-URL path returns inside this block without touching saved questionnaire
        // state. The rewrites below change externalUrl on the model object itself.
        if (!TextUtils.isEmpty(procedureModel.externalUrl)) {
            String ext = IOUtil.getFileExtension(procedureModel.externalUrl);
            if (ext.equalsIgnoreCase("pdf")) {
                Intent intent = new Intent(activity, PDFViewerActivity.class);
                intent.putExtra("title", procedureModel.title);
                intent.putExtra("url", procedureModel.externalUrl);

                activity.startActivity(intent);
                return;
            }

            // replaceAll takes a regex, but this pattern has no special characters, so every
            // occurrence of the prefix is removed.
            if (procedureModel.externalUrl.startsWith("newtab:")) {
                procedureModel.externalUrl = procedureModel.externalUrl.replaceAll("newtab:", "");
            }

            // Placeholders are replaced with the logged-in user's email and user name.
            if (procedureModel.externalUrl.contains("$user_email")) {
                procedureModel.externalUrl = procedureModel.externalUrl.replace("$user_email", UserInfo.getUserLoggedIn().email);
            }

            if (procedureModel.externalUrl.contains("$user_name")) {
                procedureModel.externalUrl = procedureModel.externalUrl.replace("$user_name", UserInfo.getUserLoggedIn().userName);
            }

            // Opens the link in the meeting app when it is installed; otherwise it opens the store
            // listing, and the web store page when no store app can handle it.
            if (procedureModel.externalUrl.startsWith("https://zoom.us")) {
                if (Util.isAppInstalled("us.zoom.videomeetings")) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(procedureModel.externalUrl)));
                } else {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=us.zoom.videomeetings")));
                    } catch (ActivityNotFoundException anfe) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=us.zoom.videomeetings")));
                    }
                }
                return;
            }

            if (procedureModel.externalUrl.startsWith("https://www.airnow.gov")) {
                Intent intent = new Intent(activity, AirQualityActivity.class);
                intent.putExtra("title", procedureModel.title);
                activity.startActivity(intent);
                return;
            }

            if (procedureModel.externalUrl.startsWith("clickchat://")) {
                try {
                    Intent intent = activity.getPackageManager().getLaunchIntentForPackage("com.ralbelor.hchat");
                    // The credentials go only to a chat app signed with this app's key.
                    if (activity.getPackageManager().checkSignatures(activity.getPackageName(), "com.ralbelor.hchat")
                            == PackageManager.SIGNATURE_MATCH) {
                        intent.putExtra("username", UserInfo.getUsername());
                        intent.putExtra("password", UserInfo.getPassword());
                    }

                    activity.startActivity(intent);
                } catch (Exception ex) {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.ralbelor.hchat")));
                    } catch (ActivityNotFoundException anfe) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=com.ralbelor.hchat")));
                    }
                }

                return;
            }

            // Matches "videochat" anywhere in the URL, not only as a prefix.
            if (procedureModel.externalUrl.contains("videochat")) {
                Util.openVideoChat(activity, procedureModel.externalUrl);
                return;
            }

            // externalUrl is non-empty here, so taking its first character can't fail; only one
            // leading slash is removed.
            if (procedureModel.externalUrl.substring(0, 1).equalsIgnoreCase("/")) {
                procedureModel.externalUrl = procedureModel.externalUrl.substring(1);
            }

            // A home activity may show the link itself; otherwise it opens in the external
            // questionnaire screen.
            if (activity instanceof BaseHomeActivity) {
                if (((BaseHomeActivity) activity).showExternalLinkQuestionnaire(procedureModel)) return;
            }
            openExternalQuestionnaire(activity, procedureModel.title, procedureModel.externalUrl);
            return;
        }

        QuestionnaireInstance savedQuestionnaire = ActivityUtil.getQuestionnaire(activity);
        // Saved state is kept only when it belongs to this same procedure id.
        if (savedQuestionnaire == null || savedQuestionnaire.getId() != procedureId) {
            ActivityUtil.forgetCaseData(activity);
            ActivityUtil.saveQuestionnaire(activity, null);
        }

        // The caller's intent is read only for its patient and facility extras; each branch below
        // starts a fresh intent.
        Intent intent = activity.getIntent();
        // Exact, case-sensitive title match.
        if (title.equals("Food/Activity")) {
            intent = new Intent(activity, FoodActivity.class);
            intent.putExtras(activity.getIntent());
            intent.putExtra("procedure_id", procedureId);
            intent.putExtra("questionnaire_name", title);
            activity.startActivityForResult(intent, BaseHomeActivity.PROCEDURE_RUNNER_RESULT);
        } else {
            Class<?> cls;
            // Patient and facility already set on the calling intent
            if (!TextUtils.isEmpty(intent.getStringExtra("ralbelor.PatientId")) &&
                    intent.getIntExtra("ralbelor.FacilityId", 0) > 0) {
                // On this path the patientId and facilityId arguments are ignored, because the
                // copied extras already carry both.
                cls = QuestionnaireActivity.class;
                intent = new Intent(activity, cls);
                intent.putExtras(activity.getIntent());
                intent.putExtra("procedure_id", procedureId);
                intent.putExtra("questionnaire_name", title);
                if (extras != null) intent.putExtras(extras);
                activity.startActivityForResult(intent, BaseHomeActivity.PROCEDURE_RUNNER_RESULT);
            } else {
                cls = StartQuestionnaireActivity.class;
                // The start screen is used unless both a patient id and a positive facility id
                // were passed. For example, patient "p1" with facility -1 still goes to the start
                // screen, carrying only the patient id.
                if (!TextUtils.isEmpty(patientId) && facilityId > 0) cls = QuestionnaireActivity.class;
                intent = new Intent(activity, cls);
                intent.putExtras(activity.getIntent());
                intent.putExtra("procedure_id", procedureId);
                intent.putExtra("questionnaire_name", title);
                if (!TextUtils.isEmpty(patientId)) {
                    intent.putExtra("ralbelor.PatientId", patientId);
                }
                if (facilityId > 0) {
                    intent.putExtra("ralbelor.FacilityId", facilityId);
                }
                // Extras are merged last, so their keys override any set above.
                if (extras != null) intent.putExtras(extras);
                activity.startActivityForResult(intent, BaseHomeActivity.PROCEDURE_RUNNER_RESULT);
            }
        }

        // The questionnaire list closes after it opens an in-app questionnaire; the external paths
        // return before reaching this.
        if (activity instanceof QuestionnairesActivity) {
            activity.finish();
        }
    }

    /**
     * Tries Chrome by package name first. If that fails for any reason, it tries any viewer for
     * the URI. It returns false, after reporting to Crashlytics, only when both attempts fail.
     */
    private static boolean openBrowser(Context context, Uri uri) {
        // try to open chrome browser
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            intent.setPackage("com.android.chrome");
            context.startActivity(intent);

            return true;
        } catch (Exception e) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                context.startActivity(intent);

                return true;
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                return false;
            }
        }
    }

    /**
     * Carries the caller's extras along with the link and the title.
     */
    private static void openExternalQuestionnaire(Activity activity, String title, String url) {
        Intent intent = new Intent(activity, ExternalQuestionnaireActivity.class);
        intent.putExtras(activity.getIntent());
        intent.putExtra("external_link", url);
        intent.putExtra("title", title);
        activity.startActivity(intent);
    }
}
