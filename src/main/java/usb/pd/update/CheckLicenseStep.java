/*
 * Gates the update on a license check. Without a key config it reports NO_KEY. Otherwise it asks
 * TrustedSourceChecker.isTrusted about the helper's device name and the key's MksId, succeeding on
 * acceptance and reporting UNLICENSED_MKS on rejection.
 */
package usb.pd.update;

import app.key.CliqKey;
import d.a.a.a.c.util.TrustedSourceChecker;
import d.a.a.a.e.usb.ErrorReportingStep;
import usb.pd.update.UsbPdUpdateError.ErrorType;

import org.jetbrains.annotations.NotNull;

class CheckLicenseStep extends ErrorReportingStep<UsbPdUpdateError,
        UsbPdUpdateOperation.OperationHelper> {

    CheckLicenseStep(@NotNull final UsbPdUpdateOperation.OperationHelper helper) {
        super(helper);
    }

    @Override
    protected void execute() {
        final CliqKey deviceConfig = operation.getConfig();
        final UsbPdUpdateError error;

        if (deviceConfig == null) {
            error = new UsbPdUpdateError(ErrorType.NO_KEY);
        } else {
            if (TrustedSourceChecker.isTrusted(operation.getDeviceName(), deviceConfig.toMksId())) {
                // The return skips the shared reportError call below, so a passing check never
                // also reports an error.
                succeed();
                return;
            } else {
                error = new UsbPdUpdateError(ErrorType.UNLICENSED_MKS);
            }
        }

        reportError(error);
    }
}
