/*
 * Binds HomeFragment's view fields to views found by id in the inflated layout. It sends clicks on
 * both the notification container and the notification text to onLatestNotificationClick through
 * debouncing listeners, which ignore rapid repeat taps. unbind clears those fields and removes the
 * listeners it set, and a second call throws IllegalStateException.
 */
package com.ralbelor.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ralbelor.R;

public class HomeFragment_ViewBinding implements Unbinder {
  private HomeFragment target;

  /**
   * The two clickable views are kept so unbind can detach their listeners after the target's
   * fields are nulled.
   */
  private View notificationContainerView;

  private View tvLatestNotificationView;

  @UiThread
  public HomeFragment_ViewBinding(final HomeFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is missing from the layout; the text passed in names the
    // field and method for that error.
    view = Utils.findRequiredView(source, R.id.notificationContainer, "field 'notificationContainer' and method 'onLatestNotificationClick'");
    target.notificationContainer = view;
    notificationContainerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLatestNotificationClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.tvLatestNotification, "field 'tvLatestNotification' and method 'onLatestNotificationClick'");
    // castView checks that the found view is a TextView before the field is assigned.
    target.tvLatestNotification = Utils.castView(view, R.id.tvLatestNotification, "field 'tvLatestNotification'", TextView.class);
    tvLatestNotificationView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLatestNotificationClick();
      }
    });
    target.imgNotificationIcon = Utils.findRequiredViewAsType(source, R.id.imgNotificationIcon, "field 'imgNotificationIcon'", ImageView.class);
    target.buttonContainer = Utils.findRequiredViewAsType(source, R.id.buttonContainer, "field 'buttonContainer'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    HomeFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target reference is cleared before the fields are, so any later unbind call fails at the
    // check above.
    this.target = null;

    target.notificationContainer = null;
    target.tvLatestNotification = null;
    target.imgNotificationIcon = null;
    target.buttonContainer = null;

    notificationContainerView.setOnClickListener(null);
    notificationContainerView = null;
    tvLatestNotificationView.setOnClickListener(null);
    tvLatestNotificationView = null;
  }
}
