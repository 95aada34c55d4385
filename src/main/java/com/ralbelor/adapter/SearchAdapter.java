/*
 * Fills a ListView with the patients returned by a server search, one line each. It uses
 * BaseAdapter's holder pattern on the platform's one-line list row.
 */
package com.ralbelor.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.ralbelor.net.model.Patient;

import java.util.List;

/**
 * One line per patient found by the server search, showing the patient as text.
 */
public class SearchAdapter extends BaseAdapter<Patient, SearchAdapter.ViewHolder> {

    public SearchAdapter(Activity activity, List<Patient> patients) {
        super(activity, patients);
    }

    @Override
    protected ViewHolder createViewHolder(View convertView) {
        // Runs once per inflated row; BaseAdapter keeps this holder in the row's tag and reuses it
        // when the row is recycled.
        ViewHolder holder = new ViewHolder();
        holder.tvName = convertView.findViewById(android.R.id.text1);
        return holder;
    }

    @Override
    protected void onBindData(ViewHolder holder, Patient model, int position) {
        // The line shows the Patient's toString(), so changing that method changes what the search
        // list shows.
        holder.tvName.setText(model.toString());
    }

    @Override
    protected int getLayout() {
        return android.R.layout.simple_list_item_1;
    }

    public static class ViewHolder extends BaseViewHolder {
        TextView tvName;
    }
}
