/*
 * Binds the container LinearLayout of SeriesSyncActivity by id and clears it on unbind; a second
 * unbind throws IllegalStateException.
 */
package com.ralbelor.activity;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralbelor.R;

public class SeriesSyncActivity_ViewBinding implements Unbinder {
  private SeriesSyncActivity target;

  public SeriesSyncActivity_ViewBinding(SeriesSyncActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public SeriesSyncActivity_ViewBinding(SeriesSyncActivity target, View source) {
    this.target = target;

    target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    SeriesSyncActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.container = null;
  }
}
