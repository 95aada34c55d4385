/*
 * Lists the questionnaires of the logged-in user's groups and opens the one tapped. onViewCreated
 * wires the list to a QuestionnaireListAdapter and calls update(), which replaces the adapter's
 * rows with those loadRows builds from the local database. Each group with at least one visible
 * questionnaire adds a heading (when a QuestionnaireGroup record is stored for it) and then its
 * questionnaires. The adapter draws headings as plain text and questionnaires with a title and an
 * icon. Only questionnaire rows are enabled, so a tap reaches onItemClick only for a
 * ProcedureModel.
 */
package com.ralbelor.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbelor.R;
import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.Group;
import com.ralbelor.db.model.ProcedureModel;
import com.ralbelor.db.model.QuestionnaireGroup;
import com.ralbelor.db.model.User;
import com.ralbelor.db.model.UserGroup;
import com.ralbelor.helper.QuestionnaireHelper;
import com.ralbelor.util.ImageUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The questionnaires of the logged-in user's groups, read from the local database and listed
 * under the name of their group. A tap opens one through QuestionnaireHelper, which uses the
 * host activity's extras (a patient and facility when the host is QuestionnairesActivity).
 * update() reloads the list, e.g. after a sync brought new questionnaires.
 */
public class QuestionnairesFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    /**
     * Null until onViewCreated runs, so a call to update() before the view exists does nothing.
     */
    private QuestionnaireListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_questionnaires, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView lvQuestionnaires = view.findViewById(R.id.questionnaires_listView);
        lvQuestionnaires.setEmptyView(view.findViewById(R.id.questionnaires_tvEmpty));
        adapter = new QuestionnaireListAdapter(getContext());
        lvQuestionnaires.setAdapter(adapter);
        lvQuestionnaires.setOnItemClickListener(this);
        // Fills the list as soon as the adapter is attached; later reloads come through update().
        update();
    }

    @Override
    public void update() {
        if (adapter != null) {
            // setRows swaps in the whole list and notifies the view, so a reload drops no row and
            // repeats none.
            adapter.setRows(loadRows());
        }
    }

    /**
     * A group's name (when the server sent one for it), then its questionnaires. Hidden ones, and
     * those whose icon is "null", are left out.
     */
    private List<Object> loadRows() {
        List<Object> rows = new ArrayList<>();
        User user = UserInfo.getUserLoggedIn();
        // With no user logged in, or no groups stored, the list stays empty and the empty view set
        // above shows.
        if (user == null) {
            return rows;
        }
        List<Group> groups = UserGroup.getGroups(user.userId);
        if (groups == null) {
            return rows;
        }
        for (Group group : groups) {
            List<ProcedureModel> procedures = ProcedureModel.getByGroup(group.groupId);
            List<ProcedureModel> shown = new ArrayList<>();
            if (procedures != null) {
                for (ProcedureModel procedure : procedures) {
                    // Only the hidden flag is checked here, so each visible questionnaire of the
                    // group is kept in its stored order.
                    if (!procedure.hidden) {
                        shown.add(procedure);
                    }
                }
            }
            // A group that has no questionnaires, or only hidden ones, adds no heading either, so
            // no heading stands alone. For example, a group with three hidden questionnaires adds
            // nothing, and one with a single visible questionnaire adds two rows.
            if (shown.isEmpty()) {
                continue;
            }
            QuestionnaireGroup questionnaireGroup = QuestionnaireGroup.getById(group.groupId);
            // Without a stored group record the questionnaires still show, with no heading above
            // them.
            if (questionnaireGroup != null) {
                rows.add(questionnaireGroup.getName());
            }
            rows.addAll(shown);
        }
        return rows;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Headings are disabled in the adapter, and the type check keeps a String row from being
        // opened all the same.
        Object row = adapter.getItem(position);
        if (row instanceof ProcedureModel) {
            QuestionnaireHelper.openQuestionnaire(getActivity(), (ProcedureModel) row, null, -1, null);
        }
    }

    /**
     * Rows are group names (String) and questionnaires (ProcedureModel).
     */
    private static class QuestionnaireListAdapter extends android.widget.BaseAdapter {
        private static final int TYPE_GROUP = 0;
        private static final int TYPE_QUESTIONNAIRE = 1;
        private final Context context;
        private List<Object> rows = new ArrayList<>();

        QuestionnaireListAdapter(Context context) {
            this.context = context;
        }

        void setRows(List<Object> rows) {
            this.rows = rows;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is the id, so ids change whenever setRows changes the list.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types make the ListView recycle heading views only for headings and item
            // views only for questionnaires, which the casts of convertView in getView rely on.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position) instanceof ProcedureModel ? TYPE_QUESTIONNAIRE : TYPE_GROUP;
        }

        @Override
        public boolean isEnabled(int position) {
            // Tapping a heading has no effect, because headings are disabled.
            return getItemViewType(position) == TYPE_QUESTIONNAIRE;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object row = rows.get(position);
            if (row instanceof ProcedureModel) {
                View view = convertView != null ? convertView
                        : LayoutInflater.from(context).inflate(R.layout.item_questionnaire, parent, false);
                ProcedureModel procedure = (ProcedureModel) row;
                ((TextView) view.findViewById(R.id.questionnaireItem_tvTitle)).setText(procedure.getTitle());
                ImageView imgIcon = view.findViewById(R.id.questionnaireItem_imgIcon);
                // The icon is handed to ImageUtil as stored, whatever its value.
                ImageUtil.loadImage(imgIcon, procedure.icon);
                return view;
            }
            // A recycled view here is always a heading view, because getItemViewType keeps the two
            // kinds apart.
            TextView view = (TextView) (convertView != null ? convertView
                    : LayoutInflater.from(context).inflate(R.layout.item_questionnaire_group, parent, false));
            view.setText((String) row);
            return view;
        }
    }
}
