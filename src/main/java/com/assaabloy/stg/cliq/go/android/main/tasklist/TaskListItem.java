package com.assaabloy.stg.cliq.go.android.main.tasklist;

import com.assaabloy.stg.cliq.go.android.domain.CylinderDto;
import com.assaabloy.stg.cliq.go.android.domain.Searchable;

import java.util.List;

/**
 * Interface for task list item. Used as model by adapter.
 */
public interface TaskListItem extends Searchable {

    /**
     * UnassignedTaskListItem throws UnsupportedOperationException here and from getKeyUuid and
     * getCylinderList; callers check isUnassigned first.
     */
    void addCylinder(final CylinderDto cylinder);

    String getKeyUuid();

    CylinderDto getCylinder();

    List<CylinderDto> getCylinderList();

    boolean isAssigned();

    boolean isUnassigned();
}
