/*
 * Forms the first, synchronous step of the update chain. It checks that a key is present and that
 * TrustedSourceChecker accepts the app's package name together with key.toMksId(), then either
 * succeeds or reports exactly one error.
 */
package ble.pdupdate;

import app.ble.cliq.pairing.OperationStep;
import app.key.CliqKey;
import ble.pdupdate.PdUpdateOperation.OperationHelper;
import d.a.a.a.c.util.TrustedSourceChecker;

class LicenseCheckStep extends OperationStep<PdUpdateError, OperationHelper> {

    LicenseCheckStep(OperationHelper operationHelper) {
        super(operationHelper);
    }

    @Override
    protected void execute() {
        CliqKey key = context.getCharacteristic();
        PdUpdateError error;

        // A missing key gives NO_KEY before any trust check is made; a pair that is not accepted
        // gives UNLICENSED_MKS.
        if (key == null) {
            error = new PdUpdateError(PdUpdateError.ErrorType.NO_KEY);
        } else if (TrustedSourceChecker.isTrusted(context.getPackageName2(),
                key.toMksId())) {
            succeed();
            // The return skips the shared reportError below, so the step never both succeeds and
            // fails.
            return;
        } else {
            error = new PdUpdateError(PdUpdateError.ErrorType.UNLICENSED_MKS);
        }

        reportError(error);
    }
}
