/*
 * Wraps exactly one cylinder that has no key. Validate.notNull rejects null with an exception at
 * construction. Only getCylinder and the two state checks are usable: the list, add and key-uuid
 * methods throw UnsupportedOperationException, so callers must test isUnassigned first, as the
 * adapter does before choosing what to read.
 */
package com.assaabloy.stg.cliq.go.android.main.tasklist;

import com.assaabloy.stg.cliq.go.android.domain.CylinderDto;

import java.util.List;

import org.apache.commons.lang3.Validate;

/**
 * Item representing a cylinder that is unassigned and has tasks.
 */
public class UnassignedTaskListItem implements TaskListItem {

    private final CylinderDto cylinder;

    public UnassignedTaskListItem(final CylinderDto cylinder) {
        Validate.notNull(cylinder);
        this.cylinder = cylinder;
    }

    /**
     * Returns an empty array, so this item contributes no searchable text.
     */
    @Override
    public String[] getSearchableContent() {
        return new String[0];
    }

    @Override
    public CylinderDto getCylinder() {
        return cylinder;
    }

    @Override
    public List<CylinderDto> getCylinderList() {
        throw new UnsupportedOperationException(
                "Cannot get cylinder list from unassigned task list item.");
    }

    @Override
    public void addCylinder(final CylinderDto cylinder) {
        throw new UnsupportedOperationException(
                "Cannot add more cylinders to unassigned task list item.");
    }

    @Override
    public String getKeyUuid() {
        throw new UnsupportedOperationException(
                "Cannot get key uuid from unassigned task list item.");
    }

    @Override
    public boolean isAssigned() {
        return false;
    }

    @Override
    public boolean isUnassigned() {
        return true;
    }
}
