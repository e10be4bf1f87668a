/*
 * Stand-in for the SDK's analytics (outside code that can't be had): it would send usage events
 * for PD key updates and directory lookups. This stand-in records only whether it was
 * initialized; every track call does nothing.
 */
package d.a.a.a.c.tracking;

import android.content.Context;

import app.ble.cliq.pairing.PairedPeripheral;
import app.cache.notify.Version;
import app.key.MksId;
import app.metrics.Formatter;
import ble.pdupdate.PdUpdateError;
import d.a.a.a.e.usb.UsbCliqPd;
import usb.pd.update.UsbPdUpdateError;

public final class EventTracker {

    private static volatile boolean initialized;

    private EventTracker() {
    }

    public static void initialize(Context context, Formatter formatter) {
        initialized = true;
    }

    /**
     * Throws IllegalStateException when initialize was not called first.
     */
    public static void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException("EventTracker is not initialized.");
        }
    }

    public static void trackBlePdKeyUpdateSuccess(PairedPeripheral device, Version firmwareVersion,
                                                  String pairingType, boolean isKeyUpdate,
                                                  String keyOrSerial, long durationMs) {
    }

    public static void trackBlePdKeyUpdateFailure(PairedPeripheral device, Version firmwareVersion,
                                                  String pairingType, boolean isKeyUpdate,
                                                  String keyOrSerial, PdUpdateError error,
                                                  long durationMs) {
    }

    public static void trackUsbPdKeyUpdateSuccess(UsbCliqPd device, boolean isSerialSet,
                                                  String serial, long durationMs) {
    }

    public static void trackUsbPdKeyUpdateFailure(UsbCliqPd device, boolean isSerialSet,
                                                  String serial, UsbPdUpdateError error,
                                                  long durationMs) {
    }

    public static void trackDirectoryCacheLookupSuccess(MksId mksId, String url) {
    }

    public static void trackDirectoryCacheLookupFailure(MksId mksId, String url) {
    }

    public static void trackDirectoryLiveLookupSuccess(MksId mksId, String url) {
    }

    public static void trackDirectoryLiveLookupFailure(MksId mksId, String url) {
    }
}
