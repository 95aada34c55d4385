/*
 * Connects LoginActivity's view fields and click handlers to the views under a root view, and
 * removes them again in unbind. The username, password, version, remember checkbox and sign-in
 * button are required: their lookups fail when the view is missing. The other targets are
 * optional: they are found with findViewById and wired only when present. Each view that gets a
 * listener is kept in a field so that unbind can detach it. The binding may be cleared only once.
 */
package com.ralbelor.activity;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ralbelor.R;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  /**
   * Each of these fields holds a view that a listener was attached to, so unbind can remove it.
   * The fields for optional views stay null when the layout lacks them.
   */
  private View view7f0900b3;

  private View view7f0901d2;

  private View view7f09013e;

  private View view7f0901d7;

  private View view7f0901d6;

  private View view7f0901d9;

  private View view7f0901d3;

  private View view7f090199;

  /**
   * Uses the window's decor view as the root. The activity's content view must therefore be set
   * before this runs, or the required lookups fail.
   */
  public LoginActivity_ViewBinding(LoginActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public LoginActivity_ViewBinding(final LoginActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType fails when the id is missing or the view has another type. The quoted
    // text names the field in that error.
    target.edtUsername = Utils.findRequiredViewAsType(source, R.id.username, "field 'edtUsername'", EditText.class);
    target.edtPassword = Utils.findRequiredViewAsType(source, R.id.password, "field 'edtPassword'", EditText.class);
    target.tvVersion = Utils.findRequiredViewAsType(source, R.id.version, "field 'tvVersion'", TextView.class);
    // One lookup serves both the cbxRemember field and its checked-change listener. castParam
    // turns the CompoundButton back into a CheckBox for the target method.
    view = Utils.findRequiredView(source, R.id.cbxRemember, "field 'cbxRemember' and method 'cbxRememberChanged'");
    target.cbxRemember = Utils.castView(view, R.id.cbxRemember, "field 'cbxRemember'", CheckBox.class);
    view7f0900b3 = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.cbxRememberChanged(Utils.castParam(p0, "onCheckedChanged", 0, "cbxRememberChanged", 0, CheckBox.class));
      }
    });
    // Optional fields are left null when the view is absent, so LoginActivity must check them
    // before use.
    target.tvPrivacyPolicy = Utils.findOptionalViewAsType(source, com.ralbelor.dermutopia.R.id.tvPrivacyPolicy, "field 'tvPrivacyPolicy'", TextView.class);
    target.tvForgot = Utils.findOptionalViewAsType(source, R.id.tvForgot, "field 'tvForgot'", TextView.class);
    target.tvFee = Utils.findOptionalViewAsType(source, R.id.login_fee_text_view, "field 'tvFee'", TextView.class);
    view = Utils.findRequiredView(source, R.id.login_button, "method 'btnSignInClicked'");
    view7f0901d2 = view;
    // DebouncingOnClickListener drops a second click that arrives before the first one is handled,
    // so sign-in is not started twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnSignInClicked();
      }
    });
    // From here on, each click target is optional. Its field is set only when the view exists,
    // which is why unbind checks each one for null.
    view = source.findViewById(R.id.forgot_password);
    if (view != null) {
      view7f09013e = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.forgotPasswordClicked();
        }
      });
    }
    view = source.findViewById(R.id.login_info);
    if (view != null) {
      view7f0901d7 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.btnInfoClicked();
        }
      });
    }
    view = source.findViewById(R.id.login_help);
    if (view != null) {
      view7f0901d6 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.btnHelpClicked();
        }
      });
    }
    view = source.findViewById(R.id.login_register);
    if (view != null) {
      view7f0901d9 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.btnRegisterClicked();
        }
      });
    }
    view = source.findViewById(R.id.login_contact);
    if (view != null) {
      view7f0901d3 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.btnContactClicked();
        }
      });
    }
    view = source.findViewById(R.id.imgScan);
    if (view != null) {
      view7f090199 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onScanUsername();
        }
      });
    }
  }

  @Override
  public void unbind() {
    LoginActivity target = this.target;
    // A second unbind throws, because target was cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.edtUsername = null;
    target.edtPassword = null;
    target.tvVersion = null;
    target.cbxRemember = null;
    target.tvPrivacyPolicy = null;
    target.tvForgot = null;
    target.tvFee = null;

    ((CompoundButton) view7f0900b3).setOnCheckedChangeListener(null);
    view7f0900b3 = null;
    view7f0901d2.setOnClickListener(null);
    view7f0901d2 = null;
    if (view7f09013e != null) {
      view7f09013e.setOnClickListener(null);
      view7f09013e = null;
    }
    if (view7f0901d7 != null) {
      view7f0901d7.setOnClickListener(null);
      view7f0901d7 = null;
    }
    if (view7f0901d6 != null) {
      view7f0901d6.setOnClickListener(null);
      view7f0901d6 = null;
    }
    if (view7f0901d9 != null) {
      view7f0901d9.setOnClickListener(null);
      view7f0901d9 = null;
    }
    if (view7f0901d3 != null) {
      view7f0901d3.setOnClickListener(null);
      view7f0901d3 = null;
    }
    if (view7f090199 != null) {
      view7f090199.setOnClickListener(null);
      view7f090199 = null;
    }
  }
}
