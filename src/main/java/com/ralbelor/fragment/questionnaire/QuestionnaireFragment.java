/*
 * Turns a loaded procedure into a tabbed questionnaire and drives it until the form is saved,
 * uploaded or left. Once data loading ends, initView walks the procedure's pages in order from the
 * first id, records each one by its walk position in mQuestionnaires, and groups them by section
 * into mQuestionnaireTabs; each tab becomes one pager fragment. Navigation, tab visibility and
 * countdown questions then act on that pager. Answers, patient data and event fields are later
 * gathered page by page from mQuestionnaires, so both maps must be filled before submission.
 * Camera, file-picker and video launches wait for their runtime permission, and each result is
 * sent back to the question that asked for it.
 */
package com.ralbelor.fragment.questionnaire;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.activeandroid.util.Log;
import com.ralbelor.ClickApplication;
import com.ralbelor.R;
import com.ralbelor.adapter.PagerAdapter;
import com.ralbelor.db.model.Event;
import com.ralbelor.db.model.Patient;
import com.ralbelor.fragment.QuestionnaireTabFragment;
import com.ralbelor.model.Procedure;
import com.ralbelor.procedure.PageElement;
import com.ralbelor.procedure.ProcedureElement;
import com.ralbelor.procedure.ProcedurePage;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.view.CustomViewPager;
import com.ralbelor.view.smarttablayout.SmartTabLayout;
import com.cogini.OnActivityResultListener;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionnaireFragment extends BaseQuestionnaireFragment implements
        View.OnClickListener, ViewPager.OnPageChangeListener, SmartTabLayout.OnTabClickListener {
    
    /**
     * Sentinel page id that ends the page walk in initView; no page is expected to carry this id.
     */
    public static final int PAGE_SUBMISSION = 100000000;
    
    /**
     * Sets the given bundle as the arguments of a new fragment; null is accepted and means no
     * arguments.
     */
    public static QuestionnaireFragment newInstance(Bundle arguments) {
        QuestionnaireFragment f = new QuestionnaireFragment();
        f.setArguments(arguments);
        return f;
    }
    
    protected CustomViewPager mViewPager;
    
    protected SmartTabLayout viewPagerTab;
    
    private PagerAdapter mPagerAdapter;
    
    /**
     * Every walked page keyed by its walk position 0, 1, 2…, so the keys have no gaps. This
     * includes pages flagged removeInProfile, which get no tab.
     */
    private LinkedHashMap<Integer, ProcedurePage> mQuestionnaires = new LinkedHashMap<Integer, ProcedurePage>();
    
    /**
     * Tab name to the pages shown on that tab, both in insertion order; the iteration order of the
     * keys fixes the pager order. Putting a repeated key replaces its map but keeps the key's
     * original position.
     */
    private LinkedHashMap<String, LinkedHashMap<Integer, ProcedurePage>> mQuestionnaireTabs = new LinkedHashMap<String, LinkedHashMap<Integer, ProcedurePage>>();
    
    /**
     * Pager position selected last, or -1 before the first page change; onPageSelected uses it to
     * find the tab being left.
     */
    private int currentPage = -1;
    
    /**
     * Tab titles handed to the pager adapter. A title is added only when a new tab is opened for a
     * PageElement or for the very first question.
     */
    private List<String> titles;
    /**
     * Walk position of the page being placed, read by initTabViews as its map key.
     */
    private int count;
    
    @Override
    protected int getLayout() {
        return R.layout.fragment_questionnaire;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        mViewPager = view.findViewById(R.id.viewpager);
        viewPagerTab = view.findViewById(R.id.viewpagertab);
    }
    
    @Override
    protected void onLoadDataCompleted() {
        super.onLoadDataCompleted();
        
        initView();
    }
    
    /**
     * Each pass places one page and then increments count. A pass that finds no next page sets the
     * sentinel and continues without incrementing, which ends the loop. The first pass starts from
     * getFirstId when the procedure has pages. Every later pass takes the page placed at count - 1
     * and looks up its successor in mProcedure.pages.
     */
    protected void initView() {
        count = 0;
        titles = new ArrayList<String>();
        while (mCurrentPageId != PAGE_SUBMISSION) {
            if (count == 0 && mProcedure.getPageCount() > 0) {
                mCurrentPageId = mProcedure.getFirstId();
                initTabViews(mProcedure.getPage(mCurrentPageId));
            } else {
                ProcedurePage page = mQuestionnaires.get(count - 1);
                page = nextPage(page);
                if (page == null) {
                    mCurrentPageId = PAGE_SUBMISSION;
                    continue;
                }
                mCurrentPageId = page.element.id;
                initTabViews(page);
            }
            count++;
        }
        // The pager is built only after every page has been grouped, because one fragment is made
        // per finished tab.
        initViewPager();
        
        calculateFormula();
    }
    
    /**
     * Example: question A in section "Intro", then PageElement P in section "Vitals" with id 5,
     * then question B. A opens tab "Intro" holding {0:A}. P opens tab "Vitals5" holding {1:P}. B
     * joins the last tab, giving {1:P, 2:B}. Titles become ["Intro", "Vitals"].
     */
    private void initTabViews(ProcedurePage page) {
        // Stored before the removeInProfile check, so a hidden page still counts for answers and
        // for finding the next page.
        mQuestionnaires.put(count, page);
        if (page.element instanceof PageElement) {
            LinkedHashMap<Integer, ProcedurePage> linkedHashMap = new LinkedHashMap<Integer, ProcedurePage>();
            linkedHashMap.put(count, page);
            // The page id is appended to the key so that two PageElements with the same section
            // get separate tabs.
            mQuestionnaireTabs.put(page.element.getSection() + page.element.id, linkedHashMap);
            titles.add(page.element.getSection());
        } else {
            if (page.element.removeInProfile) {
                return;
            }
            // A question that comes before any PageElement opens a tab named by its own section.
            if (mQuestionnaireTabs.size() == 0) {
                LinkedHashMap<Integer, ProcedurePage> linkedHashMap = new LinkedHashMap<Integer, ProcedurePage>();
                mQuestionnaireTabs.put(page.element.getSection(), linkedHashMap);
                titles.add(page.element.getSection());
            }
            if (getLast(mQuestionnaireTabs) == null) {
                LinkedHashMap<Integer, ProcedurePage> linkedHashMap = new LinkedHashMap<Integer, ProcedurePage>();
                linkedHashMap.put(count, page);
                mQuestionnaireTabs.put(page.element.getSection(), linkedHashMap);
            }
            // Each non-page question is appended to the most recently opened tab.
            getLast(mQuestionnaireTabs).getValue().put(count, page);
        }
    }

    /**
     * Walks every entry to reach the last one, so the cost grows with the map size; returns null
     * for an empty map.
     */
    public  <K, V> Map.Entry<K, V> getLast(final LinkedHashMap<K, V> map) {

        final Iterator i = map.entrySet().iterator();
        Map.Entry<K, V> k = null;

        while(i.hasNext()) {
            k = (Map.Entry)i.next();
        }

        return k;
    }
    
    /**
     * Kept as a separate method so subclasses can supply a different tab fragment; isUploadOnly
     * and isInstruction are passed through as they stand.
     */
    protected QuestionnaireTabFragment getTabFragment(String section, int index, boolean showNext) {
        return QuestionnaireTabFragment.newInstance(section, index, showNext, isUploadOnly, isInstruction);
    }
    
    private void initViewPager() {
        List<Fragment> listFragments = new ArrayList<Fragment>(mQuestionnaireTabs.size());
        int index = 0;
        // Tabs are numbered in key order; showNext is false only for the last one.
        for (String section : mQuestionnaireTabs.keySet()) {
            listFragments
                    .add(getTabFragment(section, index, index < mQuestionnaireTabs.size() - 1));
            index++;
        }
        
        // If building with the child fragment manager throws, the adapter is built again with the
        // fragment manager.
        try {
            mPagerAdapter = new PagerAdapter(getChildFragmentManager(), listFragments, titles);
        } catch (Exception ex) {
            mPagerAdapter = new PagerAdapter(getFragmentManager(), listFragments, titles);
        }
        
        mViewPager.setAdapter(mPagerAdapter);
        // The limit equals the tab count, which keeps every tab's fragment within the pager's
        // offscreen limit.
        mViewPager.setOffscreenPageLimit(mQuestionnaireTabs.size());
        // Paging is switched off on the custom pager; page changes here come from setCurrentItem
        // calls in this class.
        mViewPager.setPagingEnabled(false);
        mViewPager.setOnPageChangeListener(this);
        
        // The tab strip is made visible only when there are at least two tabs. The click listener
        // is set in every case.
        if (mQuestionnaireTabs.size() > 1) {
            viewPagerTab.setVisibility(View.VISIBLE);
            viewPagerTab.setViewPager(mViewPager);
        }
        viewPagerTab.setOnTabClickListener(this);
    }
    
    /**
     * A tab titled "<empty>" gives false. A tab to the right of the active one gives whatever the
     * active tab's onNextClick(true) returns. A tab at or left of the active one gives true.
     */
    @Override
    public boolean onTabClicked(int position) {
        if (titles.get(position).equals("<empty>")) {
            return false;
        }
        int activeTab = mViewPager.getCurrentItem();
        if (position > activeTab) {
            return ((QuestionnaireTabFragment) mPagerAdapter.getItem(activeTab)).onNextClick(true);
        } else {
            return true;
        }
    }
    
    /**
     * Draft and upload both go through requestPassword, which validates the visible tab first; the
     * flag tells them apart.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.procedure_done_draft:
                requestPassword(true);
                break;
            case R.id.procedure_done_upload:
                requestPassword(false);
                break;
            case R.id.procedure_done_discard:
                showConfirmDiscardDialog();
                break;
            case R.id.action_bar_back_layout:
                onBackPressed();
                break;
        }
    }

    /**
     * Moving to the same position counts as forward. Example: from tab 1 to tab 3 with tab 3
     * hidden, the loop steps to tab 4. Moving back skips hidden tabs downward instead. The target
     * is then dropped if it lies outside the adapter's range.
     */
    public void onNavClick(int position) {
        if (mViewPager.getAdapter() == null) {
            return;
        }
        int currentPos = mViewPager.getCurrentItem();
        boolean goback = currentPos > position;
        // skip hidden tabs in the direction of navigation
        while (viewPagerTab.getTabVisibility(position) == View.GONE) {
            if (!goback) {
                position++;
            } else {
                position--;
            }
        }
        if (position < 0 || position >= mViewPager.getAdapter().getCount()) {
            return;
        }
        mViewPager.setCurrentItem(position);
    }
    
    /**
     * Holds at most one launch waiting on a permission answer; a new request replaces it, and the
     * field is cleared after it runs or when the permission is denied.
     */
    private Runnable pendingTakeImageAction;
    
    @Override
    public void startActivityForResult(final Intent intent, final int requestCode) {
        // Deferred so the same launch can run at once or after a permission grant. The question id
        // is moved from the intent into mPendingActivityResults under the request code, which lets
        // onActivityResult route the result.
        final Runnable action = new Runnable() {
            
            @Override
            public void run() {
                int questionId = intent.getIntExtra("questionId", -1);
                if (questionId != -1) {
                    mPendingActivityResults.put(requestCode, questionId);
                    intent.removeExtra("questionId");
                }
                QuestionnaireFragment.super.startActivityForResult(intent, requestCode);
            }
        };
        // Image capture without CAMERA, content picking without WRITE_EXTERNAL_STORAGE below API
        // 33, and video capture without CAMERA or RECORD_AUDIO each wait for a permission request.
        // Any other intent, or one whose permissions are already granted, launches immediately.
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())
                && ActivityCompat.checkSelfPermission(ClickApplication.getInstance(),
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            pendingTakeImageAction = action;
            TedPermission.create()
                    .setPermissionListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            if (pendingTakeImageAction != null) {
                                pendingTakeImageAction.run();
                                pendingTakeImageAction = null;
                            }
                        }
                        
                        @Override
                        public void onPermissionDenied(List<String> deniedPermissions) {
                            pendingTakeImageAction = null;
                        }
                    })
                    .setDeniedMessage(R.string.camera_permission_denied_message)
                    .setPermissions(Manifest.permission.CAMERA)
                    .check();
        } else if (Intent.ACTION_GET_CONTENT.equals(intent.getAction())
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                && ActivityCompat.checkSelfPermission(ClickApplication.getInstance(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingTakeImageAction = action;
            TedPermission.create()
                    .setPermissionListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            if (pendingTakeImageAction != null) {
                                pendingTakeImageAction.run();
                                pendingTakeImageAction = null;
                            }
                        }
                        
                        @Override
                        public void onPermissionDenied(List<String> deniedPermissions) {
                            pendingTakeImageAction = null;
                        }
                    })
                    .setDeniedMessage(R.string.pick_image_permission_denied_message)
                    .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .check();
        } else if (MediaStore.ACTION_VIDEO_CAPTURE.equals(intent.getAction())
                && (ActivityCompat.checkSelfPermission(ClickApplication.getInstance(),
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                        || ActivityCompat
                                .checkSelfPermission(ClickApplication.getInstance(),
                                        Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)) {
            pendingTakeImageAction = action;
            TedPermission.create()
                    .setPermissionListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            if (pendingTakeImageAction != null) {
                                pendingTakeImageAction.run();
                                pendingTakeImageAction = null;
                            }
                        }
                        
                        @Override
                        public void onPermissionDenied(List<String> deniedPermissions) {
                            pendingTakeImageAction = null;
                        }
                    })
                    .setDeniedMessage(R.string.record_video_permission_denied_message)
                    .setPermissions(Manifest.permission.CAMERA,
                            Manifest.permission.RECORD_AUDIO)
                    .check();
        } else {
            action.run();
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // An unknown request code unboxes a null and throws, and so does an element that is
            // not an OnActivityResultListener; both are caught and fall through to super. Super
            // also runs when the element returns false.
            int questionId = mPendingActivityResults.get(requestCode);
            ProcedureElement element = mProcedure.getPage(questionId).element;
            if (((OnActivityResultListener) element).onActivityResult(getActivity(), requestCode,
                    resultCode, data)) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Returns the entry after the one identical to page, compared by reference. Example: with [A,
     * B, C], B gives C, while C, an absent page or a null array give null. The flag lives in a
     * field, so the wrapper below must reset it before each scan.
     */
    private ProcedurePage nextPage(ProcedurePage[] pages, ProcedurePage page) {
        if (pages == null) {
            return null;
        }
        for (ProcedurePage p : pages) {
            if (useNext) {
                return p;
            }
            if (p == page) {
                useNext = true;
            }
        }
        return null;
    }
    
    private boolean useNext = false;
    
    private ProcedurePage nextPage(ProcedurePage page) {
        useNext = false;
        return nextPage(mProcedure.pages, page);
    }
        
    /**
     * Nothing happens until the pager has an adapter.
     */
    @Override
    public void requestPassword(boolean isDraft) {
        if (mViewPager == null || mViewPager.getAdapter() == null) {
            return;
        }
        int currentPage = 0;
        // Scans down from getTabCount() and stops at the first visible tab; if none is found, tab
        // 0 is checked. The local currentPage hides the field of the same name.
        for (int i = viewPagerTab.getTabCount(); i >= 0; i--) {
            if (viewPagerTab.getTabVisibility(i) == View.VISIBLE) {
                currentPage = i;
                break;
            }
        }
        QuestionnaireTabFragment currentFragment = ((QuestionnaireTabFragment) ((PagerAdapter) mViewPager
                .getAdapter()).getFragments().get(currentPage));
        // Submission goes ahead only when that tab reports no invalid element; otherwise it shows
        // the required-answer notice for the first invalid element.
        ProcedureElement invalidElement = currentFragment.validate();
        if (invalidElement != null) {
            currentFragment.showNotifyRequiredAnswer(invalidElement);
        } else {
            super.requestPassword(isDraft);
        }
    }
    
    @Override
    protected JSONArray getAnswers(List<ProcedureElement.BundledResource> bundledResources) throws JSONException {
        JSONArray answers = new JSONArray();
        // Positions 0 to size - 1 match the gap-free keys, so pages are read in walk order. A page
        // that throws is printed and skipped, and the other pages' answers are kept.
        for (int i = 0; i < mQuestionnaires.size(); i++) {
            try {
                ProcedurePage page = mQuestionnaires.get(i);
                if (page == null) {
                    continue;
                }
                page.injectAnswer(answers, bundledResources);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return answers;
    }
    
    @Override
    protected Patient getPatientInfo() {
        // Every page writes into this one Patient; a failing page is skipped and the rest still
        // contribute.
        Patient patient = new Patient();
        for (int i = 0; i < mQuestionnaires.size(); i++) {
            try {
                ProcedurePage page = mQuestionnaires.get(i);
                if (page == null) {
                    continue;
                }
                page.getPatientInfo(patient);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return patient;
    }
    
    @Override
    protected Event getEventInfo() {
        // Every page adds to this one map before a single Event is built from it.
        HashMap<String, String> fields = new HashMap<String, String>();
        for (int i = 0; i < mQuestionnaires.size(); i++) {
            try {
                ProcedurePage page = mQuestionnaires.get(i);
                if (page == null) {
                    continue;
                }
                page.getFields(fields);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return Event.fromFields(fields);
    }
    
    /**
     * Keys are section names, or section plus id for PageElement tabs; an unknown name gives null.
     */
    public LinkedHashMap<Integer, ProcedurePage> getCurrentQuestionnaireTab(String tabName) {
        return mQuestionnaireTabs.get(tabName);
    }
    
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }
    
    /**
     * The tab being left hides the keyboard and stops its countdown, then the tab shown starts its
     * own. On the first selection currentPage is -1, so only the start step runs.
     */
    @Override
    public void onPageSelected(int position) {
        if (currentPage >= 0 && currentPage < mPagerAdapter.getCount()) {
            QuestionnaireTabFragment fragmentHidden = (QuestionnaireTabFragment) mPagerAdapter
                    .getItem(currentPage);
            fragmentHidden.hideKeyboard(mViewPager);
            if (fragmentHidden.isHaveCountDownQuestion()) {
                fragmentHidden.cancelCountDown();
            }
        }
        
        if (position >= 0 && position < mPagerAdapter.getCount()) {
            QuestionnaireTabFragment fragmentShown = (QuestionnaireTabFragment) mPagerAdapter
                    .getItem(position);
            if (fragmentShown.isHaveCountDownQuestion()) {
                fragmentShown.startCountDown();
            }
        }
        currentPage = position;
    }
    
    @Override
    public void onPageScrollStateChanged(int state) {
    }
    
    /**
     * Tab numbers given here start at 1 and are shifted to pager positions; 1 and anything lower
     * map to position 0. Visibility changes only when it differs from the requested state.
     */
    @Override
    public void showTab(boolean show, List<Integer> tabs) {
        if (viewPagerTab == null) {
            return;
        }
        for (int i = 0; i < tabs.size(); i++) {
            int tabPosition = tabs.get(i) - 1;
            if (tabPosition < 0) {
                tabPosition = 0;
            }
            if (show && viewPagerTab.getTabVisibility(tabPosition) != View.VISIBLE) {
                viewPagerTab.setTabVisibility(tabPosition, View.VISIBLE);
            } else if (!show && viewPagerTab.getTabVisibility(tabPosition) == View.VISIBLE) {
                viewPagerTab.setTabVisibility(tabPosition, View.GONE);
            }
        }
        // Example: four tabs with position 1 hidden leave 0, 2 and 3 visible, so first is 0 and
        // last is 3. With none visible, first stays -1 and last stays 0.
        int firstVisibleTab = -1;
        int lastVisibleTab = 0;
        for (int i = 0; i < viewPagerTab.getTabCount(); i++) {
            if (viewPagerTab.getTabVisibility(i) == View.VISIBLE) {
                if (firstVisibleTab == -1) {
                    firstVisibleTab = i;
                    lastVisibleTab = firstVisibleTab;
                } else {
                    lastVisibleTab = i;
                }
            }
        }
        PagerAdapter pagerAdapter = (PagerAdapter) mViewPager.getAdapter();
        if (pagerAdapter == null) {
            return;
        }
        // Every tab's bottom bar is told whether it is the first or last visible tab.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            ((QuestionnaireTabFragment) pagerAdapter.getItem(i)).updateBottomView(null,
                    i == firstVisibleTab, i == lastVisibleTab);
        }
    }
    
    /**
     * Each question id is forwarded unchanged to the helper with the same flag.
     */
    @Override
    public void setRequiredQuestions(boolean required, List<Integer> questions) {
        for (Integer i : questions) {
            procedureHelper.setRequiredQuestion(i, required);
        }
    }
    
    /**
     * Each listed question is shown or hidden through the helper with one shared flag.
     */
    @Override
    public void showQuestions(boolean show, List<Integer> questions) {
        for (Integer i : questions) {
            procedureHelper.showQuestion(i, show);
        }
    }
    
    @Override
    public void customValidation(boolean isValid, String qid, String oid, String validPopText,
            String invalidPopText) {
        // Only the valid-case text is written to the log, whatever the outcome.
        Log.d(TAG,
                "Validation question ID: " + qid + "; isValid: " + isValid + "; popupMessage: "
                        + validPopText);
        // Strips the "q" prefix and spaces, e.g. "q12" → 12. A non-numeric remainder throws
        // NumberFormatException. An empty message, clearing the error, is passed when the answer
        // is valid.
        procedureHelper.setValidationQuestion(Integer.parseInt(qid.replace("q", "").trim()),
                isValid ? "" : invalidPopText);
    }
    
    @Override
    public void goNextQuestion() {
        // The pager's own item, as currentPage stays -1 until the first page change.
        int nextPage = mViewPager.getCurrentItem() + 1;
        // Only one hidden tab is stepped over; a second hidden tab in a row is still selected.
        if (viewPagerTab.getTabVisibility(nextPage) == View.GONE) {
            nextPage++;
        }
        // Target 0 is rejected, so the first tab is never reached this way.
        if (nextPage <= 0 || nextPage >= mPagerAdapter.getCount()) {
            return;
        }
        
        mViewPager.setCurrentItem(nextPage);
        
    }
    
    /**
     * Returns null for every type and subtype, so this fragment supplies no custom element.
     */
    @Override
    public ProcedureElement createCustomQuestionElement(String type, String subtype, Context context,
            Procedure procedure, ProcedurePage page,
            JSONObject data) throws JSONException {
        return null;
    }
    
    private static final String TAG = "QuestionnaireFragment";

    /**
     * Instruction mode finishes the activity with no result set. Edit mode clears the saved
     * patient id, resets the facility id to -1 and finishes with RESULT_OK. In any other mode the
     * same clearing happens only after the user confirms the dialog; cancel just closes it.
     */
    public void onBackPressed() {
        if (isInstruction) {
            getActivity().finish();
            return;
        }
        if (isEditMode) {
            ActivityUtil.savePatientId(getActivity(), "");
            ActivityUtil.saveFacilityId(getActivity(), -1);
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        } else {
            new AlertDialog.Builder(getActivity())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(getExitMessage())
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityUtil.savePatientId(getActivity(), "");
                            ActivityUtil.saveFacilityId(getActivity(), -1);
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    }).setNegativeButton(R.string.cancel, null)
                    .show();
        }
    }

    /**
     * Message id for the exit confirmation dialog, returned so subclasses can supply another.
     */
    protected int getExitMessage() {
        return R.string.notify_exit_form;
    }
}
