package com.ralbelor.v2.setting

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Rows of the favourites list: the header or a favourite.
 */
abstract class FavoriteItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
