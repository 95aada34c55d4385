/*
 * Looks up the four list views of ListFragment in the inflated layout and assigns them to its
 * public fields. unbind releases them by setting each to null.
 */
package com.ralbelor.fragment.base;

import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralbelor.R;

public class ListFragment_ViewBinding implements Unbinder {
  private ListFragment target;

  public ListFragment_ViewBinding(ListFragment target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing from the layout or the view has another type, so a
    // subclass layout without these ids fails when it is bound.
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.listFragment_swipeRefreshLayout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    target.listView = Utils.findRequiredViewAsType(source, R.id.listFragment_listView, "field 'listView'", ListView.class);
    target.pgbLoading = Utils.findRequiredViewAsType(source, R.id.listFragment_pgbLoading, "field 'pgbLoading'", ProgressBar.class);
    target.tvNoData = Utils.findRequiredViewAsType(source, R.id.listFragment_tvNoData, "field 'tvNoData'", TextView.class);
  }

  @Override
  public void unbind() {
    ListFragment target = this.target;
    // Nulling target first turns any second unbind call into an IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.swipeRefreshLayout = null;
    target.listView = null;
    target.pgbLoading = null;
    target.tvNoData = null;
  }
}
