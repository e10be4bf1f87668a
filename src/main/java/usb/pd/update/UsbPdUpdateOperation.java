/*
 * Runs a USB PD key update as a ConnectionOperation. onStart builds an OperationHelper that all
 * four steps share for the device config, backend API, key name and recorded error. It then chains
 * the license check, key info, command and key status steps. onSuccess and onFailure post the
 * listener callback through postToHandler and record a tracking event. An optional marking
 * switches the backend calls to their URL variants.
 */
package usb.pd.update;

import static usb.pd.update.UsbPdUpdateError.UNKNOWN_ERROR;

import android.content.Context;

import app.chain.CallbackChain;
import app.chain.SystemClock;
import app.remote.RpConnection;
import app.remote.RpConnectionFactory;
import d.a.a.a.c.tracking.EventTracker;
import d.a.a.a.e.usb.ConnectionOperation;
import d.a.a.a.e.usb.UsbCliqPd;
import d.a.a.a.e.usb.UsbPdConnection;
import usb.pd.update.UsbPdUpdateError.ErrorType;
import app.platform.log.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UsbPdUpdateOperation extends ConnectionOperation {

    @NotNull
    private final Logger logger = new Logger(this, "UsbCliqPdUpdateOperatio");

    @NotNull
    private final Context context;

    /**
     * Holds the marking from the second constructor and is null with the first.
     * OperationHelper.getKeyName exposes it, and the backend-calling steps pick URL variants of
     * their requests when it is set.
     */
    @Nullable
    private final String serialNumber;

    @NotNull
    private final UpdateListener listener;

    /**
     * Created in onStart and shared by all steps, so getError and onDisconnected may only be
     * called after the operation has started.
     */
    @Nullable
    private OperationHelper operationHelper;

    public UsbPdUpdateOperation(@NotNull final Context context,
                                @NotNull final UsbPdConnection connection,
                                @NotNull final UpdateListener listener) {
        super(connection);

        this.context = context;
        this.serialNumber = null;
        this.listener = listener;
    }

    public UsbPdUpdateOperation(@NotNull final Context context,
                                @NotNull final UsbPdConnection connection,
                                @NotNull final String marking,
                                @NotNull final UpdateListener listener) {
        super(connection);

        this.context = context;
        this.serialNumber = marking;
        this.listener = listener;
    }

    private void notifyFailure(@NotNull final UsbPdConnection connection,
                               @NotNull final UsbPdUpdateError error) {
        listener.onUpdateFailure(connection, error);
    }

    @NotNull
    private CallbackChain createCheckLicenseStep() {
        return new CheckLicenseStep(requireHelper());
    }

    @NotNull
    private CallbackChain createReadKeyInfoStep() {
        return new ReadKeyInfoStep(requireHelper());
    }

    @NotNull
    private CallbackChain createSendCommandsStep() {
        return new SendCommandsStep(requireHelper());
    }

    @NotNull
    private CallbackChain createReadKeyStatusStep() {
        return new ReadKeyStatusStep(new SystemClock(), requireHelper());
    }

    @NotNull
    private static <T> T firstNonNull(@Nullable final T first, @NotNull final T second) {
        return first != null ? first : second;
    }

    private void notifySuccess(@NotNull final UsbPdConnection connection) {
        listener.onUpdateSuccess(connection);
    }

    @NotNull
    private OperationHelper requireHelper() {
        final OperationHelper operationHelper = this.operationHelper;
        if (operationHelper == null) {
            throw new IllegalStateException("Trying to get operation helper before operation started.");
        }

        return operationHelper;
    }

    @Nullable
    public UsbPdUpdateError getError() {
        return requireHelper().getValue();
    }

    @Override
    protected void onStart() {
        logger.info("Starting update in USB PD...");

        final String packageName = context.getApplicationContext().getPackageName();
        // The application package name becomes the helper's device name, which CheckLicenseStep
        // passes to TrustedSourceChecker.isTrusted.
        final OperationHelper operationHelper = new OperationHelper(packageName,
                RpConnectionFactory.getInstance(context));
        this.operationHelper = operationHelper;

        // All steps are built after the helper is assigned, since each constructor reads it
        // through requireHelper.
        final CallbackChain checkLicenseStep = createCheckLicenseStep();
        final CallbackChain readKeyInfoStep = createReadKeyInfoStep();
        final CallbackChain sendCommandsStep = createSendCommandsStep();
        final CallbackChain readKeyStatusStep = createReadKeyStatusStep();

        // Steps run in order: license check, key info, commands, key status.
        sendCommandsStep.setOnSuccess(readKeyStatusStep);
        readKeyInfoStep.setOnSuccess(sendCommandsStep);
        checkLicenseStep.setOnSuccess(readKeyInfoStep);
        // Links are set before start, so each step already has its successor when the first one
        // runs.
        checkLicenseStep.start(() -> succeed(), () -> fail());
    }

    @Override
    protected void onFailure(final UsbPdConnection connection) {
        // Falls back to UNKNOWN_ERROR when no error was recorded, so the listener always receives
        // a non-null error.
        final UsbPdUpdateError error = firstNonNull(getError(), UNKNOWN_ERROR);
        postToHandler(() -> notifyFailure(connection, error));

        final UsbCliqPd device = connection.getConfig();

        if (device != null) {
            final boolean isSerialSet = serialNumber != null;
            // The tracked serial is the marking when one was given; otherwise it is whatever
            // OperationHelper.getSerialNumber returns, which is the API's current URL.
            final String nonNullSerial = isSerialSet ? serialNumber : operationHelper.getSerialNumber();
            EventTracker.trackUsbPdKeyUpdateFailure(device, isSerialSet,
                    nonNullSerial, error, getDuration());
        } else {
            logger.warn("Could not track event as device is null.");
        }
    }

    @Override
    protected void onSuccess(final UsbPdConnection connection) {
        postToHandler(() -> notifySuccess(connection));

        final UsbCliqPd device = connection.getConfig();

        if (device != null) {
            final boolean isSerialSet = serialNumber != null;
            final String nonNullSerial = isSerialSet ? serialNumber : operationHelper.getSerialNumber();
            EventTracker.trackUsbPdKeyUpdateSuccess(device, isSerialSet, nonNullSerial, getDuration());
        } else {
            logger.warn("Could not track event as device is null.");
        }
    }

    @Override
    protected void onDisconnected() {
        // Stores USB_DISCONNECTED as the helper's value, so getError returns it until another
        // value is set.
        requireHelper().setValue(new UsbPdUpdateError(ErrorType.USB_DISCONNECTED));
    }

    /**
     * Receives the outcome; onSuccess and onFailure deliver it through postToHandler.
     */
    public interface UpdateListener {
        void onUpdateSuccess(@NotNull UsbPdConnection connection);

        void onUpdateFailure(@NotNull UsbPdConnection connection,
                             @NotNull UsbPdUpdateError error);
    }

    /**
     * As an inner class, getKeyName reads the outer operation's serialNumber. Its value type is
     * UsbPdUpdateError, which getError reads and onDisconnected sets.
     */
    class OperationHelper extends ConnectionOperation.OperationContext<UsbPdUpdateError> {

        private final String deviceName;

        @NotNull
        private final RpConnection api;

        OperationHelper(@NotNull final String deviceName, @NotNull final RpConnection api) {
            this.api = api;
            this.deviceName = deviceName;
        }

        @NotNull
        RpConnection getApi() {
            return api;
        }

        @NotNull
        String getDeviceName() {
            return deviceName;
        }

        /**
         * Returns the API's current URL; only onSuccess and onFailure use it, for tracking when no
         * marking was given.
         */
        @NotNull
        private String getSerialNumber() {
            return getApi().getCurrentUrl();
        }

        @Nullable
        String getKeyName() {
            return serialNumber;
        }
    }
}
