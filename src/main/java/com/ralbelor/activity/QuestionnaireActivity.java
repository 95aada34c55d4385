/*
 * Hosts one QuestionnaireFragment under a fixed tag. It reuses the fragment the manager restored
 * after recreation, or else creates one through onCreateQuestionnaireFragment, which subclasses
 * override. Share intents close the screen at once. New intents and back presses are passed to the
 * fragment. onResume reports the screen with its procedure_id. The action bar shows
 * questionnaire_name. A long press on the dummy image opens SeriesSyncActivity with the same
 * extras, and setPhoneActionButton turns that image into a dial button.
 */
package com.ralbelor.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.ralbelor.R;
import com.ralbelor.fragment.questionnaire.QuestionnaireFragment;
import com.ralbelor.helper.TrackingHelper;

public class QuestionnaireActivity extends BaseActivity {

    /**
     * The fixed tag lets a recreated activity find the fragment it restored, instead of adding a
     * second copy.
     */
    private static final String QUESTIONNAIRE_FRAGMENT_TAG = "questionnaire_fragment";
    QuestionnaireFragment questionnaireFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_questionnaire);


        // For ACTION_SEND and ACTION_SEND_MULTIPLE the activity finishes before any fragment is
        // added. The return skips the rest of setup.
        if (getIntent() != null && (Intent.ACTION_SEND.equalsIgnoreCase(getIntent().getAction())
                || Intent.ACTION_SEND_MULTIPLE.equalsIgnoreCase(getIntent().getAction())
        )) {
            finish();
            return;
        }

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(QUESTIONNAIRE_FRAGMENT_TAG);
        if (fragment != null && fragment instanceof QuestionnaireFragment) {
            questionnaireFragment = (QuestionnaireFragment) fragment;
        } else {
            questionnaireFragment = onCreateQuestionnaireFragment();
            // commitAllowingStateLoss lets the transaction run even after state has been saved, at
            // the cost of possibly losing it.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fltContainer, questionnaireFragment, QUESTIONNAIRE_FRAGMENT_TAG)
                    .commitAllowingStateLoss();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (getIntent() != null) {
            // When the extra is missing, the id is reported as "-1".
            long questionnaireId = getIntent().getLongExtra("procedure_id", -1);
            TrackingHelper.trackScreen("Questionnaire Form", QuestionnaireActivity.class, new Pair<>("questionnaireId", String.valueOf(questionnaireId)));
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (questionnaireFragment != null) {
            questionnaireFragment.onNewIntent(intent);
        }
    }

    /**
     * The hook subclasses override to supply a different fragment. It gets all of the intent's
     * extras.
     */
    protected QuestionnaireFragment onCreateQuestionnaireFragment() {
        return QuestionnaireFragment.newInstance(getIntent().getExtras());
    }


    @Override
    protected void initActionBar() {
        super.initActionBar();
        setActionBarTitle(getIntent().getStringExtra("questionnaire_name"));

        View dummy = actionBar.getCustomView().findViewById(R.id.imgDummy);
        if (dummy != null) {
            dummy.setOnLongClickListener(v -> {
                Intent intent = new Intent(this, SeriesSyncActivity.class);
                intent.putExtras(getIntent());
                startActivity(intent);
                return true;
            });
        }
    }

    /**
     * The fragment decides whether to go back or close. If there is no fragment, back does
     * nothing.
     */
    @Override
    public void onBackPressed() {
        if (questionnaireFragment != null) questionnaireFragment.onBackPressed();
    }

    /**
     * Changes the dummy image only if it is an ImageView. ACTION_DIAL with a tel: Uri opens the
     * dialer with the number filled in, without placing the call. The long-click listener set in
     * initActionBar stays in place.
     */
    public void setPhoneActionButton(String phone) {
        View dummy = actionBar.getCustomView().findViewById(R.id.imgDummy);
        if (dummy instanceof ImageView) {
            ((ImageView) dummy).setImageResource(R.drawable.icv_phone);
            dummy.setOnClickListener(v -> {
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)));
            });
        }
    }

    @Override
    protected int getActionBarLayout() {
        return R.layout.actionbar_questionnaire;
    }
}
