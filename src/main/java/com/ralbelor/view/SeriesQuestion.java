package com.ralbelor.view;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.LinearLayout;

import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.SeriesOption;
import com.ralbelor.net.ApiTask;
import com.ralbelor.procedure.SeriesV2Element;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The view of one question of a series (a chain of lists where each choice narrows the next, such
 * as continent, country, city). loadData() fetches the options of the question's column for the
 * values chosen before it (setPreQuestionsData, keyed "0", "1", ... by position): from the copy
 * the series sync keeps on the device once that copy is complete, else from "api/series". A
 * failed load is retried every 3 seconds when setRetryWhenError(true).
 */
public abstract class SeriesQuestion extends LinearLayout {

    public interface OnItemSelectedListener {
        void onItemSelected(SeriesQuestion questionView, String option, boolean isLoadNextPreQuestion, boolean isEndOfSeries);

        void onNothingSelected(SeriesQuestion questionView);
    }

    /**
     * An option: the English value (what answers and the server use) and its translation for the
     * user's language, shown when there is one.
     */
    public static class LocalizedItem {
        public String en;
        public String translated;
        public boolean isSelected;

        public LocalizedItem() {
        }

        public LocalizedItem(String en) {
            this.en = en;
        }

        public LocalizedItem(String en, String translated) {
            this.en = en;
            this.translated = translated;
        }

        public String getTranslated() {
            return TextUtils.isEmpty(translated) ? en : translated;
        }

        @Override
        public String toString() {
            return getTranslated();
        }
    }

    private static final long RETRY_DELAY_MS = 3000;

    public SeriesV2Element.Question question;
    protected OnItemSelectedListener onItemSelectedListener;
    private Map<String, String> preQuestionsData = new HashMap<>();
    private boolean retryWhenError;
    private AsyncTask<?, ?, ?> loadTask;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable retry = this::loadData;

    /**
     * @param region the label of the series' sheet picker; the options do not depend on it
     */
    public SeriesQuestion(Context context, SeriesV2Element.Question question, String region) {
        super(context);
        this.question = question;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    /**
     * Selects the option with this English value, or keeps it until the options are there.
     */
    public abstract void setSelectedOption(String option);

    protected abstract void showLoading();

    protected abstract void stopLoading();

    protected abstract void showResult(List<LocalizedItem> options);

    protected abstract void showError();

    public void setPreQuestionsData(Map<String, String> preQuestionsData) {
        this.preQuestionsData = preQuestionsData == null ? new HashMap<>() : preQuestionsData;
    }

    public void setRetryWhenError(boolean retryWhenError) {
        this.retryWhenError = retryWhenError;
    }

    public void loadData() {
        cancelLoad();
        if (question == null) {
            return;
        }
        List<String> parents = new ArrayList<>();
        for (int i = 0; i < question.position; i++) {
            String value = preQuestionsData.get(String.valueOf(i));
            if (value == null) {
                break;
            }
            parents.add(value);
        }
        showLoading();
        com.ralbelor.db.model.SeriesQuestion synced = com.ralbelor.db.model.SeriesQuestion.getBySearchId(question.searchId);
        if (synced != null && synced.syncStatus == com.ralbelor.db.model.SeriesQuestion.SYNC_STATUS_DONE) {
            loadTask = new OfflineLoadTask(question.searchId, question.index, parents).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            loadTask = new OnlineLoadTask((Activity) getContext(), parents).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Stops a running or pending load; the options shown stay.
     */
    public void reset() {
        cancelLoad();
    }

    public void destroy() {
        cancelLoad();
    }

    private void cancelLoad() {
        handler.removeCallbacks(retry);
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    private void onLoaded(List<LocalizedItem> options) {
        loadTask = null;
        stopLoading();
        showResult(options);
    }

    private void onLoadFailed() {
        loadTask = null;
        stopLoading();
        showError();
        if (retryWhenError) {
            handler.postDelayed(retry, RETRY_DELAY_MS);
        }
    }

    /**
     * Walks the synced option tree: the chosen value of each earlier column gives the parent of the
     * next one, from the root (parent -1) down to the question's column.
     */
    private class OfflineLoadTask extends AsyncTask<Void, Void, List<LocalizedItem>> {
        private final int searchId;
        private final int column;
        private final List<String> parents;

        OfflineLoadTask(int searchId, int column, List<String> parents) {
            this.searchId = searchId;
            this.column = column;
            this.parents = parents;
        }

        @Override
        protected List<LocalizedItem> doInBackground(Void... voids) {
            List<LocalizedItem> items = new ArrayList<>();
            long parentId = -1L;
            for (int i = 0; i < column; i++) {
                if (i >= parents.size()) {
                    return items;
                }
                SeriesOption parent = SeriesOption.get(searchId, parents.get(i), i, parentId);
                if (parent == null) {
                    return items;
                }
                parentId = parent.getId();
            }
            List<SeriesOption> options = SeriesOption.getOptions(searchId, column, parentId);
            if (options != null) {
                for (SeriesOption option : options) {
                    items.add(new LocalizedItem(option.title));
                }
            }
            return items;
        }

        @Override
        protected void onPostExecute(List<LocalizedItem> items) {
            onLoaded(items);
        }
    }

    /**
     * Asks "api/series" for the distinct values of the column among the rows matching the earlier
     * choices (sent joined with "|"); the reply's data is [[en, translated], ...].
     */
    private class OnlineLoadTask extends ApiTask {
        private final List<String> parents;

        OnlineLoadTask(Activity activity, List<String> parents) {
            super(activity);
            this.parents = parents;
        }

        @Override
        protected String getApiLink() {
            return "api/series";
        }

        @Override
        protected ArrayList<NameValuePair> getParams() {
            ArrayList<NameValuePair> params = super.getParams();
            params.add(new BasicNameValuePair("search_id", String.valueOf(question.searchId)));
            params.add(new BasicNameValuePair("position", String.valueOf(question.index)));
            params.add(new BasicNameValuePair("data", TextUtils.join("|", parents)));
            params.add(new BasicNameValuePair("lang", UserInfo.getLanguage()));
            return params;
        }

        @Override
        protected void onSuccess(JSONObject response) {
            if (isCancelled()) {
                return;
            }
            if (response == null || !response.optBoolean("success")) {
                onLoadFailed();
                return;
            }
            List<LocalizedItem> items = new ArrayList<>();
            JSONArray data = response.optJSONArray("data");
            if (data != null) {
                for (int i = 0; i < data.length(); i++) {
                    JSONArray item = data.optJSONArray(i);
                    if (item != null && item.length() > 0 && !"null".equals(item.optString(0))) {
                        items.add(new LocalizedItem(item.optString(0), item.optString(1, null)));
                    }
                }
            }
            onLoaded(items);
        }

        @Override
        protected void onError(Exception ex) {
            super.onError(ex);
            if (!isCancelled()) {
                onLoadFailed();
            }
        }
    }
}
