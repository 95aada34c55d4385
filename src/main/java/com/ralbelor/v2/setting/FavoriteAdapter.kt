/*
 * Lists favorites in a RecyclerView behind one fixed header row. Position 0 is view type 0 and
 * uses the header layout. Every later position is type 1 and shows items[position - 1]. Each row
 * shows the procedure's icon and title and how long ago it was updated. A tap on the menu view
 * reports the item and opens its context menu, and a tap on the row reports the item to the click
 * callback.
 */
package com.ralbelor.v2.setting

import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ralbelor.R
import com.ralbelor.db.model.Favorite
import com.ralbelor.util.ImageUtil
import java.util.Calendar

class FavoriteAdapter(
    private val items: List<Favorite>,
    private val onItemSelectedListener: (Favorite) -> Unit,
    private val onItemClickListener: (Favorite) -> Unit
) : RecyclerView.Adapter<FavoriteItemViewHolder>() {

    /**
     * The extra slot is the header, so an empty list still yields a count of 1.
     */
    override fun getItemCount(): Int = (items.size + 1)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FavoriteItemViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        return if (viewType == 0) {
            FavoriteHeaderViewHolder(layoutInflater.inflate(R.layout.item_favorite_header, parent, false))
        } else {
            FavoriteViewHolder(layoutInflater.inflate(R.layout.item_favorite, parent, false))
        }
    }

    override fun onBindViewHolder(holder: FavoriteItemViewHolder, position: Int) {
        // Header holders get nothing bound, so only item rows are filled here.
        if (holder is FavoriteViewHolder) {
            // The header offsets positions by one; position 3 shows items[2].
            val item: Favorite = items[position - 1]
            ImageUtil.loadImage(holder.imgIcon, item.procedureModel.icon)
            holder.tvTitle.text = item.procedureModel.title
            // The time is shown relative to now with second granularity, for example as a span
            // such as minutes ago.
            holder.tvTime.text = DateUtils.getRelativeTimeSpanString(item.updatedAt.time,
                Calendar.getInstance().timeInMillis, DateUtils.SECOND_IN_MILLIS)
            holder.tvMenu.setOnClickListener {
                // The selection callback runs before the context menu opens, so the host already
                // knows which favorite the menu actions apply to.
                onItemSelectedListener(item)
                it.showContextMenu()
            }
            holder.itemView.setOnClickListener {
                onItemClickListener(item)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) 0
        else 1
    }
}
