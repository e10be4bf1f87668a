/*
 * Maps the device type byte of AA manufacturer data to a constant through valueOf, falling back to
 * UNKNOWN for unlisted codes; ScanRecordParser uses the result to decide how bonding is read.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.scanrecord;

import com.assaabloy.stg.cliq.android.common.util.log.Logger;

import java.util.Arrays;
import java.util.Locale;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;

/**
 * Device type byte that follows the AA ID Code (0x012E) in advertised "Manufacturer specific data".
 */
public enum AssaAbloyDeviceType {
    BLE_KEY(0x4B),
    MOBILE_PD(0x4D),
    UNKNOWN(0x00),
    ;

    private static final String TAG = "AssaAbloyDeviceType";


    private final byte code;


    AssaAbloyDeviceType(int codeInt) {
        this.code = (byte) codeInt;
    }


    /**
     * Returns the first constant whose code equals the byte. A byte of 0x00 matches UNKNOWN itself
     * and is not logged, while other unlisted bytes are logged as signed values, for example 0xC8
     * as -56.
     */
    public static AssaAbloyDeviceType valueOf(final byte code) {
        AssaAbloyDeviceType result = IterableUtils.find(Arrays.asList(AssaAbloyDeviceType.values()),
                new Predicate<AssaAbloyDeviceType>() {
                    @Override
                    public boolean evaluate(AssaAbloyDeviceType type) {
                        return type.getCode() == code;
                    }
                });

        if (result == null) {
            Logger.verbose(TAG, String.format(Locale.ROOT, "Unknown device type code %d.", code));
            result = UNKNOWN;
        }
        return result;
    }


    public byte getCode() {
        return code;
    }

}
