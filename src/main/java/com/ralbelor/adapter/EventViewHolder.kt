/*
 * Looks up the event row's four views once per holder, so each bind in CalendarAdapter only sets
 * values and never searches the layout again.
 */
package com.ralbelor.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ralbelor.dermutopia.R

/**
 * tvTitle resolves through com.ralbelor.dermutopia.R; the other ids through com.ralbelor.R.
 */
class EventViewHolder(itemView: View) : ViewHolder(itemView) {
  val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
  val tvInfo: TextView = itemView.findViewById(com.ralbelor.R.id.tvInfo)
  val tvLocation: TextView = itemView.findViewById(com.ralbelor.R.id.tvLocation)
  var imgOffline: ImageView = itemView.findViewById(com.ralbelor.R.id.imgOffline)
}
