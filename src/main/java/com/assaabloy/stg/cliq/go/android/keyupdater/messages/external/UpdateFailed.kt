package com.assaabloy.stg.cliq.go.android.keyupdater.messages.external

import com.assaabloy.stg.cliq.go.android.domain.KeyContainerId
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.GenericDeviceEvent

/**
 * An update failure has occurred.
 */
class UpdateFailed(keyContainerId: KeyContainerId) : GenericDeviceEvent(keyContainerId)
