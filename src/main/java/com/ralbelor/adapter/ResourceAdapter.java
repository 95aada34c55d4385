package com.ralbelor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralbelor.db.model.Resource;

import java.util.List;

/**
 * One row per downloadable resource: its file name and its download status. The row's tag is the
 * resource's URL, which the resource screen opens on a tap.
 */
public class ResourceAdapter extends ArrayAdapter<Resource> {

    public ResourceAdapter(Context context, List<Resource> resources) {
        super(context, 0, resources);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        Resource resource = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(resource.fileName);
        ((TextView) view.findViewById(android.R.id.text2)).setText(statusText(resource.status));
        view.setTag(resource.url);
        return view;
    }

    /**
     * Statuses are stored with an ordering prefix, e.g. "60_writing"; the row shows "writing".
     */
    private static String statusText(String status) {
        if (status == null) {
            return "";
        }
        return status.substring(status.indexOf('_') + 1).replace('_', ' ');
    }
}
