/*
 * Deferred scanning-state update run through checkWithWriteLock: check writes the captured state
 * onto the owner via BleCliqScannerImpl.setScanningState and returns that same value.
 */
package app.ble.scan;

import d.a.a.a.c.util.ReadWriteLockHelper;

public final class ScanningStateTask implements ReadWriteLockHelper.BooleanCheck {

    private final BleCliqScannerImpl owner;

    private final boolean state;


    public ScanningStateTask(BleCliqScannerImpl owner, boolean state) {
        this.owner = owner;
        this.state = state;
    }


    @Override
    public final boolean check() {
        final BleCliqScannerImpl runnable = this.owner;
        final boolean state = this.state;
        BleCliqScannerImpl.setScanningState(runnable, state);
        return state;
    }
}
