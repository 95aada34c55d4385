package com.ralbelor.custom;

import android.widget.AbsListView;

/**
 * Asks for the next page when the list is scrolled to within a few rows of its end. While a
 * requested page has not arrived (the item count has not grown), no further page is asked for.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

    /**
     * Rows left below the visible ones at which the next page is asked for.
     */
    private static final int VISIBLE_THRESHOLD = 5;

    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    private boolean loading = true;

    /**
     * @return true if more data is being loaded, false if there is nothing more to load now
     */
    public abstract boolean onLoadMore(int page, int totalItemsCount);

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The list shrank (it was cleared or replaced): start counting pages again.
        if (totalItemCount < previousTotalItemCount) {
            currentPage = 0;
            previousTotalItemCount = totalItemCount;
            loading = totalItemCount == 0;
        }
        // The requested page arrived.
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
            currentPage++;
        }
        if (!loading && firstVisibleItem + visibleItemCount + VISIBLE_THRESHOLD >= totalItemCount) {
            loading = onLoadMore(currentPage + 1, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
