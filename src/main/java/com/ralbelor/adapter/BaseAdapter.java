package com.ralbelor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * ListView adapter over a list of models. A row is inflated from getLayout() once, its holder is
 * kept in the row's tag, and onBindData fills it for each position. The list is held by
 * reference, so changes made through getItems() show after notifyDataSetChanged.
 */
public abstract class BaseAdapter<Model, VH extends BaseAdapter.BaseViewHolder> extends android.widget.BaseAdapter {

    protected Context context;
    protected List<Model> models;

    public BaseAdapter(Context context, List<Model> data) {
        this.context = context;
        this.models = data;
    }

    public List<Model> getItems() {
        return models;
    }

    @Override
    public int getCount() {
        return models.size();
    }

    @Override
    public Model getItem(int position) {
        return models.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        VH holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(getLayout(), parent, false);
            holder = createViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (VH) view.getTag();
        }
        onBindData(holder, models.get(position), position);
        return view;
    }

    protected abstract VH createViewHolder(View convertView);

    protected abstract void onBindData(VH holder, Model model, int position);

    protected abstract int getLayout();

    public static class BaseViewHolder {
    }
}
