/*
 * Adapts the home screen's tab descriptions into rows, each showing an icon and a title. Holders
 * bind their views through ButterKnife when they are created, and onBindData only copies the icon
 * resource and title from the TabInfo at that position.
 */
package com.ralbelor.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ralbelor.R;
import com.ralbelor.activity.base.BaseHomeActivity;
import com.ralbelor.util.ResourceUtil;

import java.util.List;

public class TabItemAdapter extends BaseAdapter<BaseHomeActivity.TabInfo, TabItemAdapter.ViewHolder> {

    public TabItemAdapter(Context context, List<BaseHomeActivity.TabInfo> data) {
        super(context, data);
    }

    @Override
    protected ViewHolder createViewHolder(View convertView) {
        return new ViewHolder(convertView);
    }

    @Override
    protected void onBindData(ViewHolder holder, BaseHomeActivity.TabInfo model, int position) {
        // icon must be a drawable resource id and title must be text or a string resource, as the
        // setter overloads accept.
        holder.imgIcon.setImageResource(model.icon);
        holder.tvTitle.setText(model.title);
    }

    @Override
    protected int getLayout() {
        return R.layout.item_tab;
    }

    public static class ViewHolder extends BaseViewHolder {
        @BindView(R.id.imgIcon)
        ImageView imgIcon;
        /**
         * This id comes from com.ralbelor.dermutopia.R, not com.ralbelor.R.
         */
        @BindView(com.ralbelor.dermutopia.R.id.tvTitle)
        TextView tvTitle;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);

            // The primary-colour tint is applied once per holder when the view is created, not on
            // each bind, so it stays on recycled rows.
            imgIcon.setColorFilter(ResourceUtil.getPrimaryColor());
        }
    }
}
