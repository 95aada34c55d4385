/*
 * Flattens several adapters into one sectioned list by walking the sections in order, where each
 * section takes its adapter's count plus one header row. getItem, getItemViewType and getView
 * repeat the same walk, subtracting each section's size from the position until it falls inside
 * one. The shared observer forwards changes in any section adapter to this adapter's own
 * observers, so the list refreshes when a section's data does.
 */
package com.cogini;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One list made of sections: each section is a header row (a TextView inflated from the header
 * layout, showing the section's name) followed by the rows of the section's adapter. Header rows
 * are not clickable.
 */
public class SeparatedListCursorAdapter extends BaseAdapter {
    private static final int TYPE_HEADER = 0;

    /**
     * Holds the section names in the same order as sections, so index i of both describes the same
     * section.
     */
    private final ArrayAdapter<String> headers;
    private final List<Adapter> sections = new ArrayList<>();
    /**
     * One observer registered on every section adapter; addSection registers it and nothing
     * unregisters it.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    /**
     * @param headerLayout layout of a header row; its root must be a TextView
     */
    public SeparatedListCursorAdapter(Context context, int headerLayout) {
        headers = new ArrayAdapter<>(context, headerLayout);
    }

    /**
     * A section with an empty adapter still shows its header row, since its size counts as 1.
     */
    public void addSection(String section, Adapter adapter) {
        headers.add(section);
        sections.add(adapter);
        adapter.registerDataSetObserver(observer);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // With sections of 2 and 3 rows, the count is (2 + 1) + (3 + 1) = 7.
        int total = 0;
        for (Adapter adapter : sections) {
            total += adapter.getCount() + 1;
        }
        return total;
    }

    @Override
    public Object getItem(int position) {
        // With sections A (2 rows) and B (3 rows), position 4 skips A (size 3) and becomes 1,
        // which falls in B and returns B's item 0. Past the end it returns null.
        for (int i = 0; i < sections.size(); i++) {
            Adapter adapter = sections.get(i);
            int size = adapter.getCount() + 1;
            if (position == 0) {
                return headers.getItem(i);
            }
            if (position < size) {
                return adapter.getItem(position - 1);
            }
            position -= size;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Type 0 is reserved for headers; each section adapter's types are shifted up past the
        // ones before it. With A having 1 type and B 2 types, the total is 1 + 1 + 2 = 4.
        int total = 1;
        for (Adapter adapter : sections) {
            total += adapter.getViewTypeCount();
        }
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        // type is the offset of the current section's first row type: A's rows get 1 + t, B's rows
        // get 2 + t.
        int type = 1;
        for (Adapter adapter : sections) {
            int size = adapter.getCount() + 1;
            if (position == 0) {
                return TYPE_HEADER;
            }
            if (position < size) {
                int itemType = adapter.getItemViewType(position - 1);
                // IGNORE_ITEM_VIEW_TYPE is passed through unshifted so the list still knows not to
                // recycle that row.
                return itemType == IGNORE_ITEM_VIEW_TYPE ? itemType : type + itemType;
            }
            position -= size;
            type += adapter.getViewTypeCount();
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // A position past the end gets IGNORE_ITEM_VIEW_TYPE, not TYPE_HEADER, so it reads as
        // enabled.
        return getItemViewType(position) != TYPE_HEADER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (int i = 0; i < sections.size(); i++) {
            Adapter adapter = sections.get(i);
            int size = adapter.getCount() + 1;
            if (position == 0) {
                // Header rows are drawn by the ArrayAdapter, which puts the section name into the
                // inflated TextView.
                return headers.getView(i, convertView, parent);
            }
            if (position < size) {
                return adapter.getView(position - 1, convertView, parent);
            }
            position -= size;
        }
        return null;
    }
}
