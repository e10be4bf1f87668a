/*
 * Lays out the 30-byte payload that requestPresence sends.
 */
package app.chain.ble;

import app.cache.notify.ByteString;
import app.key.FunctionCode;

final class ConnectFrames {

    static ByteString createSoftwareConnectFrame() {
        return buildFrame(new byte[16], new byte[5], false);
    }

    /**
     * Bytes 0–15 come from Kdes, byte 16 holds the function code, bytes 22–26 come from eSID, and
     * byte 29 is 1 only when mode is true. Bytes 17–21 and 27–28 stay zero. Kdes needs at least 16
     * bytes and eSID at least 5, or arraycopy throws.
     */
    private static ByteString buildFrame(byte[] Kdes, byte[] eSID, boolean mode) {

        byte[] result = new byte[30];
        System.arraycopy(Kdes, 0, result, 0, 16);

        result[16] = FunctionCode.F_CONNECT_SOFTWARE.getCode();

        System.arraycopy(eSID, 0, result, 22, 5);
        if (mode) {
            result[29] = 0x01;
        }

        return new ByteString(result);
    }
}
