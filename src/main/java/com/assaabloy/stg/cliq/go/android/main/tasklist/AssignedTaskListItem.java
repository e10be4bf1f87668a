/*
 * Holds one key together with the cylinders assigned to it in the task list. It starts with one
 * cylinder, and more are added through addCylinder. Callers see the cylinders as a read-only view.
 * The item always reports itself as assigned and adds no search text. It refuses the
 * single-cylinder accessor, so callers must use getCylinderList.
 */
package com.assaabloy.stg.cliq.go.android.main.tasklist;

import com.assaabloy.stg.cliq.go.android.domain.CylinderDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.Validate;

public class AssignedTaskListItem implements TaskListItem {

    private final String keyUuid;
    private final List<CylinderDto> cylinderList;

    /**
     * Both arguments are required: a blank key UUID or a null cylinder makes Validate throw before
     * any field is set.
     */
    public AssignedTaskListItem(String keyUuid, CylinderDto cylinder) {
        Validate.notBlank(keyUuid);
        Validate.notNull(cylinder);
        this.keyUuid = keyUuid;
        cylinderList = new ArrayList<>();
        cylinderList.add(cylinder);
    }

    @Override
    public String[] getSearchableContent() {
        return new String[0];
    }

    @Override
    public CylinderDto getCylinder() {
        throw new UnsupportedOperationException("Cannot get single cylinder from assigned task list item.");
    }

    @Override
    public List<CylinderDto> getCylinderList() {
        return Collections.unmodifiableList(cylinderList);
    }

    @Override
    public void addCylinder(CylinderDto cylinder) {
        cylinderList.add(cylinder);
    }

    @Override
    public String getKeyUuid() {
        return keyUuid;
    }

    @Override
    public boolean isAssigned() {
        return true;
    }

    @Override
    public boolean isUnassigned() {
        return false;
    }
}
