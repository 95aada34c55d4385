/*
 * Holds the computed result of a formula question, shows it as text, records it as the answer and
 * pushes it into other questions. The constructor reads the formula and a comma-separated
 * populated_ids list. setResult only stores the result and the answer, while updateResult also
 * displays it and propagates it. Propagation sends each {id, value} entry of a JSON-array result
 * to its own question, or sends the whole result to every populated id; formulas that mention
 * preset_table also fill a table.
 */
package com.ralbelor.procedure;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbelor.helper.QuestionnaireHelper;
import com.ralbelor.model.Procedure;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormulaElement extends ProcedureElement {

	/**
	 * Created in createView and null before then, which is why updateResult checks it.
	 */
	private TextView tv;
	
	@Override
	protected View createView() {
		tv = new TextView(mContext);
		setTextSize(tv);
		return encapsulateQuestion(tv);
	}

	private String formula;
	private int[] populatedIds;
	private boolean isPresetTable;
	private String result;
	
	/**
	 * Any text that does not parse as a JSON array yields null, which selects the plain fallback
	 * in updateResult.
	 */
	private JSONArray getPopulateData(String val){
		try {
			return new JSONArray(val);
		} catch (Exception e) {
			return null;
		}
	}
	
	public void updateResult() {
		if (tv != null)
			setText(result);
		answer.setAnswer(result, false);
		if (populatedIds != null){
			// Result '[{"id":5,"value":"x"}]' sets question 5 to "x" and ignores the listed ids,
			// while "42" goes to every populated id; neither runs when populatedIds is null.
			JSONArray jsonArray = getPopulateData(result);
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); ++i) {
					JSONObject jsonObject = jsonArray.optJSONObject(i);
					// Entries that are not objects are skipped; a missing id reads as 0 through
					// optInt.
					if (jsonObject != null)
						procedureManager.populateAnswer(jsonObject.optInt("id"), jsonObject.optString("value"));
				}
			} else {
				for (int id : populatedIds) {
					procedureManager.populateAnswer(id, result);
				}
			}
		}
		if (isPresetTable) {
			try {
				// For preset_table("q12", "q3;q4") the table id is 12 and the column ids are [3, 4].
				// A result of "a;b" supplies one value per column. 13 is the length of
				// "preset_table(". Parse errors are only printed.
				int startIdx = formula.indexOf("preset_table(");
				int endIdx = formula.indexOf(")", startIdx);
				String idList = formula.substring(startIdx + 13, endIdx);
				String[] ids = idList.split(",");
				int tableId = Integer.parseInt(ids[0].replace("q", "").replace("\"", "").trim());
				String[] columnIdTexts = ids[1].split(";");
				int[] columnIds = new int[columnIdTexts.length];
				for (int i = 0; i < columnIdTexts.length; i++) {
					columnIds[i] = Integer.parseInt(columnIdTexts[i].replace("q", "").replace("\"", "").trim());
				}
				String[] values = result.split(";");
				procedureManager.presetTable(tableId, columnIds, values);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stores the result and records the answer without touching the view or propagating;
	 * updateResult does both.
	 */
	public void setResult(String result) {
		this.result = result;
		answer.setAnswer(result, false);
	}

	public String getResult() {
		return result;
	}

	public String getFormula() {
		return formula;
	}

	public FormulaElement(Context context, Procedure procedure, JSONObject question) throws JSONException {
		super(context, procedure, question);
		formula = question.optString("formula");
		String pIds = question.optString("populated_ids");
		// Skipped when empty or the literal "null"; "3, 7" gives [3, 7], and a non-numeric entry
		// throws NumberFormatException out of the constructor.
		if (!TextUtils.isEmpty(pIds) && !pIds.equalsIgnoreCase("null")) {
			String[] splitIds = pIds.split(",");
			if (splitIds != null && splitIds.length > 0) {
				populatedIds = new int[splitIds.length];
				for (int i = 0; i < splitIds.length; ++i) {
					populatedIds[i] = Integer.parseInt(splitIds[i].trim());
				}
			}
		}
		// A plain substring test, so any formula that mentions preset_table turns on table
		// filling.
		isPresetTable = formula.contains("preset_table");
	}

	/**
	 * "See [[link]]abc[[text]]Open" shows "See Open" with "Open" clickable, opening questionnaire
	 * "abc"; without [[text]] the link target itself is the visible text.
	 */
	private void setText(String valStr) {

		if (valStr == null)
			return;

		if ( ! valStr.contains("[[link]]")) {
			tv.setText(result);
			return;
		}

		String left = null, right = null, center = null;
		final int start1 = valStr.indexOf("[[link]]");
		// Leading text is kept only when the marker is not at the start of the string.
		if (start1 > 0)
			left = valStr.substring(0, start1);
		final int start2 = valStr.indexOf("[[text]]");
		if (start2 > 0) {
			center = valStr.substring(start1, start2).replace("[[link]]", "");
			right = valStr.substring(start2).replace("[[text]]", "");
		}
		else {
			center = valStr.substring(start1).replace("[[link]]", "");
		}
		String text = center;
		if (right != null)
			text = right;
		String all = "";
		if (left != null)
			all = left;
		all += text;
		SpannableString spanStr = new SpannableString(all);

		final String link = center;
		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void onClick(View view) {
				QuestionnaireHelper.openQuestionnaire((Activity)mContext, link);
			}
		};
		// The span covers just the trailing visible text, after any leading part.
		final int start = all.length() - text.length();
		spanStr.setSpan(clickableSpan, start, start + text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// LinkMovementMethod is needed for the ClickableSpan to receive taps.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		tv.setText(spanStr, TextView.BufferType.SPANNABLE);
	}

	@Override
	public boolean isInputQuestion() {
		return true;
	}

	@Override
	protected int getLayoutOrientation() {
		return LinearLayout.VERTICAL;
	}

	@Override
	public void updateView() {
		
	}
}
