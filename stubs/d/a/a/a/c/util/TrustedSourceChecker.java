/*
 * Stand-in for the SDK's licence check (outside code that can't be had): it would tell whether
 * the given app package or device name may program keys of the given MKS. This stand-in never
 * answers trusted, so the licence check stays in force and always refuses.
 */
package d.a.a.a.c.util;

import app.key.MksId;

public final class TrustedSourceChecker {

    private TrustedSourceChecker() {
    }

    public static boolean isTrusted(String packageOrDeviceName, MksId mksId) {
        return false;
    }
}
