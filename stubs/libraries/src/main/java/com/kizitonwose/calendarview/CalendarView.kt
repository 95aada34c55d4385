/*
 * Stand-in for kizitonwose CalendarView 1.x (com.kizitonwose.calendarview), written from the app's calls, because no
 * registry serves it.
 *
 * A horizontal RecyclerView of pages; each page is a grid of 7 columns of day cells. With hasBoundaries a page is one
 * month (split into pages of maxRowCount rows if it has more); without, the weeks of the whole range run on and each
 * page holds maxRowCount rows (maxRowCount = 1 gives a week calendar). Each cell is inflated from dayViewResource and
 * shown through dayBinder. There are no XML attributes here: set the day cell layout in code
 * (calendarView.dayViewResource = R.layout.x) or with the framework attribute android:layout="@layout/x" on the
 * <com.kizitonwose.calendarview.CalendarView> element. Cells are width / 7 wide, and as high as the day layout's root
 * layout_height when that is fixed (e.g. 44dp), else square.
 */
package com.kizitonwose.calendarview

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.kizitonwose.calendarview.model.CalendarDay
import com.kizitonwose.calendarview.model.DayOwner
import com.kizitonwose.calendarview.model.InDateStyle
import com.kizitonwose.calendarview.model.OutDateStyle
import com.kizitonwose.calendarview.model.ScrollMode
import com.kizitonwose.calendarview.ui.DayBinder
import com.kizitonwose.calendarview.ui.ViewContainer
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth

open class CalendarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    /** Makes and fills the day cells. Setting it makes every cell again. */
    var dayBinder: DayBinder<*>? = null
        set(value) {
            field = value
            resetAdapter()
        }

    /** Layout of one day cell. */
    var dayViewResource: Int = attrs?.getAttributeResourceValue(ANDROID_NS, "layout", 0) ?: 0
        set(value) {
            field = value
            resetAdapter()
        }

    var scrollMode: ScrollMode = ScrollMode.CONTINUOUS
        set(value) {
            field = value
            snapHelper.attachToRecyclerView(null)
            if (value == ScrollMode.PAGED) snapHelper.attachToRecyclerView(this)
        }

    var inDateStyle: InDateStyle = InDateStyle.ALL_MONTHS
        private set
    var outDateStyle: OutDateStyle = OutDateStyle.END_OF_ROW
        private set
    var maxRowCount: Int = 6
        private set
    var hasBoundaries: Boolean = true
        private set

    private val snapHelper = PagerSnapHelper()
    private var startMonth: YearMonth? = null
    private var endMonth: YearMonth? = null
    private var firstDayOfWeek: DayOfWeek = DayOfWeek.MONDAY
    private var pages: List<Page> = emptyList()

    /** One page: its month and its cells, 7 per row; null cells stay empty. */
    private class Page(val yearMonth: YearMonth, val days: List<CalendarDay?>)

    init {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    }

    /** Shows the months from startMonth to endMonth, weeks starting on firstDayOfWeek. */
    fun setup(startMonth: YearMonth, endMonth: YearMonth, firstDayOfWeek: DayOfWeek) {
        this.startMonth = startMonth
        this.endMonth = endMonth
        this.firstDayOfWeek = firstDayOfWeek
        rebuild()
    }

    /** Changes how pages are made; the page showing before stays in view where it still exists. */
    fun updateMonthConfiguration(
        inDateStyle: InDateStyle = this.inDateStyle,
        outDateStyle: OutDateStyle = this.outDateStyle,
        maxRowCount: Int = this.maxRowCount,
        hasBoundaries: Boolean = this.hasBoundaries
    ) {
        require(maxRowCount in 1..6) { "maxRowCount must be 1 to 6" }
        this.inDateStyle = inDateStyle
        this.outDateStyle = outDateStyle
        this.maxRowCount = maxRowCount
        this.hasBoundaries = hasBoundaries
        rebuild()
    }

    /** Scrolls to the first page of the month. */
    fun scrollToMonth(month: YearMonth) {
        val index = pages.indexOfFirst { it.yearMonth == month }
        if (index >= 0) (layoutManager as LinearLayoutManager).scrollToPositionWithOffset(index, 0)
    }

    /** Scrolls to the page where the date is shown as a day of the given owner. */
    fun scrollToDate(date: LocalDate, owner: DayOwner = DayOwner.THIS_MONTH) {
        val index = pages.indexOfFirst { page -> page.days.any { it?.date == date && it.owner == owner } }
        if (index >= 0) (layoutManager as LinearLayoutManager).scrollToPositionWithOffset(index, 0)
    }

    /** Binds again every cell showing the date. */
    fun notifyDateChanged(date: LocalDate) {
        pages.forEachIndexed { index, page ->
            if (page.days.any { it?.date == date }) adapter?.notifyItemChanged(index, date)
        }
    }

    /** Binds every cell again. */
    fun notifyCalendarChanged() {
        adapter?.notifyItemRangeChanged(0, pages.size, REBIND_ALL)
    }

    private fun rebuild() {
        val start = startMonth ?: return
        val end = endMonth ?: return
        val oldMonth = (layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
            .takeIf { it in pages.indices }?.let { pages[it].yearMonth }
        pages = if (hasBoundaries) boundedPages(start, end) else unboundedPages(start, end)
        resetAdapter()
        oldMonth?.let { scrollToMonth(it) }
    }

    private fun boundedPages(start: YearMonth, end: YearMonth): List<Page> {
        val result = ArrayList<Page>()
        var month = start
        while (month <= end) {
            val withInDates = inDateStyle == InDateStyle.ALL_MONTHS ||
                (inDateStyle == InDateStyle.FIRST_MONTH && month == start)
            val cells = ArrayList<CalendarDay?>()
            addFirstRowStart(cells, month.atDay(1), withInDates)
            for (d in 1..month.lengthOfMonth()) cells.add(CalendarDay(month.atDay(d), DayOwner.THIS_MONTH))
            addOutDates(cells, month.atEndOfMonth())
            cells.chunked(7 * maxRowCount).forEach { result.add(Page(month, it)) }
            month = month.plusMonths(1)
        }
        return result
    }

    private fun unboundedPages(start: YearMonth, end: YearMonth): List<Page> {
        val cells = ArrayList<CalendarDay?>()
        addFirstRowStart(cells, start.atDay(1), inDateStyle != InDateStyle.NONE)
        var date = start.atDay(1)
        val last = end.atEndOfMonth()
        while (date <= last) {
            cells.add(CalendarDay(date, DayOwner.THIS_MONTH))
            date = date.plusDays(1)
        }
        addOutDates(cells, last)
        return cells.chunked(7 * maxRowCount).map { pageCells ->
            val first = pageCells.firstOrNull { it?.owner == DayOwner.THIS_MONTH } ?: pageCells.first()
            Page(YearMonth.from(first!!.date), pageCells)
        }
    }

    /** In-dates (or empty cells) before the first day, so that it falls in its weekday's column. */
    private fun addFirstRowStart(cells: MutableList<CalendarDay?>, first: LocalDate, withInDates: Boolean) {
        val before = (first.dayOfWeek.value - firstDayOfWeek.value + 7) % 7
        for (i in before downTo 1) {
            cells.add(if (withInDates) CalendarDay(first.minusDays(i.toLong()), DayOwner.PREVIOUS_MONTH) else null)
        }
    }

    private fun addOutDates(cells: MutableList<CalendarDay?>, last: LocalDate) {
        if (outDateStyle == OutDateStyle.NONE) return
        val target = when {
            outDateStyle == OutDateStyle.END_OF_ROW -> roundUp(cells.size, 7)
            hasBoundaries -> maxOf(42, roundUp(cells.size, 7)) // a 6 x 7 grid
            else -> roundUp(cells.size, 7 * maxRowCount) // the last page full
        }
        var date = last
        while (cells.size < target) {
            date = date.plusDays(1)
            cells.add(CalendarDay(date, DayOwner.NEXT_MONTH))
        }
    }

    private fun roundUp(n: Int, step: Int) = (n + step - 1) / step * step

    private fun resetAdapter() {
        adapter = if (pages.isEmpty() || dayBinder == null) null else PageAdapter()
    }

    private inner class PageAdapter : RecyclerView.Adapter<PageHolder>() {
        override fun getItemCount() = pages.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder {
            check(dayViewResource != 0) {
                "CalendarView: set dayViewResource (or android:layout in the layout XML) to the day cell layout"
            }
            val grid = DayGrid(parent.context)
            grid.layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT
            )
            return PageHolder(grid)
        }

        override fun onBindViewHolder(holder: PageHolder, position: Int) = holder.bind(pages[position], null)

        override fun onBindViewHolder(holder: PageHolder, position: Int, payloads: MutableList<Any>) {
            val dates = payloads.filterIsInstance<LocalDate>()
            if (payloads.isEmpty() || dates.size < payloads.size) holder.bind(pages[position], null)
            else holder.bind(pages[position], dates.toSet())
        }
    }

    private inner class PageHolder(val grid: DayGrid) : RecyclerView.ViewHolder(grid) {
        private val containers = ArrayList<ViewContainer>()

        /** Binds the page's cells, or only those showing one of onlyDates. */
        @Suppress("UNCHECKED_CAST")
        fun bind(page: Page, onlyDates: Set<LocalDate>?) {
            val binder = dayBinder as DayBinder<ViewContainer>? ?: return
            while (containers.size < page.days.size) {
                val view = LayoutInflater.from(grid.context).inflate(dayViewResource, grid, false)
                grid.addView(view)
                containers.add(binder.create(view))
            }
            containers.forEachIndexed { i, container ->
                val day = page.days.getOrNull(i)
                when {
                    i >= page.days.size -> container.view.visibility = View.GONE
                    day == null -> container.view.visibility = View.INVISIBLE
                    onlyDates == null || day.date in onlyDates -> {
                        container.view.visibility = View.VISIBLE
                        binder.bind(container, day)
                    }
                }
            }
        }
    }

    /** Lays out its non-GONE children in rows of 7 equal columns. */
    private inner class DayGrid(context: Context) : ViewGroup(context) {
        private var cellHeight = 0

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val width = View.MeasureSpec.getSize(widthMeasureSpec)
            val cells = (0 until childCount).map { getChildAt(it) }.filter { it.visibility != View.GONE }
            val fixed = cells.firstOrNull()?.layoutParams?.height ?: 0
            cellHeight = if (fixed > 0) fixed else width / 7
            cells.forEachIndexed { i, child ->
                val column = i % 7
                val cellWidth = (column + 1) * width / 7 - column * width / 7
                child.measure(
                    View.MeasureSpec.makeMeasureSpec(cellWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(cellHeight, View.MeasureSpec.EXACTLY)
                )
            }
            setMeasuredDimension(width, (cells.size + 6) / 7 * cellHeight)
        }

        override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
            val width = r - l
            var i = 0
            for (index in 0 until childCount) {
                val child = getChildAt(index)
                if (child.visibility == View.GONE) continue
                val column = i % 7
                val top = i / 7 * cellHeight
                child.layout(column * width / 7, top, (column + 1) * width / 7, top + cellHeight)
                i++
            }
        }
    }

    private companion object {
        const val ANDROID_NS = "http://schemas.android.com/apk/res/android"
        val REBIND_ALL = Any()
    }
}
