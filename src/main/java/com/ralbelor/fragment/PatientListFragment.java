/*
 * Shows a paged, searchable list of patients that can be filtered by status, and opens a patient's
 * cases when a row is tapped. refresh() resets the fromDate cursor to now and starts a
 * LoadDataTask for the first page of 30. Scrolling calls loadMore(), which runs the same task from
 * the current cursor. showPatients() then either replaces the adapter (refresh or first load) or
 * appends to it, and moves the cursor to the last patient returned. Pull-to-refresh, retry and
 * sync-finish broadcasts all lead back to refresh(). The shared flags isRefreshing, isLoadingData
 * and ignoreRefresh decide whether a load starts and whether results replace or extend the list.
 */
package com.ralbelor.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnEditorAction;
import butterknife.OnTextChanged;

import com.ralbelor.R;
import com.ralbelor.activity.CaseListActivity;
import com.ralbelor.activity.base.BaseHomeActivity;
import com.ralbelor.adapter.PatientAdapter;
import com.ralbelor.app.UserInfo;
import com.ralbelor.custom.EndlessScrollListener;
import com.ralbelor.db.model.Patient;
import com.ralbelor.helper.TrackingHelper;
import com.ralbelor.sync.SyncHelper;
import com.ralbelor.util.NetworkUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Implements OnItemClickListener so that tapping a row opens that patient's cases.
 */
public class PatientListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    @BindView(R.id.refreshLayout)
    SwipeRefreshLayout refreshLayout;

    @BindView(R.id.lvPatients)
    ListView lvPatients;

    @BindView(R.id.edtSearch)
    EditText edtSearch;

    @BindView(R.id.vwLoading)
    View vwLoading;

    @BindView(R.id.tvFilterStatus)
    TextView tvFilterStatus;

    @BindView(R.id.tvEmptyData)
    TextView tvEmptyData;

    @BindView(com.ralbelor.dermutopia.R.id.vwError)
    View vwError;

    @BindView(R.id.tvErrorMessage)
    TextView tvErrorMessage;

    private PatientAdapter adapter;
    /**
     * Paging cursor passed to every page query. It is reset to the current time on refresh and
     * moved to the updatedAt of the last patient in each non-empty page.
     */
    private Date fromDate;
    private LoadDataTask loadDataTask;

    /**
     * Read by LoadDataTask on its worker thread to choose between a text search and the plain
     * listing.
     */
    boolean isFiltering = false;

    /**
     * Set by refresh() and cleared when showPatients() handles the result. While it is set,
     * loadMore() starts nothing, and the next result replaces the adapter instead of being
     * appended.
     */
    boolean isRefreshing = false;

    private EndlessScrollListener endlessScrollListener;

    private Disposable disposable;

    private String[] patientStatus;

    private List<String> selectedPatientStatus;
    /**
     * When an empty page arrives, hides the loading view and may show the empty-data text instead
     * of leaving loading visible.
     */
    private boolean shouldHideLoading;

    /**
     * Lets an empty list with no results show the error view. When false, showPatients() also
     * hides any visible error.
     */
    private boolean shouldShowError = true;

    /**
     * Set in onPreExecute and cleared in onPostExecute, so loadMore() never starts a second page
     * while one is running.
     */
    private boolean isLoadingData = false;

    /**
     * One-shot flag set just before another activity is started. The next refresh() call only
     * clears it and returns.
     */
    private boolean ignoreRefresh = false;

    /**
     * Handles both sync-finish actions by reloading from the first page. An empty result then
     * shows the empty-data text rather than the error.
     */
    private BroadcastReceiver syncFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            shouldHideLoading = true;
            shouldShowError = false;
            refresh();
        }
    };

    /**
     * Posted 5000 ms after a retry. If the patient sync is no longer active, it shows the error;
     * otherwise it reloads.
     */
    private Runnable checkSyncActiveRunnable = new Runnable() {
        @Override
        public void run() {
            if(!SyncHelper.isPatientSyncActive()){
                vwLoading.setVisibility(View.GONE);
                showErrorMessage();
            } else {
                refresh();
            }
        }
    };

    /**
     * Limits the pull-to-refresh spinner to 15000 ms in case no result arrives to stop it.
     */
    private Runnable stopRefreshing = new Runnable() {
        @Override
        public void run() {
            if(refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_patient_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ButterKnife.bind(this, view);

        lvPatients.setOnItemClickListener(this);

        endlessScrollListener = new EndlessScrollListener() {

            @Override
            public boolean onLoadMore(int page, int totalItemsCount) {
                // Returns false only while a refresh is in progress. Returns true when a page
                // starts or one is already loading.
                return loadMore();
            }
        };

        lvPatients.setOnScrollListener(endlessScrollListener);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                SyncHelper.startExpeditedSync();
                // Schedules a 15000 ms timeout that stops the spinner if no result has cleared it.
                refreshLayout.postDelayed(stopRefreshing, 15000);
                refresh();
            }
        });

        IntentFilter filter = new IntentFilter("case_sync_finish");
        filter.addAction("patient_sync_finish");
        // On API 33 and later, the receiver is registered as not exported, so broadcasts from
        // other apps cannot reach it. It is unregistered in onDestroyView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(syncFinishReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else{
            getContext().registerReceiver(syncFinishReceiver, filter);
        }

        Map<String, ?> colors  = UserInfo.getUserLoggedIn().getColorMap();
        // The status choices are the keys of the logged-in user's color map, in the map's own key
        // order.
        patientStatus = colors.keySet().toArray(new String[colors.keySet().size()]);
        selectedPatientStatus = new ArrayList<>();

        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();

        TrackingHelper.trackScreen("Patient Offline", PatientListFragment.class);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Each row's tag holds its phone number. Without one, the menu gets no dial or SMS items.
        String phoneNumber = (String) v.getTag();

        if(!TextUtils.isEmpty(phoneNumber)) {

            Uri uri = Uri.parse(String.format("tel:%s", phoneNumber));
            Intent callIntent = new Intent(Intent.ACTION_DIAL, uri);
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Adds one item for each activity that can handle the dial intent. Each item carries
            // the intent that onContextItemSelected starts.
            menu.addIntentOptions(Menu.NONE, 1, Menu.NONE, null, null, callIntent, 0, null);

            Uri smsUri = Uri.parse(String.format("smsto:%s", phoneNumber));
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
            smsIntent.putExtra("sms_body", "");
            smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            menu.addIntentOptions(1, 2, 1, null, null, smsIntent, 0, null);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getIntent() != null) {
            try {
                startActivity(item.getIntent());

                // Makes the next refresh() a no-op while the dialer or messaging app is in front.
                ignoreRefresh = true;

                return true;
            } catch (Exception e) {
                // If the activity fails to start, the error is reported and handling falls through
                // to the superclass.
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onViewCreated. Without it, a receiver would be left
        // registered on the context each time the view is recreated.
        getContext().unregisterReceiver(syncFinishReceiver);

        if(disposable != null && !disposable.isDisposed()){
            disposable.dispose();
        }

        super.onDestroyView();

        // Cancelling the task means its onPostExecute, which touches views, does not run after the
        // view is gone.
        cancelDataTask();

        // Both posted runnables touch views, so pending ones are removed.
        vwLoading.removeCallbacks(checkSyncActiveRunnable);

        refreshLayout.removeCallbacks(stopRefreshing);
    }

    @OnClick(R.id.imgReset)
    void onResetClick(){
        // Setting the text to empty fires onTextChanged synchronously. When a search is active,
        // that call already clears isFiltering and refreshes, so this branch is normally skipped.
        edtSearch.setText("");
        if(isFiltering) {
            isFiltering = false;
            refresh();
        }
    }

    @OnEditorAction(R.id.edtSearch)
    protected boolean onSearch(int actionId){
        switch (actionId){
            case EditorInfo.IME_ACTION_SEARCH:
                // Blank or whitespace-only input starts no search, but the action is still
                // consumed and focus still cleared.
                if(!TextUtils.isEmpty(edtSearch.getText().toString().trim())) {
                    isFiltering = true;
                    clearItems();
                    tvEmptyData.setVisibility(View.GONE);
                    vwLoading.setVisibility(View.VISIBLE);
                    shouldShowError = false;
                    // An empty search result then shows the empty-data text instead of the error
                    // view.
                    shouldHideLoading = true;
                    refresh();
                    hideKeyboard(edtSearch);
                }

                edtSearch.post(new Runnable() {
                    @Override
                    public void run() {
                        edtSearch.clearFocus();
                    }
                });

                return true;
        }

        // Actions other than search are not consumed.
        return false;
    }

    @OnClick(R.id.vwStatus)
    void onStatusClick(){
        showFilterStatusDialog();
    }

    @OnClick(com.ralbelor.dermutopia.R.id.btnRetry)
    void onRetryClick(){
        vwError.setVisibility(View.GONE);
        vwLoading.setVisibility(View.VISIBLE);
        SyncHelper.startExpeditedSync();
        // Waits 5000 ms before checking whether the sync is still running.
        vwLoading.postDelayed(checkSyncActiveRunnable, 5000);
    }

    public void refresh(){
        // Consumes the one-shot skip set before leaving for another activity.
        if(ignoreRefresh) {
            ignoreRefresh = false;
            return;
        }

        isRefreshing = true;
        // Cancels a running page so that its stale result is not appended to the new list.
        cancelDataTask();
        fromDate = new Date();
        loadDataTask = new LoadDataTask();
        // Sends the cursor and the trimmed search text as task parameters 0 and 1.
        loadDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fromDate, edtSearch.getText().toString().trim());

        // Updates the patient count on every reload, independently of the page load.
        updatePatientCount();
    }

    private boolean loadMore(){
        if(!isRefreshing) {
            if(!isLoadingData){
                Log.i("Load patients", "loadMore");
                loadDataTask = new LoadDataTask();
                // Continues from the cursor left by the last non-empty page.
                loadDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fromDate, edtSearch.getText().toString().trim());
            }
            return true;
        }

        return false;
    }

    private void cancelDataTask(){
        if(loadDataTask != null){
            loadDataTask.cancel(true);
            loadDataTask = null;
        }
    }

    private void clearItems(){
        if(lvPatients.getAdapter() != null) {
            ((PatientAdapter) lvPatients.getAdapter()).clearItems();
        }
    }

    private void showPatients(List<Patient> patients, boolean hasMore){

        // The first result after a refresh, or the very first result, builds a new adapter and
        // stops the spinner. Later pages are appended to the existing adapter's items.
        if(isRefreshing || adapter == null) {
            refreshLayout.setRefreshing(false);
            isRefreshing = false;
            adapter = new PatientAdapter(getActivity(), patients, this);
            // Load-more stays enabled only when the page was full.
            adapter.setEnableLoadMore(hasMore);
            adapter.setOnInfoClickListener(new PatientAdapter.OnInfoClickListener() {
                @Override
                public void onInfoClicked(Patient patient) {
                    openPatientDetail(patient, true);
                }
            });
            lvPatients.setAdapter(adapter);
        } else {
            adapter.getItems().addAll(patients);
            adapter.setEnableLoadMore(hasMore);
            adapter.notifyDataSetChanged();
        }

        tvEmptyData.setVisibility(View.GONE);
        if(patients != null && !patients.isEmpty()){
            // If a full page of 30 ends with a patient updated at time T, the next loadMore()
            // queries from T.
            fromDate = patients.get(patients.size() - 1).getUpdatedAt();
            vwLoading.setVisibility(View.GONE);
            vwError.setVisibility(View.GONE);
        } else if(shouldHideLoading){
            vwLoading.setVisibility(View.GONE);

            if(adapter.getCount() == 0){
                tvEmptyData.setVisibility(View.VISIBLE);
            }
        } else if(adapter.getCount() == 0 && shouldShowError) {
            vwLoading.setVisibility(View.GONE);
            showErrorMessage();
        }

        if(!shouldShowError){
            vwError.setVisibility(View.GONE);
        }

        Log.i("Load patients", "done");
    }

    @OnTextChanged(R.id.edtSearch)
    protected void onTextChanged(CharSequence text){
        // Reacts only when the text becomes blank while a search is active, and then goes back to
        // the unfiltered list. Typing alone never starts a search.
        if(!(TextUtils.isEmpty(edtSearch.getText().toString().trim())) || !isFiltering)
            return;

        isFiltering = false;
        clearItems();
        tvEmptyData.setVisibility(View.GONE);
        vwLoading.setVisibility(View.VISIBLE);
        refresh();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Patient patient = (Patient) parent.getItemAtPosition(position);

        openPatientDetail(patient, false);
        // Makes the next refresh() a no-op while the case list is in front.
        ignoreRefresh = true;
    }

    private void updatePatientCount(){
        // Disposes any count query still running, so only the latest one reports.
        if(disposable != null && !disposable.isDisposed()){
            disposable.dispose();
        }

        // Counts on an io thread and delivers on the main thread. Only hosts that are a
        // BaseHomeActivity receive the count.
        disposable = Observable.defer(() -> Observable.just(Patient.getPatientCount()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(patientCount -> {
                    FragmentActivity activity = getActivity();
                    if(activity instanceof BaseHomeActivity){
                        ((BaseHomeActivity)activity).updatePatientCount(patientCount);
                    }
                }, e -> {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                });
    }

    /**
     * Parameter 0 is the Date cursor and parameter 1 is the trimmed search text.
     */
    private class LoadDataTask extends AsyncTask<Object, Void, List<Patient>> {

        private final int PAGE_SIZE = 30;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isLoadingData = true;
        }

        @Override
        protected List<Patient> doInBackground(Object... params) {
            Date fromDate = (Date) params[0];
            Log.i("Load patients", "" + fromDate.getTime());
            // isFiltering is read when the task runs, not when it was started.
            if(isFiltering){
                return Patient.searchPatients((String)params[1], fromDate, PAGE_SIZE, selectedPatientStatus);
            }

            return Patient.getPatients(fromDate, PAGE_SIZE, selectedPatientStatus);
        }

        @Override
        protected void onPostExecute(List<Patient> patients) {
            isLoadingData = false;
            // hasMore is true when the page holds at least PAGE_SIZE patients. For example, 30
            // gives true and 29 gives false. A null result gives false.
            showPatients(patients, patients != null && patients.size() >= PAGE_SIZE);
        }
    }

    private void showFilterStatusDialog(){
        // Ticks each dialog entry that is already in the current selection.
        boolean[] checkedItems = new boolean[patientStatus.length];
        for (int i = 0; i < patientStatus.length; i++){
            if(selectedPatientStatus.contains(patientStatus[i])){
                checkedItems[i] = true;
            } else {
                checkedItems[i] = false;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Each toggle edits a copy of selectedPatientStatus. OK then takes the copy, updates the
        // label, for example "(A, B)", and reloads from the first page; Cancel drops it.
        List<String> checkedStatus = new ArrayList<>(selectedPatientStatus);
        builder.setMultiChoiceItems(patientStatus, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isSelected) {
                String status = patientStatus[which];
                if (isSelected) {
                    checkedStatus.add(status);
                } else if (checkedStatus.contains(status)) {
                    checkedStatus.remove(status);
                }
            }
        }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedPatientStatus = checkedStatus;
                // An empty selection hides the label. The new list is passed to the query at the
                // next refresh.
                if (!selectedPatientStatus.isEmpty()) {
                    tvFilterStatus.setVisibility(View.VISIBLE);
                    tvFilterStatus.setText(String.format("(%s)", TextUtils.join(", ", selectedPatientStatus)));
                } else {
                    tvFilterStatus.setVisibility(View.GONE);
                }
                clearItems();
                tvEmptyData.setVisibility(View.GONE);
                vwLoading.setVisibility(View.VISIBLE);
                shouldHideLoading = true;
                refresh();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    private void showErrorMessage(){
        // With Wi-Fi connected, shows the generic error; otherwise asks the user to turn on Wi-Fi
        // to sync.
        int errorMessageId = NetworkUtil.isWifiConnected(getActivity()) ? R.string.unknown_error : R.string.turn_on_wifi_to_sync;
        tvErrorMessage.setText(errorMessageId);
        vwError.setVisibility(View.VISIBLE);
    }

    /**
     * forceLoading becomes show_web_view. It is true from the info button and false from a row
     * tap.
     */
    private void openPatientDetail(Patient patient, boolean forceLoading){
        Intent intent = new Intent(getContext(), CaseListActivity.class);
        // Copies the host activity's extras first, so the patient fields added next replace any
        // keys with the same name.
        intent.putExtras(getActivity().getIntent());
        intent.putExtra("patient_id", patient.getPatientId());
        intent.putExtra("patient_name", patient.getName());
        intent.putExtra("patient_identifier", patient.getIdentifier());
        intent.putExtra("facility_id", patient.getFacilityId());
        intent.putExtra("show_web_view", forceLoading);
        startActivity(intent);
    }
}
