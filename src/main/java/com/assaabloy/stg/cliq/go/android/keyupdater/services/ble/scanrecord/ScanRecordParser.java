/*
 * Walks a raw advertisement as a sequence of length-type-data structures and feeds the recognised
 * ones into a ScanRecordBuilder, then returns the built ScanRecord. parseScanRecord advances the
 * offset, bounds-checks each structure and dispatches by AdvertisementDataType. The UUID list
 * parsers raise service flags and mark lists complete, the name parser sets the name, and AA
 * manufacturer data sets the device type and bonding. The builder is local to each call, and later
 * structures overwrite the name, device type and bonding set by earlier ones.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.scanrecord;

import com.assaabloy.stg.cliq.android.common.util.ByteUtil;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.BleUuid;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.lang3.Validate;

/**
 * Splits and reads a huge byte array into a BLE advertisement packet struct, e.g. service list, signal tx power,
 * device name, manufacturer specific data, etc.
 */
public final class ScanRecordParser {

    // The BLE advertising packet has an internal structure: First there is a length byte, a type byte (some sort of
    // ID) and then zero or more value bytes with a size always based on the length byte.
    private static final int DATA_LENGTH_OFFSET = 0;
    /**
     * The length byte counts the type byte plus the data, so a structure with length L spans L + 1
     * bytes and its data is L - 1 bytes starting at offset 2.
     */
    private static final int ADVERTISEMENT_DATA_TYPE_OFFSET = 1;
    private static final int ADVERTISEMENT_DATA_OFFSET = 2;
    private static final int SIZE_OF_16_BIT_UUID = 2;
    private static final int SIZE_OF_128_BIT_UUID = 16;
    private static final int ZERO_LENGTH = 0;
    private static final int BYTE_MASK = 0xFF;

    // ----------------------------------- AssaAbloy specific constants -----------------------------------
    private static final byte[] AA_IDENTIFIER_CODE = new byte[]{0x2e, 0x01}; // For AA, the ID code is 0x012E, LSB first.
    /**
     * Indices into the manufacturer data, counted after the two identifier bytes; the bonded byte
     * at index 3 is optional.
     */
    private static final int AA_SPECIFIC_DATA_DEVICE_TYPE_POS = 2;
    private static final int AA_SPECIFIC_DATA_BONDED_POS = 3;

    // ----------------------------------- ---------------------------- ----------------------------------

    private static final String TAG = "ScanRecordParser";
    private static final Charset CHARSET = StandardCharsets.US_ASCII;


    private ScanRecordParser() {
    }


    /**
     * Throws NullPointerException for a null array and IllegalArgumentException when a length byte
     * runs past the end. Example: for {0x02, 0x01, 0x06} the length at offset 0 is 2, and 0 + 2 <
     * 3 passes. The data is {0x06}, which as FLAGS is only logged, and the offset moves to 3,
     * ending the loop.
     */
    public static ScanRecord parseScanRecord(final byte[] scanRecord) {
        Validate.notNull(scanRecord);

        final ScanRecordBuilder scanRecordBuilder = new ScanRecordBuilder();

        int byteOffset = 0;
        while (byteOffset + DATA_LENGTH_OFFSET < scanRecord.length) {
            // Masked to 0..255, so a length byte of 0x80 reads as 128 rather than -128.
            int dataLength = unsignedByteToInt(scanRecord[byteOffset + DATA_LENGTH_OFFSET]);

            // If the remaining structure is considered as empty, we can skip the rest of the scan record.
            if (dataLength == ZERO_LENGTH) {
                // A zero length byte ends parsing, so trailing zero padding after the last
                // structure is ignored.
                break;
            }

            // Validate that the data for the current length fits within the remaining scanRecord
            Validate.isTrue(byteOffset + DATA_LENGTH_OFFSET + dataLength < scanRecord.length,
                    String.format(Locale.ROOT,
                            "Invalid scan record format. Invalid length %d at byte index %d in record %s.",
                            dataLength, byteOffset, ByteUtil.toHexString(scanRecord)));

            // Unknown type bytes are skipped without copying, but the length check above has
            // already run for them.
            final AdvertisementDataType dataType =
                    AdvertisementDataType.valueOf(scanRecord[byteOffset + ADVERTISEMENT_DATA_TYPE_OFFSET]);
            if (dataType != AdvertisementDataType.UNKNOWN) {
                byte[] data;
                // A length of 1 means the structure has a type byte but no data, giving an empty
                // array.
                if (byteOffset + ADVERTISEMENT_DATA_OFFSET == byteOffset + ADVERTISEMENT_DATA_TYPE_OFFSET + dataLength) {
                    data = new byte[ZERO_LENGTH];
                } else {
                    data = Arrays.copyOfRange(scanRecord,
                            byteOffset + ADVERTISEMENT_DATA_OFFSET,
                            byteOffset + ADVERTISEMENT_DATA_TYPE_OFFSET + dataLength);
                }

                parseAdvertisementDataStructure(scanRecordBuilder, dataType, data);
            }

            // Moves past the length byte and the L bytes it counts.
            byteOffset += DATA_LENGTH_OFFSET + 1/* length */ + dataLength;
        }

        return scanRecordBuilder.build();
    }


    private static void parseAdvertisementDataStructure(final ScanRecordBuilder scanRecordBuilder,
                                                        final AdvertisementDataType dataType,
                                                        final byte[] data) {
        // FLAGS and SHORTENED_LOCAL_NAME reach the default branch and are only logged.
        switch (dataType) {
            case COMPLETE_UUID_LIST_16:
                parse16BitServiceUuidList(scanRecordBuilder, data);
                // The list of all the 16-bit-alias service UUID's are guaranteed to be complete.
                scanRecordBuilder.withComplete16BitServiceUuidList();
                break;
            case INCOMPLETE_UUID_LIST_16:
                parse16BitServiceUuidList(scanRecordBuilder, data);
                // The list of the 16-bit-alias service UUID's are not guaranteed to be complete.
                break;
            case COMPLETE_UUID_LIST_128:
                parse128BitServiceUuidList(scanRecordBuilder, data);
                // The list of all the 128-bit service UUID's are guaranteed to be complete.
                scanRecordBuilder.withComplete128BitServiceUuidList();
                break;
            case INCOMPLETE_UUID_LIST_128:
                parse128BitServiceUuidList(scanRecordBuilder, data);
                // The list of the 128-bit service UUID's are not guaranteed to be complete.
                break;
            case COMPLETE_LOCAL_NAME:
                parseCompleteName(scanRecordBuilder, data);
                break;
            case MANUFACTURER_SPECIFIC_DATA:
                parseManufacturerSpecificData(scanRecordBuilder, data);
                break;
            default:
                Logger.verbose(TAG, String.format("Found unhandled/unknown data type (dataType=%s).", dataType));
                break;
        }
    }


    /**
     * Reads the data as consecutive 2-byte little-endian aliases and reacts only to OAD_SERVICE;
     * if the length is odd, copyOfRange pads the last alias with a zero byte.
     */
    private static void parse16BitServiceUuidList(final ScanRecordBuilder scanRecordBuilder,
                                                  final byte[] data) {
        int uuidOffset = 0;
        while (uuidOffset < data.length) {
            final String uuidString =
                    uuidStringFromData(data, uuidOffset, SIZE_OF_16_BIT_UUID);

            final UUID uuid = BleUuid.toTiUuidFrom16BitAlias(uuidString);

            if (BleUuid.OAD_SERVICE.equals(uuid)) {
                scanRecordBuilder.withOadService();
            }

            uuidOffset += SIZE_OF_16_BIT_UUID;
        }
    }


    /**
     * Reads consecutive 16-byte UUIDs and raises the flag of the first matching known service,
     * ignoring other UUIDs; a partial last UUID is zero-padded by copyOfRange.
     */
    private static void parse128BitServiceUuidList(final ScanRecordBuilder scanRecordBuilder,
                                                   final byte[] data) {
        int uuidOffset = 0;
        while (uuidOffset < data.length) {
            final String uuidString =
                    uuidStringFromData(data, uuidOffset, SIZE_OF_128_BIT_UUID);

            final UUID uuid = BleUuid.fromString(uuidString);

            if (BleUuid.BLE_KEY_SERVICE.equals(uuid)) {
                scanRecordBuilder.withBleKeyService();
            } else if (BleUuid.MOBILE_PD_BLE_SERVICE.equals(uuid)) {
                scanRecordBuilder.withMobilePdBleService();
            } else if (BleUuid.OAD_SERVICE.equals(uuid)) {
                scanRecordBuilder.withOadService();
            }

            uuidOffset += SIZE_OF_128_BIT_UUID;
        }
    }

    /**
     * Example: alias bytes {0x34, 0x12} reverse to {0x12, 0x34} and become a hex string for
     * 0x1234, which the BleUuid helpers then turn into a UUID.
     */
    private static String uuidStringFromData(byte[] data, int uuidOffset, int uuidSize) {
        final byte[] uuidBytes = Arrays.copyOfRange(data, uuidOffset, uuidOffset + uuidSize);
        // The BLE UUID byte array is little-endian
        return ByteUtil.toHexString(ByteUtil.reverse(uuidBytes));
    }


    private static void parseCompleteName(final ScanRecordBuilder scanRecordBuilder,
                                          final byte[] data) {
        // US-ASCII decoding replaces any byte above 0x7F with the charset's replacement character
        // instead of failing.
        String completeName = new String(data, CHARSET);
        scanRecordBuilder.withName(completeName);
    }


    /**
     * Manufacturer data from other companies is ignored, leaving the device type and bonding
     * unchanged.
     */
    private static void parseManufacturerSpecificData(final ScanRecordBuilder scanRecordBuilder,
                                                      final byte[] data) {
        if (isAssaAbloyProduct(data)) {
            parseAssaAbloySpecificData(scanRecordBuilder, data);
        }
    }


    /**
     * Requires at least three bytes so that the device type index exists, and compares the first
     * two bytes against the identifier in little-endian order.
     */
    private static boolean isAssaAbloyProduct(final byte[] manufacturerSpecificData) {
        return manufacturerSpecificData.length > AA_SPECIFIC_DATA_DEVICE_TYPE_POS
                && manufacturerSpecificData[0] == AA_IDENTIFIER_CODE[0]
                && manufacturerSpecificData[1] == AA_IDENTIFIER_CODE[1];
    }


    private static void parseAssaAbloySpecificData(final ScanRecordBuilder scanRecordBuilder, byte[] data) {
        AssaAbloyDeviceType deviceType = AssaAbloyDeviceType.valueOf(data[AA_SPECIFIC_DATA_DEVICE_TYPE_POS]);
        scanRecordBuilder.withDeviceType(deviceType);

        // A BLE key reports bonding in its own byte, a mobile PD is marked not bonded, and UNKNOWN
        // leaves bonding as it was.
        switch (deviceType) {
            case BLE_KEY:
                parseBleKeyBondingStatus(scanRecordBuilder, data);
                break;
            case MOBILE_PD:
                scanRecordBuilder.withoutBonding();
                break;
            default:
                break;
        }
    }


    private static void parseBleKeyBondingStatus(final ScanRecordBuilder scanRecordBuilder, byte[] data) {
        // A BLE key record without the optional bonded byte leaves bonding UNKNOWN; any non-zero
        // value counts as bonded.
        if (AA_SPECIFIC_DATA_BONDED_POS < data.length) {
            if (data[AA_SPECIFIC_DATA_BONDED_POS] == 0) {
                scanRecordBuilder.withoutBonding();
            } else {
                scanRecordBuilder.withBonding();
            }
        }
    }


    /**
     * Example: byte 0xFF becomes 255 rather than -1.
     */
    private static int unsignedByteToInt(final byte b) {
        return b & BYTE_MASK;
    }

}
