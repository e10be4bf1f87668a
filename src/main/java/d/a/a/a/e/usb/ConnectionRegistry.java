/*
 * Lets callers observe USB connections as they are added or removed.
 */
package d.a.a.a.e.usb;

public interface ConnectionRegistry {
    void addListener(Listener listener);

    interface Listener {
        void onAdded(UsbPdConnection config);

        void onRemoved(UsbPdConnection config);
    }
}
