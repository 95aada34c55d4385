package com.ralbelor.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.ralbelor.R;

/**
 * Base of the app's fragments: a hook the home screen calls to refresh a tab, and the keyboard,
 * progress and error helpers the screens share (the same ones BaseActivity offers activities).
 */
public abstract class BaseFragment extends Fragment {
    private ProgressDialog pgbLoading;

    /**
     * Reloads what the fragment shows. The home screen calls it after a sync or on a tab change;
     * fragments with nothing to reload keep this empty default.
     */
    public void update() {
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    protected void showLoading() {
        if (pgbLoading == null) {
            pgbLoading = new ProgressDialog(getActivity());
            pgbLoading.setMessage(getString(R.string.processing));
        }
        if (!pgbLoading.isShowing()) {
            pgbLoading.show();
        }
    }

    protected void hideLoading() {
        if (pgbLoading != null && pgbLoading.isShowing()) {
            pgbLoading.dismiss();
        }
    }

    protected void showError(String error) {
        new AlertDialog.Builder(requireActivity()).setTitle(R.string.error).setMessage(error)
                .setPositiveButton(R.string.ok, null).show();
    }
}
