/*
 * Base for objects that track a key together with a connection State, an id and a last-observed
 * time. The current CliqKey may be absent. Every getter that reads from the key returns null while
 * none is set, so callers must check hasCliqKey or handle null. Subclasses supply the name and
 * decide how setStatus changes the status.
 */
package com.assaabloy.stg.cliq.go.android.domain;

import app.key.CliqIdentity;
import app.key.CliqKey;
import app.key.FunctionCode;
import app.key.KeyStatus;
import app.cache.notify.Percentage;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.ToStringBuilder;

import java.util.EnumSet;

public abstract class AbstractKeyContainer {

    public enum State {

        ERROR,
        DISCONNECTED,
        AVAILABLE,
        CONNECTING,
        PAIRING,
        PAIRED,
        IDENTIFYING,
        IDENTIFIED,
        UPDATED,
        OAD_AVAILABLE,
        OAD_CONNECTING,
        OAD_UPGRADING;

        /**
         * ERROR counts as busy. The non-busy states are DISCONNECTED, AVAILABLE, IDENTIFIED,
         * UPDATED and OAD_AVAILABLE.
         */
        static final EnumSet<State> BUSY_STATES = EnumSet.of(ERROR, CONNECTING, PAIRING, PAIRED, IDENTIFYING, OAD_CONNECTING, OAD_UPGRADING);

        /**
         * Narrower than notBusy: DISCONNECTED, IDENTIFIED and UPDATED are not busy, yet they are
         * not ready for connecting.
         */
        public boolean isReadyForConnecting() {
            return this.equals(AVAILABLE) || this.equals(OAD_AVAILABLE);
        }

        public boolean notBusy() {
            return !BUSY_STATES.contains(this);
        }
    }

    /**
     * Null means no key is known; the key-derived getters test this before dereferencing.
     */
    private CliqKey cliqKey;

    /**
     * Starts as DISCONNECTED; it is protected so subclasses can assign it in their setStatus.
     */
    protected State status = State.DISCONNECTED;

    /**
     * Stays 0 until setLastObserved is first called.
     */
    private long lastObserved;

    protected final KeyContainerId id;

    protected AbstractKeyContainer(KeyContainerId id) {
        this.id = id;
    }

    public Integer getAaCode() {

        // The conditional takes the type Integer, so the no-key case can return null instead of a
        // number.
        return hasCliqKey() ? cliqKey.getCliqIdentity().getAaCode() : null;
    }

    public Percentage getBatteryLevel() {

        return hasCliqKey() ? cliqKey.getBatteryLevel() : null;
    }

    public CliqKey getCliqKey() {

        return hasCliqKey() ? cliqKey : null;
    }

    public String getFirmwareVersion() {

        // Returns the text of the firmware version, not the version object.
        return hasCliqKey() ? cliqKey.getAsicFirmwareVersion().toString() : null;
    }

    public FunctionCode getFunctionCode() {

        return hasCliqKey() ? cliqKey.getCliqIdentity().getFunctionCode() : null;
    }

    public Byte getFunctionCodeAsByte() {

        // Returns the raw code byte of the function code, boxed so that the no-key case can be
        // null.
        return hasCliqKey() ? cliqKey.getCliqIdentity().getFunctionCode().getCode() : null;
    }

    public Integer getGr() {

        return hasCliqKey() ? cliqKey.getCliqIdentity().getGr() : null;
    }

    public KeyContainerId getId() {
        return id;
    }

    public CliqIdentity getKeyCliqIdentity() {

        return hasCliqKey() ? cliqKey.getCliqIdentity() : null;
    }

    KeyStatus getKeyStatus() {

        return hasCliqKey() ? cliqKey.getKeyStatus() : null;
    }

    public long getLastObserved() {
        return lastObserved;
    }

    public String getMksName() {

        return hasCliqKey() ? cliqKey.getCliqIdentity().getMksName().getName() : null;
    }

    public abstract String getName();

    public State getStatus() {
        return status;
    }

    public Integer getUid() {

        return hasCliqKey() ? cliqKey.getCliqIdentity().getUid() : null;
    }

    public boolean hasCliqKey() {

        return cliqKey != null;
    }

    public boolean hasCliqKey(CliqIdentity cliqIdentity) {

        // The field is read once into a local, so a concurrent setCliqKey(null) between the null
        // test and the identity read cannot cause a NullPointerException. A null cliqIdentity
        // argument still throws whenever a key is set.
        CliqKey cliqKey = this.cliqKey;
        return cliqKey != null && cliqIdentity.equals(cliqKey.getCliqIdentity());
    }

    boolean hasKeyStatus() {

        return hasCliqKey() && cliqKey.getKeyStatus() != null;
    }

    public boolean isIdentified() {

        return status == State.IDENTIFIED;
    }

    public void setCliqKey(CliqKey cliqKey) {

        this.cliqKey = cliqKey;
    }

    public void setLastObserved(Long lastObserved) {
        // Takes a boxed Long. Validate.notNull throws NullPointerException for null before the
        // value is unboxed into the primitive field.
        this.lastObserved = Validate.notNull(lastObserved);
    }

    public abstract void setStatus(State status);

    @Override
    public String toString() {

        ToStringBuilder b = new ToStringBuilder(this);
        b.append("cliqKey", cliqKey);
        b.append("status", status);
        b.append("lastObserved", lastObserved);
        return b.build();
    }
}
