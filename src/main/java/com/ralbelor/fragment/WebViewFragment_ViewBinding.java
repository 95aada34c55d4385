/*
 * Finds the four views that WebViewFragment declares with @BindView in the inflated layout and
 * assigns them to its fields. unbind clears those fields again.
 */
package com.ralbelor.fragment;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralbelor.R;

public class WebViewFragment_ViewBinding implements Unbinder {
  private WebViewFragment target;

  public WebViewFragment_ViewBinding(WebViewFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType fails at once if the id is absent from source or the view has another
    // type, so a layout mismatch surfaces at bind time.
    target.webView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'webView'", WebView.class);
    target.pgbLoading = Utils.findRequiredViewAsType(source, com.ralbelor.dermutopia.R.id.pgbLoading, "field 'pgbLoading'", ProgressBar.class);
    target.tvError = Utils.findRequiredViewAsType(source, com.ralbelor.dermutopia.R.id.tvError, "field 'tvError'", TextView.class);
    target.btnRetry = Utils.findRequiredViewAsType(source, com.ralbelor.dermutopia.R.id.btnRetry, "field 'btnRetry'", Button.class);
  }

  @Override
  public void unbind() {
    WebViewFragment target = this.target;
    // Clearing target before the fields makes unbind a one-time call; a second call throws instead
    // of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.webView = null;
    target.pgbLoading = null;
    target.tvError = null;
    target.btnRetry = null;
  }
}
