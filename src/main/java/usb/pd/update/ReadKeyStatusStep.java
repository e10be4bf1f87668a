/*
 * Reads the key's status over USB after programming and folds the result into the stored device
 * data. execute enqueues the data store's readKeyStatus command. onStatusReceived parses the reply
 * frame and, when both the parse result and the current device key exist, replaces the helper's
 * UsbCliqPd with one whose key carries the fresh status. Only a USB timeout fails this step.
 */
package usb.pd.update;

import app.chain.SystemClock;
import app.chain.ble.ReadStatusParser;
import app.chain.ble.ResponseFrame;
import app.key.CliqIdentity;
import app.key.CliqKey;
import d.a.a.a.e.usb.ErrorReportingStep;
import d.a.a.a.e.usb.UsbCliqPd;
import usb.pd.update.UsbPdUpdateError.ErrorType;
import app.platform.log.Logger;

import org.jetbrains.annotations.NotNull;

class ReadKeyStatusStep extends ErrorReportingStep<UsbPdUpdateError, UsbPdUpdateOperation.OperationHelper> {

    @NotNull
    private final Logger logger = new Logger(this, "RemoteProgrammingStep");

    @NotNull
    private final SystemClock clock;

    ReadKeyStatusStep(@NotNull final SystemClock clock,
                      @NotNull final UsbPdUpdateOperation.OperationHelper helper) {
        super(helper);
        this.clock = clock;
    }

    /**
     * Builds a new CliqKey with the identity from the response, falling back to the stored
     * identity when the response has none. The marking is kept from config, and battery level,
     * profile and status are taken from the response.
     */
    @NotNull
    private CliqKey mergeIdentity(@NotNull final ReadStatusParser response,
                                  @NotNull final CliqKey config) {
        final CliqIdentity identity = response.getIdentity();

        return new CliqKey(
                identity != null ? identity : config.getCliqIdentity(),
                config.getMarking(),
                response.getBatteryLevel(),
                response.getProfile(),
                response.getStatus());
    }

    private void handleTimeout() {
        logger.warn("USB timeout!");
        reportError(new UsbPdUpdateError(ErrorType.USB_TIMEOUT));
    }

    private void onStatusReceived(@NotNull final ResponseFrame frame) {
        final ReadStatusParser status = ReadStatusParser.createIfExecuted(clock, frame);
        final UsbCliqPd device = operation.getDeviceData();
        final CliqKey config = device == null ? null : device.getKey();

        // A frame that createIfExecuted turns into null, or missing device data, leaves the stored
        // device untouched, yet the step still succeeds below.
        if (status != null && config != null) {
            final CliqKey configWithIdentity = mergeIdentity(status, config);
            final UsbCliqPd deviceWithIdentity = new UsbCliqPd(device.getSerialNumber(),
                    device.getFirmwareVersion(), configWithIdentity);

            logger.debug("Identified PD: " + deviceWithIdentity);
            operation.setDeviceData(deviceWithIdentity);
        }

        succeed();
    }

    @Override
    protected void execute() {
        logger.debug("Reading key status...");
        operation.enqueueCommand(operation.getDataStore().readKeyStatus(),
                response -> onStatusReceived(response), () -> handleTimeout());
    }
}
