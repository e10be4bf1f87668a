/*
 * Represents a key as a hardware entity with a validity, a schedule and a loal of authorized
 * cylinders. The loal also tracks desired cylinder uuids, which the authorization methods add,
 * remove or replace. Two transient flags, for started tasks and for a pending task update, stay
 * false until updateTransientField sets them from the known cylinders, and createCopy carries them
 * over. hasPendingJob combines the loal, that update flag, the validity and the schedule. setState
 * accepts only IN_STOCK, HANDED_OUT and BLOCKED.
 */
package com.assaabloy.stg.cliq.go.android.domain;

import app.key.CliqIdentity;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class KeyDto extends HardwareEntity {
    public static final String STATE_BLOCKED = "BLOCKED";
    public static final String STATE_HANDED_OUT = "HANDED_OUT";
    public static final String STATE_IN_STOCK = "IN_STOCK";
    private static final long serialVersionUID = -6696255075674643829L;
    @SuppressWarnings("SpellCheckingInspection")
    private static final Set<String> STATES
            = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(STATE_IN_STOCK, STATE_HANDED_OUT, STATE_BLOCKED)));
    private final ScheduleDto schedule;
    private final Loal loal;
    /**
     * These two flags are left out of equals, hashCode and serialization; updateTransientField
     * resets and recomputes them.
     */
    private transient boolean taskUpdateAvailable;
    private transient boolean startedTasks;
    private ValidityTuple validity;

    /**
     * Wraps the given authorized cylinder entries in a new Loal. The state is stored as given,
     * because only setState checks it against STATES.
     */
    public KeyDto(String uuid, String version, String state, String name,
                  String marking, CliqIdentity cliqIdentity,
                  ValidityTuple validity, ScheduleDto schedule,
                  List<LoalEntryDto> authorizedCylinders) {
        this(uuid, version, state, name, marking, cliqIdentity, validity, schedule,
                new Loal(authorizedCylinders));
    }

    private KeyDto(String uuid, String version, String state, String name,
                   String marking, CliqIdentity cliqIdentity, ValidityTuple validity,
                   ScheduleDto schedule, Loal desiredAuthorizedCylinders) {
        super(uuid, version, state, name, marking, cliqIdentity);

        this.validity = validity;
        this.schedule = schedule;
        this.loal = desiredAuthorizedCylinders;
    }

    public boolean addDesiredAuthorization(String cylinderUuid) {
        return loal.addDesiredAuthorizedCylinderUuid(cylinderUuid);
    }

    /**
     * Validity, schedule and loal are copied through their own createCopy, while the CliqIdentity
     * is shared. The transient flags are copied by hand because the constructor does not take
     * them.
     */
    public KeyDto createCopy() {
        KeyDto copy = new KeyDto(getUuid(), getVersion(), getState(), getName(), getMarking(), getCliqIdentity(),
                validity.createCopy(), schedule.createCopy(), loal.createCopy());
        copy.taskUpdateAvailable = this.taskUpdateAvailable;
        copy.startedTasks = this.startedTasks;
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
        KeyDto other = (KeyDto) obj;
        EqualsBuilder equalsBuilder = new EqualsBuilder();
        equalsBuilder.appendSuper(super.equals(obj));
        equalsBuilder.append(validity, other.validity);
        equalsBuilder.append(schedule, other.schedule);
        equalsBuilder.append(loal, other.loal);
        return equalsBuilder.isEquals();
    }

    public List<LoalEntryDto> getAuthorizations() {
        return loal.getEntries();
    }

    public List<String> getDesiredAuthorizations() {
        return loal.getDesiredAuthorizedCylinderUuids();
    }

    public ScheduleDto getSchedule() {
        return schedule;
    }

    public ValidityTuple getValidity() {
        return validity;
    }

    public Validity getValidityDesired() {
        return validity.getDesired();
    }

    public boolean hasPendingAccess() {
        return loal.isPending();
    }

    /**
     * True as soon as any source reports pending work: the loal, a pending task update, the
     * validity or the schedule. Validity and schedule must not be null.
     */
    @Override
    public boolean hasPendingJob() {
        return loal.isPending() || taskUpdateAvailable ||
                validity.hasPendingJob() ||
                schedule.hasPendingJob();
    }

    public boolean hasStartedTasks() {
        return startedTasks;
    }

    @SuppressWarnings("MagicNumber")
    @Override
    public int hashCode() {
        HashCodeBuilder hashCodeBuilder = new HashCodeBuilder(5, 43);
        hashCodeBuilder.appendSuper(super.hashCode());
        hashCodeBuilder.append(validity);
        hashCodeBuilder.append(schedule);
        hashCodeBuilder.append(loal);
        return hashCodeBuilder.toHashCode();
    }

    public boolean isBlocked() {
        return STATE_BLOCKED.equals(getState());
    }

    public boolean isHandedOut() {
        return STATE_HANDED_OUT.equals(getState());
    }

    public boolean isInStock() {
        return STATE_IN_STOCK.equals(getState());
    }

    public boolean isTaskUpdateAvailable() {
        return taskUpdateAvailable;
    }

    public boolean removeDesiredAuthorization(String cylinderUuid) {
        return loal.removeDesiredAuthorizedCylinderUuid(cylinderUuid);
    }

    public void setDesiredAuthorizations(List<String> desiredAuthorizedCylinders) {
        loal.setDesiredAuthorizedCylinderUuids(desiredAuthorizedCylinders);
    }

    public void setScheduleDesiredIntervals(List<String> scheduleDesiredIntervals) {
        schedule.setDesiredIntervals(scheduleDesiredIntervals);
    }

    /**
     * Rejects any state outside STATES, including null, with IllegalArgumentException before the
     * base class is changed.
     */
    @Override
    public void setState(String state) {
        if (!STATES.contains(state)) {
            throw new IllegalArgumentException("Trying to set illegal key state.");
        }
        super.setState(state);
    }

    public void setValidity(ValidityTuple validity) {
        this.validity = validity;
    }

    /**
     * Changes the desired part of the current validity in place. Copies made by createCopy hold
     * their own validity and so are not affected.
     */
    public void setValidityDesired(Validity validityDesired) {
        this.validity.setDesired(validityDesired);
    }

    @Override
    public String toString() {
        ToStringBuilder toStringBuilder = new ToStringBuilder(this);
        toStringBuilder.appendSuper(super.toString());
        toStringBuilder.append("validity", validity);
        toStringBuilder.append("schedule", schedule);
        toStringBuilder.append("loal", loal);
        toStringBuilder.append("taskUpdateAvailable", taskUpdateAvailable);
        toStringBuilder.append("startedTasks", startedTasks);
        return toStringBuilder.toString();
    }

    /**
     * Updates transient information on started and pending tasks.
     *
     * @param knownCylinders cylinders to check for tasks of this key
     */
    public void updateTransientField(Iterable<CylinderDto> knownCylinders) {
        // Both flags start false, so a cylinder that is no longer in the list stops counting. For
        // each cylinder, a started task takes precedence over a pending one. Example: cylinder A,
        // assigned to this key with an ASSIGNED task, plus cylinder B with a PENDING_UNASSIGNED
        // task sets both flags, while A alone sets only startedTasks.
        this.startedTasks = false;
        taskUpdateAvailable = false;
        for (final CylinderDto cylinder : knownCylinders) {
            if (cylinder.hasStartedTask(this)) {
                this.startedTasks = true;
            } else if (cylinder.hasPendingTask(this)) {
                taskUpdateAvailable = true;
            }
        }
    }

    /**
     * Shares the allowed-state set with code in this package, such as tests.
     */
    @SuppressWarnings("PublicInnerClass")
    public static final class CallFromTestsOnly {
        static final Set<String> STATES = KeyDto.STATES;

        private CallFromTestsOnly() {
            // Not used.
        }
    }
}
