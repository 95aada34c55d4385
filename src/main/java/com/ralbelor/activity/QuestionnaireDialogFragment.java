/*
 * Shows a prepared set of procedure pages as one scrolling form inside a dialog, with pages
 * grouped under section headers and a Done button, plus a Cancel button when a page is more than
 * plain text. setSubQuestions must be called before the dialog is created. onCreateDialog then
 * builds a Procedure in initData, and initView walks its pages in order, records each one by visit
 * order and by section, and adds their views to the container. dismiss keeps the dialog open while
 * any visible element fails validation, unless the user cancelled. Activity results go back to the
 * element that started the activity, and image-review results start AttachImageTask.
 */
package com.ralbelor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.ralbelor.R;
import com.ralbelor.db.model.Image;
import com.ralbelor.db.model.ProcedureModel;
import com.ralbelor.fragment.questionnaire.BaseQuestionnaireFragment;
import com.ralbelor.model.Procedure;
import com.ralbelor.procedure.ITextEntryElement;
import com.ralbelor.procedure.PictureElement;
import com.ralbelor.procedure.ProcedureElement;
import com.ralbelor.procedure.ProcedurePage;
import com.ralbelor.procedure.ProcedureParseException;
import com.ralbelor.procedure.TextElement;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.util.IOUtil;
import com.ralbelor.util.ResourceUtil;
import com.cogini.AsyncActivity;
import com.cogini.DetachableProgressTask;
import com.cogini.OnActivityResultListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class QuestionnaireDialogFragment extends DialogFragment {
    private static final String TAG = QuestionnaireDialogFragment.class.getSimpleName();

    /**
     * Pages keyed by visit order, starting at 0. initView reads key count - 1 to find the page
     * visited last, which it uses to find the next one.
     */
    private Map<Integer, ProcedurePage> mQuestionnaireTags = new LinkedHashMap<Integer, ProcedurePage>();
    /**
     * Section name mapped to that section's pages, each keyed by visit order. Because the map is a
     * LinkedHashMap, sections are drawn in the order they were first seen.
     */
    private Map<String, Map<Integer, ProcedurePage>> mQuestionnaireViews = new LinkedHashMap<String, Map<Integer, ProcedurePage>>();
    private LinearLayout linearLayout;
    private View mView;
    /**
     * Pages to show. While this is null, onCreateDialog builds an empty dialog and mProcedure
     * stays null.
     */
    private ProcedurePage[] subQuestions;
    /**
     * Sentinel page ids: initView's walk starts at PAGE_ID_ENTRY and stops as soon as
     * mCurrentPageId equals PAGE_SUBMISSION.
     */
    private static final int PAGE_SUBMISSION = 100000000;
    private static final int PAGE_ID_ENTRY = 100000001;
    private int mCurrentPageId = PAGE_ID_ENTRY;
    /**
     * Number of pages visited so far, which is also the key the next visited page gets in both
     * maps.
     */
    private int count;
    /**
     * Scan flag shared by the two nextPage overloads. It is reset before every scan.
     */
    private boolean useNext;
    /**
     * Maps a request code to the id of the element that launched the activity.
     * startActivityForResult fills it and onActivityResult reads it.
     */
    private HashMap<Integer,Integer> mPendingActivityResults = new HashMap<>();
    private ScrollView scrollView;
    public Button btnDone;
    /**
     * Set by the Cancel button or by onCancel, so that dismiss closes the dialog without
     * validating.
     */
    private boolean isCancel;
    private Procedure mProcedure;
    private long mQuestionnaireId;
    public static final String ANSWER_ID = "answer_id";
    public static final String QUESTION_ID = "question_id";
    public static final String QUESTIONNAIRE_ID = "questionnaire_id";
    public static final String QUESTION_INTENT_KEY = "questionId";

    private OnQuestionnaireDialogListener listener;


    /**
     * Puts the ids into the fragment arguments. onCreateDialog reads QUESTIONNAIRE_ID back and
     * uses -1 when it is absent.
     */
    public static QuestionnaireDialogFragment newInstance(long questionnaireId, int questionId) {
        QuestionnaireDialogFragment fragment = new QuestionnaireDialogFragment();
        Bundle args = new Bundle();
        args.putLong(QUESTIONNAIRE_ID, questionnaireId);
        args.putInt(QUESTION_ID, questionId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_fragment_questionnaire, null);
        Dialog dialog = new Dialog(getActivity()) {
            @Override
            public void onBackPressed() {
                QuestionnaireDialogFragment.this.dismiss();
            }
        };
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(mView);
        // The window background is made transparent so the inflated layout supplies what is seen,
        // and its width is stretched to fill the screen.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(layoutParams);
        // Content is built only when subQuestions was set. If parsing fails, mProcedure stays null
        // and no views are added.
        if (null != subQuestions) {
            mQuestionnaireId = getArguments().getLong(QUESTIONNAIRE_ID, -1L);
            initData();
            if (mProcedure != null) initView();
        }
        return dialog;
    }


    /**
     * Reads title, author and group from the stored procedure model. When no row matches, it uses
     * empty strings and group 0. The parent fragment must be a BaseQuestionnaireFragment or the
     * cast throws. On a parse error it logs, shows a toast and calls dismiss. No pages are
     * registered at that point, so validate returns null and the dialog closes.
     */
    protected void initData() {

        try {
            String questionnaireName = "";
            String questionnaireAuthor = "";
            int procedureGroupId = 0;

            ProcedureModel procedureModel = ProcedureModel.getById((int) mQuestionnaireId);
            if (procedureModel != null) {
                questionnaireName = procedureModel.title;
                questionnaireAuthor = procedureModel.author;
                procedureGroupId = procedureModel.groupId;
            }

            mProcedure = new Procedure((BaseQuestionnaireFragment) getParentFragment(),
                    (int) mQuestionnaireId,
                    questionnaireName,
                    questionnaireAuthor,
                    procedureGroupId,
                    subQuestions);
        } catch (ProcedureParseException ex) {
            FirebaseCrashlytics.getInstance().log("Unable to re-parse procedures.");
            String errMsg = "Error in procedure parsing: " + ex.toString();
            Toast.makeText(getActivity(), errMsg, Toast.LENGTH_LONG).show();
            dismiss();
        }
    }

    /**
     * Unless cancelled, this finds the first visible element that fails. A text entry with a range
     * error gets the error on its field and is scrolled into view. Any other failure shows an
     * alert with the element's message, and tapping OK scrolls to it. In both cases the dialog
     * stays open.
     */
    @Override
    public void dismiss() {
        if (isCancel) {
            super.dismiss();
            return;
        }
        ProcedureElement problemElement = validate();
        if (problemElement != null) {

            if (problemElement instanceof ITextEntryElement) {
                ITextEntryElement textEntryElement = (ITextEntryElement) problemElement;

                String rangeError = textEntryElement.validateRange();

                if (rangeError != null) {
                    final View view = problemElement.getView();
                    textEntryElement.getEditText().setError(rangeError);

                    // The scroll is posted to run later on the main thread, using the top of the
                    // element view's parent as the target offset.
                    new Handler().post(new Runnable() {
                        public void run() {
                            int offset = ((View) view.getParent()).getTop();
                            scrollView.smoothScrollTo(0, offset);
                        }
                    });

                    return;
                }
            }

            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setPositiveButton(R.string.ok, (dialogInterface, i) -> new Handler().post(new Runnable() {
                        public void run() {
                            int offset = ((View) view.getParent()).getTop();
                            scrollView.smoothScrollTo(0, offset);
                        }

                        // The anonymous Runnable captures the element view in this field when it
                        // is created, which happens when OK is tapped.
                        final View view = problemElement.getView();
                    })).setMessage(problemElement.getErrorMessage()).create();
            dialog.show();

        } else {
            super.dismiss();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Marks the dialog as cancelled so that a later dismiss skips validation, then tells the
        // listener.
        isCancel = true;
        if (listener != null) listener.onCancel();
    }

    /**
     * Goes through sections in drawing order and through pages in visit order, skipping hidden
     * elements. It returns the first element that fails, or null when all pass or nothing was
     * registered.
     */
    private ProcedureElement validate() {

        for (Map<Integer, ProcedurePage> questionnaireView : mQuestionnaireViews.values()) {
            for (Map.Entry<Integer, ProcedurePage> entry : questionnaireView.entrySet()) {
                ProcedurePage pageViewPair = entry.getValue();

                if (pageViewPair.element.isHidden())
                    continue;

                if (!pageViewPair.element.validate()) {
                    return pageViewPair.element;
                }
            }
        }
        return null;
    }


    /**
     * First walks the pages: it starts at the procedure's first id, and each later page is the one
     * after the previous page in mProcedure.pages. For pages [A,B,C], count runs 0→A, 1→B, 2→C,
     * and then nextPage(C) returns null, which ends the walk. With no pages, get(-1) is null,
     * nextPage finds nothing and the walk ends at once. The second phase draws the pages section
     * by section and then adds the buttons.
     */
    private View initView() {
        mCurrentPageId = PAGE_ID_ENTRY;
        scrollView = mView.findViewById(R.id.questionnaire_scroll_view);
        linearLayout = mView
                .findViewById(R.id.questionnaire_container);
        linearLayout.removeAllViews();

        ProcedurePage page;
        View v = null;
        while (mCurrentPageId != PAGE_SUBMISSION) {
            if (mCurrentPageId == PAGE_ID_ENTRY && mProcedure.getPageCount() > 0) {
                mCurrentPageId = mProcedure.getFirstId();
                page = mProcedure.getPage(mCurrentPageId);

                initializeViews(page);

            } else {
                // Loop through the remaining pages
                page = nextPage(mQuestionnaireTags.get(count - 1));
                if (page != null) {
                    mCurrentPageId = page.element.id;
                    initializeViews(page);
                } else {
                    mCurrentPageId = PAGE_SUBMISSION;
                    continue;
                }
            }
            count++;
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Cancel is offered only if at least one drawn element is not a TextElement.
        boolean canCancel = false;
        for (Map.Entry<String, Map<Integer, ProcedurePage>> questionnaireView : mQuestionnaireViews.entrySet()) {
            int index = 0;

            // Pages with an empty section name are drawn without a header.
            if (!questionnaireView.getKey().isEmpty()) {
                View sectionView = inflater.inflate(R.layout.procedure_runner_section, null);
                TextView section_name = sectionView.findViewById(R.id.procedure_section_field);
                section_name.setText(questionnaireView.getKey());
                linearLayout.addView(sectionView);
            }

            for (Map.Entry<Integer, ProcedurePage> view : questionnaireView.getValue().entrySet()) {
                ProcedurePage pageViewPair = view.getValue();

                // Elements with removeInProfile set are not drawn but stay in mQuestionnaireViews,
                // so validate still checks them unless they are hidden.
                if (pageViewPair.element.removeInProfile)
                    continue;

                if (!(pageViewPair.element instanceof TextElement)) {
                    canCancel = true;
                }

                pageViewPair.element.dialogFragment = this;
                // The second argument is true for every page except the last in its section.
                v = wrapViewWithInterface(pageViewPair, index < questionnaireView.getValue().size() - 1);

                linearLayout.addView(v, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                index++;
            }
        }

        initBottomViews(linearLayout, canCancel);

        // Any touch hides the keyboard. Returning false lets the ScrollView still scroll.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                ActivityUtil.dismissVirtualKeyboard(view);
                return false;
            }
        });
        return scrollView;
    }

    /**
     * Adds a horizontal row, centred below the form, holding an optional Cancel button with an end
     * margin followed by Done.
     */
    public void initBottomViews(LinearLayout container, boolean canCancel) {

        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        if (canCancel) {
            Button btnCancel = createButton(R.string.cancel);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMarginEnd(getResources().getDimensionPixelOffset(R.dimen.view_vertical_margin_medium));
            linearLayout.addView(btnCancel, layoutParams);

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityUtil.dismissVirtualKeyboard(view);
                    // isCancel must be set before dismiss so the dialog closes even when input is
                    // invalid.
                    isCancel = true;
                    dismiss();
                    if (listener != null) {
                        listener.onCancel();
                    }
                }
            });
        }

        btnDone = createButton(R.string.done);
        linearLayout.addView(btnDone);

        LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        rowLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        rowLayoutParams.topMargin = getResources().getDimensionPixelOffset(R.dimen.view_vertical_padding_medium);
        container.addView(linearLayout, rowLayoutParams);

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityUtil.dismissVirtualKeyboard(view);
                // A failing element keeps the dialog open, and the questionnaire is not done.
                boolean valid = validate() == null;
                // When a field is invalid, dismiss runs validate again, shows the error and leaves
                // the dialog open.
                dismiss();
                if (listener != null && valid) listener.onDone();
            }
        });
    }

    /**
     * Builds a caps button with white text on the app's primary colour and a minimum width.
     */
    protected Button createButton(int textID) {
        Button button = new Button(getActivity());
        button.setTextColor(getResources().getColor(R.color.white));
        button.setBackgroundColor(ResourceUtil.getPrimaryColor());
        button.setAllCaps(true);
        button.setMinWidth(getResources().getDimensionPixelOffset(R.dimen.edit_text_min_width));
        button.setText(textID);
        return button;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mProcedure is null when subQuestions was never set or parsing failed.
        if (null != mProcedure) {
            mProcedure.destroy();
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        int elId = intent.getIntExtra(QUESTION_INTENT_KEY, -1);

        if (elId != -1) {
            mPendingActivityResults.put(requestCode, elId);
            intent.removeExtra(QUESTION_INTENT_KEY);
        }
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // First figure out if the element handles this event
        try {
            int elId = mPendingActivityResults.get(requestCode);
            ProcedurePage page = mProcedure.getPage(elId);

            OnActivityResultListener listener = (OnActivityResultListener) page.element;
            if (listener.onActivityResult(getActivity(), requestCode, resultCode, data)) {
                return;
            }
        } catch (Exception ex) {
            // ignore
        }

        // If this is a resource picker, the page doesn't know how to handle
        // it, but the dialog knows how to handle it.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case PictureElement.IMAGE_REVIEW:
                Uri imageUri = data.getParcelableExtra("EXTRA_BITMAP");
                int imageId = data.getIntExtra("EXTRA_ID", -1);
                String tag = data.getStringExtra("EXTRA_TAG");
                // Both the image URI and EXTRA_ID are needed. EXTRA_ID becomes the task's element
                // id.
                if (imageUri != null && imageId != -1) {
                    AttachImageTask attachImageTask =
                            new AttachImageTask(getActivity(), imageId, (int) mQuestionnaireId, tag);
                    // The task runs in parallel and is also handed to the host when the host is an
                    // AsyncActivity.
                    attachImageTask.executeInParallel(imageUri);
                    if (getActivity() instanceof AsyncActivity) {
                        ((AsyncActivity) getActivity()).startAsyncTask(attachImageTask);
                    }
                }
                break;

            default:
                Log.d(TAG, "Unexpected activity result " + requestCode);
                break;
        }

    }

    /**
     * Registers the page under key count in the flat map and in its section's map, matching
     * sections with equals. Pages A("X"), B("") and C("X") give {"X":{0:A,2:C}, "":{1:B}}, so C is
     * drawn before B.
     */
    private void initializeViews(ProcedurePage pageViewPair) {
        mQuestionnaireTags.put(count, pageViewPair);

        boolean isContainSection = false;
        for (Map.Entry<String, Map<Integer, ProcedurePage>> questionnaireView : mQuestionnaireViews.entrySet()) {
            if (questionnaireView.getKey().equals(pageViewPair.element.getSection())) {
                questionnaireView.getValue().put(count, pageViewPair);
                isContainSection = true;
            }
        }
        if (!isContainSection) {
            Map<Integer, ProcedurePage> questionnaireViewMap = new LinkedHashMap<>();
            questionnaireViewMap.put(count, pageViewPair);
            mQuestionnaireViews.put(pageViewPair.element.getSection(), questionnaireViewMap);
        }
    }

    /**
     * Removes the view from any earlier parent, because Android throws when a view that already
     * has a parent is added again.
     */
    public View wrapViewWithInterface(ProcedurePage pageViewPair, boolean canRemoveChild) {
        View view = pageViewPair.getView();
        ViewGroup parent = (ViewGroup) view.getParent();
        if (null != parent) {
            parent.removeView(view);
        }

        return view;
    }

    /**
     * Linear scan that returns the element right after currentPage, matched by identity. For
     * [A,B,C], B gives C. C, an unknown page, or a null array gives null.
     */
    private ProcedurePage nextPage(ProcedurePage[] elements,
                                   ProcedurePage currentPage) {
        if (null == elements)
            return null;

        for (ProcedurePage e : elements) {
            // Skip through until the current element
            if (useNext)
                return e;

            // Once we've passed the current element begin using the next
            // elements
            if (e == currentPage) {
                useNext = true;
            }
        }
        return null;
    }

    private ProcedurePage nextPage(ProcedurePage elementWrapper) {
        // Without this reset, a flag left true by a scan that ended on the last page would make
        // the next scan return the first element.
        useNext = false;
        return nextPage(mProcedure.pages, elementWrapper);

    }

    /**
     * Must be called before the dialog is created, because onCreateDialog only builds content when
     * this is set.
     */
    public void setSubQuestions(ProcedurePage[] subQuestions) {
        this.subQuestions = subQuestions;
    }

    public void setOnQuestionnaireDialogListener(OnQuestionnaireDialogListener listener) {
        this.listener = listener;
    }

    /**
     * onCancel follows the Cancel button or a dialog cancel. onDone follows Done only when every
     * element passed.
     */
    public interface OnQuestionnaireDialogListener {
        void onCancel();

        void onDone();
    }

    /**
     * Stores a picked image for an element. The background step creates and saves an Image row,
     * copies the URI's content into the file named after the row id, then marks the row valid and
     * saves it again. If the copy hits an IOException or runs out of memory, the row is deleted
     * and null is returned.
     */
    public static class AttachImageTask extends DetachableProgressTask<Uri, Image> {
        int elementId;
        int questionnaireId;
        String tag;

        public AttachImageTask(Activity context, int elementId, int questionnaireId, String tag) {
            super(context, R.string.procedure_runner_attaching_image, 0);
            this.elementId = elementId;
            this.questionnaireId = questionnaireId;
            this.tag = tag;
        }

        @Override
        protected Image doInBackground(Uri... imageUris) {
            final Image image = new Image(elementId,
                    questionnaireId, tag == null ? "" : tag);

            image.extension = ".jpg";
            // The first save gives the row the id used to name its file.
            image.save();

            try {
                File file = IOUtil.getImageFile(ctx, image.getId() + "");
                FileOutputStream os = new FileOutputStream(file);
                InputStream stream = ctx.getContentResolver().openInputStream(imageUris[0]);
                IOUtil.copyAll(stream, os);
                os.close();
            } catch (IOException | OutOfMemoryError e) {
                image.delete();
                return null;
            }
            // fileValid is set only after the copy has finished.
            image.fileValid = true;
            image.save();

            return image;
        }

        @Override
        protected void onPostExecute(Image image) {
            super.onPostExecute(image);

            // Skips opening the annotation screen once the task has no attached activity, or when
            // the copy failed and no image was kept.
            if (!isAttached() || image == null) {
                return;
            }

            Intent intent = new Intent(ctx, ImageAnnotation.class);
            intent.putExtra(ImageAnnotation.IMAGE_ID, image.getId());

            ctx.startActivity(intent);
        }

    }
}
