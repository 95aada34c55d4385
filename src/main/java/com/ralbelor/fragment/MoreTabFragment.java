package com.ralbelor.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.ralbelor.R;
import com.ralbelor.activity.base.BaseHomeActivity;
import com.ralbelor.adapter.TabItemAdapter;
import com.ralbelor.fragment.base.ListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The "More" tab of the home screen: lists the tabs that did not fit in the tab bar and shows the
 * chosen one in place of the list, until hideChildTab (the More tab tapped again) brings the list
 * back.
 */
public class MoreTabFragment extends ListFragment<BaseHomeActivity.TabInfo, TabItemAdapter> {
    private static final String ARG_TITLE = "title";
    private static final String ARG_TABS = "tabs";

    private BaseHomeActivity.TabInfo currentTab;
    private View listContent;
    private View childContainer;

    public static MoreTabFragment newInstance(String title, ArrayList<BaseHomeActivity.TabInfo> tabs) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putSerializable(ARG_TABS, tabs);
        MoreTabFragment fragment = new MoreTabFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The list of ListFragment, with a container for the chosen tab laid over it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listContent = super.onCreateView(inflater, container, savedInstanceState);
        FrameLayout root = new FrameLayout(inflater.getContext());
        root.addView(listContent, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        childContainer = new FrameLayout(inflater.getContext());
        childContainer.setId(R.id.moreTab_childContainer);
        childContainer.setVisibility(View.GONE);
        root.addView(childContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    @Override
    protected void onLoadData(boolean isSwipeRefresh) {
        super.onLoadData(isSwipeRefresh);
        onLoadCompleted(getTabs());
    }

    @Override
    protected TabItemAdapter createAdapter(List<BaseHomeActivity.TabInfo> items) {
        return new TabItemAdapter(getContext(), items);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        showChildTab(getTabs().get(position));
    }

    private void showChildTab(BaseHomeActivity.TabInfo tab) {
        currentTab = tab;
        Fragment fragment = Fragment.instantiate(requireContext(), tab.fragmentClass.getName(), tab.args);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.moreTab_childContainer, fragment)
                .commitNowAllowingStateLoss();
        // Chat does not load by itself: the tab bar loads it when its tab is chosen, and so does this list.
        if (fragment instanceof ChatFragment) {
            ((ChatFragment) fragment).loadBaseUrl(false);
        }
        childContainer.setVisibility(View.VISIBLE);
        listContent.setVisibility(View.GONE);
        if (getActivity() instanceof BaseHomeActivity) {
            ((BaseHomeActivity) getActivity()).setActionBarIcon(tab.icon, tab.title);
        }
    }

    public void hideChildTab() {
        currentTab = null;
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.moreTab_childContainer);
        if (fragment != null) {
            getChildFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
        if (childContainer != null) {
            childContainer.setVisibility(View.GONE);
            listContent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The tab shown in place of the list, or null while the list shows.
     */
    public BaseHomeActivity.TabInfo getCurrentTab() {
        return currentTab;
    }

    public String getTitle() {
        return getArguments().getString(ARG_TITLE);
    }

    @SuppressWarnings("unchecked")
    private List<BaseHomeActivity.TabInfo> getTabs() {
        return (List<BaseHomeActivity.TabInfo>) getArguments().getSerializable(ARG_TABS);
    }
}
