/*
 * Holder for the favorites list header row, exposing its title text view.
 */
package com.ralbelor.v2.setting

import android.view.View
import android.widget.TextView
import com.ralbelor.dermutopia.R

open class FavoriteHeaderViewHolder(itemView: View) : FavoriteItemViewHolder(itemView) {
    val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
}
