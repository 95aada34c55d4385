package com.ralbelor.procedure;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralbelor.R;
import com.ralbelor.model.Answer;
import com.ralbelor.model.Procedure;
import com.ralbelor.net.ApiTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user of the organisation picked from a drop-down list ("user_picker"). The list is loaded from
 * the API path "url" (default "api/user_list"), narrowed to the comma-separated "roles" and, with
 * "option": "facility", to the form's facility. The answer is the user's name with the user's id
 * as answer id; formulas also see the id as q&lt;id&gt;_value.
 */
public class UserPickerElement extends ProcedureElement implements AdapterView.OnItemSelectedListener {
    private final String url;
    private final String roles;
    private final boolean sameFacility;
    private final List<Integer> userIds = new ArrayList<>();
    private final List<String> userNames = new ArrayList<>();
    private Spinner spinner;
    private TextView tvStatus;
    private LoadUsersTask loadUsersTask;

    public UserPickerElement(Context context, Procedure procedure, JSONObject question) throws JSONException {
        super(context, procedure, question);
        String url = question.isNull("url") ? "" : question.optString("url");
        this.url = TextUtils.isEmpty(url) ? "api/user_list" : url;
        roles = question.isNull("roles") ? "" : question.optString("roles");
        sameFacility = "facility".equals(question.optString("option"));
    }

    @Override
    protected View createView() {
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        spinner = new Spinner(mContext);
        spinner.setEnabled(!viewOnly);
        showUsers();
        spinner.setOnItemSelectedListener(this);
        layout.addView(spinner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tvStatus = new TextView(mContext);
        setTextSize(tvStatus);
        layout.addView(tvStatus, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        loadUsers();
        return encapsulateQuestion(layout);
    }

    /**
     * Requires mContext to be an Activity.
     */
    private void loadUsers() {
        tvStatus.setVisibility(View.VISIBLE);
        tvStatus.setText(R.string.loading);
        tvStatus.setOnClickListener(null);
        loadUsersTask = new LoadUsersTask((Activity) mContext);
        loadUsersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Tapping the error text loads the list again.
     */
    private void showError() {
        tvStatus.setVisibility(View.VISIBLE);
        tvStatus.setText(R.string.load_data_error_message);
        tvStatus.setOnClickListener(v -> loadUsers());
    }

    private void showUsers() {
        // Row 0 is the "choose" row, so row p shows user p - 1.
        List<String> rows = new ArrayList<>(userNames.size() + 1);
        rows.add(mContext.getString(R.string.choose_option));
        rows.addAll(userNames);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_item, rows);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(indexOfAnswer() + 1, false);
    }

    /**
     * @return the position in the loaded list of the answer's user, -1 for none
     */
    private int indexOfAnswer() {
        return TextUtils.isEmpty(answer.getAnswer()) ? -1 : userIds.indexOf(answer.getId());
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
        // The spinner also reports the row set from the answer, which is no change. A restored
        // answer whose user is not (yet) listed shows the "choose" row and is kept.
        if (position - 1 == indexOfAnswer()) {
            return;
        }
        isUserInput = true;
        answer = position > 0 ? new Answer(userIds.get(position - 1), userNames.get(position - 1), procedureManager) : new Answer(procedureManager);
        procedureManager.calculateFormula();
        onAnswerChanged();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void updateView() {
        if (spinner != null) {
            spinner.setSelection(indexOfAnswer() + 1);
        }
    }

    /**
     * The picked user's id, "" while none is picked.
     */
    public String getValue() {
        return TextUtils.isEmpty(answer.getAnswer()) ? "" : String.valueOf(answer.getId());
    }

    @Override
    public boolean isInputQuestion() {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadUsersTask != null && !loadUsersTask.isCancelled()) {
            loadUsersTask.cancel(true);
            loadUsersTask = null;
        }
    }

    private class LoadUsersTask extends ApiTask {

        LoadUsersTask(Activity activity) {
            super(activity);
        }

        @Override
        protected String getApiLink() {
            return url;
        }

        @Override
        protected ArrayList<NameValuePair> getParams() {
            ArrayList<NameValuePair> params = super.getParams();
            if (!TextUtils.isEmpty(roles)) {
                params.add(new BasicNameValuePair("roles", roles));
            }
            if (sameFacility) {
                params.add(new BasicNameValuePair("facility_id", String.valueOf(procedureManager.getFacilityId())));
            }
            return params;
        }

        /**
         * Each entry of "data" is a user {"id", "name", "username", ...}; one without a name is
         * listed by its username.
         */
        @Override
        protected void onSuccess(JSONObject json) {
            if (json == null || !json.optBoolean("success")) {
                showError();
                return;
            }
            userIds.clear();
            userNames.clear();
            JSONArray data = json.optJSONArray("data");
            if (data != null) {
                for (int i = 0; i < data.length(); i++) {
                    JSONObject user = data.optJSONObject(i);
                    if (user != null) {
                        String name = user.isNull("name") ? "" : user.optString("name");
                        userIds.add(user.optInt("id"));
                        userNames.add(TextUtils.isEmpty(name) ? user.optString("username") : name);
                    }
                }
            }
            tvStatus.setVisibility(View.GONE);
            showUsers();
        }

        @Override
        protected void onError(Exception ex) {
            super.onError(ex);
            showError();
        }
    }
}
