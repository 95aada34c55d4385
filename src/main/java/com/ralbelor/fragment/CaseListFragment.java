/*
 * Lists the cases stored for one patient and opens a chosen case for editing. newInstance stores
 * the patient's numeric id and identifier in the arguments; onViewCreated reads them back and
 * starts a loader that queries CaseProvider, and the loader's cursor is swapped into the adapter.
 * An empty result hands over to the host CaseListActivity's web view, and a tapped row starts
 * QuestionnaireActivity in edit mode with that case's ids.
 */
package com.ralbelor.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ralbelor.R;
import com.ralbelor.activity.CaseListActivity;
import com.ralbelor.activity.QuestionnaireActivity;
import com.ralbelor.adapter.CaseAdapter;
import com.ralbelor.db.model.Patient;
import com.ralbelor.model.QuestionnaireInstance;
import com.ralbelor.sync.provider.CaseProvider;
import com.ralbelor.util.ActivityUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CaseListFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    @BindView(R.id.lvCases)
    ListView lvCases;

    @BindView(com.ralbelor.dermutopia.R.id.pgbLoading)
    ProgressBar pgbLoading;

    static final int LOADER_ID = 999;

    private long patientId;
    private String patientIdentifier;

    private CaseAdapter adapter;

    /**
     * Columns shared with another table are qualified with NewCaseData and aliased back to plain
     * names. case_id is aliased to _id because CursorAdapter requires a column of that name.
     */
    static final String[] CASE_PROJECTION = new String[]{
        String.format("%s.%s %s", "NewCaseData", "Id", "Id"),
        "case_id _id",
        "patient_id",
        String.format("%s.%s %s", "NewCaseData", "facility_id", "facility_id"),
        "questionnaire_id",
        String.format("%s.%s %s", "NewCaseData", "updated_at", "updated_at"),
        "title"
    };

    public static CaseListFragment newInstance(long patientId, String patientIdentifier) {
        Bundle args = new Bundle();

        args.putLong("patient_id", patientId);
        args.putString("patient_identifier", patientIdentifier);
        CaseListFragment fragment = new CaseListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_case_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);

        // Requires the arguments set by newInstance.
        patientId = getArguments().getLong("patient_id");
        patientIdentifier = getArguments().getString("patient_identifier");

        // The adapter starts with no cursor and no auto-requery; data arrives only through the
        // loader callbacks.
        adapter = new CaseAdapter(getContext(), null, false);
        lvCases.setAdapter(adapter);
        lvCases.setOnItemClickListener(this);
        LoaderManager.getInstance(this).initLoader(LOADER_ID, null, this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Destroying the loader together with the view means each new view starts a fresh query
        // instead of reusing the old loader.
        LoaderManager.getInstance(this).destroyLoader(LOADER_ID);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // quoted and escaped SQL literal of the identifier
        String identifier = DatabaseUtils.sqlEscapeString(String.valueOf(patientIdentifier));
        // With a positive patientId, rows that have a stored patient_id are matched on it, and
        // rows without one are matched on the identifier. For example, id 5 and identifier P'1
        // give (patient_id > 0 AND patient_id = 5) OR (patient_id <= 0 AND patient_identifier =
        // 'P''1'). A null identifier becomes the text 'null'.
        String where = patientId > 0 ? String.format("(%s > 0 AND %s = %s) OR (%s <= 0 AND %s = %s)",
                "patient_id", "patient_id", patientId,
                "patient_id", "patient_identifier", identifier) :
                String.format("%s = %s", "patient_identifier", identifier);
        // Newest cases come first.
        return new CursorLoader(getActivity(), CaseProvider.CONTENT_URI, CASE_PROJECTION, where, null, "updated_at DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
        // With no cases, the host is cast to CaseListActivity and switches to its web view; any
        // failure, such as a different host, is recorded rather than thrown. The progress bar
        // stays visible in that case.
        if (data == null || data.getCount() <= 0) {
            try {
                ((CaseListActivity) getActivity()).loadWebView();
            } catch (Exception ex) {
                ex.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        } else {
            pgbLoading.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor so the adapter no longer refers to it after the reset.
        adapter.swapCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        QuestionnaireInstance questionnaireInstance = ActivityUtil.getQuestionnaire(getActivity());
        Cursor cursor = (Cursor) parent.getItemAtPosition(position);
        long questionnaireId = cursor.getLong(cursor.getColumnIndex("questionnaire_id"));
        String title = cursor.getString(cursor.getColumnIndex("title"));
        int facilityId = cursor.getInt(cursor.getColumnIndex("facility_id"));

        long caseId = cursor.getLong(cursor.getColumnIndex("_id"));   // _id is the alias of case_id in CASE_PROJECTION
        long localCaseId = cursor.getLong(cursor.getColumnIndex("Id")); // Id of the NewCaseData row

        // The patient is looked up by identifier only; if none is found, the tap does nothing.
        Patient patient = Patient.getByIdentifier(patientIdentifier);

        if (patient != null) {
            // Switching to a different questionnaire first clears the saved case data and
            // questionnaire, so the new screen starts without leftover state.
            if (questionnaireInstance == null || (questionnaireInstance.getId() != questionnaireId)) {
                ActivityUtil.forgetCaseData(getActivity());
                ActivityUtil.saveQuestionnaire(getActivity(), null);
            }
            Intent intent = new Intent(getContext(), QuestionnaireActivity.class);
            // The host activity's extras are copied first, and the keys below then override any
            // with the same name.
            intent.putExtras(getActivity().getIntent());

            intent.putExtra("IS_EDIT_MODE", true);
            intent.putExtra("case_id", caseId);
            intent.putExtra("local_case_id", localCaseId);
            intent.putExtra("procedure_id", questionnaireId);
            intent.putExtra("questionnaire_name", title);
            intent.putExtra("ralbelor.PatientId", patient.getIdentifier());
            intent.putExtra("ralbelor.FacilityId", facilityId);
            getActivity().startActivity(intent);
        }
    }
}
