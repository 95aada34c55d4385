/*
 * Shows one tab of a questionnaire inside a QuestionnaireFragment parent. It reads its name,
 * position and button flags from the arguments, asks the parent for that tab's ordered pages and
 * adds each eligible element's view to a vertical layout. validate() walks the pages in map order,
 * and an unfinished countdown blocks first. Prev and next clicks call the parent's onNavClick with
 * position minus one or plus one. Upload, draft and discard clicks are passed to the parent's
 * onClick. The bottom bar shows either prev/next navigation or the done buttons. A failed check
 * shows an inline text error or a dialog, then scrolls to the element.
 */
package com.ralbelor.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.ralbelor.R;
import com.ralbelor.fragment.questionnaire.QuestionnaireFragment;
import com.ralbelor.procedure.CountDownElement;
import com.ralbelor.procedure.ITextEntryElement;
import com.ralbelor.procedure.InputElement;
import com.ralbelor.procedure.PageElement;
import com.ralbelor.procedure.ProcedureElement;
import com.ralbelor.procedure.ProcedurePage;

import java.util.LinkedHashMap;
import java.util.Map;

public class QuestionnaireTabFragment extends BaseFragment implements View.OnClickListener, ProcedureElement.OnAnswerListener {

    protected final static String QUESTIONNAIRE_TAB_KEY = "questionnaire_tab_key";
    protected final static String QUESTIONNAIRE_TAB_POSITION = "questionnaire_tab_position";
    protected final static String QUESTIONNAIRE_TAB_SHOW_NAVIGATION = "questionnaire_tab_show_navigation";
    protected static final String QUESTIONNAIRE_TAB_IS_HIDE_SUBMIT_BUTTON = "QUESTIONNAIRE_TAB_IS_HIDE_SUBMIT_BUTTON";
    protected static final String QUESTIONNAIRE_TAB_IS_HIDE_BOTTOM_BUTTONS = "QUESTIONNAIRE_TAB_IS_HIDE_BOTTOM_BUTTONS";
    private Activity mActivity;
    /**
     * Insertion order sets both the display order and the validation order. It stays empty if
     * there is no QuestionnaireFragment parent, and it is null if the parent returns null.
     */
    private LinkedHashMap<Integer, ProcedurePage> mQuestionnaires = new LinkedHashMap<>();
    private ScrollView mScrollView;
    private int mPosition;
    private LinearLayout mLinearLayout;
    private boolean isHideSubmitButton;
    private boolean mShowNavigation;
    /**
     * Holds the first countdown element found among the pages, or null if there is none.
     */
    protected CountDownElement countDownElement = null;

    public static QuestionnaireTabFragment newInstance(String name, int position, boolean showNavigation,
                                                       boolean isHideSubmitButton, boolean isHideBottomButtons) {
        QuestionnaireTabFragment fragment = new QuestionnaireTabFragment();
        Bundle bundle = new Bundle();
        bundle.putString(QUESTIONNAIRE_TAB_KEY, name);
        bundle.putInt(QUESTIONNAIRE_TAB_POSITION, position);
        bundle.putBoolean(QUESTIONNAIRE_TAB_SHOW_NAVIGATION, showNavigation);
        bundle.putBoolean(QUESTIONNAIRE_TAB_IS_HIDE_SUBMIT_BUTTON, isHideSubmitButton);
        bundle.putBoolean(QUESTIONNAIRE_TAB_IS_HIDE_BOTTOM_BUTTONS, isHideBottomButtons);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Keeps the Activity for building the error dialog and its button text.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    /**
     * The flags must be read before setupControlButton and updateBottomView run, because both read
     * them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        String name = bundle.getString(QUESTIONNAIRE_TAB_KEY);
        mPosition = bundle.getInt(QUESTIONNAIRE_TAB_POSITION);
        mShowNavigation = bundle.getBoolean(QUESTIONNAIRE_TAB_SHOW_NAVIGATION);
        isHideSubmitButton = bundle.getBoolean(QUESTIONNAIRE_TAB_IS_HIDE_SUBMIT_BUTTON);
        if (getParentFragment() instanceof QuestionnaireFragment) {
            mQuestionnaires = ((QuestionnaireFragment) getParentFragment()).getCurrentQuestionnaireTab(name);
        }
        View view = inflater.inflate(getLayoutId(), container, false);
        mScrollView = view.findViewById(R.id.questionnaire_scroll_view);
        mLinearLayout = view.findViewById(R.id.questionnaire_tab_layout);
        // If the flag is missing, the bottom buttons stay visible.
        boolean isHideBottomButtons = bundle.getBoolean(QUESTIONNAIRE_TAB_IS_HIDE_BOTTOM_BUTTONS, false);
        if (isHideBottomButtons) {
            View layoutBtn = view.findViewById(R.id.bottom_layout);
            if (layoutBtn != null) layoutBtn.setVisibility(View.GONE);
        }
        setupControlButton(view);
        // Position 0 counts as the first tab. When navigation is off, the done buttons are shown
        // instead of prev/next.
        updateBottomView(view, mPosition == 0, !mShowNavigation);
        // With a null page map, no question views are added and countDownElement stays null.
        if (mQuestionnaires != null) {
            initQuestionViews();
            findCountDownElement();
        }
        // Returning false lets the touch carry on to the children after the keyboard is hidden.
        mLinearLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(v);
                return false;
            }
        });
        return view;
    }

    /**
     * Discard, draft and prev always get this as their listener. Upload gets it only when visible,
     * so a hidden upload button has no handler. The return value is the done layout.
     */
    protected View setupControlButton(View layoutRoot) {
        View doneLayout = layoutRoot.findViewById(R.id.questionnaire_tab_done);
        layoutRoot.findViewById(R.id.procedure_done_discard).setOnClickListener(this);
        layoutRoot.findViewById(R.id.procedure_done_draft).setOnClickListener(this);
        layoutRoot.findViewById(R.id.procedure_done_prev).setOnClickListener(this);
        if (isHideSubmitButton) {
            layoutRoot.findViewById(R.id.procedure_done_upload).setVisibility(View.GONE);
        } else {
            layoutRoot.findViewById(R.id.procedure_done_upload).setVisibility(View.VISIBLE);
            layoutRoot.findViewById(R.id.procedure_done_upload).setOnClickListener(this);
        }
        return doneLayout;
    }

    /**
     * Subclasses can override this to inflate a different layout, which still needs the same view
     * ids.
     */
    protected int getLayoutId() {
        return R.layout.fragment_questionnaire_tab;
    }

    /**
     * Returns the first element that blocks moving on, or null. An unfinished countdown wins even
     * if every answer is valid. Hidden elements are skipped. For example, with page 1 hidden and
     * invalid and page 2 visible and invalid, page 2's element is returned. Unlike
     * initQuestionViews, this loop does not skip PageElement or removeInProfile pages.
     */
    public ProcedureElement validate() {
        if (mQuestionnaires == null) return null;
        if (countDownElement != null && !countDownElement.isCountDownFinished()) {
            return countDownElement;
        }
        for (final Map.Entry<Integer, ProcedurePage> entry : mQuestionnaires.entrySet()) {
            ProcedurePage page = entry.getValue();
            if (!page.element.isHidden() && !page.element.validate()) {
                return page.element;
            }
        }
        return null;
    }

    /**
     * Matches the type "countdown" regardless of case and stops at the first match, so any later
     * countdown elements are ignored.
     */
    private void findCountDownElement() {
        if (mQuestionnaires == null) {
            return;
        }
        for (final Map.Entry<Integer, ProcedurePage> entry : mQuestionnaires.entrySet()) {
            ProcedurePage page = entry.getValue();
            if (page.element.getType().equalsIgnoreCase("countdown")) {
                countDownElement = (CountDownElement) page.element;
                return;
            }
        }
    }

    /**
     * If no countdown was found, this returns false and startCountDown and cancelCountDown do
     * nothing.
     */
    public boolean isHaveCountDownQuestion() {
        return countDownElement != null;
    }

    public void startCountDown() {
        if (countDownElement != null)
            countDownElement.startCounter();
    }

    public void cancelCountDown() {
        if (countDownElement != null)
            countDownElement.cancelCounter();
    }

    /**
     * Skips PageElement and removeInProfile pages. Each view is detached from its old parent
     * first, because Android throws if a View with a parent is added to another ViewGroup.
     */
    private void initQuestionViews() {
        ProcedureElement lastElement = null;
        for (final Map.Entry<Integer, ProcedurePage> entry : mQuestionnaires.entrySet()) {
            ProcedurePage page = entry.getValue();
            if (page.element instanceof PageElement) {
            } else if (page.element.removeInProfile) {
            } else {
                View view = page.getView();
                ViewGroup parent = (ViewGroup) view.getParent();
                if (parent != null) {
                    parent.removeView(view);
                }
                // The last single-line input before a non-input element gets the "done" IME action
                if (!(page.element instanceof InputElement) && lastElement instanceof InputElement) {
                    InputElement inputElement = (InputElement) lastElement;
                    if (!inputElement.isMultipleLine()) inputElement.setDoneImeOption();
                }
                lastElement = page.element;
                if (!page.element.isHidden()) {
                    // Padding is given only to visible elements, so hidden ones take up no extra
                    // space.
                    view.setPadding(24, 20, 24, 20);
                }
                mLinearLayout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                page.element.setOnAnswerListener(this);
            }
        }
    }

    /**
     * Next always runs validation. Prev never does.
     */
    @Override
    public void onClick(View view) {
        final int id = view.getId();
        switch (id) {
            case R.id.procedure_done_prev:
            case R.id.procedure_runner_prev:
                if (getParentFragment() instanceof QuestionnaireFragment) {
                    ((QuestionnaireFragment) getParentFragment()).onNavClick(mPosition - 1);
                }
                break;
            case R.id.procedure_runner_next:
                onNextClick(true);
                break;
            case R.id.procedure_done_upload:
            case R.id.procedure_done_draft:
            case R.id.procedure_done_discard:
                if (getParentFragment() instanceof QuestionnaireFragment) {
                    ((QuestionnaireFragment) getParentFragment()).onClick(view);
                }
                break;
        }
    }

    /**
     * Returns false only when validation finds a blocking element. The isValidate flag set to
     * false skips the check, and from position 2 the parent gets onNavClick(3).
     */
    public boolean onNextClick(final boolean isValidate) {
        ProcedureElement result = isValidate ? validate() : null;
        if (result == null) {
            if (getParentFragment() instanceof QuestionnaireFragment) {
                ((QuestionnaireFragment) getParentFragment()).onNavClick(mPosition + 1);
            }
        } else {
            showNotifyRequiredAnswer(result);
            return false;
        }
        return true;
    }

    /**
     * A countdown gets no message. A text entry with a range error shows it on its EditText. Any
     * other failure, including a text entry with no range error, shows a dialog with the element's
     * error message.
     */
    public void showNotifyRequiredAnswer(final ProcedureElement procedureElement) {
        if (procedureElement instanceof CountDownElement) {
            return;
        } else if (procedureElement instanceof ITextEntryElement) {
            ITextEntryElement element = (ITextEntryElement) procedureElement;
            String errorRange = element.validateRange();
            if (errorRange != null) {
                final View view = procedureElement.getView();
                element.getEditText().setError(errorRange);
                // The scroll is posted to the Handler and runs on a later pass of the message
                // loop, where getTop() is read.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        int top = view.getTop();
                        mScrollView.smoothScrollTo(0, top);
                    }
                });
                return;
            }
        }
        new AlertDialog.Builder(mActivity)
                .setPositiveButton(mActivity.getString(R.string.ok), (dialog, which) -> {
                    final View view = procedureElement.getView();
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            int top = view.getTop();
                            mScrollView.smoothScrollTo(0, top);
                        }
                    });
                })
                .setMessage(procedureElement.getErrorMessage())
                .create().show();
    }

    @Override
    public void onAnswered() {
    }

    /**
     * A null root falls back to getView(), and the method returns if that is also null. In done
     * mode, prev is hidden only on the first tab. In navigation mode, next always gets a listener,
     * and prev is hidden on the first tab and gets a listener otherwise.
     */
    public void updateBottomView(View layoutRoot, boolean isFirstQuestion, boolean isDoneView) {
        if (layoutRoot == null) {
            layoutRoot = getView();
        }
        if (layoutRoot == null) return;
        View doneLayout = layoutRoot.findViewById(R.id.questionnaire_tab_done);
        View navLayout = layoutRoot.findViewById(R.id.questionnaire_tab_nav);
        if (isDoneView) {
            doneLayout.setVisibility(View.VISIBLE);
            navLayout.setVisibility(View.GONE);
            if (isFirstQuestion) {
                doneLayout.findViewById(R.id.procedure_done_prev).setVisibility(View.GONE);
            }
        } else {
            if (isFirstQuestion) {
                doneLayout.setVisibility(View.GONE);
                navLayout.setVisibility(View.VISIBLE);
                layoutRoot.findViewById(R.id.procedure_runner_next).setOnClickListener(this);
                navLayout.findViewById(R.id.procedure_runner_prev).setVisibility(View.GONE);
            } else {
                doneLayout.setVisibility(View.GONE);
                navLayout.setVisibility(View.VISIBLE);
                layoutRoot.findViewById(R.id.procedure_runner_next).setOnClickListener(this);
                layoutRoot.findViewById(R.id.procedure_runner_prev).setOnClickListener(this);
            }
        }
    }
}
