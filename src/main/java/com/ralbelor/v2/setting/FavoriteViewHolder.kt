package com.ralbelor.v2.setting

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.ralbelor.R

class FavoriteViewHolder(itemView: View) : FavoriteItemViewHolder(itemView) {
    val imgIcon: ImageView = itemView.findViewById(R.id.imgIcon)
    /**
     * Title and time ids come from the dermutopia R class; icon and menu use com.ralbelor.R.
     */
    var tvTitle: TextView = itemView.findViewById(com.ralbelor.dermutopia.R.id.tvTitle)
    var tvTime: TextView = itemView.findViewById(com.ralbelor.dermutopia.R.id.tvTime)
    var tvMenu: TextView = itemView.findViewById(R.id.tvMenu)

}
