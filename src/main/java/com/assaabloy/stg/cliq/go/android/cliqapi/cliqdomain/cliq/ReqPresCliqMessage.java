/*
 * Reads the fields of a received request-presence message from fixed byte positions in the payload
 * kept by the base class, and supplies a canned outgoing request as bytes. Each accessor reads the
 * stored data on its own, so they can be called in any order.
 */
package com.assaabloy.stg.cliq.go.android.cliqapi.cliqdomain.cliq;

import com.assaabloy.stg.cliq.android.common.util.ByteUtil;
import com.assaabloy.stg.cliq.android.common.util.FixedLengthString15;

public class ReqPresCliqMessage extends CliqMessage {

    /**
     * Hex text with one byte spliced in through ByteUtil; getStandardRightReqPres converts it to a
     * new byte array on each call.
     */
    private static final String STANDARD_RIGHT_REQ_PRES = "8240"
            + ByteUtil.toHexString((byte) -128)
            + "011B000000000000000000000000000000008300110011000000000000FD";

    private static final int AA_POS = 5;
    private static final int MKS_START_POS = 6;
    private static final int F_CODE_POS = 21;
    private static final int GR_POS_1 = 22;
    private static final int GR_POS_2 = 23;
    private static final int UID_POS_1 = 24;
    private static final int UID_POS_2 = 25;

    public ReqPresCliqMessage(byte[] data) {
        super(data);
    }

    public static byte[] getStandardRightReqPres() {
        return ByteUtil.toByteArray(STANDARD_RIGHT_REQ_PRES);
    }

    @Override
    public boolean isReqPres() {
        return true;
    }

    public byte getAaCode() {
        return this.getByte(AA_POS);
    }

    public FixedLengthString15 getMksName() {
        return new FixedLengthString15(this.getBytes(MKS_START_POS, F_CODE_POS));
    }

    public byte getFunctionCode() {
        return this.getByte(F_CODE_POS);
    }

    public int getGr() {
        return this.getTwoBytesAsInt(GR_POS_2, GR_POS_1);
    }

    public int getUid() {
        return this.getTwoBytesAsInt(UID_POS_2, UID_POS_1);
    }
}
