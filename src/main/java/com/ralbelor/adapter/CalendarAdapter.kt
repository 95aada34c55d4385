/*
 * Shows Event rows in a RecyclerView, or a placeholder row when isEmpty is set. Each event row
 * shows its name, its start time, a background in the event's color, an optional location whose
 * http(s) URLs can be tapped, and a status icon. Tapping the row passes the Event to
 * onItemClickListener. Holders are recycled, so text colors, visibility and listeners are set
 * again on every bind.
 */
package com.ralbelor.adapter

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ralbelor.R
import com.ralbelor.db.model.Event
import com.ralbelor.util.DateUtil
import com.ralbelor.util.Util
import java.util.Date
import java.util.regex.Pattern

class CalendarAdapter(private val events: List<Event>,
                      private val isEmpty: Boolean,
                      private val onItemClickListener: (Event) -> Unit) : androidx.recyclerview.widget.RecyclerView.Adapter<ViewHolder>() {

  /**
   * An empty list still gives one row: with isEmpty set and no events, the count is 1, for the
   * placeholder.
   */
  override fun getItemCount() = events.size + if (isEmpty) 1 else 0

  override fun getItemViewType(position: Int): Int {
    // With isEmpty set, every row is the placeholder type 2; otherwise every row is type 1, which
    // onCreateViewHolder maps to the event layout.
    return if (isEmpty) 2 else 1
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    val layoutInflater = LayoutInflater.from(parent.context)
    return when (viewType) {
      0 -> ViewHolder(layoutInflater.inflate(R.layout.item_event_header, parent, false))
      2 -> ViewHolder(layoutInflater.inflate(R.layout.item_no_event, parent, false))
      else -> EventViewHolder(layoutInflater.inflate(R.layout.item_event, parent, false))
    }
  }

  override fun onBindViewHolder(holder: ViewHolder, position: Int) {

    // Only event rows are bound; the placeholder's plain ViewHolder keeps its inflated layout
    // unchanged.
    if (holder is EventViewHolder) {
      val event = events[position]

      holder.tvTitle.text = event.name
      // startTime is read as epoch milliseconds, as Date(Long) expects.
      holder.tvInfo.text = DateUtil.dateToString(Date(event.startTime), "hh:mma")

      // A color of -1 equals Color.WHITE, so a white background gets black text and any other
      // background gets white text.
      if (event.color != -1) {
        holder.tvTitle.setTextColor(Color.WHITE)
        holder.tvInfo.setTextColor(Color.WHITE)
        holder.tvLocation.setTextColor(Color.WHITE)
      } else {
        holder.tvTitle.setTextColor(Color.BLACK)
        holder.tvInfo.setTextColor(Color.BLACK)
        holder.tvLocation.setTextColor(Color.BLACK)
      }

      if (TextUtils.isEmpty(event.location)) {
        holder.tvLocation.visibility = View.GONE

      } else {

        holder.tvLocation.visibility = View.VISIBLE
        val spannableContent = SpannableString(event.location)
        val matcher = Pattern.compile("https?:\\/\\/[^\\s$.?#].[^\\s]*").matcher(spannableContent)

        while (matcher.find()) {

          val url = spannableContent.toString().substring(matcher.start(), matcher.end())
          // url is captured per match, so each span opens its own link. onClick is overridden, so
          // the span's own url (the whole location) is not used.
          val span = object : URLSpan(event.location) {
            override fun onClick(view: View) {
              Util.openUrl(holder.tvLocation.context, url)
            }
          }

          spannableContent.setSpan(span, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        }

        holder.tvLocation.text = spannableContent
        // Without LinkMovementMethod, taps on the spans would not reach their onClick.
        holder.tvLocation.movementMethod = LinkMovementMethod.getInstance()

      }

      // INVISIBLE rather than GONE keeps the icon's space, so the row layout stays the same
      // whether or not the icon shows.
      holder.imgOffline.visibility = if (event.pendingUpdate || event.id <= 0) View.VISIBLE else View.INVISIBLE
      holder.itemView.setBackgroundColor(event.color)
      holder.itemView.setOnClickListener {
        onItemClickListener(event)
      }

    }

  }

  /**
   * Replaces a URLSpan with a ClickableSpan that opens span.url. The old span's range and flags
   * are read before it is removed, so the new span covers exactly the same text.
   */
  private fun makeLinkClickable(context: Context, strBuilder: SpannableStringBuilder, span: URLSpan) {
    val start = strBuilder.getSpanStart(span)
    val end = strBuilder.getSpanEnd(span)
    val flags = strBuilder.getSpanFlags(span)
    val clickable = object : ClickableSpan() {
      override fun onClick(view: View) {
        Util.openUrl(context, span.url)
      }
    }
    strBuilder.setSpan(clickable, start, end, flags)
    strBuilder.removeSpan(span)
  }

}
