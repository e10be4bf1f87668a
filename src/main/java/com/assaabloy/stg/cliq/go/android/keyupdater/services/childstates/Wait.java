/*
 * Idle child state that does nothing: init only logs, and each message passed to handle is logged
 * as hex at warning level and dropped, so neither the key nor the server is contacted.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.childstates;

import com.assaabloy.stg.cliq.android.common.util.ByteUtil;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.ParentState;

/**
 * An idle state where handled messages are ignored.
 */
public class Wait extends AbstractChildState {

    private static final String TAG = "Wait";

    private final Logger logger = new Logger(this, TAG);

    public Wait(ParentState parentState, int requestCode) {
        super(parentState, requestCode);
    }

    @Override
    public void init() {
        logger.debug("init()");
    }

    @Override
    public void handle(byte[] message) {
        logger.warning(String.format("Ignoring message %s", ByteUtil.toHexString(message)));
    }
}
