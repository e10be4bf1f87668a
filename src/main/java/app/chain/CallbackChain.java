/*
 * Runs a chain of asynchronous steps, each a subclass whose execute ends by calling succeed or
 * fail. start stores the two final callbacks and runs the step. succeed and fail hand the same
 * pair to the next link set for that outcome, or run the matching final callback when no link is
 * set. The pair must be stored by start before succeed or fail is called.
 */
package app.chain;

public abstract class CallbackChain {
    private CallbackChain onSuccess;
    private CallbackChain onFailure;
    private Runnable successCallback;
    private Runnable failureCallback;

    /**
     * The wrapped link only runs the action and calls neither succeed nor fail, so the chain ends
     * after it.
     */
    private static CallbackChain wrap(Runnable action) {
        return new CallbackChain() {
            @Override
            protected void execute() {
                action.run();
            }
        };
    }

    /**
     * Throws IllegalStateException when either final callback is null, for example when called
     * before start.
     */
    protected void fail() {
        if (successCallback != null && failureCallback != null) {
            if (onFailure == null) {
                failureCallback.run();
            } else {
                onFailure.start(successCallback, failureCallback);
            }
        } else {
            throw new IllegalStateException("A callback was null");
        }
    }

    public CallbackChain setOnFailure(CallbackChain onFailure) {
        this.onFailure = onFailure;
        return this;
    }

    public CallbackChain setOnSuccess(CallbackChain onSuccess) {
        this.onSuccess = onSuccess;
        return this;
    }

    public CallbackChain setSuccessCallback(Runnable onSuccess) {
        setOnSuccess(wrap(onSuccess));
        return this;
    }

    protected abstract void execute();

    public void start(Runnable success, Runnable failure) {
        successCallback = success;
        failureCallback = failure;
        execute();
    }

    protected void succeed() {
        if (successCallback != null && failureCallback != null) {
            if (onSuccess == null) {
                successCallback.run();
            } else {
                onSuccess.start(successCallback, failureCallback);
            }
        } else {
            throw new IllegalStateException("A callback was null");
        }
    }
}
