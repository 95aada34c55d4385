/*
 * Shows a multiple-choice question as a vertical list of checkboxes, each optionally followed by
 * its choice HTML in a web view or text view. It keeps the answers array matched to which boxes
 * are checked. A choice whose text is "none" acts as an exclusive option that unchecks the others.
 * When a checked choice has branchings on the current page, a dialog asks its sub-questions; on
 * done, a summary of their answers is inserted under that checkbox and stored by choice id, so it
 * can be removed when the box is unchecked or answers are cleared. updateView rebuilds box state
 * from answers, while populateAnswer and populatePriorAnswer fill answers only while isUserInput
 * is false.
 */
package com.ralbelor.procedure;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.ralbelor.R;
import com.ralbelor.activity.QuestionnaireDialogFragment;
import com.ralbelor.model.Answer;
import com.ralbelor.model.HtmlChoice;
import com.ralbelor.model.Procedure;
import com.ralbelor.util.ContextUtil;
import com.ralbelor.view.OfflineWebView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiSelectElement extends ProcedureElement implements CompoundButton.OnCheckedChangeListener {
	private HtmlChoice[] choices;
	private CheckBox[] cblist;
	private CheckBox nota;
	/**
	 * Set only while updateView changes boxes, so its setChecked calls neither rebuild answers nor
	 * open sub-question dialogs.
	 */
	private boolean isIgnoreCheckedChanged;
	private LinearLayout checkboxContainer;
	/**
	 * Maps a choice id to the summary layout inserted under that choice's checkbox; null until
	 * putAnswerSubQuestions first runs, so read it only through getAnswerSubQuestions.
	 */
	private HashMap<Integer, LinearLayout> mapAnswerSubQuestions;
	private List<OfflineWebView> mOfflineWebviews = new ArrayList<>();
	private ProcedurePage mCurrentPage;

	public MultiSelectElement(Context ctx, Procedure procedure, JSONObject json, ProcedurePage currentPage) throws JSONException {
		super(ctx, procedure, json);
		final JSONArray jChoices = json.getJSONArray("options");
		this.choices = new HtmlChoice[jChoices.length()];
		for (int i = 0; i < this.choices.length; i++) {
			final JSONObject o = jChoices.getJSONObject(i);
			// A JSON null html becomes an empty string, so the TextUtils.isEmpty checks in
			// createView and buildAnswerView skip it.
			this.choices[i] = new HtmlChoice(o.getInt("id"), o.isNull("html") ? "" : o.getString("html"), o.optString("text"), o.optString("tooltips"), o.optJSONArray("languages"));
		}
		// Guarantees a non-null array, because updateView and isAnswered loop over answers without
		// a null check.
		if (this.answers == null)
			this.answers = new Answer[0];

		this.mCurrentPage = currentPage;
	}

	@Override
	protected View createView() {
		checkboxContainer = new LinearLayout(this.mContext);
		// Index i of cblist always belongs to choices[i]; onCheckedChanged and updateView rely on
		// this pairing.
		this.cblist = new CheckBox[this.choices.length];

		for (int i = 0; i < this.choices.length; i++) {

			final CheckBox cb = this.cblist[i] = new CheckBox(this.mContext);
			cb.setGravity(Gravity.TOP);
			cb.setPadding(cb.getPaddingLeft(), 6, cb.getPaddingRight(), cb.getPaddingBottom());
			cb.setText(choices[i].getTranslatedText());
			cb.setOnCheckedChangeListener(this);
			cb.setTag(this.choices[i]);
			cb.setEnabled(!this.viewOnly);
			setTextSize(cb);

			if (!TextUtils.isEmpty(choices[i].getTooltips())) {
				cb.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_tooltips, 0);
				cb.setCompoundDrawablePadding(20);
				// ACTION_UP inside a strip at the right edge as wide as the right-hand drawable
				// opens the tooltip and returns true, so the box does not toggle; for example,
				// with width 300 and a 48-wide icon, x >= 252 hits it. Every other touch returns
				// false and toggles normally.
				cb.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							CompoundButton ct = (CompoundButton) v;
							if (event.getX() >= (ct.getWidth() - ct.getCompoundDrawables()[2].getBounds().width())) {
								HtmlChoice choice = (HtmlChoice) ct.getTag();
								ContextUtil.showWebviewDialog(choice.getTooltips(), mContext);
								return true;
							}
						}
						return false;
					}
				});
			}

			// Case-insensitive match; if several choices read "none", the last one becomes the
			// exclusive box.
			if (this.choices[i].getText().equalsIgnoreCase("none"))
				this.nota = cb;
			this.checkboxContainer.addView(cb);

			CharSequence html = this.choices[i].getHtml();
			if (!TextUtils.isEmpty(html)) {
				// Rich-text HTML loads into an OfflineWebView, which is kept in mOfflineWebviews;
				// plain HTML goes into an indented TextView.
				if (this.choices[i].isRichText()) {
					String text = html.toString();
					OfflineWebView webView = new OfflineWebView(mContext);
					webView.setFullUrl(text);
					webView.loadDataWithBaseURL(null, text, "text/html", "utf-8", null);
					webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					webView.setHorizontalScrollBarEnabled(false);
					this.checkboxContainer.addView(webView);
					this.mOfflineWebviews.add(webView);
				} else {
					final TextView res = new TextView(this.mContext);
					res.setPadding(18, 0, 0, 32);
					setTextSize(res);
					res.setText(html);
					this.checkboxContainer.addView(res, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				}
			}
		}

		this.checkboxContainer.setOrientation(LinearLayout.VERTICAL);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		this.checkboxContainer.setLayoutParams(params);

		return encapsulateQuestion(this.checkboxContainer);
	}

	@Override
	protected int getLayoutOrientation() {
		return LinearLayout.VERTICAL;
	}

	@Override
	public View getView() {
		View view = super.getView();

		if (view != null) {
			view.setFocusable(true);
			view.setFocusableInTouchMode(true);
		}

		return view;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (this.isIgnoreCheckedChanged)
			return;
		this.isUserInput = true;
		// On uncheck, detach this choice's summary and clear the answers of its branching pages,
		// so sub-answers of a deselected choice do not remain.
		if (!buttonView.isChecked()) {
			HtmlChoice choice = (HtmlChoice) buttonView.getTag();

			// hide sub question if exist
			LinearLayout subQuestionLayout = getAnswerSubQuestions(choice.getId());
			if (subQuestionLayout != null) {
				ViewParent parentView = subQuestionLayout.getParent();
				if (parentView != null) {
					((ViewGroup) parentView).removeView(subQuestionLayout);
				}
			}

			ProcedurePage[] subQuestions = mCurrentPage.branchings.get(choice.getId());
			if (subQuestions != null) {
				for (ProcedurePage item : subQuestions) {
					item.element.clearAnswers();
				}
			}
		}

		// Enforces exclusivity. Each box that actually changes state here re-enters this method,
		// which rebuilds answers for that change before this outer call rebuilds them again below.
		if (isChecked) {
			if (buttonView == this.nota) {
				for (CheckBox cb : this.cblist) {
					if (cb != this.nota)
						cb.setChecked(false);
				}
			} else if (this.nota != null) {
				this.nota.setChecked(false);
			}
		}

		// Answers are rebuilt from scratch in choice order, and each holds the choice id and
		// choice text.
		final List<Answer> checkedAnswers = new ArrayList<>();
		boolean isNotaChecked = false;
		for (int i = 0; i < this.cblist.length; i++) {
			CheckBox cb = this.cblist[i];
			if (cb.isChecked()) {
				if (cb == this.nota)
					isNotaChecked = true;
				checkedAnswers.add(new Answer(this.choices[i].getId(), this.choices[i].getText(), this.procedureManager));
			}
		}

		this.answers = checkedAnswers.toArray(new Answer[checkedAnswers.size()]);

		// Keeps the "none" box from staying checked beside any other checked box.
		if (this.answers.length != 0 && !isNotaChecked && this.nota != null)
			this.nota.setChecked(false);

		// Runs after answers is replaced, so formulas see the new selection.
		this.procedureManager.calculateFormula();

		// show sub question if exist
		if (!mCurrentPage.branchings.isEmpty() && buttonView.getTag() != null) {
			if (isChecked) {
				int choiceID = ((HtmlChoice) buttonView.getTag()).getId();
				if (!mCurrentPage.hasBranchings(choiceID))
					return;
				showDialogSubQuestions(choiceID);
			}
		}
	}

	@Override
	public void updateView() {
		this.isIgnoreCheckedChanged = true;
		// jumpDrawablesToCurrentState skips the check animation, so restored state appears at
		// once.
		if (this.answers.length == 0) {
			for (int i = 0; i < this.cblist.length; i++) {
				this.cblist[i].setChecked(false);
				this.cblist[i].jumpDrawablesToCurrentState();
			}
		} else {
			for (CheckBox cb : this.cblist) {
				cb.setChecked(false);
			}
			for (Answer item : this.answers) {
				for (int i = 0; i < this.cblist.length; i++) {
					// Matched by the choice's text, which the stored answer holds.
					if (this.choices[i].getText().equals(item.getAnswer())) {
						this.cblist[i].setChecked(true);
						this.cblist[i].jumpDrawablesToCurrentState();
					}
				}
			}
		}
		this.isIgnoreCheckedChanged = false;
	}

	@Override
	public void populateAnswer(String ans) {
		// A "null" string, in any case, empties answers only when there is no user input; with
		// user input it does nothing, because the next block also requires isUserInput to be
		// false.
		if ("null".equalsIgnoreCase(ans)) {
			if (!this.isUserInput) {
				this.answers = new Answer[] {};
				if (this.isViewActive()) {
					updateView();
				}
				return;
			}
		}
		// Merges rather than replaces. The text is split on ';', each part is trimmed and matched
		// exactly to a choice text, and parts matching no choice or already present are skipped;
		// for example, "Red; Blue" with answers [Red] gives [Red, Blue].
		if (!this.isUserInput && ans != null) {

			final List<Answer> merged = new ArrayList<>();
			if (this.answers != null)
				merged.addAll(Arrays.asList(this.answers));

			String[] currentAnswer = ans.split(";");
			for (String s : currentAnswer) {
				s = s.trim();
				for (HtmlChoice choice : this.choices) {
					if (choice.getText().equals(s)) {
						boolean exists = false;
						for (Answer item : merged) {
							if (s.equals(item.getAnswer())) {
								exists = true;
								break;
							}
						}
						if (!exists)
							merged.add(new Answer(choice.getId(), s, this.procedureManager));
						break;
					}
				}
			}
			this.answers = merged.toArray(new Answer[merged.size()]);
			if (this.isViewActive()) {
				this.updateView();
			}
		}
	}

	@Override
	public boolean populatePriorAnswer(JsonElement jAnswer) {
		// Runs only when there is no user input and no answer yet; a non-array returns false. Each
		// element is read as a choice id, and a match adds that choice's text. It returns true
		// even when no id matched.
		if (!this.isUserInput && (this.answers == null || this.answers.length <= 0)) {
			if (!jAnswer.isJsonArray()) {
				return false;
			}
			final List<Answer> merged = new ArrayList<>();
			if (this.answers != null)
				merged.addAll(Arrays.asList(this.answers));

			JsonArray ar = jAnswer.getAsJsonArray();
			for (int i = 0; i < ar.size(); i++) {
				for (HtmlChoice choice : this.choices) {
					if (choice.getId() == ar.get(i).getAsInt()) {
						String s = choice.getText();
						boolean exists = false;
						for (Answer item : merged) {
							if (s.equals(item.getAnswer())) {
								exists = true;
								break;
							}
						}
						if (!exists)
							merged.add(new Answer(choice.getId(), s, this.procedureManager));
						break;
					}
				}
			}
			this.answers = merged.toArray(new Answer[merged.size()]);
			if (this.isViewActive()) {
				this.updateView();
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean isInputQuestion() {
		return true;
	}

	/**
	 * Clears any focused view and requests focus for this element before showing the dialog with
	 * this choice's branching pages.
	 */
	private void showDialogSubQuestions(final int choiceID) {
		if (mContext instanceof Activity) {
			View focusedView = ((Activity) mContext).getCurrentFocus();
			if (focusedView != null) {
				focusedView.clearFocus();
			}
		}
		requestFocus();
		QuestionnaireDialogFragment fragment = QuestionnaireDialogFragment.newInstance(procedureManager.getQuestionnaireId(), mCurrentPage.element.id);
		fragment.setSubQuestions(mCurrentPage.branchings.get(choiceID));
		fragment.show(procedureManager.getDialogFragmentManager(), "dialog");
		fragment.setOnQuestionnaireDialogListener(new QuestionnaireDialogFragment.OnQuestionnaireDialogListener() {
			@Override
			public void onCancel() {
				// Cancel unchecks the box, which re-enters onCheckedChanged and clears the
				// sub-answers and summary for that choice.
				for (CheckBox cb : cblist) {
					HtmlChoice choice = (HtmlChoice) (cb.getTag());
					if (choice.getId() == choiceID) {
						cb.setChecked(false);
					}
				}
			}

			@Override
			public void onDone() {
				try {
					if (mCurrentPage.parentProcedure == null) {
						showAnswersOfSubQuestions(choiceID);
					} else {
						showAnswersOfSubQuestions(choiceID);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Reuses this choice's existing summary by detaching and emptying it, or builds a new indented
	 * one. Tapping the summary reopens the dialog. It lists answer views only for visible input
	 * sub-questions.
	 */
	private void showAnswersOfSubQuestions(final int choiceID) {
		ProcedurePage[] subQuestions = mCurrentPage.branchings.get(choiceID);
		if (subQuestions == null) {
			return;
		}

		LinearLayout answer = getAnswerSubQuestions(choiceID);

		if (answer == null) {
			answer = new LinearLayout(mContext);
			answer.setOrientation(LinearLayout.VERTICAL);
			answer.setPadding(60, 0, 0, 10);
		} else {
			ViewParent parent = answer.getParent();
			if (parent != null) {
				((ViewGroup) parent).removeView(answer);
			}
			answer.removeAllViews();
		}

		answer.setTag(choiceID);
		answer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showDialogSubQuestions(choiceID);
			}
		});

		for (ProcedurePage item : subQuestions) {
			if (!item.element.isHidden() && item.element.isInputQuestion()) {
				View v = item.element.buildAnswerView();
				answer.addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}
		}

		for (int i = 0; i < checkboxContainer.getChildCount(); i++) {
			View v = checkboxContainer.getChildAt(i);
			if (v instanceof CheckBox) {
				int checkboxChoiceId = ((HtmlChoice) v.getTag()).getId();
				if (checkboxChoiceId == choiceID) {
					// Inserts after the checkbox, skipping one following non-checkbox child (its
					// HTML view): a checkbox at 2 with HTML at 3 gives index 4, and a checkbox at
					// 2 followed by a checkbox gives 3. The summary is recorded only when the
					// checkbox is found.
					int index = (i + 1) < checkboxContainer.getChildCount()
							&& !(checkboxContainer.getChildAt(i + 1) instanceof CheckBox) ? i + 2 : i + 1;
					checkboxContainer.addView(answer, index,
							new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					putAnswerSubQuestions(choiceID, answer);
					break;
				}
			}
		}
	}

	private void putAnswerSubQuestions(int choiceID, LinearLayout answer) {
		if (mapAnswerSubQuestions == null) {
			mapAnswerSubQuestions = new HashMap<>();
		}
		mapAnswerSubQuestions.put(choiceID, answer);
	}

	private LinearLayout getAnswerSubQuestions(int choiceID) {
		return (mapAnswerSubQuestions != null) ? mapAnswerSubQuestions.get(choiceID) : null;
	}

	@Override
	public boolean isAnswered() {
		// Counts as answered when any answer has non-empty text, so an empty array gives false.
		boolean isAnswered = false;
		for (Answer a : answers) {
			if (!a.getAnswer().isEmpty()) {
				isAnswered = true;
				break;
			}
		}
		return isAnswered;
	}

	@Override
	public void clearAnswers() {
		super.clearAnswers();
		for (HtmlChoice choice : choices) {
			int choiceID = choice.getId();
			ProcedurePage[] subQuestions = mCurrentPage.branchings.get(choiceID);
			if (subQuestions != null) {
				for (ProcedurePage item : subQuestions) {
					item.element.clearAnswers();
				}
			}

			if (cblist != null) {
				for (CheckBox cb : cblist) {
					cb.setOnCheckedChangeListener(null);
					cb.setChecked(false);
					cb.setOnCheckedChangeListener(this);
				}
				LinearLayout answer = getAnswerSubQuestions(choiceID);
				if (answer != null) {
					ViewParent parent = answer.getParent();
					if (parent != null) {
						((ViewGroup) parent).removeView(answer);
					}
				}
			}
		}
	}

	@Override
	public View buildAnswerView() {
		LinearLayout parent = new LinearLayout(mContext);
		parent.setOrientation(LinearLayout.VERTICAL);

		TextView qTitle = new TextView(mContext);
		setTextSize(qTitle);
		qTitle.setTypeface(qTitle.getTypeface(), Typeface.BOLD);
		qTitle.setPadding(0, 10, 0, 10);
		qTitle.setText(this.question);
		parent.addView(qTitle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		LinearLayout results = new LinearLayout(mContext);
		results.setOrientation(LinearLayout.VERTICAL);
		results.setPadding(60, 0, 0, 10);

		for (int i = 0; i < cblist.length; i++) {
			CheckBox cb = cblist[i];
			if (cb.isChecked()) {
				TextView answer = new TextView(mContext);
				setTextSize(answer);
				answer.setPadding(0, 10, 0, 10);
				answer.setText(cb.getText());
				results.addView(answer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

				if (cb.getTag() instanceof HtmlChoice) {
					HtmlChoice choice = (HtmlChoice) cb.getTag();
					CharSequence html = choice.getHtml();
					if (!TextUtils.isEmpty(html)) {
						answer.setPadding(0, 10, 0, 0);
						TextView htmlView = new TextView(mContext);
						htmlView.setPadding(0, 0, 0, 12);
						htmlView.setTextSize(TypedValue.COMPLEX_UNIT_PX, htmlView.getContext().getResources().getDimension(com.ralbelor.R.dimen.text_size_16));
						htmlView.setTextColor(htmlView.getResources().getColor(R.color.dark_gray));
						htmlView.setText(html);
						results.addView(htmlView,
								new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					}

					ProcedurePage[] subQuestions = mCurrentPage.branchings.get(choice.getId());
					if (subQuestions != null) {
						for (ProcedurePage item : subQuestions) {
							if (!item.element.isHidden() && item.element.isInputQuestion()) {
								View v = item.element.buildAnswerView();
								LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
								lp.leftMargin = 60;
								results.addView(v, lp);
							}
						}
					}
				}
			}
		}
		parent.addView(results, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		return parent;
	}
}
