/*
 * Looks up the four views of SearchPatientActivity by id and assigns them to its fields, then
 * clears them again on unbind. The one-argument constructor searches the activity window's decor
 * view. Each lookup passes a text naming the field it fills, and requires the view to exist with
 * the given type. After unbind the fields are null, and the binding cannot be used again.
 */
package com.ralbelor.activity;

import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralbelor.dermutopia.R;

public class SearchPatientActivity_ViewBinding implements Unbinder {
  private SearchPatientActivity target;

  public SearchPatientActivity_ViewBinding(SearchPatientActivity target) {
    // Uses the whole window's view tree as the place where the ids are looked up.
    this(target, target.getWindow().getDecorView());
  }

  public SearchPatientActivity_ViewBinding(SearchPatientActivity target, View source) {
    this.target = target;

    target.searchView = Utils.findRequiredViewAsType(source, R.id.searchView, "field 'searchView'", SearchView.class);
    target.lvPatients = Utils.findRequiredViewAsType(source, com.ralbelor.R.id.lvPatients, "field 'lvPatients'", ListView.class);
    target.pgbLoading = Utils.findRequiredViewAsType(source, R.id.pgbLoading, "field 'pgbLoading'", ProgressBar.class);
    target.tvNoResult = Utils.findRequiredViewAsType(source, R.id.tvNoResult, "field 'tvNoResult'", TextView.class);
  }

  @Override
  public void unbind() {
    SearchPatientActivity target = this.target;
    // unbind works only once, because target is nulled; a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.searchView = null;
    target.lvPatients = null;
    target.pgbLoading = null;
    target.tvNoResult = null;
  }
}
