/*
 * Base for fragments that show a swipe-refreshable list. Subclasses override onLoadData to start
 * fetching, calling super for the loading state. They then report back through onLoadCompleted
 * with the items or through onError. A first load runs when the view is created, and each swipe
 * calls onLoadData(true). Each non-empty result builds a fresh adapter through createAdapter.
 */
package com.ralbelor.fragment.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ralbelor.R;
import com.ralbelor.adapter.BaseAdapter;
import com.ralbelor.fragment.BaseFragment;

import java.util.List;

/**
 * Base list fragment for common pattern
 */
public abstract class ListFragment<Model, Adapter extends BaseAdapter> extends BaseFragment
        implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {
    @BindView(R.id.listFragment_swipeRefreshLayout)
    public SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.listFragment_listView)
    public ListView listView;
    @BindView(R.id.listFragment_pgbLoading)
    public ProgressBar pgbLoading;
    @BindView(R.id.listFragment_tvNoData)
    public TextView tvNoData;
    protected Adapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        // Binding here, in onCreateView, means the fields are set before onViewCreated uses them.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeRefreshLayout.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);

        onLoadData(false);
    }

    protected void onLoadData(boolean isSwipeRefresh) {
        // A swipe refresh skips the centre spinner, because the swipe layout already shows its own
        // indicator.
        if (!isSwipeRefresh) {
            pgbLoading.setVisibility(View.VISIBLE);
        }
        tvNoData.setVisibility(View.GONE);
    }

    protected void onLoadCompleted(List<Model> items) {
        stopLoading();
        // A non-empty result replaces the adapter. A null or empty one keeps the previous adapter,
        // so earlier rows stay on screen.
        if (items != null && !items.isEmpty()) {
            adapter = createAdapter(items);
            listView.setAdapter(adapter);
            tvNoData.setVisibility(View.INVISIBLE);
        } else {
            // Example: a refresh returns an empty list after an earlier load gave 5 items. The old
            // adapter is not empty, so the 5 rows stay and the no-data text remains hidden.
            if (adapter == null || adapter.isEmpty()) {
                tvNoData.setVisibility(View.VISIBLE);
            } else {
                tvNoData.setVisibility(View.INVISIBLE);
            }
        }
    }

    protected void onError(Exception e) {
        // tvNoData is left as is, so an error neither shows nor hides the empty message.
        stopLoading();
        e.printStackTrace();
    }

    protected void stopLoading() {
        pgbLoading.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
    }

    protected abstract Adapter createAdapter(List<Model> items);

    @Override
    public void onRefresh() {
        onLoadData(true);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }
}
