/*
 * Shows the user's profile as a questionnaire and, once the base questionnaire data has loaded,
 * fetches the saved profile from the server to fill it in. GetProfileTask copies the response into
 * mQuestionnaire, saves it, stores its id through UserInfo and pushes the answers into the form.
 * If the returned data object is empty, it loads patient info instead. A finished upload records
 * the profile id, shows a toast and switches a HomeActivity to tab 0. A new load cancels any
 * earlier profile request, and destroying the view cancels the current one.
 */
package com.ralbelor.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.ralbelor.R;
import com.ralbelor.activity.HomeActivity;
import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.Questionnaire;
import com.ralbelor.fragment.questionnaire.BaseQuestionnaireFragment;
import com.ralbelor.fragment.questionnaire.QuestionnaireFragment;
import com.ralbelor.net.ApiTask;

import org.json.JSONObject;

public class ProfileQuestionnaireFragment extends QuestionnaireFragment {

    private GetProfileTask getProfileTask;

    public static ProfileQuestionnaireFragment newInstance(Bundle bundle) {
        ProfileQuestionnaireFragment profileQuestionnaireFragment = new ProfileQuestionnaireFragment();
        profileQuestionnaireFragment.setArguments(bundle);
        return profileQuestionnaireFragment;
    }

    @Override
    protected QuestionnaireTabFragment getTabFragment(String name, int position, boolean showNextButton) {
        return ProfileQuestionnaireTabFragment.newInstance(name, position, showNextButton, isUploadOnly);
    }

    /**
     * Runs after the parent has loaded its data. It does nothing once the fragment is detached,
     * because the task needs a live Activity for its loading message.
     */
    @Override
    protected void onLoadDataCompleted() {
        if (getActivity() == null) {
            return;
        }
        initView();
        // A negative facility id is clamped, so -1 becomes 0 before the profile request starts.
        if (mFacilityId < 0) {
            mFacilityId = 0;
        }
        // Cancels any request still pending, so that only the newest task's reference is kept and
        // later cancelled in onDestroyView.
        if (getProfileTask != null) {
            getProfileTask.cancel(true);
        }
        getProfileTask = new GetProfileTask(getActivity());
        getProfileTask.execute();
    }

    @Override
    protected void onUploadCreated(long questionnaireId) {
        if (mQuestionnaire != null) {
            UserInfo.setProfileId(mQuestionnaire.getId());
        }
        Toast.makeText(getActivity(), R.string.updated, Toast.LENGTH_SHORT).show();
        if (getActivity() instanceof HomeActivity) ((HomeActivity) getActivity()).switchTab(0);
    }

    private class GetProfileTask extends ApiTask {

        public GetProfileTask(Activity activity) {
            super(activity, activity.getString(R.string.loading));
        }

        @Override
        protected String getApiLink() {
            return "api/get_profile";
        }

        /**
         * Nothing changes when the response is null, when "success" is missing or false, or when
         * "data" is absent.
         */
        @Override
        protected void onSuccess(JSONObject json) {
            if (json == null) {
                return;
            }
            JSONObject data = json.optJSONObject("data");
            boolean success = json.optBoolean("success");
            if (!success) {
                return;
            }
            if (data != null) {
                if (data.keys().hasNext()) {
                    int caseId = data.optInt("case_id");
                    if (mQuestionnaire == null) {
                        mQuestionnaire = new Questionnaire();
                    }
                    mQuestionnaire.caseId = caseId;
                    mQuestionnaire.caseUUid = data.optString("case_uuid");
                    mQuestionnaire.facilityId = data.optInt("facility_id");
                    mQuestionnaire.procedureId = data.optInt("procedure_id");
                    // The whole data object is kept as the answers string, so every profile field
                    // is also available as an answer.
                    mQuestionnaire.answers = data.toString();
                    mQuestionnaire.userName = UserInfo.getUsername();
                    mQuestionnaire.patientId = data.optString("patient_id");
                    mQuestionnaire.save();
                    // The id is read only after save().
                    UserInfo.setProfileId(mQuestionnaire.getId());
                    populateAnswer(data);
                    try {
                        // The answers are parsed again from the stored string and passed to
                        // mProcedure. A parse or fill error is only printed, and the fields that
                        // populateAnswer already set remain.
                        JSONObject answerObj = new JSONObject(mQuestionnaire.answers);
                        mProcedure.contentsFromJSON(answerObj, (int) mProcedureModelId);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    // Empty profile: fall back to loading the patient info
                    loadPatientInfo();
                }
            }
        }

    }

    /**
     * Replaces loadPatientTask with a new task and runs it with no arguments through
     * executeInParallel.
     */
    private void loadPatientInfo() {
        loadPatientTask = new BaseQuestionnaireFragment.LoadPatientTask(getActivity());
        loadPatientTask.executeInParallel(new String[0]);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getProfileTask != null) {
            getProfileTask.cancel(true);
        }
    }
}
