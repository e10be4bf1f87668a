package app.ble.cliq.pairing;

import app.chain.CallbackChain;
import app.platform.log.Logger;

/**
 * A simple wrapper for steps that are part of an operation.
 * <p>
 * The context is a {@link PeripheralOperation.OperationContext}.
 */
public abstract class OperationStep<E, D extends PeripheralOperation.OperationContext<E>> extends CallbackChain {
    /**
     * For writing log messages.
     */
    private final Logger logger = new Logger(this, "BleCliqPdOperationStep");
    /**
     * Context used to set values.
     */
    protected final D context;

    /**
     * Init.
     */
    protected OperationStep(D context) {
        this.context = context;
    }

    @Override
    public void start(Runnable onSuccess, Runnable onFailure) {
        // Once the operation is done, neither callback runs and the chain stops here.
        if (!context.isDone()) {
            super.start(onSuccess, onFailure);
        }
    }

    /**
     * Records the error unless one was already reported, then fails this step.
     */
    protected void reportError(E error) {
        // Store the error in the operation context.
        Object currentError = context.getError();
        // The first reported error wins. Later ones are only logged, but the step still fails.
        if (currentError == null) {
            context.setError(error);
        } else {
            logger.debug(
            String.format("Error (%s) already reported for this operation. Ignoring (%s)...",
            currentError, error));
        }
        // Prevent any more steps from executing.
        super.fail();
    }
}
