/*
 * Maps the type byte of each advertisement data structure to a constant. valueOf never matches
 * UNKNOWN by its code and returns UNKNOWN for any unlisted byte. getCode refuses UNKNOWN because
 * it has no code.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.scanrecord;

/**
 * Advertisement data type code contained in every advertisement data structure.
 */
enum AdvertisementDataType {
    FLAGS((byte) 0x01),
    INCOMPLETE_UUID_LIST_16((byte) 0x02),
    COMPLETE_UUID_LIST_16((byte) 0x03),
    INCOMPLETE_UUID_LIST_128((byte) 0x06),
    COMPLETE_UUID_LIST_128((byte) 0x07),
    SHORTENED_LOCAL_NAME((byte) 0x08),
    COMPLETE_LOCAL_NAME((byte) 0x09),
    MANUFACTURER_SPECIFIC_DATA((byte) 0xFF),
    UNKNOWN(null);


    private final Byte code;


    AdvertisementDataType(final Byte code) {
        this.code = code;
    }


    /**
     * Comparing the stored Byte with the byte argument unboxes it, so signed values match
     * directly: 0xFF arrives as -1 and equals the cast code of MANUFACTURER_SPECIFIC_DATA.
     */
    public static AdvertisementDataType valueOf(final byte code) {
        for (final AdvertisementDataType type : AdvertisementDataType.values()) {
            if (type.code == null || type.code != code) {
                continue;
            }

            return type;
        }

        return UNKNOWN;
    }

    /**
     * @return type code
     * @throws UnsupportedOperationException when this is {@link #UNKNOWN}
     */
    public byte getCode() {
        if (code == null) {
            throw new UnsupportedOperationException(String.format("Cannot get getCode from enum %s.", UNKNOWN));
        }
        return code;
    }
}
