/*
 * Binds the tab item holder's icon and title views from a row view by id, failing if either is
 * missing or of the wrong type, and releases them again on unbind. The title id comes from a
 * different R class than the icon id.
 */
package com.ralbelor.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralbelor.R;

public class TabItemAdapter$ViewHolder_ViewBinding implements Unbinder {
  private TabItemAdapter.ViewHolder target;

  public TabItemAdapter$ViewHolder_ViewBinding(TabItemAdapter.ViewHolder target, View source) {
    this.target = target;

    target.imgIcon = Utils.findRequiredViewAsType(source, R.id.imgIcon, "field 'imgIcon'", ImageView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, com.ralbelor.dermutopia.R.id.tvTitle, "field 'tvTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    TabItemAdapter.ViewHolder target = this.target;
    // A second unbind throws, because the first call nulls the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgIcon = null;
    target.tvTitle = null;
  }
}
