/*
 * Serializable error value for the PD update: an ErrorType plus the device ResponseCode for
 * COMMAND_FAILED or the BackendError for SERVER. The public constructors choose the type, and the
 * private one checks that each of those two types carries its detail. Equality and hashing use all
 * three fields, so two errors match only when both type and details match.
 */
package ble.pdupdate;

import client.backend.BackendError;
import app.chain.ble.ResponseCode;

import java.io.Serializable;
import java.util.Objects;

@SuppressWarnings("WeakerAccess")
public class PdUpdateError implements Serializable {

    /**
     * Shared fallback that PdUpdateOperation reports when it fails without a recorded error.
     */
    static final PdUpdateError UNKNOWN_ERROR = new PdUpdateError(ErrorType.UNKNOWN);

    private final ErrorType type;
    private final ResponseCode commandResponse;
    private final BackendError backendError;

    /**
     * Type only; passing SERVER or COMMAND_FAILED here throws IllegalArgumentException, because
     * their detail is null.
     */
    public PdUpdateError(ErrorType type) {
        this(type, null, null);
    }

    /**
     * Every public constructor goes through here; types other than SERVER and COMMAND_FAILED
     * accept null details.
     */
    private PdUpdateError(ErrorType type, ResponseCode commandResponse, BackendError backendError) {

        if (type == ErrorType.SERVER && backendError == null) {
            throw new IllegalArgumentException("Backend error must be provided for server error type");
        }

        if (type == ErrorType.COMMAND_FAILED && commandResponse == null) {
            throw new IllegalArgumentException("Command response must be provided for command failed type");
        }

        this.type = type;
        this.commandResponse = commandResponse;
        this.backendError = backendError;
    }

    public PdUpdateError(ResponseCode commandResponse) {
        this(ErrorType.COMMAND_FAILED, commandResponse, null);
    }

    public PdUpdateError(BackendError backendError) {
        this(ErrorType.SERVER, null, backendError);
    }

    public BackendError getBackendError() {
        return backendError;
    }

    public ResponseCode getCommandResponse() {
        return commandResponse;
    }

    public ErrorType getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || PdUpdateError.class != o.getClass()) {
            return false;
        }
        PdUpdateError that = (PdUpdateError) o;
        // commandResponse is compared with ==, the same way the steps compare ResponseCode values;
        // backendError goes through Objects.equals, so two nulls count as equal.
        return type == that.type &&
                commandResponse == that.commandResponse &&
                Objects.equals(backendError, that.backendError);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, commandResponse, backendError);
    }

    @Override
    public String toString() {
        return "BleCliqPdUpdateError{" +
                "type=" + type +
                ", commandResponse=" + commandResponse +
                ", backendError=" + backendError +
                '}';
    }

    /**
     * Reason for the failure; SERVER and COMMAND_FAILED are the only types that require a detail
     * value.
     */
    public enum ErrorType {
        COMMAND_FAILED,
        BLE_DISCONNECTED,
        BLE_TIMEOUT,
        NO_KEY,
        SERVER,
        UNLICENSED_MKS,
        UNKNOWN
    }
}
