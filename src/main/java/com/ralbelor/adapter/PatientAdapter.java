/*
 * Shows a paged list of patients, each row with identifier, summary text, phone number, tappable
 * questionnaire names, last-upload date and a status colour dot, plus an optional trailing "load
 * more" row. The constructor turns the logged-in user's colour map into resolved colours once, and
 * onBindData matches each patient's status against them. Taps lead three ways: the phone number
 * opens the fragment's context menu, each form name opens its case through CaseClickableSpan, and
 * the add icon starts QuestionnairesActivity. Callers own paging by toggling setEnableLoadMore and
 * appending to models.
 */
package com.ralbelor.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ralbelor.ClickApplication;
import com.ralbelor.R;
import com.ralbelor.activity.QuestionnairesActivity;
import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.Case;
import com.ralbelor.db.model.Patient;
import com.ralbelor.fragment.PatientListFragment;
import com.ralbelor.helper.QuestionnaireHelper;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PatientAdapter extends BaseAdapter<Patient, PatientAdapter.ViewHolder> {

    /**
     * These two values must stay distinct and below getViewTypeCount(), which returns 2.
     */
    private static final int PATIENT_ITEM = 0;
    private static final int LOAD_MORE_ITEM = 1;

    private String infoFormat = "Patient ID: %s\nName: %s\nDOB: %s\nGender: %s\nPhone: %s";

    private Map<String, Integer> statusColors = new HashMap<>();

    private OnInfoClickListener onInfoClickListener;
    private boolean enableLoadMore;
    private Fragment fragment;

    public PatientAdapter(Context context, List<Patient> data, PatientListFragment fragment) {
        super(context, data);
        this.fragment = fragment;

        // Keys are status fragments and values are colour names; a value such as "red" is looked
        // up as the resource R.color.patient_status_red.
        Map<String, String> map = UserInfo.getUserLoggedIn().getColorMap();

        for (String key : map.keySet()) {
            String color = map.get(key);
            int colorRes = context.getResources().getIdentifier("patient_status_" + color, "color", context.getPackageName());
            // getIdentifier returns 0 when no such colour resource exists, so map entries without
            // a matching resource are skipped and those statuses fall back to the empty colour.
            if (colorRes > 0) {
                // Keys are stored lowercased because onBindData compares them against the
                // lowercased status.
                statusColors.put(key.toLowerCase(), ContextCompat.getColor(context, colorRes));
            }
        }
    }

    @Override
    public int getCount() {
        // The extra slot exists only while load-more is enabled, which is the only time
        // getItemViewType can see position == models.size().
        return models.size() + (enableLoadMore ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == models.size()) {
            return LOAD_MORE_ITEM;
        }

        return PATIENT_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // The load-more row has no patient and no ViewHolder, so it is inflated here instead of
        // going through the base class binding path.
        if (getItemViewType(position) == LOAD_MORE_ITEM) {
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.item_load_more, parent, false);
            }

            return view;
        }

        return super.getView(position, convertView, parent);
    }

    @Override
    protected ViewHolder createViewHolder(View convertView) {
        ViewHolder holder = new ViewHolder();

        holder.tvId = convertView.findViewById(R.id.tvId);
        holder.tvInfo = convertView.findViewById(R.id.tvInfo);
        holder.tvPhoneNumber = convertView.findViewById(R.id.tvPhoneNumber);
        holder.tvForms = convertView.findViewById(R.id.tvForms);
        holder.tvDateUploaded = convertView.findViewById(R.id.tvDateUploaded);

        holder.tvForms.setMovementMethod(LinkMovementMethod.getInstance());
        holder.tvForms.setHighlightColor(Color.TRANSPARENT); // prevent TextView change background when highlight
        holder.vwStatus = convertView.findViewById(R.id.vwStatus);
        holder.imgAdd = convertView.findViewById(R.id.imgAdd);

        holder.tvPhoneNumber.setPaintFlags(holder.tvPhoneNumber.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // The menu is registered only for the length of this call, so it opens on a tap and is not
        // left attached to the view afterwards; onBindData stores the phone number as the view's
        // tag.
        holder.tvPhoneNumber.setOnClickListener(v -> {
            fragment.registerForContextMenu(v);
            ViewGroup view = (ViewGroup) convertView.getParent();
            view.showContextMenuForChild(v);
            fragment.unregisterForContextMenu(v);
        });

        return holder;
    }

    @Override
    protected void onBindData(ViewHolder holder, Patient model, int position) {
        holder.tvInfo.setText(model.toString());
        holder.tvId.setText(model.getIdentifier());
        holder.tvPhoneNumber.setText(model.getPhone());
        holder.tvPhoneNumber.setTag(model.getPhone());

        List<Case> cases = model.getCases();
        if (cases != null && !cases.isEmpty()) {
            List<String> forms = new ArrayList<>();
            for (Case caze : cases) {
                if (!TextUtils.isEmpty(caze.getQuestionnaireName())) {
                    forms.add(caze.getQuestionnaireName());
                }
            }

            // Cases without a questionnaire name are left out, so "A | B" results from three cases
            // when one has an empty name.
            String formText = TextUtils.join(" | ", forms);
            SpannableString spannableString = new SpannableString(formText);

            // set span
            int startPos = 0;
            // Searching from startPos gives repeated names their own spans: for "A | B | A" the
            // first A is found at 0, B at 4 and the second A at 8, not at 0 again.
            for (Case caze : cases) {
                String formName = caze.getQuestionnaireName();
                if (!TextUtils.isEmpty(formName)) {
                    CaseClickableSpan clickableSpan = new CaseClickableSpan(model, caze);
                    int start = formText.indexOf(formName, startPos);
                    spannableString.setSpan(clickableSpan, start, start + formName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    startPos = start + formName.length();
                }
            }

            holder.tvForms.setText(spannableString);
            // The upload date shown is always the first case's updatedAt, whatever the order of
            // the other cases.
            Date date = cases.get(0).getUpdatedAt();
            String dateStr = DateUtil.dateToString(date, ClickApplication.getDateFormat());
            holder.tvDateUploaded.setText(dateStr);
        } else {
            // Both texts are cleared because a recycled row would otherwise keep the previous
            // patient's forms and date.
            holder.tvForms.setText("");
            holder.tvDateUploaded.setText("");
        }


        // set status color
        GradientDrawable drawable = (GradientDrawable) holder.vwStatus.getBackground();

        Integer color = null;
        String status = model.getPatientStatus();

        // The status only has to contain a key. The lowercased status is matched against the
        // lowercased keys, and with several matching keys, HashMap iteration order decides which
        // one wins.
        if (!TextUtils.isEmpty(status)) {
            for (String statusColor : statusColors.keySet()) {
                if (status.toLowerCase().contains(statusColor)) {
                    color = statusColors.get(statusColor);
                    break;
                }
            }
        }

        if (color == null) {
            color = ContextCompat.getColor(holder.vwStatus.getContext(), R.color.patient_status_empty);
        }

        // The status view's background must be a GradientDrawable or the cast above throws.
        drawable.setColor(color);

        // The patient travels in the tag so the click reads whichever patient is bound to this
        // recycled row now.
        holder.imgAdd.setTag(model);
        holder.imgAdd.setOnClickListener(v -> {
            Activity activity = (Activity) v.getContext();
            Patient p = (Patient) v.getTag();
            ActivityUtil.forgetCaseData(activity);

            Intent intent = new Intent(activity, QuestionnairesActivity.class);
            intent.putExtra("ralbelor.PatientId", p.getIdentifier());
            // putExtras runs after putExtra, so the activity's own extras are passed along and an
            // extra with the same key would replace the patient id.
            intent.putExtras(activity.getIntent());
            activity.startActivity(intent);
        });

        holder.tvInfo.setOnClickListener(v -> {
            if (onInfoClickListener != null) {
                onInfoClickListener.onInfoClicked(model);
            }
        });
    }

    @Override
    protected int getLayout() {
        return R.layout.list_item_patient;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public void clearItems() {
        models.clear();
        enableLoadMore = false;
        notifyDataSetChanged();
    }

    public void setOnInfoClickListener(OnInfoClickListener onInfoClickListener) {
        this.onInfoClickListener = onInfoClickListener;
    }

    /**
     * Does not call notifyDataSetChanged, so the list shows or hides the load-more row only once
     * the adapter is next notified.
     */
    public void setEnableLoadMore(boolean enable) {
        this.enableLoadMore = enable;
    }

    public interface OnInfoClickListener {
        void onInfoClicked(Patient patient);
    }

    /**
     * Holds row views looked up once in createViewHolder so binding does not repeat findViewById.
     */
    public static class ViewHolder extends BaseViewHolder {
        public TextView tvId;
        public TextView tvInfo;
        public TextView tvPhoneNumber;
        public TextView tvForms;
        public TextView tvDateUploaded;
        public View vwStatus;
        public View imgAdd;
    }

    static class CaseClickableSpan extends ClickableSpan {
        private Patient patient;
        private Case caze;

        public CaseClickableSpan(Patient patient, Case caze) {
            this.patient = patient;
            this.caze = caze;
        }

        @Override
        public void onClick(View widget) {
            // The widget's context must be an Activity, as the cast requires.
            QuestionnaireHelper.openQuestionnaire((Activity) widget.getContext(), caze, patient.getIdentifier());
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Keeps the link colour that the base span applies, then removes only the underline.
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }
}
