/*
 * Builds the task list items from every cylinder in the repository that has tasks. A cylinder
 * without a key becomes its own item. Cylinders with a key are grouped into one item per key uuid:
 * the first cylinder creates the item and later ones are added to it. The result lists all keyless
 * items first, in repository order, followed by the key items in the map's iteration order, which
 * is not sorted. Example: A with no key, B and C on key K, D on key L, and E without tasks give A,
 * K with B and C, and L with D.
 */
package com.assaabloy.stg.cliq.go.android.main.tasklist;

import com.assaabloy.stg.cliq.go.android.dataprovider.CylinderRepositoryFactory;
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository;
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates list of items to be shown in the task list.
 */
class TaskListItemCreator {

    private final Repository<CylinderDto> cylinderRepository;

    TaskListItemCreator() {
        cylinderRepository = CylinderRepositoryFactory.create();
    }

    /**
     * Cylinders without tasks are dropped here, so they never reach the adapter.
     */
    List<TaskListItem> getTaskListItems() {
        final List<TaskListItem> unassignedTaskListItems = new ArrayList<>();
        final Map<String, TaskListItem> assignedTaskListItems = new ConcurrentHashMap<>();
        for (final CylinderDto cylinder : cylinderRepository.list()) {
            if (cylinder.hasTasks()) {
                String assignedToKeyUuid = cylinder.getAssignedToKeyUuid();

                if (assignedToKeyUuid == null) {
                    addUnassignedTask(unassignedTaskListItems, cylinder);
                } else {
                    addAssignedTask(assignedTaskListItems, assignedToKeyUuid, cylinder);
                }
            }
        }
        return combine(unassignedTaskListItems,
                assignedTaskListItems.values());
    }

    private static void addUnassignedTask(final Collection<TaskListItem> unassignedTaskListItems,
                                          final CylinderDto cylinder) {
        unassignedTaskListItems.add(new UnassignedTaskListItem(cylinder));
    }

    private static void addAssignedTask(final Map<String, TaskListItem> assignedTaskListItems,
                                        final String assignedToKeyUuid,
                                        final CylinderDto cylinder) {
        // Grouping uses exact string equality of the key uuid, as the map key.
        TaskListItem assignedTask = assignedTaskListItems.get(assignedToKeyUuid);

        if (assignedTask == null) {
            assignedTaskListItems.put(
                    assignedToKeyUuid,
                    new AssignedTaskListItem(assignedToKeyUuid, cylinder));
        } else {
            assignedTask.addCylinder(cylinder);
        }
    }

    /**
     * Appends newValues to base and returns that same collection, so the unassigned list grows in
     * place and becomes the result.
     */
    private static <E, T extends Collection<E>> T combine(
            final T base, final Collection<? extends E> newValues) {
        base.addAll(newValues);

        return base;
    }
}
