/*
 * Chooses a mapper by the runtime class of an error object and returns the status aggregate that
 * mapper builds. formatToString returns getAggregate() of the result from a fresh formatter. The
 * checks run top to bottom and the first matching instanceof wins, so an object that is an
 * instance of two listed types is handled by the earlier branch. Objects of no listed type, null
 * included, get one shared aggregate built from StatusBuilder defaults.
 */
package app.keystatus;

import app.ble.cliq.error.keyactivateonline.KeyActivateOnlineOpenError;
import app.ble.cliq.error.keyonlineopen.KeyOnlineOpenError;
import app.ble.cliq.error.keyupdate.KeyUpdateError;
import app.ble.cliq.error.pin.PinActivateError;
import app.ble.cliq.error.pin.PinChangeError;
import app.ble.cliq.error.pin.PinDeactivateError;
import app.ble.cliq.pairing.ConnectionError;
import app.metrics.AggregateEntry;
import app.metrics.Formatter;
import ble.cliq.keyerror.KeyForgetError;
import ble.cliq.keyerror.oad.BleFwUpgradeError;
import ble.cliq.keyerror.oad.InitOadError;
import ble.pdupdate.PdUpdateError;

/**
 * Maps known error objects to a status aggregate; anything else yields the default status.
 */
public class StatusFormatter implements Formatter {

    /**
     * Built once from an untouched StatusBuilder, so it holds key code X, action code X and result
     * U0, with no extra part.
     */
    private final static AggregateEntry unknownStatus = new StatusBuilder().build();

    public static String formatToString(Object throwable) {
        return new StatusFormatter().format(throwable).getAggregate();
    }

    @Override
    public AggregateEntry format(Object throwable) {

        AggregateEntry aggregateEntry;
        // Two ConnectionError classes are handled. The fully qualified one from the key error
        // package goes to the BLE key mapper, and the imported pairing one goes to the PD mapper.
        if (throwable instanceof ble.cliq.keyerror.ConnectionError) {
            aggregateEntry = ConnectivityErrorMapper.toStatus((ble.cliq.keyerror.ConnectionError)throwable);
        } else if (throwable instanceof ConnectionError) {
            aggregateEntry = PdConnectivityErrorMapper.toStatus((ConnectionError)throwable);
        } else if (throwable instanceof KeyForgetError) {
            aggregateEntry = TimeoutErrorMapper.toStatus((KeyForgetError)throwable);
        } else if (throwable instanceof KeyUpdateError) {
            aggregateEntry = UpdateErrorMapper.toStatus((KeyUpdateError)throwable);
        } else if (throwable instanceof PdUpdateError) {
            aggregateEntry = PdUpdateErrorMapper.toStatus((PdUpdateError)throwable);
        } else if (throwable instanceof InitOadError) {
            aggregateEntry = FwWriteErrorMapper.toStatus((InitOadError)throwable);
        } else if (throwable instanceof BleFwUpgradeError) {
            aggregateEntry = FwUpgradeErrorMapper.toStatus((BleFwUpgradeError)throwable);
        } else if (throwable instanceof KeyOnlineOpenError) {
            aggregateEntry = OnlineOpenErrorMapper.toStatus((KeyOnlineOpenError)throwable);
        } else if (throwable instanceof PinActivateError) {
            aggregateEntry = ActivateErrorMapper.toStatus((PinActivateError)throwable);
        } else if (throwable instanceof PinDeactivateError) {
            aggregateEntry = DeactivationErrorMapper.toStatus((PinDeactivateError)throwable);
        } else if (throwable instanceof PinChangeError) {
            aggregateEntry = PinChangeErrorMapper.toStatus((PinChangeError)throwable);
        } else if (throwable instanceof KeyActivateOnlineOpenError) {
            // Exceptions thrown by a mapper, such as for a SERVER error without backend data, are
            // not caught here and reach the caller.
            aggregateEntry = ActivateOnlineErrorMapper.toStatus((KeyActivateOnlineOpenError)throwable);

        } else {
            aggregateEntry = unknownStatus;
        }
        return aggregateEntry;
    }
}
