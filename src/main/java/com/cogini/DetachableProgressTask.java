package com.cogini;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

/**
 * An AsyncTask that shows a progress dialog on its activity while it runs, and can be detached
 * from that activity (the dialog goes, the work goes on, results are no longer shown there).
 * Progress values are string resource ids, shown as the dialog's message.
 *
 * ctx is the activity while attached and the application context after detach(); owner is the
 * activity, null after detach().
 */
public abstract class DetachableProgressTask<Params, Result> extends AsyncTask<Params, Integer, Result> {
    protected Context ctx;
    protected Activity owner;

    private final CharSequence title;
    private CharSequence message;
    private ProgressDialog dialog;

    /**
     * @param titleRes string resource of the dialog title, 0 for none
     * @param msgRes   string resource of the dialog message, 0 for none; with neither, no dialog is shown
     */
    public DetachableProgressTask(Activity owner, int titleRes, int msgRes) {
        this(owner, titleRes != 0 ? owner.getString(titleRes) : null, msgRes != 0 ? owner.getString(msgRes) : null);
    }

    protected DetachableProgressTask(Activity owner, CharSequence title, CharSequence message) {
        this.owner = owner;
        this.ctx = owner;
        this.title = title;
        this.message = message;
    }

    @SafeVarargs
    public final AsyncTask<Params, Integer, Result> executeInParallel(Params... params) {
        return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    @Override
    protected void onPreExecute() {
        if (isAttached() && (title != null || message != null) && !owner.isFinishing()) {
            dialog = new ProgressDialog(owner);
            dialog.setTitle(title);
            dialog.setMessage(message);
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (values.length > 0 && values[0] != null) {
            message = __(values[0]);
            if (dialog != null) {
                dialog.setMessage(message);
            }
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        cancelDialog();
    }

    @Override
    protected void onCancelled() {
        cancelDialog();
    }

    /**
     * Lets go of the activity: the dialog is dismissed and the task runs on without it.
     */
    public void detach() {
        cancelDialog();
        if (owner != null) {
            ctx = owner.getApplicationContext();
            owner = null;
        }
    }

    public boolean isAttached() {
        return owner != null;
    }

    public void cancelDialog() {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // its window is already gone
            }
            dialog = null;
        }
    }

    protected String __(int stringRes) {
        return ctx.getString(stringRes);
    }
}
