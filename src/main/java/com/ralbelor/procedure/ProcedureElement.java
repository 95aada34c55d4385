/*
 * Represents one question or page item of a procedure form, built from its JSON definition. The
 * constructor reads the id, question text, helper HTML, validators, language overrides and role
 * permission. getView then builds the subclass view once through createView, hides it when needed,
 * and calls updateView on every call; subclasses usually wrap their view with encapsulateQuestion
 * to add the title, icon, tooltip and helper. Answers live either in a single Answer or in an
 * Answer array. contentsToJSON and contentsFromJSON round-trip them, and populateAnswer or
 * populatePriorAnswer fill them only while no user input was restored. Visibility combines
 * isHidden, set from the JSON and the role check, with isShow, which show toggles after a short
 * delay.
 */
package com.ralbelor.procedure;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.ralbelor.ClickApplication;
import com.ralbelor.R;
import com.ralbelor.activity.QuestionnaireDialogFragment;
import com.ralbelor.app.UserInfo;
import com.ralbelor.custom.fontawesome.FontCache;
import com.ralbelor.model.Answer;
import com.ralbelor.model.Procedure;
import com.ralbelor.util.ContextUtil;
import com.ralbelor.util.ResourceUtil;
import com.ralbelor.util.Util;
import com.ralbelor.util.ViewUtils;
import com.ralbelor.view.OfflineWebView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonElement;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ProcedureElement {
    public static String TAG = ProcedureElement.class.getSimpleName();

    public int id;
    protected String type, page;
    public String question;
    /**
     * Set by contentsFromJSON when the restored single answer is non-empty; while true,
     * populateAnswer and populatePriorAnswer leave the answer untouched.
     */
    protected boolean isUserInput;
    protected String section;
    /**
     * answer holds a single-value result; answers is used by multi-value elements, and when
     * non-empty it takes precedence in contentsToJSON, getAnswers, isMultiple and getReviewAnswer.
     */
    protected Answer answer;
    protected Answer[] answers;
    protected Procedure procedure;
    protected Context mContext;
    protected TextView tvQuestion;
    protected ProcedureManager procedureManager;
    public QuestionnaireDialogFragment dialogFragment;
    /**
     * Set by checkValidators from a "required" entry or by setRequired; validate only checks the
     * answer when this is true.
     */
    private boolean required;
    /**
     * A non-empty message makes validate fail outright and is returned by getErrorMessage in place
     * of the generic required-answer text.
     */
    private String validationMessage = "";
    /**
     * Held weakly so the element does not keep the listener alive; onAnswerChanged skips the call
     * once it has been collected.
     */
    private WeakReference<OnAnswerListener> onAnswerListener;
    /**
     * Built once by createView and reused afterwards; a non-null value is what isViewActive
     * reports, which gates updateView calls after data changes.
     */
    private View cachedView;
    private String htmlHelper;
    /**
     * Zero means no color was parsed from the helper HTML, and the constructor then falls back to
     * R.color.text_helper.
     */
    private int textHelperColor;
    protected boolean isRichText;
    protected String tooltips;
    /**
     * True when the helper contains video or img tags, which makes encapsulateQuestion render it
     * in a web view instead of a TextView.
     */
    private boolean isRichTextHelper;
    public boolean isHidden;
    public String field;
    public boolean populate;
    public String populateField;
    /**
     * Runtime visibility toggled by show, kept separate from isHidden; isHidden() reports hidden
     * when either one says so.
     */
    public Boolean isShow = true;
    /**
     * Incremented by each show call that has a view, so only the most recent delayed showView
     * runnable takes effect.
     */
    private int updateId = 0;
    public boolean removeInProfile;
    public boolean viewOnly;

    // use prior data for prepopulating the answer
    public boolean usePriorData;

    /**
     * id and question are required keys and throw JSONException when absent; every other key is
     * optional and falls back through the opt methods. procedure must be non-null because
     * getProcedureManager is called on it.
     */
    protected ProcedureElement(Context context, Procedure procedure, JSONObject json) throws JSONException {
        this.mContext = context;
        this.procedure = procedure;

        this.id = json.getInt("id");
        this.section = json.optString("section");
        this.type = json.optString("type");
        this.page = json.optString("page");
        this.question = json.getString("question");
        this.isRichText = json.optBoolean("isRichText");
        this.procedureManager = procedure.getProcedureManager();
        this.answer = new Answer(procedureManager);
        this.htmlHelper = json.optString("html");
        this.tooltips = json.optString("tooltips");
        this.isHidden = json.optBoolean("hidden", false);
        this.field = json.optString("field");
        this.populate = json.optBoolean("populate");
        this.populateField = json.optString("populate_field");
        this.removeInProfile = json.optBoolean("remove_in_profile");
        this.viewOnly = json.optBoolean("view_only");
        this.usePriorData = json.optBoolean("use_prior_data");

        // validators is an array of arrays of strings; only the name "required" is acted on here.
        JSONArray jsonValidators = json.optJSONArray("validators");
        if (jsonValidators != null)
            checkValidators(jsonValidators);

        if (!TextUtils.isEmpty(htmlHelper)) {
            // Each video block is replaced by an empty link with class video-link pointing at the
            // URL found in the tag. The whole helper is then wrapped in a page that loads the
            // bundled stylesheet, so it renders in the web view.
            if (htmlHelper.contains("<video")) {
                isRichTextHelper = true;
                try {
                    int startIndex = htmlHelper.indexOf("<video");
                    while (startIndex >= 0) {
                        // Adding 8, the length of "</video>", makes the substring include the
                        // closing tag.
                        int endIndex = htmlHelper.indexOf("</video>", startIndex) + 8;
                        String videoTag = htmlHelper.substring(startIndex, endIndex);
                        String url = Util.extractUrlInText(videoTag);

                        // Replace the video tag with a link to the video
                        String newVideoTag = String.format("<a class='video-link' href='%s'></a>", url);
                        htmlHelper = htmlHelper.replace(videoTag, newVideoTag);

                        // The search restarts from the beginning because replace changed the
                        // string; the loop ends once no video tag remains.
                        startIndex = htmlHelper.indexOf("<video");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                htmlHelper = "<html><head><link rel='stylesheet' href='file:///android_asset/style.css'></head><body><p style='text-align: center;'>" + htmlHelper + "</p></body></html>";
            } else {
                // Without video, the helper counts as rich only when it contains an image tag.
                isRichTextHelper = htmlHelper.contains("<img");
            }

            // A hex color extracted from the helper, if it parses, becomes the plain-text helper
            // color; an unparseable one is ignored and the default is used.
            String hex = Util.extractHexColorInText(htmlHelper);
            if (hex != null) {
                try {
                    textHelperColor = Color.parseColor(hex);
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                }
            }

            if (textHelperColor == 0) {
                textHelperColor = mContext.getResources().getColor(R.color.text_helper);
            }
        }

        // A language entry whose lang matches the user's language, ignoring case, replaces the
        // question text, and for a PageElement also the section; the first match wins.
        JSONArray languageArray = json.optJSONArray("languages");
        if (languageArray != null) {
            for (int i = 0; i < languageArray.length(); i++) {
                JSONObject language = languageArray.optJSONObject(i);
                if (language != null && UserInfo.getLanguage().equalsIgnoreCase(language.optString("lang"))) {
                    question = language.optString("text");
                    if (this instanceof PageElement) {
                        section = language.optString("text");
                    }
                    break;
                }
            }
        }

        //Check roles
        String roles = json.optString("permission_roles");
        if (!isHidden && !TextUtils.isEmpty(roles)) {
            String userRole = procedureManager.getUserRole();
            if (userRole != null) {
                if (roles.contains("!")) {
                    isHidden = roles.equals(String.format("!%s", userRole));
                } else {
                    isHidden = !roles.equals(userRole);
                }
            }
        }

        // Runs after the language override, so hide_title always wins and encapsulateQuestion adds
        // no question row.
        if (json.optBoolean("hide_title")) {
            question = "";
        }
    }

    /**
     * Hook for subclasses to release resources; the base does nothing.
     */
    public void onDestroy() {

    }

    /**
     * Sets required once any inner array contains "required". The inner break only leaves that one
     * array, and nothing here ever clears required.
     */
    protected void checkValidators(JSONArray jsonValidators) {
        for (int i = 0; i < jsonValidators.length(); i++) {
            JSONArray jsonArray = jsonValidators.optJSONArray(i);
            if (jsonArray != null) {
                for (int j = 0; j < jsonArray.length(); j++) {
                    String validator = jsonArray.optString(j);
                    if (validator.equals("required")) {
                        required = true;
                        break;
                    }
                }
            }
        }
    }

    protected Procedure getProcedure() {
        return procedure;
    }

    protected boolean isViewActive() {
        return cachedView != null;
    }

    /**
     * Create a new view for the cachedView cache.
     *
     * @return a custom view of the this element
     */
    protected abstract View createView();

    /**
     * Update the cached cachedView to get the latest settings. This will always be called when
     * getView() is called.
     */
    public abstract void updateView();

    /**
     * Creates the view on the first call and forces it GONE when hidden by either flag, then
     * always runs updateView. It never sets the view back to VISIBLE; only showView does that.
     */
    public View getView() {
        if (cachedView == null)
            cachedView = createView();

        if (!isShow || isHidden)
            cachedView.setVisibility(View.GONE);

        updateView();
        return cachedView;
    }

    /**
     * Same lazy creation as getView, but without the hidden check and without updateView.
     */
    public View getViewWithoutUpdate() {
        if (cachedView == null)
            cachedView = createView();
        return cachedView;
    }

    /**
     * Multi-value elements write parallel answerIds and answers arrays, e.g. three answers give
     * two arrays of three; otherwise the single answer is written as answerId and answer. Returns
     * null when neither exists, so callers must check.
     */
    public JSONObject contentsToJSON() throws JSONException {
        JSONObject jsonElement = new JSONObject();
        jsonElement.put("id", id);

        if (answers != null && answers.length > 0) {
            JSONArray jsonAnswerIds = new JSONArray();
            JSONArray jsonAnswers = new JSONArray();
            for (Answer answer : answers) {
                jsonAnswerIds.put(answer.getId());
                jsonAnswers.put(answer.getAnswer());
            }
            jsonElement.put("answerIds", jsonAnswerIds);
            jsonElement.put("answers", jsonAnswers);
        } else if (answer != null) {
            jsonElement.put("answerId", answer.getId());
            jsonElement.put("answer", answer.getAnswer());
        } else {
            jsonElement = null;
        }
        return jsonElement;
    }

    /**
     * The single answer is always rebuilt, defaulting to id 0 and an empty string when keys are
     * missing. answers has two shapes: without answerIds, each entry is an object with id and
     * text, and entries lacking id stay null; with answerIds, the two arrays are read in parallel
     * by index.
     */
    public void contentsFromJSON(JSONObject jsonObject, int questionnaireId) throws JSONException {
        answer = new Answer(jsonObject.optInt("answerId"), jsonObject.optString("answer"), procedureManager);

        JSONArray jsonAnswerIds = jsonObject.optJSONArray("answerIds");
        JSONArray jsonAnswers = jsonObject.optJSONArray("answers");
        if (jsonAnswers != null) {
            answers = new Answer[jsonAnswers.length()];
            if (jsonAnswerIds == null) {
                for (int i = 0; i < jsonAnswers.length(); i++) {
                    JSONObject jsonAnswer = jsonAnswers.getJSONObject(i);
                    if (jsonAnswer.has("id")) {
                        answers[i] = new Answer(jsonAnswer.getInt("id"), jsonAnswer.optString("text"), procedureManager);
                    }
                }
            } else {
                for (int i = 0; i < jsonAnswers.length(); i++) {
                    int id = jsonAnswerIds.getInt(i);
                    answers[i] = new Answer(id, jsonAnswers.getString(i), procedureManager);
                }
            }
        }
        // Restoring before createView is allowed; the view is refreshed only once it exists.
        if (isViewActive()) {
            updateView();
        }

        // A restored non-empty single answer blocks later prepopulation.
        if (!TextUtils.isEmpty(answer.getAnswer())) {
            isUserInput = true;
        }
    }

    /**
     * Trims the title and applies the shared question size and color.
     */
    private TextView createTextViewTitle(Context context, String title) {
        TextView tvTitle = new TextView(context);
        tvTitle.setText(title.trim());
        setTextSize(tvTitle);
        return tvTitle;
    }

    /**
     * Uses the subclass orientation, which is horizontal unless getLayoutOrientation is
     * overridden.
     */
    public View encapsulateQuestion(View view) {
        return encapsulateQuestion(view, getLayoutOrientation());
    }

    /**
     * Puts a text column (page title, question with optional icon and tooltip trigger, helper) and
     * the given view into a LinearLayout as two weight-1 children out of a weight sum of 2, so
     * side by side they split the width evenly. It also assigns tvQuestion, which validate,
     * setRequired and setValidationMessage later recolor.
     */
    public View encapsulateQuestion(View view, int orientation) {
        LinearLayout llWrap = new LinearLayout(mContext);
        llWrap.setOrientation(orientation);
        llWrap.setGravity(Gravity.CENTER);

        llWrap.setWeightSum(2);

        LinearLayout llTextWrap = new LinearLayout(mContext);
        llTextWrap.setOrientation(LinearLayout.VERTICAL);

        if (page != null && page.trim().length() > 0) {
            llTextWrap.addView(createTextViewTitle(view.getContext(), page));
        }

        if (question != null && question.trim().length() > 0) {
            AppCompatTextView tvIcon = null;
            // Icon format inside the question: {icon-name,text color,shape,background color}
            if (question.contains("{") && question.contains("}")) {
                try {
                    int index = question.indexOf("{");
                    int endIndex = question.indexOf("}", index);
                    String iconJson = question.substring(index, endIndex + 1);
                    String[] iconAttrs = iconJson.split(",");

                    if (iconAttrs.length >= 4) {
                        question = question.replace(iconJson, "").trim();
                        // Dashes become underscores, so arrow-up is looked up as arrow_up_solid.
                        String iconName = (iconAttrs[0].replace("{", "") + "_solid").replaceAll("-", "_");
                        int resId = ContextUtil.getStringIdByName(mContext, iconName);
                        if (resId > 0) {
                            tvIcon = new AppCompatTextView(mContext);
                            tvIcon.setTypeface(FontCache.get(mContext, "fa-solid-900.ttf"));
                            tvIcon.setText(resId);
                            tvIcon.setTextSize(10);
                            tvIcon.setGravity(Gravity.CENTER);

                            int textColor = "white".equalsIgnoreCase(iconAttrs[1]) ? Color.WHITE : Color.BLACK;
                            tvIcon.setTextColor(textColor);

                            // An unparseable color throws, and the catch below then drops the icon
                            // while the token stays removed from the question.
                            int bgColor = Color.parseColor(iconAttrs[3].replace("}", ""));
                            if ("circle".equalsIgnoreCase(iconAttrs[2])) {
                                tvIcon.setBackgroundResource(R.drawable.background_circle);
                                ViewUtils.setBackgroundShape(tvIcon, bgColor);
                            } else {
                                tvIcon.setBackgroundColor(bgColor);
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    tvIcon = null;
                }
            }

            // Uses the question after any icon token was stripped from it.
            tvQuestion = createTextViewTitle(view.getContext(), question);
            tvQuestion.setTypeface(null, Typeface.BOLD);

            if (tvIcon == null) {
                llTextWrap.addView(tvQuestion, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            } else {
                LinearLayout llQuestion = new LinearLayout(mContext);
                llQuestion.setOrientation(LinearLayout.HORIZONTAL);

                int iconDefaultSize = mContext.getResources().getDimensionPixelSize(R.dimen.question_icon_size);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(iconDefaultSize, iconDefaultSize);
                layoutParams.rightMargin = mContext.getResources().getDimensionPixelSize(R.dimen.margin8);
                llQuestion.addView(tvIcon, layoutParams);
                llQuestion.addView(tvQuestion);
                llQuestion.setGravity(Gravity.CENTER_VERTICAL);
                llTextWrap.addView(llQuestion, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }

            // Show the tooltip when the trailing tooltip icon is tapped
            if (!TextUtils.isEmpty(tooltips)) {
                tvQuestion.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_tooltips, 0);
                tvQuestion.setCompoundDrawablePadding(20);
                // Only an ACTION_UP whose X falls within the trailing drawable's width from
                // the view's right edge opens the tooltip. Returning true consumes every touch on
                // the question text.
                tvQuestion.setOnTouchListener((tvQuestion, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        TextView tv = (TextView) tvQuestion;
                        if (event.getX() >= tv.getWidth() - tv.getCompoundDrawables()[2].getBounds().width()) {
                            ContextUtil.showWebviewDialog(tooltips, mContext);
                        }
                    }
                    return true;
                });
            }
        }

        // Rich helpers load into an OfflineWebView from the HTML string. Plain ones go through
        // Html.fromHtml and are trimmed of the surrounding whitespace and newlines the conversion
        // can add.
        if (htmlHelper != null && htmlHelper.trim().length() > 0) {
            if (isRichTextHelper) {
                OfflineWebView offlineWebView = new OfflineWebView(view.getContext());
                offlineWebView.setFullUrl(htmlHelper);
                offlineWebView.loadDataWithBaseURL(null, htmlHelper, "text/html", "utf-8", null);
                offlineWebView.setHorizontalScrollBarEnabled(false);
                llTextWrap.addView(offlineWebView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            } else {
                TextView tvTooltip = new TextView(view.getContext());
                setTextSize(tvTooltip);
                tvTooltip.setTextColor(textHelperColor);

                llTextWrap.addView(tvTooltip);
                CharSequence text = Html.fromHtml(htmlHelper);
                text = trim(text, 0, text.length());
                tvTooltip.setText(text);
            }
        }

        llWrap.addView(llTextWrap, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.f));

        LinearLayout.LayoutParams lpLeftAndRight = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1.f);

        // The 10dp gap goes above the view when stacked and before it when side by side.
        if (llWrap.getOrientation() == LinearLayout.VERTICAL) {
            lpLeftAndRight.topMargin = (int) ViewUtils.convertDpToPixel(10, mContext);
        } else {
            lpLeftAndRight.setMarginStart((int) ViewUtils.convertDpToPixel(10, mContext));
        }
        llWrap.addView(view, lpLeftAndRight);
        llWrap.setPaddingRelative(0, 20, 20, 20);
        return llWrap;
    }

    /**
     * Narrows [begin, end) past whitespace on both ends; for example "\n hi \n" with 0 and 6 moves
     * begin to 2 and end to 4 and gives "hi". Any exception, such as an out-of-range index,
     * returns the input unchanged.
     */
    public static CharSequence trim(CharSequence s, int begin, int end) {
        try {
            char c = 0;
            while (begin < end && ((c = s.charAt(begin)) == ' ' || c == '\n' || Character.isWhitespace(c))) {
                begin++;
            }

            while (end > begin && ((c = s.charAt(end - 1)) == ' ' || c == '\n' || Character.isWhitespace(c))) {
                end--;
            }
            s = s.subSequence(begin, end);
        } catch (Exception ex) {

        }
        return s;
    }

    /**
     * The dimension resource is already converted to pixels, so the size is set in raw pixels to
     * avoid scaling it twice.
     */
    protected void setTextSize(TextView textView) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getContext().getResources().getDimension(R.dimen.question_text_size));
        textView.setTextColor(textView.getResources().getColor(R.color.procedure_text_color));
    }

    /**
     * Subclasses override this to stack the question above their view.
     */
    protected int getLayoutOrientation() {
        return LinearLayout.HORIZONTAL;
    }

    public boolean isInputQuestion() {
        return false;
    }

    public void setCachedView(View cachedView) {
        this.cachedView = cachedView;
    }

    /**
     * Ignored once user input was restored or when there is no single answer. The text "null", in
     * any case, is stored as "<null>".
     */
    public void populateAnswer(String answerText) {
        if (!isUserInput && answer != null) {
            if ("null".equalsIgnoreCase(answerText)) {
                answerText = "<null>";
            }
            answer.setAnswer(answerText, false);
            if (isViewActive()) {
                updateView();
            }
        }
    }

    /**
     * Fills only an empty single answer, and only from a JSON string primitive; numbers, objects
     * and JSON null are rejected. Returns whether the answer was filled.
     */
    public boolean populatePriorAnswer(JsonElement jsonElement) {
        if (!isUserInput && answer != null && TextUtils.isEmpty(answer.getAnswer()) && jsonElement.isJsonPrimitive() && jsonElement.getAsJsonPrimitive().isString()) {
            answer.setAnswer(jsonElement.getAsString(), false);
            if (isViewActive()) {
                updateView();
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the multi-value array when non-empty, otherwise the single answer in a one-element
     * array, otherwise an empty array.
     */
    public Answer[] getAnswers() {
        if (answers != null && answers.length > 0) {
            return answers;
        }
        return answer != null ? new Answer[]{answer} : new Answer[]{};
    }

    public boolean isMultiple() {
        return answers != null && answers.length > 0;
    }

    /**
     * Subclasses that carry files return them; the base returns null, and putBundledResources then
     * adds nothing.
     */
    public BundledResource[] getBundledResources() {
        return null;
    }

    public void putBundledResources(List<BundledResource> bundledResources) {
        BundledResource[] bundledResourceArray = getBundledResources();
        if (bundledResourceArray != null) {
            for (BundledResource resource : bundledResourceArray) {
                bundledResources.add(resource);
            }
        }
    }

    /**
     * Checks only the single answer's text; multi-value answers are not consulted.
     */
    public boolean isAnswered() {
        return answer.getAnswer().length() > 0;
    }

    public boolean isRequired() {
        return required;
    }

    /**
     * Acts only on a real change, and turning required off restores the normal question color. It
     * recolors tvQuestion, so the view must already have been built.
     */
    public void setRequired(boolean required) {
        if (this.required != required) {
            this.required = required;
            if (!required) {
                tvQuestion.setTextColor(mContext.getResources().getColor(R.color.procedure_text_color));
            }
        }
    }

    /**
     * An empty message restores the normal color of tvQuestion, which must already exist.
     */
    public void setValidationMessage(String validationMessage) {
        this.validationMessage = validationMessage;

        if (validationMessage.isEmpty()) {
            tvQuestion.setTextColor(mContext.getResources().getColor(R.color.procedure_text_color));
        }
    }

    /**
     * Validate the answers.
     *
     * @return true if validation passes, false otherwise
     */
    public boolean validate() {
        if (isRequired() && tvQuestion != null) {
            if (validationMessage != null && !validationMessage.isEmpty()) {
                tvQuestion.setTextColor(mContext.getResources().getColor(R.color.red));
                return false;
            }

            if (!isAnswered()) {
                tvQuestion.setTextColor(mContext.getResources().getColor(R.color.red));
            } else {
                tvQuestion.setTextColor(mContext.getResources().getColor(R.color.procedure_text_color));
            }
            return isAnswered();
        }
        return true;
    }

    /**
     * Passes back the element whose content finished loading.
     */
    public interface OnLoadContentListener {
        void onLoadContentDone(ProcedureElement element);
    }

    /**
     * Pairs a source Uri with the name it is bundled under; these are gathered through
     * putBundledResources.
     */
    public static class BundledResource {
        public String bundledName;
        public Uri source;

        public BundledResource(Uri source, String bundledName) {
            this.source = source;
            this.bundledName = bundledName;
        }
    }

    /**
     * Prefers the custom validation message over the generic required-answer string.
     */
    public String getErrorMessage() {
        if (!validationMessage.isEmpty()) {
            return validationMessage;
        }
        return ClickApplication.getInstance().getString(R.string.require_answer);
    }

    public String getQuestion() {
        return question;
    }

    public String getType() {
        return type;
    }

    public Answer getAnswer() {
        return answer;
    }

    /**
     * Empties the single answer and sets its id to -1, and replaces a non-null answers array with
     * an empty one, so isMultiple becomes false.
     */
    public void clearAnswers() {
        if (answer != null) {
            answer.setAnswer("", false);
            answer.setId(-1);
        }
        if (answers != null) {
            answers = new Answer[0];
        }
    }

    public String getSection() {
        return section;
    }

    /**
     * Multiple answers are joined with a comma and a space, e.g. "A, B, C"; otherwise the single
     * answer text is returned.
     */
    public String getReviewAnswer() {
        String text;
        if (isMultiple()) {
            Answer[] answers = getAnswers();
            text = "";
            for (int i = 0; i < answers.length; i++) {
                Answer answer = answers[i];
                text += answer.getAnswer();
                if (i < answers.length - 1) {
                    text += ", ";
                }
            }
        } else {
            text = getAnswer().getAnswer();
        }
        return text;
    }

    public boolean isHidden() {
        return isHidden || !isShow;
    }

    public Bitmap getCoverPhoto(Activity activity) {
        return null;
    }

    /**
     * Formats "question: answer", or "question answer" when the question already ends with a
     * colon, and bolds the question part. For example, "Age:" with 42 gives "Age: 42" with "Age:"
     * in bold.
     */
    public View buildAnswerView() {
        TextView textview = new TextView(mContext);
        setTextSize(textview);
        textview.setPadding(0, 10, 0, 10);
        String text = question != null && question.endsWith(":") ? String.format("%s %s", question, getReviewAnswer()) : String.format("%s: %s", question, getReviewAnswer());
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);

        if (!TextUtils.isEmpty(question)) {
            spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, question.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textview.setText(spannableStringBuilder);
        return textview;
    }

    public void requestFocus() {
        if (cachedView != null) {
            cachedView.requestFocus();
        }
    }

    protected Button createButton(int text) {
        Button btnAction = new Button(mContext);
        btnAction.setTextColor(mContext.getResources().getColor(R.color.white));
        btnAction.setBackgroundColor(ResourceUtil.getPrimaryColor());
        btnAction.setAllCaps(true);
        btnAction.setMinWidth(mContext.getResources().getDimensionPixelOffset(R.dimen.edit_text_min_width));
        btnAction.setText(text);
        return btnAction;
    }

    /**
     * Works only when the context is an Activity with a focused view.
     */
    protected void clearFocus() {
        if (mContext instanceof Activity) {
            View view = ((Activity) mContext).getCurrentFocus();
            if (view != null) {
                view.clearFocus();
            }
        }
    }

    /**
     * Notifies the listener only while it is still referenced.
     */
    protected void onAnswerChanged() {
        if (onAnswerListener != null && onAnswerListener.get() != null) {
            onAnswerListener.get().onAnswered();
        }
    }

    public void setOnAnswerListener(OnAnswerListener listener) {
        this.onAnswerListener = new WeakReference<>(listener);
    }

    /**
     * Stores the flag at once, so isHidden() changes immediately, but the view change is posted
     * 200 ms later; rapid calls bump updateId so only the last one applies.
     */
    public void show(boolean isShow) {
        this.isShow = isShow;

        if (cachedView != null) {
            updateId++;
            cachedView.postDelayed(() -> showView(updateId), 200);
        }
    }

    /**
     * Skips stale posts and a released view. Padding of 24 by 20 is set together with VISIBLE and
     * cleared together with GONE.
     */
    private void showView(int postedUpdateId) {
        if (cachedView == null || updateId != postedUpdateId) return;

        if (isShow && cachedView.getVisibility() != View.VISIBLE) {
            cachedView.setVisibility(View.VISIBLE);
            cachedView.setPadding(24, 20, 24, 20);
        } else if (!isShow && cachedView.getVisibility() != View.GONE) {
            cachedView.setVisibility(View.GONE);
            cachedView.setPadding(0, 0, 0, 0);
        }
    }

    public interface OnAnswerListener {
        void onAnswered();
    }
}
