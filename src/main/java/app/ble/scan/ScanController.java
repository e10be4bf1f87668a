/*
 * Contract each scanner chain layer implements: start in a mode, stop, replace filters.
 */
package app.ble.scan;

import android.bluetooth.le.ScanFilter;

import java.util.Collection;

interface ScanController {

    void stopScan();

    void startScan(ScanMode mode);

    void setScanFilters(Collection<ScanFilter> filters);
}
