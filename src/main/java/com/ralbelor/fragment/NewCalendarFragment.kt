/*
 * Shows a calendar screen with two tabs, events and tasks, over a calendar widget that shows a
 * month grid, a single-week strip, or nothing when paging day by day. Selecting a date sets
 * selectedDate and currentMonth. If the active tab has no cached data for that month, a background
 * AsyncTask loads the month from the local models. Its callback stores the result as the only
 * cached month, then redraws the day dots and the list for the selected date. Broadcasts,
 * pull-to-refresh, a return from the event editor and a successful mark-done request all lead back
 * into loadEvents or loadTasks, while onDestroyView cancels pending work and unregisters the
 * receivers that onViewCreated registered.
 */
package com.ralbelor.fragment

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralbelor.ClickApplication
import com.ralbelor.R
import com.ralbelor.activity.EditEventActivity
import com.ralbelor.activity.QuestionnairesActivity
import com.ralbelor.adapter.CalendarAdapter
import com.ralbelor.adapter.TaskAdapter
import com.ralbelor.adapter.TaskItem
import com.ralbelor.app.UserInfo
import com.ralbelor.db.model.Event
import com.ralbelor.db.model.Patient
import com.ralbelor.db.model.ProcedureModel
import com.ralbelor.db.model.Task
import com.ralbelor.extension.setShapeBackgroundColor
import com.ralbelor.helper.QuestionnaireHelper
import com.ralbelor.helper.TrackingHelper
import com.ralbelor.net.ApiTask
import com.ralbelor.sync.SyncHelper
import com.ralbelor.sync.helper.EventSyncHelper
import com.ralbelor.sync.helper.TaskSyncHelper
import com.ralbelor.util.ContextUtil
import com.ralbelor.util.DateUtil
import com.ralbelor.util.ResourceUtil
import com.google.android.material.tabs.TabLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.kizitonwose.calendarview.model.CalendarDay
import com.kizitonwose.calendarview.model.DayOwner
import com.kizitonwose.calendarview.model.InDateStyle
import com.kizitonwose.calendarview.model.ScrollMode
import com.kizitonwose.calendarview.ui.DayBinder
import com.kizitonwose.calendarview.ui.ViewContainer
import com.kizitonwose.calendarview.utils.next
import com.kizitonwose.calendarview.utils.previous
import com.kizitonwose.calendarview.utils.yearMonth
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Date
import kotlinx.android.synthetic.main.fragment_calendar.*
import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair
import org.json.JSONObject
import segmented_control.widget.custom.android.com.segmentedcontrol.item_row_column.SegmentViewHolder

class NewCalendarFragment : BaseFragment() {
    /**
     * Month whose data is cached and drawn as dots. selectDate sets it to the month of every newly
     * selected date, and in MONTH mode it is also the page that gets scrolled to.
     */
    private lateinit var currentMonth: YearMonth
    /**
     * firstMonth and lastMonth bound the range passed to calendarView.setup: ten months before and
     * ten after the month the view was created in, so 21 months in all.
     */
    private lateinit var firstMonth: YearMonth
    private lateinit var lastMonth: YearMonth
    private lateinit var selectedDate: LocalDate
    /**
     * At most one load of each kind is tracked, because loadEvents and loadTasks cancel the
     * previous task before storing a new one here.
     */
    private var loadEventTask: LoadEventTask? = null
    private var loadTaskTask: LoadTaskTask? = null
    private var markDoneTask:MarkDoneTask? = null
    /**
     * Fixed when the fragment is constructed; the day binder compares each cell against it to
     * colour today's number.
     */
    private val today: LocalDate = LocalDate.now()
    private val firstDayOfWeek = DayOfWeek.MONDAY
    private var calendarMode = CalendarMode.WEEK
    /**
     * Keyed by month, then by the day's dd-MM-yyyy string. showEvents clears it before storing, so
     * it holds at most one month, and only days with at least one event get a key.
     */
    private val eventMap = HashMap<YearMonth, Map<String, List<Event>>>()
    /**
     * Same layout as eventMap, but LoadTaskTask writes a key for every day of the month, so a
     * missing month entry means that month has not been loaded for the task tab.
     */
    private val taskMap = HashMap<YearMonth, Map<String, TaskLists>>()

    /**
     * Reloads the current month's events when an events_changed broadcast arrives; registered in
     * onViewCreated and unregistered in onDestroyView.
     */
    private val eventsChangedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            loadEvents()
        }
    }

    /**
     * Same as the event receiver, but reacts to tasks_changed and reloads tasks.
     */
    private val tasksChangedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            loadTasks()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_calendar, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // An empty listener makes the root view clickable, so taps on blank areas are consumed
        // here rather than reaching views behind the fragment.
        view.setOnClickListener{}

        btnCreate.setShapeBackgroundColor(ResourceUtil.getPrimaryColor())
        // Opens the context menu registered for this button at the end of onViewCreated; its items
        // come from onCreateContextMenu.
        btnCreate.setOnClickListener { btnCreate.showContextMenu() }
        // If no event sync is running, one is started; otherwise local data is reloaded directly.
        // The spinner is cleared only by showEvents, once a load for the still-current month
        // completes.
        refreshLayoutEvent.setOnRefreshListener {
            if (!SyncHelper.isEventSyncActive())
                EventSyncHelper.getInstance().async(ClickApplication.getInstance())
            else
                loadEvents()
        }
        refreshLayoutTask.setOnRefreshListener {
            if (!SyncHelper.isTaskSyncActive())
                TaskSyncHelper.getInstance().async(ClickApplication.getInstance())
            else
                loadTasks()
        }
        tvToday.setTextColor(ResourceUtil.getPrimaryColor())
        // selectDate moves currentMonth to today's month first, so the scroll calls below target
        // the new month or date.
        tvToday.setOnClickListener {
            val date = LocalDate.now()
            selectDate(date)
            if (calendarMode == CalendarMode.MONTH) {
                calendarView.scrollToMonth(currentMonth)
            } else {
                calendarView.scrollToDate(selectedDate)
            }
        }
        // DAY steps one day and WEEK seven days, so day 10 goes to day 3, crossing into the
        // previous month when needed. MONTH jumps to the first of the previous month. DAY only
        // reselects, because the calendar is hidden in that mode.
        imgPrev.setOnClickListener {
            when (calendarMode) {
                CalendarMode.DAY -> {
                    val date = selectedDate.minusDays(1)
                    selectDate(date)
                }
                CalendarMode.WEEK -> {
                    val date = selectedDate.minusDays(7)
                    selectDate(date)
                    calendarView.scrollToDate(date)
                }
                CalendarMode.MONTH -> {
                    // previous is taken from the month being shown before selectDate changes
                    // currentMonth; the scroll then uses the updated currentMonth.
                    val date = currentMonth.previous.atDay(1)
                    selectDate(date)
                    calendarView.scrollToMonth(currentMonth)
                }
            }
        }
        imgNext.setOnClickListener {
            when (calendarMode) {
                CalendarMode.DAY -> {
                    val date = selectedDate.plusDays(1)
                    selectDate(date)
                }
                CalendarMode.WEEK -> {
                    val date = selectedDate.plusDays(7)
                    selectDate(date)
                    calendarView.scrollToDate(date)
                }
                CalendarMode.MONTH -> {
                    val date = currentMonth.next.atDay(1)
                    selectDate(date)
                    calendarView.scrollToMonth(currentMonth)
                }
            }
        }
        // Rebinds one cell: the selected date gets a filled primary-colour background, today gets
        // primary-colour text, days outside currentMonth are grey and the rest black. Only one
        // kind of dot is shown, chosen by the active tab.
        calendarView.dayBinder = object : DayBinder<DayViewContainer> {
            override fun bind(container: DayViewContainer, day: CalendarDay) {
                container.day = day
                val textView = container.textView
                val dotView = container.dotView
                val backgroundView = container.backgroundView
                textView.text = day.date.dayOfMonth.toString()
                if (day.date == selectedDate) {
                    textView.setTextColor(Color.WHITE)
                    backgroundView.setBackgroundResource(R.drawable.background_selected_day)
                    backgroundView.setShapeBackgroundColor(ResourceUtil.getPrimaryColor())
                    backgroundView.alpha = 1f
                } else if (day.date == today) {
                    textView.setTextColor(ResourceUtil.getPrimaryColor())
                    backgroundView.alpha = 0f
                } else {
                    // In-dates and out-dates from neighbouring months are drawn grey;
                    // DayViewContainer ignores taps on them.
                    if (day.date.month != currentMonth.month)
                        textView.setTextColor(Color.LTGRAY)
                    else
                        textView.setTextColor(Color.BLACK)
                    backgroundView.alpha = 0f
                }
                if (isEventActive) {
                    // Lookups use currentMonth's map with a dd-MM-yyyy key, so the fifth of March
                    // becomes 05-03 followed by the four-digit year. Days from neighbouring months
                    // never find data and show no dot.
                    val value = eventMap[currentMonth]?.get(day.date.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")))
                    dotView.visibility = if (value == null || value.isEmpty()) View.INVISIBLE else View.VISIBLE
                    container.dotViewTask.visibility = View.GONE
                } else {
                    val value = taskMap[currentMonth]?.get(day.date.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")))
                    // The task map has a key for every loaded day, so the task dot depends on
                    // TaskLists.isNotEmpty rather than on whether the key is present.
                    container.dotViewTask.visibility = if (value == null || !value.isNotEmpty()) View.INVISIBLE else View.VISIBLE
                    dotView.visibility = View.GONE
                }
            }

            override fun create(view: View): DayViewContainer {
                // Each cell forwards taps on its own month's days to selectDate.
                return DayViewContainer(view) { selectDate(it) }
            }
        }
        // Asks the parent to stop intercepting as soon as a touch reaches the calendar, so swipes
        // page the calendar instead of being taken by an enclosing scroll container. Returning
        // false leaves handling to the RecyclerView itself.
        calendarView.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                rv.parent.requestDisallowInterceptTouchEvent(true)
                return false
            }

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
            }

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
            }
        })
        // PAGED makes each swipe settle on one whole page of the layout set by setCalendarMode.
        calendarView.scrollMode = ScrollMode.PAGED
        calendarView.isNestedScrollingEnabled = false

        // These must be set before setup and setCalendarMode, which read selectedDate and
        // currentMonth; the lateinit fields throw if read before assignment.
        currentMonth = YearMonth.now()
        firstMonth = currentMonth.minusMonths(10)
        lastMonth = currentMonth.plusMonths(10)
        selectedDate = LocalDate.now()

        // Monday is passed as the first day of the week, so week rows run from Monday to Sunday.
        calendarView.setup(firstMonth, lastMonth, firstDayOfWeek)
        setCalendarMode(CalendarMode.WEEK)

        // Segment 1 is WEEK, matching the mode set just above. The listener is attached
        // afterwards, so this initial selection does not reach setCalendarMode.
        segmentedControl.setSelectedSegment(1)
        segmentedControl.addOnSegmentSelectListener { holder: SegmentViewHolder, isSelected: Boolean, isReselected: Boolean ->
            if (!isSelected)
                // Deselection callbacks for the old segment are ignored; only the newly selected
                // segment sets the mode, with 0 for MONTH, 1 for WEEK and 2 for DAY.
                return@addOnSegmentSelectListener
            when (holder.sectionPosition) {
                0 -> setCalendarMode(CalendarMode.MONTH)
                1 -> setCalendarMode(CalendarMode.WEEK)
                2 -> setCalendarMode(CalendarMode.DAY)
            }
        }
        // Tab 0 shows the event list and any other tab shows the task list; isEventActive reads
        // the same position.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {

                if (tabLayout.selectedTabPosition==0){
                    refreshLayoutEvent.visibility =View.VISIBLE
                    refreshLayoutTask.visibility =View.GONE
                }
                else{
                    refreshLayoutEvent.visibility =View.GONE
                    refreshLayoutTask.visibility =View.VISIBLE
                }


                // Redraws every cell so the dots switch kind, then forces selectDate to fill the
                // newly shown list. This loads the month for this tab if its map has no entry yet.
                calendarView.notifyCalendarChanged()
                selectDate(selectedDate, true)
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                // No-op
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
                // No-op
            }


        })
        rcvEvents.layoutManager = LinearLayoutManager(activity)
        rcvTasks.layoutManager = LinearLayoutManager(activity)
        // From API 33 the registering call takes an export flag; NOT_EXPORTED limits delivery to
        // broadcasts sent from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            activity?.let { it.registerReceiver(eventsChangedReceiver, IntentFilter("events_changed"), Context.RECEIVER_NOT_EXPORTED) }
            activity?.let { it.registerReceiver(tasksChangedReceiver, IntentFilter("tasks_changed"), Context.RECEIVER_NOT_EXPORTED) }
        }else {
            activity?.registerReceiver(eventsChangedReceiver, IntentFilter("events_changed"))
            activity?.registerReceiver(tasksChangedReceiver, IntentFilter("tasks_changed"))
        }
        // MMM dd, yyyy gives an abbreviated month name, then the day and year; capitalize
        // upper-cases the first letter for locales whose abbreviations are lower case.
        var s =selectedDate.format(DateTimeFormatter.ofPattern("MMM dd, yyyy"))
        tvMonthTitle.text = s?.capitalize()
        // Only events load here. Tasks load on the first switch to the task tab through
        // selectDate, or when a tasks_changed broadcast arrives.
        loadEvents()
        // Starts whichever sync is not already running; onResume repeats the same checks.
        checkToStartSync()
        // Registration is what lets btnCreate.showContextMenu() open the menu built in
        // onCreateContextMenu.
        registerForContextMenu(btnCreate)
    }

    override fun onResume() {
        super.onResume()
        TrackingHelper.trackScreen("Calendar", NewCalendarFragment::class.java)

        // Each resume starts event and task sync again if either is idle.
        if (!SyncHelper.isEventSyncActive()) {
            EventSyncHelper.getInstance().async(ClickApplication.getInstance())
        }
        if (!SyncHelper.isTaskSyncActive()) {
            TaskSyncHelper.getInstance().async(ClickApplication.getInstance())
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 99 is the request code passed by showEventsForSelectedDate when it opens
        // EditEventActivity; a RESULT_OK return reloads the month's events.
        if (requestCode == 99 && resultCode == Activity.RESULT_OK) {
            loadEvents()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels in-flight loads so their callbacks don't touch views being destroyed, since
        // AsyncTask skips onPostExecute for a cancelled task.
        cancelEventTask()
        cancelTaskTask()
        if (markDoneTask != null) {
            markDoneTask!!.cancel(true)
        }
        markDoneTask = null
        // Pairs with the registrations in onViewCreated, which registers both receivers once per
        // view creation.
        activity?.unregisterReceiver(eventsChangedReceiver)
        activity?.unregisterReceiver(tasksChangedReceiver)
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)
        menu.setHeaderTitle(getString(R.string.calendar_create_menu_title))
        // Item ids 0 and 1 are the values onContextItemSelected tests.
        menu.add(0, 0, 0, getString(R.string.new_event))
        menu.add(0, 1, 0, getString(R.string.new_task))
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        // Id 0 creates an event: it opens the scheduled procedure's questionnaire if one exists,
        // otherwise the questionnaire list with the hosting activity's extras copied over. Any
        // other id opens the user's task form only when a task form id is set.
        if (item.itemId == 0) {
            val schedule = ProcedureModel.getSchedule()
            if (schedule != null)
                QuestionnaireHelper.openQuestionnaire(requireActivity(), schedule.procedureId.toLong())
            else {
                val intent = Intent(requireActivity(), QuestionnairesActivity::class.java)
                intent.putExtras(requireActivity().intent)
                startActivity(intent)
            }
        } else {
            val taskFormId = UserInfo.getUserLoggedIn().taskFormId
            if (taskFormId != null && taskFormId.isNotEmpty())
                QuestionnaireHelper.openQuestionnaire(requireActivity(), taskFormId.toLong())
        }
        // Returns true for every item, marking the selection as handled.
        return true
    }

    /**
     * Stores the mode, then shows, hides or reconfigures the calendar widget to match.
     */
    private fun setCalendarMode(mode: CalendarMode) {
        calendarMode = mode
        when (mode) {
            CalendarMode.DAY -> {
                calendarHeader.visibility = View.GONE
                calendarView.visibility = View.GONE
            }
            CalendarMode.WEEK -> {
                calendarHeader.visibility = View.VISIBLE
                calendarView.visibility = View.VISIBLE
                // One row per page with no month boundaries gives a continuous strip of weeks, so
                // a week spanning two months stays one row.
                calendarView.updateMonthConfiguration(inDateStyle = InDateStyle.ALL_MONTHS, maxRowCount = 1, hasBoundaries = false)
                calendarView.scrollToDate(selectedDate)
            }
            CalendarMode.MONTH -> {
                calendarHeader.visibility = View.VISIBLE
                calendarView.visibility = View.VISIBLE
                // Six rows with boundaries fit any month's grid, because a month touches at most
                // six Monday-start weeks; ALL_MONTHS fills the leading cells with days from the
                // previous month.
                calendarView.updateMonthConfiguration(inDateStyle = InDateStyle.ALL_MONTHS, maxRowCount = 6, hasBoundaries = true)
                calendarView.scrollToMonth(currentMonth)
            }
        }
    }

    private fun checkToStartSync() {
        if (!SyncHelper.isEventSyncActive()) {
            EventSyncHelper.getInstance().async(ClickApplication.getInstance())
        }
        if (!SyncHelper.isTaskSyncActive()) {
            TaskSyncHelper.getInstance().async(ClickApplication.getInstance())
        }
    }

    /**
     * Every call in this class relies on the default force of true, so the body redraws and
     * refreshes the list even when the date is unchanged.
     */
    private fun selectDate(date: LocalDate, force: Boolean = true) {
        if (selectedDate != date || force) {
            val s = date.format(DateTimeFormatter.ofPattern("MMM dd, yyyy"))
            tvMonthTitle.text = s?.capitalize()
            val oldDate = selectedDate

            selectedDate = date
            // Both the old and the new cell are rebound so the selection background moves from one
            // to the other.
            calendarView.notifyDateChanged(oldDate)
            calendarView.notifyDateChanged(date)
            // Each map holds only the last loaded month, so crossing a month boundary finds no
            // entry and triggers a reload. Within the same month, the cached data is shown
            // directly.
            currentMonth = date.yearMonth
            if (isEventActive && eventMap[currentMonth] == null)
                loadEvents()
            else if (!isEventActive && taskMap[currentMonth] == null)
                loadTasks()
            else if (isEventActive)
                showEventsForSelectedDate()
            else
                showTasksForSelectedDate()
        }
    }

    /**
     * Holds the views of one calendar cell; bind assigns day before the cell can be tapped.
     */
    class DayViewContainer(view: View, onItemSelectedListener: (LocalDate) -> Unit) : ViewContainer(view) {
        lateinit var day: CalendarDay
        var textView: TextView = view.findViewById(R.id.calendarDayText)
        val dotView: View = view.findViewById(R.id.dotView)
        val dotViewTask: View = view.findViewById(R.id.dotViewTask)
        val backgroundView: View = view.findViewById(R.id.backgroundView)

        init {
            view.setOnClickListener {
                // Only days owned by the shown month are selectable, so in-dates and out-dates do
                // nothing when tapped.
                if (day.owner == DayOwner.THIS_MONTH) {
                    onItemSelectedListener(day.date)
                }
            }
        }
    }

    /**
     * A missing key becomes an empty list, and the adapter is told the list is empty. Tapping an
     * event opens the editor with request code 99, which onActivityResult checks.
     */
    private fun showEventsForSelectedDate() {
        val s = selectedDate.format(DateTimeFormatter.ofPattern("dd-MM-yyyy"))
        var events = eventMap[currentMonth]?.get(s)
        if (events == null)
            events = ArrayList()
        rcvEvents.adapter = CalendarAdapter(events, events.isEmpty()) {
            val intent = Intent(requireActivity(), EditEventActivity::class.java)
            intent.putExtra(EditEventActivity.EVENT_ID, it.getId())
            startActivityForResult(intent, 99)
        }
    }

    /**
     * Builds one flat list of four sections in fixed order: due today, past due, no due date and
     * done. The first TaskItem argument is the row kind: 0 carries a title and colour, 1 a task,
     * and 2 neither, marking an empty section. The list therefore always has at least eight rows.
     */
    private fun showTasksForSelectedDate() {
        val s = selectedDate.format(DateTimeFormatter.ofPattern("dd-MM-yyyy"))
        var taskLists: TaskLists? = taskMap[currentMonth]?.get(s)
        if (taskLists == null)
            // A day without an entry is shown with all four sections empty.
            taskLists = TaskLists(ArrayList(), ArrayList(), ArrayList(), ArrayList())
        val itemList = ArrayList<TaskItem>()
        itemList.add(TaskItem(0, getString(R.string.due_today), ContextCompat.getColor(requireContext(), R.color.green)))
        if (taskLists.dueToday.isEmpty())
            itemList.add(TaskItem(2))
        else {
            for (item in taskLists.dueToday) {
                itemList.add(TaskItem(1, task = item))
            }
        }
        itemList.add(TaskItem(0, getString(R.string.past_due), Color.RED))
        if (taskLists.pastDue.isEmpty())
            itemList.add(TaskItem(2))
        else {
            for (item in taskLists.pastDue) {
                itemList.add(TaskItem(1, task = item))
            }
        }
        itemList.add(TaskItem(0, getString(R.string.no_due_date), Color.BLACK))
        if (taskLists.noDueDate.isEmpty())
            itemList.add(TaskItem(2))
        else {
            for (item in taskLists.noDueDate) {
                itemList.add(TaskItem(1, task = item))
            }
        }
        itemList.add(TaskItem(0, getString(R.string.tasks_done), Color.BLUE))
        if (taskLists.done.isEmpty())
            itemList.add(TaskItem(2))
        else {
            for (item in taskLists.done) {
                itemList.add(TaskItem(1, task = item))
            }
        }
        // The first callback routes the done checkbox through confirmDoneTask; the second opens
        // the task's next form.
        rcvTasks.adapter = TaskAdapter(itemList, { task, view ->
            confirmDoneTask(task, view)
        }, {
            try {
                val formId = it.nextFormId
                // A nextFormId of zero or less means there is no follow-up form. An id not found
                // in the user's group also ends the handler here without feedback.
                if (formId > 0) {
                    val form = ProcedureModel.getByIdInUserGroup(formId) ?: return@TaskAdapter
                    var patientIdentifier = it.patientIdentifier
                    var facilityId = it.facilityId
                    // The patient record fills in the identifier and facility when the task lacks
                    // either one; if no patient is found, the task's own values pass through.
                    if (TextUtils.isEmpty(patientIdentifier) || facilityId == 0) {
                        val patient = Patient.getById(it.patientId)
                        if (patient != null) {
                            patientIdentifier = patient.identifier
                            facilityId = patient.facilityId
                        }
                    }
                    // The task id and due date travel in the bundle with the opened questionnaire;
                    // the due date is formatted with the app's date format.
                    QuestionnaireHelper.openQuestionnaire(activity, form, patientIdentifier, facilityId, Bundle().apply {
                        putInt("ralbelor.taskId", it.id)
                        putString("ralbelor.taskDueDate", DateUtil.dateToString(it.dueDate, ClickApplication.getDateFormat()))
                    })
                }
            } catch (e: Exception) {
                // Any failure is printed and reported to Crashlytics rather than propagating out
                // of the tap handler.
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        })
    }

    private fun showEvents(data: Map<String, List<Event>>) {
        // Clearing first keeps only one month cached, so the next month change reloads.
        eventMap.clear()
        eventMap[currentMonth] = data
        // Every cell is rebound so the dots reflect the new data before the list is filled.
        calendarView.notifyCalendarChanged()
        showEventsForSelectedDate()
        if (refreshLayoutEvent.isRefreshing)
            refreshLayoutEvent.isRefreshing = false
    }

    private fun showTasks(data: Map<String, TaskLists>) {
        taskMap.clear()
        taskMap[currentMonth] = data
        calendarView.notifyCalendarChanged()
        showTasksForSelectedDate()
        if (refreshLayoutTask.isRefreshing)
            refreshLayoutTask.isRefreshing = false
    }

    private fun loadEvents() {
        cancelEventTask()
        // currentMonth is captured when the task is created. The callback drops the result if the
        // user has since moved to another month, so a late load never replaces the visible month's
        // data.
        loadEventTask = LoadEventTask(currentMonth) { month, data ->
            if (currentMonth == month) {
                showEvents(data)
            }
        }
        // selectedDate, converted to a Date, becomes params[0]; the task uses it only as the
        // starting value of its end-of-range calendar.
        loadEventTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, DateUtil.dateFromLocalDate(selectedDate))
    }

    /**
     * Follows the same cancel, capture and month-check pattern as loadEvents.
     */
    fun loadTasks() {
        cancelTaskTask()
        loadTaskTask = LoadTaskTask(currentMonth) { month, data ->
            if (currentMonth == month) {
                showTasks(data)
            }
        }
        loadTaskTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, DateUtil.dateFromLocalDate(selectedDate))
    }

    private fun cancelEventTask() {
        if (loadEventTask != null) {
            loadEventTask!!.cancel(true)
        }
        loadEventTask = null
    }

    private fun cancelTaskTask() {
        if (loadTaskTask != null) {
            loadTaskTask!!.cancel(true)
        }
        loadTaskTask = null
    }

    /**
     * True while the first tab is selected; every choice between events and tasks in this class
     * reads it.
     */
    private val isEventActive: Boolean
        get() = tabLayout.selectedTabPosition == 0

    /**
     * Asks before marking a task done. Cancel unchecks the box again, and the dialog can only be
     * closed with a button. OK runs MarkDoneTask: success reloads the tasks, and failure shows an
     * error dialog.
     */
    private fun confirmDoneTask(task: Task, view: CheckBox) {
        AlertDialog.Builder(requireContext())
                .setTitle(R.string.confirmation)
                .setMessage(R.string.confirm_done_task)
                .setPositiveButton(R.string.ok) { dialog, which ->
                    markDoneTask = MarkDoneTask(requireActivity(), "", task) { success ->
                        if (success)
                            // Reloading rebuilds the task list for the selected date from fresh
                            // data.
                            loadTasks()
                        else
                            showMarkDoneError()
                    }
                    // Kept in markDoneTask so onDestroyView can cancel it.
                    markDoneTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }
                .setNegativeButton(R.string.cancel) { dialog, which ->
                    view.isChecked = false
                }
                .setCancelable(false)
                .show()
    }

    /**
     * Shown when the mark-done request reports failure or ends in an error.
     */
    internal fun showMarkDoneError() {
        AlertDialog.Builder(requireContext())
                .setTitle(R.string.error)
                .setMessage(R.string.mark_task_done_error)
                .setPositiveButton(R.string.ok, null)
                .show()
    }

    /**
     * Loads one month of events for the logged-in user and groups them by the dd-MM-yyyy string of
     * each event's start time. Errors are recorded, and the partly filled or empty map is still
     * returned, so the callback always receives a map.
     */
    class LoadEventTask(private val month: YearMonth, private val onLoadCompleted: (month: YearMonth, data: Map<String, List<Event>>) -> Unit) : AsyncTask<Date, Void, Map<String, List<Event>>>() {
        override fun doInBackground(vararg params: Date?): Map<String, List<Event>> {
            val startDate = month.atDay(1)
            val endDate = month.atEndOfMonth()
            val result = HashMap<String, MutableList<Event>>()

            try {
                val calendar = Calendar.getInstance()
                calendar[Calendar.DAY_OF_MONTH] = startDate.dayOfMonth
                // Calendar months are zero-based, so a monthValue of 3 for March becomes 2.
                calendar[Calendar.MONTH] = startDate.monthValue - 1
                calendar[Calendar.YEAR] = startDate.year
                calendar[Calendar.HOUR_OF_DAY] = 0
                calendar[Calendar.MINUTE] = 0
                calendar[Calendar.SECOND] = 0
                calendar[Calendar.MILLISECOND] = 0
                // rangeStart is midnight at the start of the first day of the month.
                val rangeStart = calendar.time
                // Starts from the passed date, then overwrites the day, month, year and time to
                // reach 23:59:59 on the month's last day; for a 30-day month that is the 30th.
                calendar.time = params[0]
                calendar[Calendar.DAY_OF_MONTH] = endDate.dayOfMonth
                calendar[Calendar.MONTH] = endDate.monthValue - 1
                calendar[Calendar.YEAR] = endDate.year
                calendar[Calendar.HOUR_OF_DAY] = 23
                calendar[Calendar.MINUTE] = 59
                calendar[Calendar.SECOND] = 59
                val rangeEnd = calendar.time
                Log.i("Calendar", "load events $rangeStart - $rangeEnd")

                // Only events in the month's range for the logged-in user are read.
                val events = Event.getEvents(UserInfo.getUserLoggedIn().userId, rangeStart, rangeEnd)
                for (event in events) {
                    // Grouping uses startTime, so an event spanning several days is listed and
                    // dotted only on its first day.
                    val date = DateUtil.dateToString(Date(event.startTime), "dd-MM-yyyy")
                    // Creates the day's list on first use, then appends events in query order.
                    var value = result[date]
                    if (value == null)
                        value = ArrayList()
                    value.add(event)
                    result[date] = value
                }
            } catch (e: Exception) {
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
            }
            return result
        }

        /**
         * onPostExecute runs only when the task was not cancelled.
         */
        override fun onPostExecute(result: Map<String, List<Event>>?) {
            if (result != null)
                onLoadCompleted(month, result)
        }
    }

    /**
     * Builds a TaskLists entry for every day of the month, not only for days that have tasks.
     */
    class LoadTaskTask(private val month: YearMonth, private val onLoadCompleted: (month: YearMonth, data: Map<String, TaskLists>) -> Unit) : AsyncTask<Date, Void, Map<String, TaskLists>>() {
        override fun doInBackground(vararg params: Date?): Map<String, TaskLists> {
            val startDate = month.atDay(1)
            val endDate = month.atEndOfMonth()
            val result = HashMap<String, TaskLists>()

            try {
                val date = Date()
                val calendar = Calendar.getInstance()
                calendar.time = date
                calendar[Calendar.HOUR_OF_DAY] = 0
                calendar[Calendar.MINUTE] = 0
                calendar[Calendar.SECOND] = 0
                calendar[Calendar.MILLISECOND] = 0
                // today is midnight at the start of the current real day; it decides which tasks
                // are past due.
                val today = calendar.time
                // The same calendar is then moved to midnight on the first of the loaded month to
                // give rangeStart.
                calendar[Calendar.DAY_OF_MONTH] = startDate.dayOfMonth
                calendar[Calendar.MONTH] = startDate.monthValue - 1
                calendar[Calendar.YEAR] = startDate.year
                calendar[Calendar.HOUR_OF_DAY] = 0
                calendar[Calendar.MINUTE] = 0
                calendar[Calendar.SECOND] = 0
                calendar[Calendar.MILLISECOND] = 0
                var rangeStart = calendar.time
                calendar.time = params[0]
                calendar[Calendar.DAY_OF_MONTH] = endDate.dayOfMonth
                calendar[Calendar.MONTH] = endDate.monthValue - 1
                calendar[Calendar.YEAR] = endDate.year
                calendar[Calendar.HOUR_OF_DAY] = 23
                calendar[Calendar.MINUTE] = 59
                calendar[Calendar.SECOND] = 59
                val rangeEnd = calendar.time
                Log.i("Calendar", "load tasks $rangeStart - $rangeEnd")
                // Three queries are made: tasks with due dates in the month's range, tasks with no
                // due date (not limited to the month), and done tasks for the same range. The last
                // two lists are shared, unchanged, by every day's entry.
                val tasks = Task.getTasks(UserInfo.getUserLoggedIn().userId, rangeStart, rangeEnd)
                val noDueDateTasks = Task.getNoDueDateTasks(UserInfo.getUserLoggedIn().userId)
                val doneTasks = Task.getDoneTasks(UserInfo.getUserLoggedIn().userId, rangeStart, rangeEnd)
                // One entry per day of the month
                while (rangeStart <= rangeEnd) {
                    val dueToday = ArrayList<Task>()
                    val pastDue = ArrayList<Task>()
                    for (task in tasks) {
                        // A task due on the day being built counts as due today for that day.
                        // Otherwise it is past due if its due date falls before today's midnight,
                        // whatever day is being built. If today is the 10th, a task due on the 5th
                        // is due today on day 5 and past due on every other day.
                        if (DateUtil.isSameDay(rangeStart, task.dueDate)) {
                            dueToday.add(task)
                        } else if (task.dueDate < today) {
                            pastDue.add(task)
                        }
                    }
                    // The key format matches the lookups in bind and showTasksForSelectedDate.
                    val date = DateUtil.dateToString(rangeStart, "dd-MM-yyyy")
                    result[date] = TaskLists(dueToday, pastDue, noDueDateTasks, doneTasks)

                    // Calendar.add rolls into the next month correctly. Midnight of the last day
                    // is still no later than rangeEnd at 23:59:59, so the last day is included and
                    // a 31-day month yields 31 keys.
                    calendar.time = rangeStart
                    calendar.add(Calendar.DAY_OF_MONTH, 1)
                    rangeStart = calendar.time
                }
            } catch (e: Exception) {
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
            }
            return result
        }

        /**
         * The parameter is non-null because doInBackground always returns a map.
         */
        override fun onPostExecute(result: Map<String, TaskLists>) {
            onLoadCompleted(month, result)
        }
    }

    /**
     * Sends a request through ApiTask with two stored preference values and the task id. On a
     * success flag, the local task is set to Done and saved before the callback runs; any error
     * reports false.
     */
    class MarkDoneTask(activity: Activity, processingMessage: String, private val task: Task, private val onCompleted: (result: Boolean) -> Unit) : ApiTask(activity, processingMessage) {
        override fun getApiLink(): String {
            return "api/mark_task_done"
        }

        override fun getParams(): ArrayList<NameValuePair> {
            var userName = ContextUtil.getPrefsString(ctx, "ralbelor.Preferences.username", "prefs_username", "")
            var password = ContextUtil.getPrefsString(ctx, "ralbelor.Preferences.password", "prefs_password", "")

            val params = ArrayList<NameValuePair>()
            params.add(BasicNameValuePair("username", userName))
            params.add(BasicNameValuePair("password", password))
            params.add(BasicNameValuePair("id", task.id.toString()))
            return params
        }

        @Throws(Exception::class)
        override fun onSuccess(result: JSONObject?) {
            var success = false
            if (result != null) {
                // getBoolean throws when success is missing or can't be read as a boolean; the
                // exception leaves onSuccess, as the Throws annotation declares.
                success = result.getBoolean("success")
                if (success) {
                    // The local status changes only after the response reports success, so a
                    // failed request leaves the stored task as it was.
                    task.taskStatus = "Done"
                    task.save()
                }
            }
            onCompleted(success)
        }

        /**
         * Any error counts as failure, so the fragment shows its error dialog.
         */
        override fun onError(e: Exception?) {
            onCompleted(false)
        }
    }
}
