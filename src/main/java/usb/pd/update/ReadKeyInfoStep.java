/*
 * Asks the backend for the key's supported versions before any commands are sent to the key.
 * execute needs a key config, then readKeyInfo picks the plain or URL-based request from the
 * helper's key name. Any reply lets the step succeed, while a BackendError is logged and reported
 * as a SERVER-type error.
 */
package usb.pd.update;

import client.backend.BackendError;
import app.remote.RpDiscovery;
import app.key.CliqKey;
import app.key.MksId;
import d.a.a.a.e.usb.ErrorReportingStep;
import usb.pd.update.UsbPdUpdateError.ErrorType;
import app.platform.log.Logger;
import app.function.Consumer;

import org.jetbrains.annotations.NotNull;

class ReadKeyInfoStep extends ErrorReportingStep<UsbPdUpdateError, UsbPdUpdateOperation.OperationHelper> {

    @NotNull
    private final Logger logger = new Logger(this, "RemoteProgrammingStep");

    ReadKeyInfoStep(@NotNull final UsbPdUpdateOperation.OperationHelper helper) {
        super(helper);
    }

    private void handleBackendError(@NotNull final BackendError backendError) {
        logger.warn("Backend error! " + backendError);
        // The BackendError constructor sets type SERVER and keeps the backend error, which the
        // operation later passes to the failure listener and to tracking.
        reportError(new UsbPdUpdateError(backendError));
    }

    private void onKeyInfo(@NotNull final RpDiscovery keyInfoResponse) {
        succeed();
    }

    private void readKeyInfo(@NotNull final MksId mksId,
                             @NotNull final Consumer<RpDiscovery> onResponse,
                             @NotNull final Consumer<BackendError> onError) {
        final String urlBarText = operation.getKeyName();

        // A null key name means the operation was built without a marking, so the lookup goes by
        // MksId; otherwise the key name is sent to the URL variant in place of the MksId.
        if (urlBarText == null) {
            operation.getApi().getSupportedVersions(operation.getHandler(), mksId, onResponse, onError);
        } else {
            operation.getApi().getSupportedVersionsForUrl(operation.getHandler(), urlBarText, onResponse, onError);
        }
    }

    @Override
    protected void execute() {
        final CliqKey deviceConfig = operation.getConfig();

        if (deviceConfig == null) {
            reportError(new UsbPdUpdateError(ErrorType.NO_KEY));
        } else {
            readKeyInfo(deviceConfig.toMksId(), response -> onKeyInfo(response),
                    error -> handleBackendError(error));
        }
    }
}
