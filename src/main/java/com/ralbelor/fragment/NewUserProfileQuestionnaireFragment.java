package com.ralbelor.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.ralbelor.R;
import com.ralbelor.activity.HomeActivity;
import com.ralbelor.activity.ProfileQuestionnaireActivity;
import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.User;

/**
 * The profile form on its own screen: the one a user must fill before reaching the home screen
 * (auto_close, the default), or the profile opened from the settings. Once saved, the user no
 * longer has to update the profile, and the screen closes; a user who had to fill it goes on to
 * the home screen.
 */
public class NewUserProfileQuestionnaireFragment extends ProfileQuestionnaireFragment {

    public static NewUserProfileQuestionnaireFragment newInstance(Bundle bundle) {
        NewUserProfileQuestionnaireFragment fragment = new NewUserProfileQuestionnaireFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void onUploadCreated(long questionnaireId) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (mQuestionnaire != null) {
            UserInfo.setProfileId(mQuestionnaire.getId());
        }
        User user = UserInfo.getUserLoggedIn();
        if (user != null && user.needUpdateProfile) {
            user.needUpdateProfile = false;
            user.save();
        }
        Toast.makeText(activity, R.string.updated, Toast.LENGTH_SHORT).show();
        if (activity.getIntent().getBooleanExtra(ProfileQuestionnaireActivity.AUTO_CLOSE, true)) {
            // the home screen gets the login extras back, without those that opened this form
            Intent home = new Intent(activity, HomeActivity.class);
            home.putExtras(activity.getIntent());
            home.removeExtra("procedure_id");
            home.removeExtra("questionnaire_name");
            home.removeExtra("ralbelor.PatientId");
            home.removeExtra(ProfileQuestionnaireActivity.AUTO_CLOSE);
            activity.startActivity(home);
        }
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }
}
