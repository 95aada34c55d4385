package com.ralbelor.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.ralbelor.ClickApplication;
import com.ralbelor.util.DateUtil;

import java.util.Date;

/**
 * Rows of a patient's cases from a cursor with the columns "title" and "updated_at" (epoch ms):
 * the title, and below it the date of the last update.
 */
public class CaseAdapter extends CursorAdapter {

    public CaseAdapter(Context context, Cursor cursor, boolean autoRequery) {
        super(context, cursor, autoRequery);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        int updatedAtIndex = cursor.getColumnIndexOrThrow("updated_at");
        String updatedAt = cursor.isNull(updatedAtIndex) ? ""
                : DateUtil.dateToString(new Date(cursor.getLong(updatedAtIndex)), ClickApplication.getDateFormat());
        ((TextView) view.findViewById(android.R.id.text1)).setText(title);
        ((TextView) view.findViewById(android.R.id.text2)).setText(updatedAt);
    }
}
