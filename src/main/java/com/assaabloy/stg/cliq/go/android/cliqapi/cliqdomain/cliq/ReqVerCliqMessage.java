/*
 * Reads a firmware version string out of a received version reply and supplies two canned version
 * requests as bytes, each converted from hex text on every call.
 */
package com.assaabloy.stg.cliq.go.android.cliqapi.cliqdomain.cliq;

import com.assaabloy.stg.cliq.android.common.util.ByteUtil;

import java.util.Locale;

public class ReqVerCliqMessage extends CliqMessage {

private final static String STANDARD_RIGHT_REQ_VER = "8240"
        + ByteUtil.toHexString((byte) -126)
        + "0400B8";

private final static String PD_REQ_VER = "82A082040058";

private final static int FW_INDICATOR_FIRST = 9;
private final static int FW_INDICATOR_SECOND = 10;

private final static int STAMP_INDICATOR_FIRST = 11;
private final static int STAMP_INDICATOR_SECOND = 12;

public ReqVerCliqMessage(byte[] data) {
    super(data);
}

public static byte[] getStandardRightReqVer() {
    return ByteUtil.toByteArray(STANDARD_RIGHT_REQ_VER);
}

public static byte[] getPdReqVer() {
    return ByteUtil.toByteArray(PD_REQ_VER);
}

/**
 * Joins byte 10, byte 9 and the two-byte value at positions 12 and 11 with dots, so bytes 2 and 0
 * with a value of 4464 give 2.0.4464; Locale.ROOT keeps the digits ASCII whatever the device
 * locale.
 */
public String getFirmwareVersion() {
    return String.format(Locale.ROOT,
            "%d.%d.%d",
            this.getByteAsInt(FW_INDICATOR_SECOND),
            this.getByteAsInt(FW_INDICATOR_FIRST),
            this.getTwoBytesAsInt(STAMP_INDICATOR_SECOND, STAMP_INDICATOR_FIRST));
}

@Override
public boolean isReqVer() {
    return true;
}
}
