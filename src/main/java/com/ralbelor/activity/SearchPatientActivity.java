/*
 * Lets the user search patients by name and returns the chosen patient's identifiers to the
 * calling activity as a result. Submitting a query calls search. It hides the keyboard and the
 * list, shows the spinner and starts a SearchTask. The task posts the name, the stored credentials
 * and an optional facility id to the search endpoint, or returns an empty list when there is no
 * connection. onPostExecute refills the patients list that the adapter shows and switches the
 * spinner and the no-result text. Tapping a row ends the activity with RESULT_OK and extras
 * holding that patient's ids and phone.
 */
package com.ralbelor.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ralbelor.R;
import com.ralbelor.adapter.SearchAdapter;
import com.ralbelor.helper.TrackingHelper;
import com.ralbelor.net.JSONRequest;
import com.ralbelor.net.model.Patient;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.util.ContextUtil;
import com.ralbelor.util.NetworkUtil;
import com.cogini.AsyncActivity;
import com.cogini.DetachableProgressTask;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class SearchPatientActivity extends AsyncActivity
        implements
        SearchView.OnQueryTextListener,
        AdapterView.OnItemClickListener {

    /**
     * Intent extra key read by initActionBar; when the extra is absent the search string resource
     * becomes the title.
     */
    public static final String TITLE = "title";
    @BindView(com.ralbelor.dermutopia.R.id.searchView) SearchView searchView;
    @BindView(R.id.lvPatients) ListView lvPatients;
    @BindView(com.ralbelor.dermutopia.R.id.pgbLoading) ProgressBar pgbLoading;
    @BindView(com.ralbelor.dermutopia.R.id.tvNoResult) TextView tvNoResult;
    /**
     * Backing list shared with the adapter: SearchTask clears and refills this same object, and
     * onItemClick indexes it by row position, so it must stay the one instance given to the
     * adapter.
     */
    private List<Patient> patients = new ArrayList<>();
    private SearchAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_patient);
        ButterKnife.bind(this);

        // Expands the search view right away so the query field is already open when the screen
        // appears.
        searchView.onActionViewExpanded();
        searchView.setOnQueryTextListener(this);

        adapter = new SearchAdapter(this, patients);
        lvPatients.setAdapter(adapter);
        lvPatients.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TrackingHelper.trackScreen("Search Existing Member", SearchPatientActivity.class);
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();

        String title = null;

        if (getIntent() != null) {
            title = getIntent().getStringExtra(TITLE);
        }

        if (title == null) {
            title = getString(R.string.search);
        }

        setActionBarTitle(title);
    }

    @Override
    protected int getActionBarLayout() {
        return R.layout.actionbar_questionnaire;
    }

    /**
     * An empty key does nothing at all, so submitting a blank query keeps the current results and
     * views. The list is made INVISIBLE rather than GONE, so it keeps its layout space while the
     * spinner shows.
     */
    private void search(String key) {
        if (!key.isEmpty()) {
            searchView.clearFocus();
            pgbLoading.setVisibility(View.VISIBLE);
            lvPatients.setVisibility(View.INVISIBLE);
            tvNoResult.setVisibility(View.GONE);

            // The keyboard is hidden only when some view holds focus, because
            // hideSoftInputFromWindow needs that view's window token.
            View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            SearchTask searchTask = new SearchTask(this, key);
            searchTask.executeInParallel();
            startAsyncTask(searchTask);

            TrackingHelper.trackEvent(
                    "search",
                    new Pair<>("search_term", key)
            );
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        search(query);
        // Returning false leaves the SearchView's own default submit handling in place after the
        // search starts.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing alone never starts a search; only a submit does.
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The row position maps straight into patients because the adapter was built over this
        // same list.
        Patient patient = patients.get(position);

        Intent intent = new Intent();
        intent.putExtra("ralbelor.PatientId", patient.getId());
        intent.putExtra("ralbelor.internalId", patient.getInternalId());
        intent.putExtra("ralbelor.phone", patient.getPhone());

        // The caller reads the result from the three extras set above under these exact keys.
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The result type is Object because doInBackground returns either a JSONRequest.Response when
     * online or a List of Patient when offline; onPostExecute picks its branch by checking the
     * type.
     */
    class SearchTask extends DetachableProgressTask<Void, Object> {

        private Activity activity;
        private String input;

        public SearchTask(Activity activity, String input) {
            super(activity, R.string.sync_popup_title, R.string.sync_initiated);
            detach();
            this.activity = activity;
            this.input = input;
        }

        @Override
        protected Object doInBackground(Void... unused) {
            if (NetworkUtil.hasNetConnectivity(ctx)) {
                Uri uri = Uri.withAppendedPath(ActivityUtil.getBaseUri(activity), "api/search_patient");

                // Stored login values default to "" and go to the server with every search
                // alongside the name.
                String email = ContextUtil.getPrefsString(ctx, "ralbelor.Preferences.username", "prefs_username", "");
                String password = ContextUtil.getPrefsString(ctx, "ralbelor.Preferences.password", "prefs_password", "");
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("name", input));
                params.add(new BasicNameValuePair("email", email));
                params.add(new BasicNameValuePair("password", password));

                // The facility id comes from the activity's launching intent. A missing extra
                // gives -1, and any value of 0 or below leaves fid out. For example, 12 adds
                // fid=12, while 0 sends only name, email and password.
                int facilityId = activity.getIntent().getIntExtra("ralbelor.FacilityId", -1);
                if (facilityId > 0)
                    params.add(new BasicNameValuePair("fid", String.valueOf(facilityId)));

                return new JSONRequest(uri, params).go(activity);
            }

            // offline: an empty result, so that the spinner ends and "no result" shows
            return new ArrayList<Patient>();
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (result instanceof JSONRequest.Response) {
                JSONRequest.Response response = (JSONRequest.Response) result;
                Gson gson = new Gson();
                // The list is cleared before parsing. A null response, null json or missing "data"
                // array therefore leaves it empty, so the no-result text shows and the list stays
                // INVISIBLE as search set it.
                patients.clear();
                if (response != null && response.json != null) {
                    JSONArray data = response.json.optJSONArray("data");
                    if (data != null) {
                        // Each element is parsed on its own, and a malformed one is logged and
                        // skipped. For example, a data array of 3 where the second element fails
                        // to parse shows 2 rows.
                        for (int i = 0; i < data.length(); i++) {
                            try {
                                // getString gives each array element as JSON text, which Gson then
                                // maps onto Patient.
                                Patient patient = gson.fromJson(data.getString(i), Patient.class);
                                patients.add(patient);
                            } catch (JsonSyntaxException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        adapter.notifyDataSetChanged();
                        lvPatients.setVisibility(View.VISIBLE);
                    }
                }

                if (patients.size() > 0) {
                    tvNoResult.setVisibility(View.GONE);
                } else {
                    tvNoResult.setVisibility(View.VISIBLE);
                }

                pgbLoading.setVisibility(View.GONE);
            } else if (result instanceof List<?>) {
                patients.clear();
                patients.addAll((List<Patient>) result);
                adapter.notifyDataSetChanged();
                lvPatients.setVisibility(View.VISIBLE);

                if (patients.size() > 0) {
                    tvNoResult.setVisibility(View.GONE);
                } else {
                    tvNoResult.setVisibility(View.VISIBLE);
                }

                pgbLoading.setVisibility(View.GONE);
            }

            // Logged after every completion, whichever branch ran, with the term this task was
            // created for.
            TrackingHelper.trackEvent(
                    "view_search_results",
                    new Pair<>("search_term", input)
            );
        }
    }
}
