/*
 * Connects PatientListFragment's annotated fields to the views in the layout it is given, and
 * forwards editor actions, text changes and clicks to the fragment's handlers. The constructor
 * looks up each required view by id and attaches the listeners. The search field's view and its
 * TextWatcher are kept so that unbind() can detach them. unbind() clears the fragment's view
 * fields and detaches every listener. It can run only once per binding.
 */
package com.ralbelor.fragment;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ralbelor.R;

public class PatientListFragment_ViewBinding implements Unbinder {
  /**
   * Becomes null after unbind(), which marks this binding as cleared.
   */
  private PatientListFragment target;

  /**
   * Kept so unbind() can remove the editor action listener and the text watcher from it.
   */
  private View edtSearchView;

  private TextWatcher edtSearchTextWatcher;

  private View imgResetView;

  private View vwStatusView;

  private View btnRetryView;

  public PatientListFragment_ViewBinding(final PatientListFragment target, View source) {
    this.target = target;

    View view;
    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.refreshLayout, "field 'refreshLayout'", SwipeRefreshLayout.class);
    target.lvPatients = Utils.findRequiredViewAsType(source, R.id.lvPatients, "field 'lvPatients'", ListView.class);
    // A single lookup serves the field and both listeners, and the description names all three
    // uses.
    view = Utils.findRequiredView(source, R.id.edtSearch, "field 'edtSearch', method 'onSearch', and method 'onTextChanged'");
    target.edtSearch = Utils.castView(view, R.id.edtSearch, "field 'edtSearch'", EditText.class);
    edtSearchView = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        return target.onSearch(actionId);
      }
    });
    // Only onTextChanged is forwarded. The before- and after-change callbacks do nothing.
    edtSearchTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence text, int start, int before, int count) {
        target.onTextChanged(text);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(edtSearchTextWatcher);
    target.vwLoading = Utils.findRequiredView(source, R.id.vwLoading, "field 'vwLoading'");
    target.tvFilterStatus = Utils.findRequiredViewAsType(source, R.id.tvFilterStatus, "field 'tvFilterStatus'", TextView.class);
    target.tvEmptyData = Utils.findRequiredViewAsType(source, R.id.tvEmptyData, "field 'tvEmptyData'", TextView.class);
    // Uses the same R class as the fragment's annotation for this view.
    target.vwError = Utils.findRequiredView(source, com.ralbelor.dermutopia.R.id.vwError, "field 'vwError'");
    target.tvErrorMessage = Utils.findRequiredViewAsType(source, R.id.tvErrorMessage, "field 'tvErrorMessage'", TextView.class);
    view = Utils.findRequiredView(source, R.id.imgReset, "method 'onResetClick'");
    imgResetView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onResetClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.vwStatus, "method 'onStatusClick'");
    vwStatusView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onStatusClick();
      }
    });
    view = Utils.findRequiredView(source, com.ralbelor.dermutopia.R.id.btnRetry, "method 'onRetryClick'");
    btnRetryView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onRetryClick();
      }
    });
  }

  @Override
  public void unbind() {
    PatientListFragment target = this.target;
    // A second call fails instead of clearing the bindings again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls the fragment's view fields so that they no longer refer to the released views.
    target.refreshLayout = null;
    target.lvPatients = null;
    target.edtSearch = null;
    target.vwLoading = null;
    target.tvFilterStatus = null;
    target.tvEmptyData = null;
    target.vwError = null;
    target.tvErrorMessage = null;

    ((TextView) edtSearchView).setOnEditorActionListener(null);
    ((TextView) edtSearchView).removeTextChangedListener(edtSearchTextWatcher);
    edtSearchTextWatcher = null;
    edtSearchView = null;
    // Removes the click listeners so the views no longer call into the fragment.
    imgResetView.setOnClickListener(null);
    imgResetView = null;
    vwStatusView.setOnClickListener(null);
    vwStatusView = null;
    btnRetryView.setOnClickListener(null);
    btnRetryView = null;
  }
}
