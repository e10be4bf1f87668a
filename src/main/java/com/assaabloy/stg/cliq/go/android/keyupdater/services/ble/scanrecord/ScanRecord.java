/*
 * Holds the immutable result of parsing one advertisement: the local name, the device type and
 * four three-state facts, three about advertised services and one about bonding. Each Trilean
 * field is exposed as three predicates, so callers can tell a confirmed absence apart from a
 * record that simply did not say. For a non-null field exactly one of the three predicates returns
 * true, and ScanRecordBuilder supplies UNKNOWN defaults rather than null.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.scanrecord;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Returned value from {@link ScanRecordParser#parseScanRecord(byte[])}.
 * To store information in the builder instance, use {@link ScanRecordBuilder}.
 */
public class ScanRecord {

    /**
     * Null when the advertisement carried no complete local name structure.
     */
    private final String name;
    private final Trilean mobilePdBleServiceAvailable;
    private final Trilean bleKeyServiceAvailable;
    private final Trilean oadServiceAvailable;
    private final AssaAbloyDeviceType deviceType;
    private final Trilean bonded;

    /**
     * Package-private so records come from ScanRecordBuilder.build; the parameter order differs
     * from the field order, with the BLE key flag before the mobile PD flag.
     */
    ScanRecord(final String name,
               final Trilean bleKeyServiceAvailable,
               final Trilean mobilePdBleServiceAvailable,
               final Trilean oadServiceAvailable,
               final AssaAbloyDeviceType deviceType,
               final Trilean bonded) {
        this.name = name;
        this.mobilePdBleServiceAvailable = mobilePdBleServiceAvailable;
        this.bleKeyServiceAvailable = bleKeyServiceAvailable;
        this.oadServiceAvailable = oadServiceAvailable;
        this.deviceType = deviceType;
        this.bonded = bonded;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns false both when the service is known to be absent and when it is unknown;
     * isBleKeyServiceNotAvailable gives only a confirmed absence.
     */
    public boolean isBleKeyServiceAvailable() {
        return bleKeyServiceAvailable == Trilean.TRUE;
    }

    public boolean isBleKeyServiceNotAvailable() {
        return bleKeyServiceAvailable == Trilean.FALSE;
    }

    public boolean isBleKeyServiceAvailabilityUnknown() {
        return bleKeyServiceAvailable == Trilean.UNKNOWN;
    }

    public boolean isMobilePdBleServiceAvailable() {
        return mobilePdBleServiceAvailable == Trilean.TRUE;
    }

    public boolean isMobilePdBleServiceNotAvailable() {
        return mobilePdBleServiceAvailable == Trilean.FALSE;
    }

    public boolean isMobilePdBleServiceAvailabilityUnknown() {
        return mobilePdBleServiceAvailable == Trilean.UNKNOWN;
    }

    public boolean isOadServiceAvailable() {
        return oadServiceAvailable == Trilean.TRUE;
    }

    public boolean isOadServiceNotAvailable() {
        return oadServiceAvailable == Trilean.FALSE;
    }

    public boolean isOadServiceAvailabilityUnknown() {
        return oadServiceAvailable == Trilean.UNKNOWN;
    }

    public AssaAbloyDeviceType getDeviceType() {
        return deviceType;
    }

    /**
     * Bonding is only known for BLE keys that carry a bonded byte and for mobile PD devices, which
     * the parser marks as not bonded.
     */
    public boolean isBonded() {
        return bonded == Trilean.TRUE;
    }

    public boolean isNotBonded() {
        return bonded == Trilean.FALSE;
    }

    public boolean isBondingUnknown() {
        return bonded == Trilean.UNKNOWN;
    }


    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("name", name)
                .append("bleKeyServiceAvailable", bleKeyServiceAvailable)
                .append("mobilePdBleServiceAvailable", mobilePdBleServiceAvailable)
                .append("oadServiceAvailable", oadServiceAvailable)
                .append("deviceType", deviceType)
                .append("bonded", bonded)
                .build();
    }

}
