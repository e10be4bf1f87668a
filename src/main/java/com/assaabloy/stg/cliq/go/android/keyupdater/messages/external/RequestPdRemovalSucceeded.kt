package com.assaabloy.stg.cliq.go.android.keyupdater.messages.external

import com.assaabloy.stg.cliq.go.android.domain.KeyContainerId
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.GenericDeviceEvent

/**
 * A request to remove a Pd has succeeded.
 */
class RequestPdRemovalSucceeded(id: KeyContainerId) : GenericDeviceEvent(id)
