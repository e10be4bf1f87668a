/*
 * Collects what the parser finds in one scan record and turns it into a ScanRecord. While parsing,
 * service flags can only be raised to TRUE, and build decides which of the remaining UNKNOWN flags
 * become FALSE from whether complete UUID lists were seen.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.scanrecord;

class ScanRecordBuilder {

    private String name;
    private Trilean bleKeyServiceAvailable = Trilean.UNKNOWN;
    private Trilean mobilePdBleServiceAvailable = Trilean.UNKNOWN;
    private Trilean oadServiceAvailable = Trilean.UNKNOWN;
    private AssaAbloyDeviceType deviceType = AssaAbloyDeviceType.UNKNOWN;
    private Trilean bonded = Trilean.UNKNOWN;

    /**
     * Set when a complete list structure was parsed, so that build can treat a service missing
     * from that list as absent rather than unknown.
     */
    private boolean complete16BitServiceUuidList;
    private boolean complete128BitServiceUuidList;

    /**
     * For example, a complete 128-bit list without the BLE key UUID yields FALSE for the BLE key
     * service, while an incomplete list leaves it UNKNOWN.
     */
    public ScanRecord build() {
        return new ScanRecord(
                this.name,
                this.isBleKeyServiceNotAvailable() ? Trilean.FALSE : this.bleKeyServiceAvailable,
                this.isMobilePdBleServiceNotAvailable() ? Trilean.FALSE : this.mobilePdBleServiceAvailable,
                this.isOadServiceNotAvailable() ? Trilean.FALSE : this.oadServiceAvailable,
                this.deviceType,
                this.bonded
        );
    }

    public ScanRecordBuilder withName(String name) {
        this.name = name;
        return this;
    }

    public ScanRecordBuilder withBleKeyService() {
        this.bleKeyServiceAvailable = Trilean.TRUE;
        return this;
    }

    public ScanRecordBuilder withMobilePdBleService() {
        this.mobilePdBleServiceAvailable = Trilean.TRUE;
        return this;
    }

    public ScanRecordBuilder withOadService() {
        this.oadServiceAvailable = Trilean.TRUE;
        return this;
    }

    public ScanRecordBuilder withComplete16BitServiceUuidList() {
        this.complete16BitServiceUuidList = true;
        return this;
    }

    public ScanRecordBuilder withComplete128BitServiceUuidList() {
        this.complete128BitServiceUuidList = true;
        return this;
    }

    public ScanRecordBuilder withDeviceType(AssaAbloyDeviceType deviceType) {
        this.deviceType = deviceType;
        return this;
    }

    public ScanRecordBuilder withBonding() {
        this.bonded = Trilean.TRUE;
        return this;
    }

    /**
     * Whichever of withBonding and withoutBonding is called last decides the bonded value.
     */
    public ScanRecordBuilder withoutBonding() {
        this.bonded = Trilean.FALSE;
        return this;
    }


    private boolean isMobilePdBleServiceNotAvailable() {
        return this.mobilePdBleServiceAvailable != Trilean.TRUE && this.complete128BitServiceUuidList;
    }

    private boolean isBleKeyServiceNotAvailable() {
        return this.bleKeyServiceAvailable != Trilean.TRUE && this.complete128BitServiceUuidList;
    }

    /**
     * OAD is looked for in both the 16-bit and the 128-bit lists, so its absence is only certain
     * when both were complete; a complete 128-bit list alone leaves OAD UNKNOWN.
     */
    private boolean isOadServiceNotAvailable() {
        return this.oadServiceAvailable != Trilean.TRUE && this.complete128BitServiceUuidList && this.complete16BitServiceUuidList;
    }

}
