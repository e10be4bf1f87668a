/*
 * Models a Bluetooth programming device whose container id is built from the MAC address of a
 * BleIdentity. Name, RSSI, signal level and range state are read from and written to that
 * identity, while the firmware version and status are kept on this object.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services;

import com.assaabloy.stg.cliq.go.android.domain.AbstractKeyContainer;
import com.assaabloy.stg.cliq.go.android.domain.BleIdentity;
import com.assaabloy.stg.cliq.go.android.domain.KeyContainerId;

import app.cache.notify.MacAddress;
import app.cache.notify.Version;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * A Bluetooth programming device, known by the MAC address of its BleIdentity. Name and signal
 * come from that identity.
 */
public class BlePd extends AbstractKeyContainer {

    private final BleIdentity identity;

    private final MacAddress macAddress;

    /** *** May be NULL *** */
    private Version bleFirmwareVersion;

    public BlePd(BleIdentity identity) {
        // The id is built only from the identity's MAC address. The next assignment reads that
        // address back from the inherited id, so getMacAddress returns the id's own address
        // object.
        super(KeyContainerId.forBlePd(new MacAddress(identity.getMacAddress())));
        this.identity = identity;
        this.macAddress = id.getMacAddress();
    }

    public MacAddress getMacAddress() {
        return macAddress;
    }

    @Override
    public String getName() {
        return identity.getBleName();
    }

    public int getRssi() {
        return identity.getRssi();
    }

    /**
     * Writes through to the BleIdentity, so anyone else holding that identity sees the new RSSI
     * too.
     */
    public void setRssi(int rssi) {
        identity.setRssi(rssi);
    }

    public int getSignalLevel() {
        return identity.getSignalLevel();
    }

    public boolean isOutOfRange() {
        return identity.isOutOfRange();
    }

    public void setOutOfRange() {
        identity.setOutOfRange();
    }

    /**
     * @return May be NULL.
     */
    public Version getBleFirmwareVersion() {
        return bleFirmwareVersion;
    }

    /**
     * @param bleFirmwareVersion May be NULL.
     */
    public void setBleFirmwareVersion(Version bleFirmwareVersion) {
        this.bleFirmwareVersion = bleFirmwareVersion;
    }

    /**
     * Assigns the inherited status field directly, with no further checks here.
     */
    @Override
    public void setStatus(State status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .appendSuper(super.toString())
                .append("identity", identity)
                .append("bleFirmwareVersion", bleFirmwareVersion)
                .toString();
    }
}
