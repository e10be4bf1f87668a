/*
 * Shows a task list that mixes section headers, information rows, unassigned cylinders that can be
 * ticked for assignment, and keys with their assigned cylinders nested beneath them. Each item's
 * class picks a layout resource id, and that id is also the view type, so item type, holder class
 * and layout stay tied one to one. Ticked cylinder UUIDs are collected in one adapter-level list
 * that outlives rebinding and is passed to an optional callback. Unassign buttons show a progress
 * dialog on the hosting activity and start a background service with the affected cylinder UUIDs.
 */
package com.assaabloy.stg.cliq.go.android.main.tasklist

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.dataprovider.CylinderRepository
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.domain.TaskDto
import com.assaabloy.stg.cliq.go.android.main.adapterItems.HeaderAdapterItem
import com.assaabloy.stg.cliq.go.android.main.adapterItems.InformationAdapterItem
import com.assaabloy.stg.cliq.go.android.main.tasklist.services.TaskListIntentServiceFactory
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItem
import com.assaabloy.stg.cliq.go.android.main.util.KeyUtil
import com.assaabloy.stg.cliq.go.android.main.util.createPendingUpdateSummary
import com.assaabloy.stg.cliq.go.android.main.util.getDisplayName
import com.assaabloy.stg.cliq.go.android.main.util.getIconColorResId
import com.assaabloy.stg.cliq.go.android.main.util.getMarkingColorResId
import com.assaabloy.stg.cliq.go.android.main.util.getNameColorResId
import com.assaabloy.stg.cliq.go.android.main.util.invisible
import com.assaabloy.stg.cliq.go.android.main.util.setDrawableColor
import com.assaabloy.stg.cliq.go.android.main.util.showIfElseGone
import com.assaabloy.stg.cliq.go.android.main.util.showIfElseInvisible
import com.assaabloy.stg.cliq.go.android.main.util.showProgressDialog
import com.assaabloy.stg.cliq.go.android.main.util.visible
import com.assaabloy.stg.cliq.go.android.main.viewholders.InformationViewHolder

import kotlinx.android.synthetic.main.listitem_cylinder_multiple_selection.view.*
import kotlinx.android.synthetic.main.listitem_task_list_assigned_child.view.*
import kotlinx.android.synthetic.main.listitem_task_list_assigned_parent.view.*
import kotlinx.android.synthetic.main.listitem_task_list_header.view.*

import app.platform.AppContext
import app.collect.Joiner

class TaskRecyclerViewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val TAG = "TaskRecyclerViewAdapter"
    }

    /**
     * Repository queried only when a key's unassign button is clicked, so the UUID list reflects
     * the repository at click time, not at bind time.
     */
    private val cylinderRepository = CylinderRepository
    /**
     * Captured in onCreateViewHolder, so it is only set once the first holder exists; unassignKey
     * also casts it to FragmentActivity.
     */
    private lateinit var context: Context
    /**
     * Replacing the list triggers a full rebind; mutating the assigned list in place would not
     * notify the view.
     */
    var taskListItems: List<AdapterItem> = arrayListOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Optional: the checkbox handler checks isInitialized before calling it, so leaving it unset
     * just skips notification.
     */
    lateinit var checkedChangedListener: (ArrayList<String>) -> Unit
    /**
     * Kept on the adapter rather than on the items so that ticks survive scrolling, recycling and
     * replacement of taskListItems; it holds no duplicates because entries are added only after a
     * contains check.
     */
    val selectedCylinderUuidsToAssign = arrayListOf<String>()

    override fun getItemCount(): Int = taskListItems.size

    /**
     * Returns the layout id itself as the view type, which onCreateViewHolder inflates directly;
     * an item of any other class throws here before a holder is created.
     */
    override fun getItemViewType(position: Int): Int =
        when (taskListItems[position]) {
            is HeaderAdapterItem -> R.layout.listitem_task_list_header
            is UnassignedTaskListItem -> R.layout.listitem_cylinder_multiple_selection
            is AssignedTaskListItem -> R.layout.listitem_task_list_assigned_parent
            is InformationAdapterItem -> R.layout.listitem_information
            else -> throw IllegalArgumentException("Unexpected Item: ${taskListItems[position].javaClass.canonicalName}")
        }

    /**
     * The cast matches the holder because getItemViewType chose the holder's layout from the same
     * item class at this position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = taskListItems[position]
        when (item) {
            is HeaderAdapterItem -> (holder as TaskHeaderViewHolder).bindItem(item)
            is UnassignedTaskListItem -> (holder as UnassignedItemViewHolder).bindItem(item)
            is AssignedTaskListItem -> (holder as AssignedItemParentViewHolder).bindItem(item)
            is InformationAdapterItem -> (holder as InformationViewHolder).bindItem(item)
            else -> throw IllegalArgumentException("Unexpected view holder: ${holder.javaClass.canonicalName}")
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Refreshed on every holder creation; all holders share this one field.
        context = parent.context
        return when (viewType) {
            R.layout.listitem_task_list_header ->
                TaskHeaderViewHolder(
                    LayoutInflater.from(context)
                        .inflate(viewType, parent, false)
                )
            R.layout.listitem_cylinder_multiple_selection ->
                UnassignedItemViewHolder(
                    LayoutInflater.from(context)
                        .inflate(viewType, parent, false)
                )
            R.layout.listitem_task_list_assigned_parent ->
                AssignedItemParentViewHolder(LayoutInflater.from(context).inflate(viewType, parent, false))
            R.layout.listitem_information ->
                InformationViewHolder(LayoutInflater.from(context).inflate(viewType, parent, false))
            else -> error("Illegal view type: $viewType")
        }
    }

    class TaskHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * titleId is a resource id, so setText resolves the string.
         */
        fun bindItem(item: HeaderAdapterItem) {
            itemView.textView_listItemTaskListHeader.setText(item.titleId)
        }
    }

    data class UnassignedTaskListItem(val cylinder: CylinderDto) : AdapterItem

    /**
     * Inner so it can read and update the adapter's selection list and taskListItems.
     */
    inner class UnassignedItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindItem(item: UnassignedTaskListItem) {
            val cylinder = item.cylinder

            itemView.apply {
                imageView_listItemCylinderMultipleSelection_leftIcon.setDrawableColor(
                    cylinder.getIconColorResId()
                )
                // Replaced on every bind so a recycled row's listener refers to the cylinder now
                // shown, not the one it was first bound to.
                checkBox_listItemCylinderMultipleSelection.setOnCheckedChangeListener { _, _ ->
                    if (checkBox_listItemCylinderMultipleSelection.isChecked) {
                        // Guards against duplicates, for example when restoring the checked state
                        // below fires this listener again for an already selected UUID.
                        if (!selectedCylinderUuidsToAssign.contains(cylinder.uuid)) {
                            selectedCylinderUuidsToAssign.add(cylinder.uuid)
                        }
                    } else {
                        selectedCylinderUuidsToAssign.remove(cylinder.uuid)
                    }
                    // The whole shared list is passed, not just this cylinder, so the callback
                    // sees the current full selection.
                    if (this@TaskRecyclerViewAdapter::checkedChangedListener.isInitialized) {
                        checkedChangedListener.invoke(selectedCylinderUuidsToAssign)
                    }
                }
                // The listener is attached first, so restoring the state may fire it; since the
                // state equals list membership, add and remove leave the list unchanged, though
                // the callback can still be invoked.
                checkBox_listItemCylinderMultipleSelection.isChecked =
                    selectedCylinderUuidsToAssign.contains(cylinder.uuid)

                // Tapping anywhere on the row toggles the checkbox, which then runs the
                // checked-change listener above.
                constraintLayout_listItemCylinderMultipleSelection_root.setOnClickListener {
                    run {
                        checkBox_listItemCylinderMultipleSelection.isChecked =
                            !checkBox_listItemCylinderMultipleSelection.isChecked
                    }
                }

                textView_listItemCylinderMultipleSelection_title.text =
                    cylinder.getDisplayName()
                textView_listItemCylinderMultipleSelection_title.setTextColor(
                    ContextCompat.getColor(
                        context,
                        cylinder.getNameColorResId()
                    )
                )

                textView_listItemCylinderMultipleSelection_subtitle.setTextColor(
                    ContextCompat.getColor(
                        context,
                        cylinder.getMarkingColorResId()
                    )
                )
                textView_listItemCylinderMultipleSelection_subtitle.text = cylinder.marking

                updatePendingJobs(itemView, cylinder)

                // Looks one position ahead; the last row has no next item and gets null.
                val nextItem =
                    if (taskListItems.size > adapterPosition + 1) taskListItems[adapterPosition + 1] else null
                // A divider appears only between two consecutive unassigned rows: with unassigned
                // rows at 3 and 4 and a header at 5, row 3 shows it and row 4 hides it. Invisible
                // keeps the row height the same either way.
                view_listItemCylinderMultipleSelection_divider.showIfElseInvisible(nextItem is UnassignedTaskListItem)
            }
        }

        /**
         * Sets the description every bind so a recycled row never keeps a previous cylinder's
         * summary.
         */
        private fun updatePendingJobs(itemView: View, cylinder: CylinderDto) {
            if (cylinder.hasPendingJob()) {
                itemView.textView_listItemCylinderMultipleSelection_description.visible()
                itemView.textView_listItemCylinderMultipleSelection_description.text =
                    cylinder.createPendingUpdateSummary()
            } else {
                // Invisible rather than gone keeps row height stable whether or not a cylinder has
                // pending jobs.
                itemView.textView_listItemCylinderMultipleSelection_description.invisible()
            }
        }
    }

    /**
     * Precondition: the context captured in onCreateViewHolder must be a FragmentActivity or the
     * cast throws. The progress dialog is shown before the service starts; dismissing it is left
     * to whatever observes the service result.
     */
    private fun unassignKey(cylinderUuids: List<String>) {
        val fragmentManager = (context as FragmentActivity).supportFragmentManager
        fragmentManager.showProgressDialog()
        context.startService(TaskListIntentServiceFactory.createActionTaskListUpdateReposIntent(cylinderUuids))
    }

    data class AssignedTaskListItem(val keyDto: KeyDto, val cylinderList: List<CylinderDto>) : AdapterItem

    /**
     * Builds one row per key and inflates a child view per assigned cylinder into the nested
     * container on every bind.
     */
    inner class AssignedItemParentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindItem(item: AssignedTaskListItem) {
            itemView.apply {
                imageView_listItemTaskListAssignedParent_leftIcon.setImageResource(KeyUtil.getIconResId(item.keyDto))
                imageView_listItemTaskListAssignedParent_leftIcon.setDrawableColor(
                    KeyUtil.getIconColorResId(item.keyDto)
                )

                // Starts true and is ANDed with each child's state, so the key button is enabled
                // only if every child is unassignable; a key with no cylinders gets an enabled
                // button.
                var unassignableItems = true

                val childList = item.cylinderList
                // A recycled holder still holds the previous key's children; without this clear,
                // children would accumulate.
                linearLayout_listItemTaskListAssignedParent_childrenContainer.removeAllViews()
                for ((index, cylinder) in childList.withIndex()) {
                    unassignableItems = unassignableItems and cylinder.tasks.isUnassignable
                    setupChild(cylinder, index == childList.lastIndex)
                }

                // Collects every repository cylinder whose assignedToKeyUuid matches this key
                // ignoring case; cylinders with no assigned key are skipped. The set can therefore
                // differ from item.cylinderList if the repository changed after binding.
                button_listItemTaskListAssignedParent.setOnClickListener {
                    val cylinderUuids: MutableList<String> = mutableListOf()
                    cylinderRepository.list()
                        .filter { cylinder ->
                            cylinder.assignedToKeyUuid?.equals(
                                item.keyDto.uuid,
                                true
                            ) ?: false
                        }
                        .forEach { cylinderDto ->
                            cylinderUuids.add(cylinderDto.uuid)
                        }
                    unassignKey(cylinderUuids)
                }
                button_listItemTaskListAssignedParent.isEnabled = unassignableItems

                textView_listItemTaskListAssignedParent_title.text =
                    KeyUtil.getDisplayName(item.keyDto)
                textView_listItemTaskListAssignedParent_title.setTextColor(
                    ContextCompat.getColor(
                        context,
                        KeyUtil.getNameColorResId(item.keyDto)
                    )
                )

                textView_listItemTaskListAssignedParent_subtitle.setTextColor(
                    ContextCompat.getColor(
                        context,
                        KeyUtil.getMarkingColorResId(item.keyDto)
                    )
                )
                textView_listItemTaskListAssignedParent_subtitle.text = item.keyDto.marking
            }
        }

        /**
         * Inflated with the container as parent for layout params but attachToRoot false, then
         * added explicitly at the end once all fields are set.
         */
        private fun setupChild(cylinder: CylinderDto, isLastItem: Boolean) {
            val childView = LayoutInflater.from(context)
                .inflate(
                    R.layout.listitem_task_list_assigned_child,
                    itemView.linearLayout_listItemTaskListAssignedParent_childrenContainer,
                    false
                )

            childView.apply {
                imageView_listItemTaskListAssignedChild_left_icon.setDrawableColor(
                    cylinder.getIconColorResId()
                )

                textView_listItemTaskListAssignedChild_title.text = cylinder.getDisplayName()
                textView_listItemTaskListAssignedChild_title.setTextColor(
                    ContextCompat.getColor(
                        context,
                        cylinder.getNameColorResId()
                    )
                )

                textView_listItemTaskListAssignedChild_subtitle.setTextColor(
                    ContextCompat.getColor(
                        context,
                        cylinder.getMarkingColorResId()
                    )
                )
                textView_listItemTaskListAssignedChild_subtitle.text = cylinder.marking

                // Built from plural resources; see getTaskStatusText for which counts are shown.
                textView_listItemTaskListAssignedChild_description.text =
                    getTaskStatusText(cylinder.tasks)

                // Unassigns only this one cylinder, unlike the parent button which sends every
                // cylinder assigned to the key.
                button_listItemTaskListAssignedChild.setOnClickListener {
                    unassignKey(cylinderUuids = listOf(cylinder.uuid))
                }
                button_listItemTaskListAssignedChild.isEnabled = cylinder.tasks.isUnassignable
                // Gone, not invisible, so the last child leaves no blank gap below it.
                view_listItemTaskListAssignedChild_divider.showIfElseGone(!isLastItem)
            }

            itemView.linearLayout_listItemTaskListAssignedParent_childrenContainer.addView(childView)

        }

        // Unassignable when a task has started, or when tasks were added and none is pending removal
        private val List<TaskDto>.isUnassignable: Boolean
            get() {
                // Examples: one started task gives true; one pending-added plus one
                // pending-removed gives false; an empty list gives false, which disables that
                // child's button.
                return count { task -> task.isStarted() } > 0 ||
                        (count { task -> task.isAssignedButNotStarted() } > 0 && count { task -> task.isPendingUnassigned() } == 0)
            }

        /**
         * Lines go to a Joiner built with the system line separator. At most two lines result: a
         * started line, or a pending-removal line if nothing is started, then a pending-addition
         * line. For example, 2 started and 1 pending added gives the started plural for 2 followed
         * by the pending-added plural for 1.
         */
        private fun getTaskStatusText(tasks: List<TaskDto>): CharSequence =
            Joiner(System.getProperty("line.separator")).apply {
                // Started takes precedence: pending removals are not reported while any task is
                // started.
                if (tasks.numStarted > 0) {
                    val assignedLongString = AppContext.getQuantityString(
                        R.plurals.task_list_assigned_status_started,
                        tasks.numStarted
                    )
                    this.appendText(assignedLongString)
                } else if (tasks.numPendingRemoved > 0) {
                    val assignedLongString =
                        AppContext.getQuantityString(
                            R.plurals.task_list_assigned_status_pending_removed,
                            tasks.numPendingRemoved
                        )
                    this.appendText(assignedLongString)
                }

                // Checked independently of the branch above, so it can follow either line or
                // appear alone.
                if (tasks.numPendingAdded > 0) {
                    val assignedLongString =
                        AppContext.getQuantityString(
                            R.plurals.task_list_assigned_status_pending_added,
                            tasks.numPendingAdded
                        )
                    this.appendText(assignedLongString)
                }
            }

        /**
         * These counters use the same task predicates as isUnassignable, so the status text and
         * button state agree for a given list.
         */
        private val List<TaskDto>.numPendingAdded: Int
            get() = count { task -> task.isAssignedButNotStarted() }

        private val List<TaskDto>.numPendingRemoved: Int
            get() = count { task -> task.isPendingUnassigned() }

        private val List<TaskDto>.numStarted: Int
            get() = count { task -> task.isStarted() }
    }
}
