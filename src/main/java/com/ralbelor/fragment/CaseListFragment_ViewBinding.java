/*
 * Binds the two views of CaseListFragment from its layout and clears them again. The constructor
 * fails if either view is missing or has the wrong type. unbind nulls both fields and throws
 * IllegalStateException if it is called a second time, since the target is already cleared.
 */
package com.ralbelor.fragment;

import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralbelor.R;

public class CaseListFragment_ViewBinding implements Unbinder {
    private CaseListFragment target;

    public CaseListFragment_ViewBinding(CaseListFragment target, View source) {
        this.target = target;

        target.lvCases = Utils.findRequiredViewAsType(source, R.id.lvCases, "field 'lvCases'", ListView.class);
        target.pgbLoading = Utils.findRequiredViewAsType(source, com.ralbelor.dermutopia.R.id.pgbLoading, "field 'pgbLoading'", ProgressBar.class);
    }

    @Override
    public void unbind() {
        CaseListFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.lvCases = null;
        target.pgbLoading = null;
    }
}
