/*
 * Runs a remote programming update on a BLE key as a chain of steps, then reports the outcome to
 * an UpdateListener and to event tracking. performOperation creates one OperationHelper that every
 * step shares as its context; it holds the package name, the RpConnection and the recorded error,
 * and steps can only be built after it exists. The chain checks the license, checks server
 * support, sets LEDs and the buzzer, runs programming, then signals the outcome with further LED
 * and buzzer steps. An optional key string, exposed as getKey, switches the server steps to their
 * URL-based calls.
 */
package ble.pdupdate;

import android.content.Context;

import app.ble.cliq.peripheral.PairingType;
import app.ble.cliq.pairing.BlePeripheral;
import app.ble.cliq.pairing.PairedPeripheral;
import app.ble.cliq.pairing.PeripheralOperation;
import app.chain.CallbackChain;
import app.platform.log.Logger;
import app.remote.RpConnection;
import app.remote.RpConnectionFactory;
import d.a.a.a.c.tracking.EventTracker;

public class PdUpdateOperation extends PeripheralOperation {

    private final Logger logger2 = new Logger(this, "BleCliqPdUpdateOperatio");

    private final Context context;
    private final UpdateListener listener;
    /**
     * Null when the three-argument constructor is used; when set, the steps send it as the URL in
     * server calls, and tracking reports it instead of the device's current URL.
     */
    private final String key;

    /**
     * Null until performOperation runs; getOperationHelper throws before then, and onFailed checks
     * for null so it can handle a failure before start.
     */
    private OperationHelper operationHelper;

    public PdUpdateOperation(Context context, BlePeripheral blePeripheral, UpdateListener listener) {
        super(context, blePeripheral);
        this.context = context;
        this.key = null;
        this.listener = listener;
    }

    public PdUpdateOperation(Context context, BlePeripheral blePeripheral, String key, UpdateListener listener) {
        super(context, blePeripheral);
        this.context = context;
        this.key = key;
        this.listener = listener;
    }

    private void notifySuccess(BlePeripheral peripheral) {
        listener.onUpdateSuccess(peripheral);
    }

    private void notifyFailure(BlePeripheral peripheral, PdUpdateError error) {
        listener.onUpdateFailure(peripheral, error);
    }

    private CallbackChain createBuzzerReminderFailureStep() {
        return new BuzzerReminderFailureStep(getOperationHelper());
    }

    private CallbackChain createBuzzerReminderOffStep() {
        return new BuzzerReminderOffStep(getOperationHelper());
    }

    private CallbackChain createBuzzerReminderSuccessStep() {
        return new BuzzerReminderSuccessStep(getOperationHelper());
    }

    private CallbackChain createDownloadLedBlinkingStep() {
        return new DownloadLedBlinkingStep(getOperationHelper());
    }

    private CallbackChain createDownloadLedOffStep() {
        return new DownloadLedOffStep(getOperationHelper());
    }

    private CallbackChain createDownloadLedOnStep() {
        return new DownloadLedOnStep(getOperationHelper());
    }

    private CallbackChain createErrorLedOffStep() {
        return new ErrorLedOffStep(getOperationHelper());
    }

    private CallbackChain createErrorLedOnStep() {
        return new ErrorLedOnStep(getOperationHelper());
    }

    private CallbackChain createRemoteProgrammingStep() {
        return new RemoteProgrammingStep(getOperationHelper());
    }

    /**
     * Guards step creation, getResult and onDisconnected: any of them called before
     * performOperation throws IllegalStateException.
     */
    private OperationHelper getOperationHelper() {
        OperationHelper operationHelper = this.operationHelper;

        if (operationHelper == null) {
            throw new IllegalStateException("Trying to get operation helper before operation started.");
        }

        return operationHelper;
    }

    private CallbackChain createRemoteProgrammingCheckStep() {
        return new RemoteProgrammingCheckStep(getOperationHelper());
    }

    private CallbackChain createLicenseCheckStep() {
        return new LicenseCheckStep(getOperationHelper());
    }

    @SuppressWarnings("SameParameterValue")
    private static <T> T firstNonNull(T first, T second) {
        return first != null ? first : second;
    }

    /**
     * Reads the error held by the shared helper; throws if the operation has not started.
     */
    public PdUpdateError getResult() {
        return getOperationHelper().getError();
    }

    @Override
    protected void performOperation() {
        logger2.info("Starting update in BLE PD...");
        // Built on each run before any step, because every create method reads it through
        // getOperationHelper.
        operationHelper
                = new OperationHelper(context.getApplicationContext().getPackageName(),
                RpConnectionFactory.getInstance(context));

        CallbackChain licenseCheckStep = createLicenseCheckStep();
        CallbackChain remoteProgrammingCheckStep = createRemoteProgrammingCheckStep();
        CallbackChain downloadLedBlinkingStep = createDownloadLedBlinkingStep();
        CallbackChain buzzerReminderOffStep = createBuzzerReminderOffStep();
        CallbackChain errorLedOffStep = createErrorLedOffStep();
        CallbackChain remoteProgrammingStep = createRemoteProgrammingStep();
        CallbackChain downloadLedOnStep = createDownloadLedOnStep();
        CallbackChain buzzerReminderSuccessStep = createBuzzerReminderSuccessStep();
        CallbackChain downloadLedOffStep = createDownloadLedOffStep();
        CallbackChain errorLedOnStep = createErrorLedOnStep();
        CallbackChain buzzerReminderFailureStep = createBuzzerReminderFailureStep();

        // Successful programming cleanup
        downloadLedOnStep.setOnSuccess(buzzerReminderSuccessStep);
        // When programming succeeds, the download LED goes on and then the success buzzer runs.
        remoteProgrammingStep.setOnSuccess(downloadLedOnStep);

        // Failed programming cleanup
        buzzerReminderFailureStep.setSuccessCallback(this::fail);
        // The failure path ends in the buzzer failure step, whose success calls fail, so a fully
        // signalled failure still ends the operation as failed.
        errorLedOnStep.setOnSuccess(buzzerReminderFailureStep);
        downloadLedOffStep.setOnSuccess(errorLedOnStep);

        // Any programming failure first turns the download LED off, then the error LED on, then
        // sounds the failure buzzer.
        remoteProgrammingStep.setOnFailure(downloadLedOffStep);
        // Main path before programming: download LED blinking, buzzer reminder off, error LED off,
        // then programming.
        errorLedOffStep.setOnSuccess(remoteProgrammingStep);
        buzzerReminderOffStep.setOnSuccess(errorLedOffStep);
        downloadLedBlinkingStep.setOnSuccess(buzzerReminderOffStep);
        remoteProgrammingCheckStep.setOnSuccess(downloadLedBlinkingStep);

        // Failed remote programming check
        CallbackChain remoteProgrammingFailStep = createErrorLedOnStep();
        CallbackChain remoteProgrammingAlertFailStep = createBuzzerReminderFailureStep();
        remoteProgrammingAlertFailStep.setSuccessCallback(this::fail);
        remoteProgrammingFailStep.setOnSuccess(remoteProgrammingAlertFailStep);
        remoteProgrammingCheckStep.setOnFailure(remoteProgrammingFailStep);

        licenseCheckStep.setOnSuccess(remoteProgrammingCheckStep);

        // Starts the chain at the license check; succeed and fail are the outer callbacks that end
        // the operation.
        licenseCheckStep.start(this::succeed, this::fail);
    }

    @Override
    protected void onFailed(BlePeripheral peripheral) {
        // Uses the recorded error, or UNKNOWN_ERROR when none was set or the operation never
        // started, so the listener always receives a non-null error.
        PdUpdateError error = firstNonNull(operationHelper == null ? null : getResult(), PdUpdateError.UNKNOWN_ERROR);
        post(() -> notifyFailure(peripheral, error));
        PairedPeripheral pairedPeripheral = peripheral.getActiveDevice();
        if (pairedPeripheral == null) {
            logger2.warn("Could not track event as device is null.");
        } else {
            // A key update tracks the given key. Otherwise the device's current URL from getSerial
            // is tracked, or null if the operation never started.
            boolean isKeyUpdate = key != null;
            EventTracker.trackBlePdKeyUpdateFailure(pairedPeripheral,
                    pairedPeripheral.getFirmwareVersion(),
                    PairingType.NO_PAIRING.getDescription(),
                    isKeyUpdate,
                    isKeyUpdate ? key : (operationHelper == null ? null : operationHelper.getSerial()),
                    error,
                    getDuration());
        }
    }

    @Override
    protected void onSucceeded(BlePeripheral peripheral) {
        post(() -> notifySuccess(peripheral));
        PairedPeripheral pairedPeripheral = peripheral.getActiveDevice();
        if (pairedPeripheral == null) {
            logger2.warn("Could not track event as device is null.");
        } else {
            boolean isKeyUpdate = key != null;
            // The non-key branch reads operationHelper without a null check, which relies on
            // success being reached only after performOperation has created it.
            EventTracker.trackBlePdKeyUpdateSuccess(pairedPeripheral,
                    pairedPeripheral.getFirmwareVersion(),
                    PairingType.NO_PAIRING.getDescription(),
                    isKeyUpdate,
                    isKeyUpdate ? key : operationHelper.getSerial(),
                    getDuration());
        }
    }

    @Override
    protected void onDisconnected() {
        // Records BLE_DISCONNECTED in the shared helper, so onFailed, which reads getResult,
        // reports it; throws if a disconnect arrives before the operation started.
        getOperationHelper().setError(new PdUpdateError(PdUpdateError.ErrorType.BLE_DISCONNECTED));
    }

    /**
     * Caller callbacks; onSucceeded and onFailed deliver both of them through post.
     */
    public interface UpdateListener {

        void onUpdateSuccess(BlePeripheral peripheral);

        void onUpdateFailure(BlePeripheral peripheral, PdUpdateError error);
    }

    /**
     * Context shared by every step. As an inner class, its getKey reads the outer operation's key
     * field; it also carries the package name for the license check and the RpConnection for
     * server calls.
     */
    class OperationHelper extends
            OperationContext<PdUpdateError> {

        private final RpConnection device;
        private final String packageName;

        OperationHelper(String packageName, RpConnection device) {
            this.device = device;
            this.packageName = packageName;
        }

        /**
         * The device's current URL from the RpConnection, tracked when no key string was given.
         */
        private String getSerial() {
            return getDevice().getCurrentUrl();
        }

        String getPackageName2() {
            return packageName;
        }

        String getKey() {
            return key;
        }

        RpConnection getDevice() {
            return device;
        }
    }
}
