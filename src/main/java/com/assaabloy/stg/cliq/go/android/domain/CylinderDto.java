/*
 * Represents a lock cylinder that Gson fills from JSON using the SerializedName names. To the
 * shared hardware fields it adds an assigned key, a task list, unauthorized keys, an access-log
 * request flag and a plug version. setTasks stores a copy of the tasks and also derives the
 * transient pendingAccess flag from their types, so that flag only reflects tasks passed through
 * that setter. The task queries compare the assigned key uuid with a given KeyDto and then scan
 * task states. setState accepts only IN_STOCK and INSTALLED.
 */
package com.assaabloy.stg.cliq.go.android.domain;

import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CylinderDto extends HardwareEntity {
    public static final String STATE_IN_STOCK = "IN_STOCK";
    public static final String STATE_INSTALLED = "INSTALLED";
    private static final long serialVersionUID = 3074671603032324802L;
    /**
     * Allowed values for setState. The set is unmodifiable because the test helper shares the same
     * instance.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private static final Set<String> STATES
            = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(STATE_IN_STOCK, STATE_INSTALLED)));
    @SerializedName("assignedToKeyUuid")
    private String assignedToKeyUuid;
    @SerializedName("tasks")
    private List<TaskDto> tasks;
    @SerializedName("auditTrailRequested")
    private boolean accessLogRequested;
    /**
     * Transient, so neither Java serialization nor Gson keeps it; setTasks derives it from the
     * task types instead.
     */
    private transient boolean pendingAccess;
    @SerializedName("unauthorizedKeys")
    private List<LoukEntryDto> unauthorizedKeys;
    @SerializedName("versionPlug")
    private String versionPlug;

    public CylinderDto() {
    }

    /**
     * Copies each persisted field into a new cylinder: the lists are copied, but the CliqIdentity
     * reference is shared. Because the copy goes through setState and setTasks, a null or unknown
     * state throws IllegalArgumentException, null lists throw NullPointerException, and
     * pendingAccess is derived again from the tasks.
     */
    public CylinderDto createCopy() {
        CylinderDto copy = new CylinderDto();
        copy.setUnauthorizedKeys(new ArrayList<>(unauthorizedKeys));
        copy.setAccessLogRequested(accessLogRequested);
        copy.setTasks(new ArrayList<>(tasks));
        copy.setName(getName());
        copy.setAssignedToKeyUuid(getAssignedToKeyUuid());
        copy.setMarking(getMarking());
        copy.setCliqIdentity(getCliqIdentity());
        copy.setUuid(getUuid());
        copy.setVersion(getVersion());
        copy.setState(getState());
        copy.setVersionPlug(versionPlug);
        return copy;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        CylinderDto other = (CylinderDto) obj;
        EqualsBuilder equalsBuilder = new EqualsBuilder();
        equalsBuilder.appendSuper(super.equals(obj));
        equalsBuilder.append(unauthorizedKeys, other.unauthorizedKeys);
        equalsBuilder.append(tasks, other.tasks);
        equalsBuilder.append(accessLogRequested, other.accessLogRequested);
        equalsBuilder.append(versionPlug, other.versionPlug);
        return equalsBuilder.isEquals();
    }

    public String getAssignedToKeyUuid() {
        return assignedToKeyUuid;
    }

    /**
     * Returns a read-only view. Tasks must have been set first, because wrapping null throws
     * NullPointerException.
     */
    public List<TaskDto> getTasks() {
        return Collections.unmodifiableList(tasks);
    }

    public List<LoukEntryDto> getUnauthorizedKeys() {
        return Collections.unmodifiableList(unauthorizedKeys);
    }

    public boolean hasPendingAccess() {
        return pendingAccess;
    }

    @Override
    public boolean hasPendingJob() {
        return pendingAccess || accessLogRequested;
    }

    /**
     * True only when the key's uuid equals the assigned key uuid and any task is PENDING_ASSIGNED
     * or PENDING_UNASSIGNED. Example: a cylinder assigned to key "k1" with one PENDING_UNASSIGNED
     * task gives true for k1 and false for any other key. The key's uuid must not be null.
     */
    public boolean hasPendingTask(KeyDto assignedKey) {
        if (assignedKey.getUuid().equals(assignedToKeyUuid)) {
            for (TaskDto task : tasks) {
                if ("PENDING_ASSIGNED".equals(task.getState()) ||
                        "PENDING_UNASSIGNED".equals(task.getState())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses the same key check as hasPendingTask, but looks for a task in state ASSIGNED.
     */
    public boolean hasStartedTask(KeyDto assignedKey) {
        if (assignedKey.getUuid().equals(assignedToKeyUuid)) {
            for (TaskDto task : tasks) {
                if ("ASSIGNED".equals(task.getState())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unlike hasStartedTask, this ignores which key the cylinder is assigned to and asks each task
     * whether it has started.
     */
    public boolean hasStartedTasks() {
        for (TaskDto task : tasks) {
            if (task.isStarted()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The only task query here that returns a result for a null task list.
     */
    public boolean hasTasks() {
        return tasks != null && !tasks.isEmpty();
    }

    @SuppressWarnings("MagicNumber")
    @Override
    public int hashCode() {
        // Hashes the base fields, unauthorized keys, access-log flag and plug version. Tasks are
        // compared only in equals, so equal cylinders still get equal hashes.
        HashCodeBuilder hashCodeBuilder = new HashCodeBuilder(3, 41);
        hashCodeBuilder.appendSuper(super.hashCode());
        hashCodeBuilder.append(unauthorizedKeys);
        hashCodeBuilder.append(accessLogRequested);
        hashCodeBuilder.append(versionPlug);
        return hashCodeBuilder.toHashCode();
    }

    public boolean isAccessLogRequested() {
        return accessLogRequested;
    }

    public boolean isAssigned() {
        return assignedToKeyUuid != null;
    }

    public boolean isAssignedToKey(KeyDto key) {
        return assignedToKeyUuid != null && assignedToKeyUuid.equals(key.getUuid());
    }

    public boolean isInStock() {
        return STATE_IN_STOCK.equals(getState());
    }

    public boolean isInstalled() {
        return STATE_INSTALLED.equals(getState());
    }

    public void setAccessLogRequested(boolean accessLogRequested) {
        this.accessLogRequested = accessLogRequested;
    }

    public void setAssignedToKeyUuid(String assignedToKeyUuid) {
        this.assignedToKeyUuid = assignedToKeyUuid;
    }

    /**
     * Rejects any state outside STATES with IllegalArgumentException before the base class is
     * changed. Null is rejected too, because the set does not contain it.
     */
    @Override
    public void setState(String state) {
        if (!STATES.contains(state)) {
            throw new IllegalArgumentException("Trying to set illegal cylinder state.");
        }
        super.setState(state);
    }

    /**
     * Each task's type drives a string switch, so a null type throws NullPointerException.
     * BLOCK_KEY or UNBLOCK_KEY turns pendingAccess on, and other types leave the flag as it was.
     */
    void setTasks(List<TaskDto> tasks) {
        this.tasks = new ArrayList<>(tasks);
        for (final TaskDto task : tasks) {
            final String taskType = task.getType();
            switch (taskType) {
                case "BLOCK_KEY":
                case "UNBLOCK_KEY":
                    pendingAccess = true;
                    break;
                default:
                    // Ignore other task types.
            }
        }
    }

    void setUnauthorizedKeys(List<LoukEntryDto> unauthorizedKeys) {
        this.unauthorizedKeys = new ArrayList<>(unauthorizedKeys);
    }

    void setVersionPlug(String versionPlug) {
        this.versionPlug = versionPlug;
    }

    /**
     * Public wrappers let tests reach the package-private setters. STATES is shared with code in
     * this package.
     */
    @SuppressWarnings("PublicInnerClass")
    public static final class CallFromTestsOnly {
        /**
         * Needed for tests only.
         *
         * @param entity entity whose tasks are to be set
         * @param tasks  new value for entity tasks
         */
        public static void setTasks(CylinderDto entity, List<TaskDto> tasks) {
            entity.setTasks(tasks);
        }

        /**
         * Needed for tests only.
         *
         * @param entity             entity whose unauthorized keys are to be set
         * @param unauthorizedKeys   new value for entity unauthorizedKeys
         */
        public static void setUnauthorizedKeys(CylinderDto entity, List<LoukEntryDto> unauthorizedKeys) {
            entity.setUnauthorizedKeys(unauthorizedKeys);
        }

        static final Set<String> STATES = CylinderDto.STATES;

        private CallFromTestsOnly() {
            // Not used.
        }
    }
}
