/*
 * Renders the task list as rows under two sticky headers, one for cylinders that have no key and
 * one for keys with assigned cylinders. getView inflates or reuses a row, and updateItemView fills
 * it: either one cylinder view, or the key's icon, name and marking followed by one view per
 * cylinder, in sorted order. For each cylinder, an AssignedTaskCount built from its tasks decides
 * the status text and whether unassigning is allowed. Row clicks for keyless cylinders toggle
 * their uuid in the selection set held by the fragment's adapter. Unassign buttons show a progress
 * dialog and start TaskListIntentService with the chosen cylinder uuids, which requires the
 * context to be a TaskListActivity.
 */
package com.assaabloy.stg.cliq.go.android.main.tasklist;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.assaabloy.stg.cliq.android.common.util.CollectionUtil;
import com.assaabloy.stg.cliq.android.common.util.DelimitedStringBuilder;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.dataprovider.CylinderRepositoryFactory;
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepositoryFactory;
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository;
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto;
import com.assaabloy.stg.cliq.go.android.domain.KeyDto;
import com.assaabloy.stg.cliq.go.android.domain.TaskDto;
import com.assaabloy.stg.cliq.go.android.main.ProgressDialogFragment;
import com.assaabloy.stg.cliq.go.android.main.comparator.CylinderListComparator;
import com.assaabloy.stg.cliq.go.android.main.search.AbstractSearchableAdapter;
import com.assaabloy.stg.cliq.go.android.main.tasklist.services.TaskListIntentService;
import com.assaabloy.stg.cliq.go.android.main.util.CylinderUtil;
import com.assaabloy.stg.cliq.go.android.main.util.KeyUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Adapter for task list. Can have two different data types (header and list item pairs). Will show
 * user which assigned keys have tasks, and which unassigned cylinders have tasks.
 */
class TaskListAdapter extends AbstractSearchableAdapter<TaskListItem> implements
        StickyListHeadersAdapter {

    /**
     * Header ids returned by getHeaderId; StickyListHeaders puts adjacent rows with the same id
     * under one header, so keyless cylinders are 1 and key rows are 2.
     */
    static final long HEADER_ID_UNASSIGNED = 1;
    static final long HEADER_ID_ASSIGNED = 2;
    public static final String TAG = "TaskListAdapter";
    /**
     * Used only for verbose tracing of the adapter callbacks.
     */
    private final Logger logger = new Logger(this, TAG);
    private final TaskListFragment taskListFragment;
    /**
     * Both repositories come from their factories once, at construction; keyRepository resolves
     * the key shown in a row and cylinderRepository is scanned by the unassign-all click.
     */
    private final Repository<KeyDto> keyRepository;
    private final Repository<CylinderDto> cylinderRepository;
    private final View.OnClickListener unAssignClickListener;       //Per cylinder
    private final View.OnClickListener unAssignAllClickListener;    //All cylinder for key
    /**
     * Toggles a keyless cylinder in the selection set. The clicked view's tag is the CylinderData
     * that createCylinderView sets after attaching this listener. notifyDataSetChanged redraws the
     * checkboxes from the updated set, and then the fragment's listener receives the whole current
     * set, not only the change.
     */
    private final View.OnClickListener assignClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CylinderData cylinderData = (CylinderData) v.getTag();
            CylinderDto cylinderDto = cylinderData.getCylinder();
            TaskRecyclerViewAdapter selection = taskListFragment.getTaskListAdapter();
            if (selection.getSelectedCylinderUuidsToAssign().contains(cylinderDto.getUuid())) {
                selection.getSelectedCylinderUuidsToAssign().remove(cylinderDto.getUuid());
            } else {
                selection.getSelectedCylinderUuidsToAssign().add(cylinderDto.getUuid());
            }
            notifyDataSetChanged();
            selection.getCheckedChangedListener().invoke(selection.getSelectedCylinderUuidsToAssign());
        }
    };

    /**
     * The context is later cast to TaskListActivity inside both unassign listeners, so it must be
     * that activity.
     */
    TaskListAdapter(final Context context,
                    final List<TaskListItem> taskListItems,
                    final TaskListFragment taskListFragment) {
        super(context, taskListItems);
        this.taskListFragment = taskListFragment;
        keyRepository = KeyRepositoryFactory.create();
        cylinderRepository = CylinderRepositoryFactory.create();

        // Unassigns one cylinder: the button tag is the CylinderData set in
        // setTaskStatusAndUiForAssigning, and the service receives a one-element uuid list.
        unAssignClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CylinderData cylinderData = (CylinderData) v.getTag();
                CylinderDto cylinderDto = cylinderData.getCylinder();
                List<String> cylinderUUids = new ArrayList<>();
                cylinderUUids.add(cylinderDto.getUuid());

                ProgressDialogFragment.showWithDefaultTag(
                        ((TaskListActivity) context).getSupportFragmentManager());
                Intent intent = new Intent(context, TaskListIntentService.class);
                intent.setAction("TaskListIntentService.ACTION_TASKLIST_UNASSIGN_KEY");
                intent.putStringArrayListExtra(
                        "TaskListIntentService.EXTRA_TASKLIST_UNASSIGN_CYLINDER_UUIDS",
                        (ArrayList<String>) cylinderUUids);
                context.startService(intent);
            }
        };

        // Unassigns every cylinder of a key. The button tag is the KeyDto set in updateItemView.
        // All cylinders in the repository are scanned, not only those shown in the row.
        unAssignAllClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final KeyDto keyDto = (KeyDto) v.getTag();

                List<String> cylinderUuids = new ArrayList<>();
                for (CylinderDto cylinderDto : cylinderRepository.list()) {
                    // Cylinders with no key are skipped before the comparison, and key uuids are
                    // matched ignoring case.
                    if (cylinderDto.getAssignedToKeyUuid() != null &&
                            cylinderDto.getAssignedToKeyUuid().equalsIgnoreCase(keyDto.getUuid())) {
                        cylinderUuids.add(cylinderDto.getUuid());
                    }
                }

                // If no cylinder matches, the service is still started, with an empty list.
                ProgressDialogFragment.showWithDefaultTag(
                        ((TaskListActivity) context).getSupportFragmentManager());
                Intent intent = new Intent(context, TaskListIntentService.class);
                intent.setAction("TaskListIntentService.ACTION_TASKLIST_UNASSIGN_KEY");
                intent.putStringArrayListExtra(
                        "TaskListIntentService.EXTRA_TASKLIST_UNASSIGN_CYLINDER_UUIDS",
                        CollectionUtil.toSerializableList(cylinderUuids));
                context.startService(intent);
            }
        };
    }


    /**
     * The row is inflated only when no recycled view is offered; a recycled view must come from
     * createItemView, because updateItemView reads its ViewHolder tag.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        logger.verbose(String.format(Locale.ROOT,
                "getView(position=[%d], convertView=[%s], parent=[%s])",
                position, convertView, parent));

        View itemView;
        if (convertView == null) {
            itemView = createItemView(parent);
        } else {
            itemView = convertView;
        }

        updateItemView(itemView, getItem(position));
        return itemView;
    }


    /**
     * Items that report assigned get HEADER_ID_ASSIGNED; every other item gets
     * HEADER_ID_UNASSIGNED.
     */
    @Override
    public long getHeaderId(final int position) {
        logger.verbose(String.format(Locale.ROOT,
                "getHeaderId(position=[%d])", position));

        TaskListItem taskListItem = getItem(position);
        return taskListItem.isAssigned() ? HEADER_ID_ASSIGNED : HEADER_ID_UNASSIGNED;
    }


    /**
     * Recycles the header view like getView does, then sets its label from the same header id that
     * groups the rows.
     */
    @Override
    public View getHeaderView(final int position, final View convertView, final ViewGroup parent) {
        logger.verbose(String.format(Locale.ROOT,
                "getHeaderView(position=[%d], convertView=[%s], parent=[%s])",
                position, convertView, parent));

        View headerView;
        if (convertView == null) {
            headerView = createHeaderView(parent);
        } else {
            headerView = convertView;
        }

        long headerId = getHeaderId(position);
        updateHeaderView(headerView, headerId);

        return headerView;
    }


    /**
     * The ViewHolder stored in the tag keeps the child lookups, so recycled rows skip
     * findViewById.
     */
    private View createItemView(final ViewGroup parent) {
        final View view = getLayoutInflater().inflate(
                R.layout.listrow_tasklist_key_basenode, parent, false);

        final ViewHolder viewHolder = new ViewHolder(
                view.findViewById(R.id.content),
                (TextView) view.findViewById(R.id.textview_tasklist_row__keyicon),
                (TextView) view.findViewById(R.id.textview_tasklist_row_name),
                (TextView) view.findViewById(R.id.textview_tasklist_row_marking),
                (ViewGroup) view.findViewById(R.id.cylinder_attach),
                (Button) view.findViewById(R.id.unassign_button_key));

        view.setTag(viewHolder);

        return view;
    }


    /**
     * Rows are recycled, so the cylinder container is cleared in both branches. Otherwise,
     * cylinder views from the item previously shown in this row would stay.
     */
    private void updateItemView(final View itemView, final TaskListItem taskListItem) {
        final ViewHolder viewHolder = (ViewHolder) itemView.getTag();

        if (taskListItem.isUnassigned()) {
            // A keyless cylinder hides the key section and shows one cylinder view, without a
            // divider.
            viewHolder.container.setVisibility(View.GONE);
            viewHolder.cylinderAttachPoint.removeAllViews();
            viewHolder.cylinderAttachPoint.addView(
                    createCylinderView(taskListItem.getCylinder(),
                            viewHolder.cylinderAttachPoint, false));
        } else {
            // The key is looked up by the uuid the item carries, so it must exist in the key
            // repository for the setters below.
            final KeyDto key = keyRepository.get(taskListItem.getKeyUuid());

            viewHolder.container.setVisibility(View.VISIBLE);
            setKeyIconColor(viewHolder, key);
            setKeyNameAndMarking(viewHolder, key);

            boolean keyUnassignable = false;

            viewHolder.cylinderAttachPoint.removeAllViews();
            // Sorting a copy leaves the item's own cylinder list in its original order.
            List<CylinderDto> cylinders = new ArrayList<>(taskListItem.getCylinderList());
            Collections.sort(cylinders, new CylinderListComparator());
            for (CylinderDto cylinder : cylinders) {
                View cylinderView = createCylinderView(cylinder, viewHolder.cylinderAttachPoint, true);

                // The tag is read after createCylinderView, because setTaskStatusAndUiForAssigning
                // fills unassignable inside it.
                final CylinderData cylinderData = (CylinderData) cylinderView.getTag();
                // The key button is enabled if at least one cylinder can be unassigned. Example:
                // cylinders that are unassignable, not, and not give true.
                keyUnassignable |= cylinderData.unassignable;

                viewHolder.cylinderAttachPoint.addView(cylinderView);
            }


            if (keyUnassignable == true) {
                viewHolder.unassignButtonKey.setEnabled(true);
                viewHolder.unassignButtonKey.setTag(key);
                viewHolder.unassignButtonKey.setOnClickListener(unAssignAllClickListener);
            } else {
                viewHolder.unassignButtonKey.setEnabled(false);
            }

        }

    }

    private void setKeyIconColor(final ViewHolder viewHolder, final KeyDto key) {
        viewHolder.keyIcon.setTextColor(getColor(KeyUtil.getIconColorResId(key)));
        viewHolder.keyIcon.setCompoundDrawablesWithIntrinsicBounds(KeyUtil.INSTANCE.getIconResId(key), 0, 0, 0);
    }

    private void setKeyNameAndMarking(final ViewHolder viewHolder, final KeyDto key) {
        viewHolder.keyName.setText(KeyUtil.getDisplayName(key));
        viewHolder.keyName.setTextColor(getColor(KeyUtil.getNameColorResId(key)));
        viewHolder.keyMarking.setTextColor(getColor(KeyUtil.getMarkingColorResId(key)));
        viewHolder.keyMarking.setText(key.getMarking());
    }

    /**
     * makeRow shows the divider only for cylinders listed under a key. The returned view carries
     * its CylinderData as a tag, which the click listeners and updateItemView rely on.
     */
    private View createCylinderView(final CylinderDto cylinder, ViewGroup parent, boolean makeRow) {
        View view = getLayoutInflater().inflate(R.layout.listrow_tasklist_cylinder_subnode, parent, false);

        CylinderData cylinderData = new CylinderData(cylinder);
        TextView cylinderIcon = (TextView) view.findViewById(R.id.tasklist_cylinder_icon);
        cylinderIcon.setTextColor(getColor(CylinderUtil.getIconColorResId(cylinder)));

        View divider = view.findViewById(R.id.listrow_tasklist_cylinder_subnode_divider);
        divider.setVisibility(makeRow ? View.VISIBLE : View.GONE);

        setCylinderNameAndMarking(view, cylinder);
        setTaskStatusAndUiForAssigning(view, cylinderData);

        view.setTag(cylinderData);
        return view;
    }

    private void setCylinderNameAndMarking(
            final View cylinderRootView, final CylinderDto cylinder) {
        TextView cylinderName = (TextView) cylinderRootView.findViewById(R.id.textview_tasklist_row_name);
        TextView cylinderMarking = (TextView) cylinderRootView.findViewById(R.id.textview_tasklist_row_marking);

        cylinderName.setText(CylinderUtil.getDisplayName(cylinder));
        cylinderName.setTextColor(getColor(CylinderUtil.getNameColorResId(cylinder)));
        cylinderMarking.setTextColor(getColor(CylinderUtil.getMarkingColorResId(cylinder)));
        cylinderMarking.setText(cylinder.getMarking());
    }

    /**
     * Also records the cylinder's unassignable flag, whichever branch runs, so callers can read it
     * from the CylinderData afterwards.
     */
    private void setTaskStatusAndUiForAssigning(
            final View cylinderRootView, final CylinderData cylinderData) {

        final CylinderDto cylinder = cylinderData.getCylinder();
        final AssignedTaskCount assignedTaskCount = new AssignedTaskCount(cylinder.getTasks());

        cylinderData.unassignable = assignedTaskCount.isUnassignable();

        final TextView taskStatus = (TextView) cylinderRootView.findViewById(
                R.id.textview_tasklist_row_pending_updates);
        final Button unassignButton = (Button) cylinderRootView.findViewById(
                R.id.unassign_button);

        // Without a key, there is no status or unassign button. The checkbox mirrors whether the
        // uuid is in the selection set, and the whole row toggles it.
        if (cylinder.getAssignedToKeyUuid() == null) {
            taskStatus.setVisibility(View.GONE);
            unassignButton.setVisibility(View.GONE);
            final TextView assignCheckbox = (TextView) cylinderRootView.findViewById(
                    R.id.textview_tasklist_row_assigned_checkbox);
            assignCheckbox.setText(
                    taskListFragment.getTaskListAdapter().getSelectedCylinderUuidsToAssign().contains(cylinder.getUuid())
                            ? R.string.icon_square_check
                            : R.string.icon_square);
            cylinderRootView.setOnClickListener(assignClickListener);
        } else {
            taskStatus.setVisibility(View.VISIBLE);
            unassignButton.setVisibility(View.VISIBLE);

            taskStatus.setText(getTaskStatusText(assignedTaskCount));

            // The button is enabled only when the task counts allow unassigning. When disabled,
            // its tag and listener are left as they were.
            if (cylinderData.unassignable == true) {
                unassignButton.setEnabled(true);
                unassignButton.setTag(cylinderData);
                unassignButton.setOnClickListener(unAssignClickListener);
            } else {
                unassignButton.setEnabled(false);
            }
        }
    }

    /**
     * Builds the text as lines joined by the system line separator, and chooses one primary line
     * by priority: started, then pending removal, then pending addition. Example: started 1,
     * pending added 2 gives the started line and then the queued line. Pending removed 1 with
     * nothing added gives only the removal line. All zero gives empty text.
     */
    private CharSequence getTaskStatusText(final AssignedTaskCount assignedTaskCount) {
        final DelimitedStringBuilder stringBuilder = new DelimitedStringBuilder(
                System.getProperty("line.separator"));

        if (assignedTaskCount.numStarted > 0) {
            stringBuilder.append(
                    getQuantityString(R.plurals.task_list_assigned_status_started,
                            assignedTaskCount.numStarted));
            appendQueuedTasksIfNeeded(stringBuilder, assignedTaskCount);
        } else if (assignedTaskCount.numPendingRemoved > 0) {
            stringBuilder.append(
                    getQuantityString(
                            R.plurals.task_list_assigned_status_pending_removed,
                            assignedTaskCount.numPendingRemoved));
            appendQueuedTasksIfNeeded(stringBuilder, assignedTaskCount);
        } else if (assignedTaskCount.numPendingAdded > 0) {
            stringBuilder.append(
                    getQuantityString(R.plurals.task_list_assigned_status_pending_added,
                            assignedTaskCount.numPendingAdded));
        }

        return stringBuilder;
    }

    /**
     * The queued count is the pending-added count. It is appended only after a started or
     * pending-removal line, because if pending-added alone is nonzero, the caller shows it as the
     * primary line instead.
     */
    private void appendQueuedTasksIfNeeded(final DelimitedStringBuilder stringBuilder,
                                           final AssignedTaskCount assignedTaskCount) {
        final int numQueued = assignedTaskCount.numPendingAdded;
        if (numQueued > 0) {
            stringBuilder.append(
                    getQuantityString(R.plurals.task_list_assigned_status_pending_queued,
                            numQueued));
        }
    }

    private View createHeaderView(final ViewGroup parent) {
        final View view = getLayoutInflater().inflate(
                R.layout.cylinder_header, parent, false);

        final HeaderViewHolder holder = new HeaderViewHolder(
                (TextView) view.findViewById(R.id.textview_cylinder_row_header_label));

        view.setTag(holder);

        return view;
    }

    /**
     * Any id other than HEADER_ID_ASSIGNED gets the unassigned label.
     */
    private void updateHeaderView(final View view, final long headerId) {
        final HeaderViewHolder holder = (HeaderViewHolder) view.getTag();
        final String s =
                headerId == HEADER_ID_ASSIGNED ?
                        getString(R.string.task_list_assigned_header)
                        : getString(R.string.task_list_unassigned_header);

        holder.header.setText(s);
    }

    /**
     * Tag object for a cylinder view: the cylinder plus the unassignable flag that
     * setTaskStatusAndUiForAssigning writes and updateItemView reads.
     */
    static class CylinderData {
        private final CylinderDto cylinder;
        private boolean unassignable;

        CylinderData(final CylinderDto cylinder) {
            this.cylinder = cylinder;
        }

        CylinderDto getCylinder() {
            return cylinder;
        }
    }

    static class HeaderViewHolder {
        final TextView header;

        HeaderViewHolder(final TextView header) {
            this.header = header;
        }
    }

    /**
     * Holds the children of a key row. container is hidden for keyless cylinder items, and
     * cylinderAttachPoint receives the per-cylinder views.
     */
    static class ViewHolder {
        final TextView keyIcon;
        final TextView keyName;
        final TextView keyMarking;
        final View container;
        final ViewGroup cylinderAttachPoint;
        final Button unassignButtonKey;

        ViewHolder(final View container,
                   final TextView keyIcon,
                   final TextView keyName,
                   final TextView keyMarking,
                   final ViewGroup cylinderAttachPoint,
                   final Button unassignButtonKey) {
            this.container = container;
            this.keyIcon = keyIcon;
            this.keyName = keyName;
            this.keyMarking = keyMarking;
            this.cylinderAttachPoint = cylinderAttachPoint;
            this.unassignButtonKey = unassignButtonKey;
        }
    }

    /**
     * Counts the tasks of one cylinder by state.
     */
    private static class AssignedTaskCount {
        final int numPendingAdded;
        final int numPendingRemoved;
        final int numStarted;

        AssignedTaskCount(final Collection<TaskDto> tasks) {
            int numPendingAddedCount = 0;
            int numStartedCount = 0;
            int numPendingRemovedCount = 0;

            // Each task is counted in the first category it matches, so a task that also reports
            // started is still counted as pending added. Tasks matching none of the checks are not
            // counted.
            for (final TaskDto task : tasks) {
                if (task.isAssignedButNotStarted()) {
                    numPendingAddedCount++;
                } else if (task.isStarted()) {
                    numStartedCount++;
                } else if (task.isPendingUnassigned()) {
                    numPendingRemovedCount++;
                }
            }
            numPendingAdded = numPendingAddedCount;
            numPendingRemoved = numPendingRemovedCount;
            numStarted = numStartedCount;
        }


        /**
         * Unassignable when a task has started, or when additions are pending and no removal is
         * pending. Example: started 0, added 2, removed 0 gives true; started 0, added 2, removed
         * 1 gives false; started 1 gives true whatever the others are.
         */
        boolean isUnassignable() {
            return numStarted > 0 || (numPendingAdded > 0 && numPendingRemoved == 0);
        }
    }
}
