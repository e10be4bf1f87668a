/*
 * Builds short error strings from 'A' followed by a letter for the error source and the numeric
 * codes. BLE errors get 'B', the code, 'G' and the GATT status code, so CONNECTION_FAILED with a
 * cause code of 8 gives "AB4200G8". USB errors get 'U', and server errors get a letter chosen per
 * endpoint followed by the HTTP code. The class is a static utility and cannot be instantiated.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.error;

import client.backend.HttpResponseCode;
import com.assaabloy.stg.cliq.go.android.backend.ServerEndpoint;

import java.util.Locale;

public final class ErrorCodeGenerator {

    private static final char ANDROID_PREFIX = 'A';
    private static final char BLUETOOTH_PREFIX = 'B';
    private static final char GATT_PREFIX = 'G';
    private static final char USB_PREFIX = 'U';

    private static final char REMOTE_SERVER_PREFIX = 'R';
    private static final char DIRECTORY_SERVICE_SERVER_PREFIX = 'D';
    private static final char OTHER_PREFIX = 'O';

    private ErrorCodeGenerator() {

    }

    public static String getErrorCode(BleError bleError) {
        // Locale.ROOT keeps the digits ASCII whatever the device locale, so the strings stay the
        // same everywhere.
        return String.format(Locale.ROOT, "%c%c%d%c%d",
                ANDROID_PREFIX,
                BLUETOOTH_PREFIX,
                bleError.getErrorCode().code(),
                GATT_PREFIX,
                bleError.getCause().getCode());
    }

    public static String getErrorCode(UsbError usbError) {
        // For example, WRITE_TIMEOUT gives "AU4001" and UNKNOWN gives "AU0".
        return String.format(Locale.ROOT, "%c%c%d",
                ANDROID_PREFIX,
                USB_PREFIX,
                usbError.getErrorCode().code());
    }

    public static String getErrorCode(ServerEndpoint serverEndpoint, HttpResponseCode responseCode) {
        // REMOTE maps to 'R', URL_LOOKUP to 'D' and any other endpoint to 'O'; REMOTE with code
        // 404 gives "AR404". A null endpoint throws NullPointerException from the switch.
        switch(serverEndpoint) {
            case REMOTE:
                return getEndpointErrorCode(REMOTE_SERVER_PREFIX, responseCode);
            case URL_LOOKUP:
                return getEndpointErrorCode(DIRECTORY_SERVICE_SERVER_PREFIX, responseCode);
            default:
                return getEndpointErrorCode(OTHER_PREFIX, responseCode);
        }
    }

    private static String getEndpointErrorCode(char prefix, HttpResponseCode responseCode) {
        return String.format(Locale.ROOT, "%c%c%d",
                ANDROID_PREFIX,
                prefix,
                responseCode.getCode());
    }


}
