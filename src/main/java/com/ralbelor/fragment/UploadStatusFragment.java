/*
 * Lists the logged-in user's uploads, each with its state, progress and message. onLoadData keeps
 * only the rows of Upload.getNotWritingUpload() whose userName matches the current username and
 * hands them to onLoadCompleted. update() reruns it as a swipe refresh once listView exists.
 * UploadAdapter binds each Upload into a ViewHolder built from item_upload_status.
 */
package com.ralbelor.fragment;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralbelor.R;
import com.ralbelor.adapter.BaseAdapter;
import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.Upload;
import com.ralbelor.fragment.base.ListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The "Uploads" tab: the logged-in user's submitted forms in the Uploads table (those still being
 * written are left out), each with its state and upload progress. Reloaded by update(), which the
 * home screen calls on every tab change, and by a swipe.
 */
public class UploadStatusFragment extends ListFragment<Upload, UploadStatusFragment.UploadAdapter> {

    @Override
    protected void onLoadData(boolean isSwipeRefresh) {
        super.onLoadData(isSwipeRefresh);
        List<Upload> uploads = new ArrayList<>();
        String username = UserInfo.getUsername();
        for (Upload upload : Upload.getNotWritingUpload()) {
            // TextUtils.equals treats two nulls as equal, so with no username known, only uploads
            // that have no userName are listed.
            if (TextUtils.equals(username, upload.userName)) {
                uploads.add(upload);
            }
        }
        onLoadCompleted(uploads);
    }

    @Override
    public void update() {
        // listView is null before the view is built, and loading then would have no list to fill.
        if (listView != null) {
            onLoadData(true);
        }
    }

    @Override
    protected UploadAdapter createAdapter(List<Upload> items) {
        return new UploadAdapter(getContext(), items);
    }

    public static class UploadAdapter extends BaseAdapter<Upload, UploadAdapter.ViewHolder> {

        public UploadAdapter(Context context, List<Upload> data) {
            super(context, data);
        }

        @Override
        protected ViewHolder createViewHolder(View convertView) {
            return new ViewHolder(convertView);
        }

        @Override
        protected void onBindData(ViewHolder holder, Upload upload, int position) {
            holder.tvTitle.setText(upload.questionnaireTitle);
            // patientId is a String, so it is set as text rather than looked up as a resource id.
            holder.tvPatient.setText(upload.patientId);
            holder.tvStatus.setText(statusText(upload.status));
            holder.pgbProgress.setProgress(upload.percentage);
            holder.tvMessage.setText(upload.message);
            // The message line takes no space when the message is null or empty.
            holder.tvMessage.setVisibility(TextUtils.isEmpty(upload.message) ? View.GONE : View.VISIBLE);
        }

        /**
         * Maps the stored status to a label. Any other value, including null or WRITING, shows as
         * ready. For example, ERROR_STOP gives screens_upload_error_stop, and an unknown value
         * gives screens_upload_ready.
         */
        private int statusText(String status) {
            if (Upload.Status.INPROGRESS.equals(status)) {
                return R.string.screens_upload_in_progress;
            } else if (Upload.Status.ERROR_DELAY.equals(status)) {
                return R.string.screens_upload_error_delay;
            } else if (Upload.Status.ERROR_STOP.equals(status)) {
                return R.string.screens_upload_error_stop;
            } else if (Upload.Status.FINISHED.equals(status)) {
                return R.string.screens_upload_finished;
            }
            return R.string.screens_upload_ready;
        }

        @Override
        protected int getLayout() {
            return R.layout.item_upload_status;
        }

        public static class ViewHolder extends BaseViewHolder {
            final TextView tvTitle;
            final TextView tvPatient;
            final TextView tvStatus;
            final TextView tvMessage;
            final ProgressBar pgbProgress;

            /**
             * The views are looked up once per inflated row and then reused each time the row is
             * rebound.
             */
            ViewHolder(View view) {
                tvTitle = view.findViewById(R.id.uploadStatus_tvTitle);
                tvPatient = view.findViewById(R.id.uploadStatus_tvPatient);
                tvStatus = view.findViewById(R.id.uploadStatus_tvStatus);
                tvMessage = view.findViewById(R.id.uploadStatus_tvMessage);
                pgbProgress = view.findViewById(R.id.uploadStatus_pgbProgress);
            }
        }
    }
}
