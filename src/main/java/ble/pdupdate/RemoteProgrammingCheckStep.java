/*
 * Asks the server, through the helper's RpConnection, for the versions supported for the device's
 * key. Any successful answer passes the check, and a backend error is reported as a SERVER
 * PdUpdateError. With no key, NO_KEY is reported and no request is sent.
 */
package ble.pdupdate;

import app.ble.cliq.pairing.OperationStep;
import app.function.Consumer;
import app.key.CliqKey;
import app.key.MksId;
import app.platform.log.Logger;
import app.remote.RpDiscovery;
import ble.pdupdate.PdUpdateOperation.OperationHelper;
import client.backend.BackendError;

class RemoteProgrammingCheckStep extends OperationStep<PdUpdateError, OperationHelper> {

    private final Logger logger12 = new Logger(this, "RemoteProgrammingStep");

    RemoteProgrammingCheckStep(OperationHelper operationHelper) {
        super(operationHelper);
    }

    private void onBackendError(BackendError backendError) {
        logger12.warn("Backend error! " + backendError);
        reportError(new PdUpdateError(backendError));
    }

    /**
     * The RpDiscovery content is not inspected; reaching this callback is enough to pass.
     */
    private void onSuccess(RpDiscovery ignore) {
        succeed();
    }

    private void sendRequest(MksId mksId,
                             Consumer<RpDiscovery> onSuccess,
                             Consumer<BackendError> onFailure) {
        // The operation's optional key string; when present, the URL-based lookup is used instead
        // of the one keyed by mksId.
        String loadedFileUrl = context.getKey();
        if (loadedFileUrl == null) {
            context.getDevice().getSupportedVersions(context.getHandler(), mksId, onSuccess, onFailure);
        } else {
            context.getDevice().getSupportedVersionsForUrl(context.getHandler(), loadedFileUrl, onSuccess, onFailure);
        }
    }

    @Override
    protected void execute() {
        CliqKey key = context.getCharacteristic();
        if (key == null) {
            reportError(new PdUpdateError(PdUpdateError.ErrorType.NO_KEY));
        } else {
            sendRequest(key.toMksId(), this::onSuccess, this::onBackendError);
        }
    }
}
