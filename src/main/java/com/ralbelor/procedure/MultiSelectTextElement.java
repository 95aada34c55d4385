/*
 * Shows a tappable text field whose options come from the "api/series" endpoint. Tapping opens a
 * multi-choice dialog, and closing it writes the selected items, joined by ", ", into both the
 * field and the answer. loadData(searchId, position, data) starts a fetch only when one of the
 * three values changed, cancelling any running task. A successful response replaces the item list;
 * a failed one posts the same load again after 3 seconds on the main looper until onDestroy
 * removes it. Until a load succeeds the list is empty and taps do nothing.
 */
package com.ralbelor.procedure;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.ralbelor.R;
import com.ralbelor.app.UserInfo;
import com.ralbelor.model.Procedure;
import com.ralbelor.net.ApiTask;
import com.ralbelor.net.JSONRequest;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.util.ViewUtils;
import com.ralbelor.view.SeriesQuestion;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiSelectTextElement extends ProcedureElement {
	TextView tv;
	/**
	 * With these starting values, a first call loadData(0, 0, "") matches them and starts no
	 * request.
	 */
	String data = "";
	int searchId = 0;
	int position = 0;
	int column;
	List<SeriesQuestion.LocalizedItem> items = new ArrayList<>();
	protected LoadDataTask task;
	// The retry a failed load posts; onDestroy removes it.
	private final Handler retryHandler = new Handler(Looper.getMainLooper());
	private final Runnable retryLoad = () -> loadData();

	/**
	 * Constructor (taking json)
	 *
	 * @param ctx  Context where this is created in
	 * @param json The json we parse our question from
	 * @throws JSONException Is thrown when something is wrong while parsing the
	 *                       json
	 */
	protected MultiSelectTextElement(Context ctx, Procedure procedure, JSONObject json) throws JSONException {
		super(ctx, procedure, json);
		// Any "subtype" key gives column 2, which makes the field wrap its content instead of a
		// fixed 60 dp height.
		column = json.has("subtype") ? 2 : 1;
	}

	@Override
	protected View createView() {
		tv = new TextView(mContext);
		tv.setBackgroundResource(R.drawable.rounded_corner_edit_text);
		int padding = mContext.getResources().getDimensionPixelOffset(R.dimen.edit_text_padding);
		tv.setPadding(padding, tv.getPaddingTop(), padding, tv.getPaddingBottom());
		tv.setText(answer.getAnswer());
		tv.setMinHeight((int) ViewUtils.convertDpToPixel(44.0F, mContext));
		setTextSize(tv);
		tv.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				column == 1 ? (int) ViewUtils.convertDpToPixel(60.0F, mContext)
						: android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		tv.setGravity(Gravity.CENTER_VERTICAL);
		tv.setOnClickListener(view -> {
			if (!items.isEmpty()) {
				showMultipleChoiceDialog();
			}
		});

		return encapsulateQuestion(tv);
	}

	@Override
	public void updateView() {
		tv.setText(answer.getAnswer());
	}

	public void loadData(int searchId, int position, String data) {
		// Compares all three inputs, so a repeated call with the same values neither cancels nor
		// restarts the running request.
		if (!this.data.equals(data) || this.searchId != searchId || this.position != position) {
			this.data = data;
			this.searchId = searchId;
			this.position = position;
			loadData();
		}
	}

	private void loadData() {
		if (task != null && !task.isCancelled()) {
			task.cancel(true);
		}
		// Casts the context, so this element must be created with an Activity.
		task = new LoadDataTask((Activity) mContext);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
	}

	private void showMultipleChoiceDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		CharSequence[] chars = new CharSequence[items.size()];
		// The dialog starts from each item's isSelected, and its listener writes straight back to
		// the items, so a toggle sticks even if the dialog is dismissed without OK.
		boolean[] values = new boolean[items.size()];
		for (int i = 0; i < items.size(); i++) {
			chars[i] = items.get(i).getTranslated();
			values[i] = items.get(i).isSelected;
		}
		builder.setTitle(question);
		builder.setMultiChoiceItems(chars, values, (dialog, which, isChecked) -> {
			items.get(which).isSelected = isChecked;
		});

		builder.setPositiveButton(android.R.string.ok,
				(dialog, which) -> dialog.cancel());
		builder.setOnCancelListener(dialog -> {
			updateMultipleAdapter();
		});
		builder.show();
	}

	private void updateMultipleAdapter() {
		List<SeriesQuestion.LocalizedItem> selectedItems = new ArrayList<>();
		for (SeriesQuestion.LocalizedItem item : items) {
			if (item.isSelected) {
				selectedItems.add(item);
			}
		}
		// TextUtils.join uses each item's toString; an empty selection gives an empty answer.
		String selected = TextUtils.join(", ", selectedItems);
		tv.setText(selected);
		answer.setAnswer(selected);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (task != null && !task.isCancelled()) {
			task.cancel(true);
		}
		// Drops a pending retry, so no load starts after the element is destroyed.
		retryHandler.removeCallbacks(retryLoad);
	}

	class LoadDataTask extends ApiTask {

		public LoadDataTask(Activity ctx) {
			super(ctx);
		}

		@Override
		protected String getApiLink() {
			return "api/series";
		}

		@Override
		protected ArrayList<NameValuePair> getParams() {

			// Adds the search inputs and user language to the base parameters.
			ArrayList<NameValuePair> params = super.getParams();
			params.add(new BasicNameValuePair("search_id", String.valueOf(MultiSelectTextElement.this.searchId)));
			params.add(new BasicNameValuePair("position", String.valueOf(MultiSelectTextElement.this.position)));
			params.add(new BasicNameValuePair("data", MultiSelectTextElement.this.data));
			params.add(new BasicNameValuePair("lang", UserInfo.getLanguage()));
			return params;
		}

		@Override
		protected JSONRequest.Response doInBackground(String... params) {
			JSONRequest.Response result = null;

			try {
				Uri uri = Uri.withAppendedPath(ActivityUtil.getBaseUri(ctx), getApiLink());
				JSONRequest myReq = new JSONRequest(uri, getParams());

				// A failure is stored in exception and the method returns null; the base task then
				// decides between onSuccess and onError.
				result = myReq.okHttpGo(ctx);

			} catch (Exception e) {
				this.exception = e;
			}

			return result;
		}

		@Override
		protected void onSuccess(JSONObject response) {
			if (response.optBoolean("success")) {
				List<SeriesQuestion.LocalizedItem> newItems = new ArrayList<SeriesQuestion.LocalizedItem>();
				JSONArray data = response.optJSONArray("data");
				if (data != null) {
					for (int i = 0; i < data.length(); i++) {
						// Each entry is an array: index 0 is the English text and index 1 the
						// translation; missing indexes leave those fields unset. Entries whose
						// English text is the string "null" are dropped.
						JSONArray item = data.optJSONArray(i);
						SeriesQuestion.LocalizedItem localizedItem = new SeriesQuestion.LocalizedItem();
						if (item != null) {
							if (item.length() > 0) {
								localizedItem.en = item.optString(0);
							}
							if (item.length() > 1) {
								localizedItem.translated = item.optString(1);
							}
						}
						if (!"null".equals(localizedItem.en)) {
							newItems.add(localizedItem);
						}
					}
				}
				// Replaces the whole list, so earlier selections in the dialog are lost after a
				// reload.
				MultiSelectTextElement.this.items = newItems;
			} else {
				retry();
			}
		}

		@Override
		protected void onError(Exception ex) {
			super.onError(ex);
			retry();
		}

		private void retry() {
			// Reposts retryLoad after 3000 ms; it calls loadData() with the stored searchId,
			// position and data, repeating until a load succeeds.
			retryHandler.postDelayed(retryLoad, 3000L);
		}
	}
}
