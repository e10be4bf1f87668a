/*
 * Message requesting an update for the given key container; GenericDeviceEvent stores the id.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.messages.external;

import com.assaabloy.stg.cliq.go.android.domain.KeyContainerId;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.GenericDeviceEvent;

public class RequestStartUpdate extends GenericDeviceEvent {
    public RequestStartUpdate(final KeyContainerId id) {
        super(id);
    }
}
