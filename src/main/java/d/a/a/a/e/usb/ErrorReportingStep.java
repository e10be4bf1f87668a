/*
 * Chain step bound to one operation context. start() does nothing once the operation has finished.
 * reportError() keeps only the first error in the context's value slot, logs later ones, and then
 * fails the step.
 */
package d.a.a.a.e.usb;

import app.platform.log.Logger;
import app.chain.CallbackChain;

public abstract class ErrorReportingStep<E, D extends ConnectionOperation.OperationContext<E>> extends CallbackChain {
    private final Logger log = new Logger(this, "UsbCliqPdOperationStep");
    protected final D operation;

    protected ErrorReportingStep(D operation) {
        this.operation = operation;
    }

    @Override
    public void start(Runnable onSuccess, Runnable onFailure) {
        // When the operation is done, neither callback runs.
        if (!operation.isDone()) {
            super.start(onSuccess, onFailure);
        }
    }

    protected void reportError(E error) {
        E value = operation.getValue();
        if (value == null) {
            operation.setValue(error);
        } else {
            log.debug(String.format("Error (%s) already reported for this operation. Ignoring (%s)...", value, error));
        }
        super.fail();
    }
}
