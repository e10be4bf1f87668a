/*
 * Failure event for an activation error raised by any endpoint other than enrollment.
 */
package com.assaabloy.stg.cliq.go.android.main.enrollment.messages;

import com.assaabloy.stg.cliq.go.android.dataprovider.ErrorCode;

public class MksDirectoryFailed extends FailedMessage {
    public MksDirectoryFailed(ErrorCode errorCode) {
        super(errorCode);
    }
}
