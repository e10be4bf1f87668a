/*
 * Gives the key list screen the stored keys and access to key container status changes. Keys come
 * from KeyRepository, and listeners are added and removed by tag on the key container status
 * register of the available key service's connected device register.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.main

import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepository
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.keyupdater.services.AvailableKeyService
import com.assaabloy.stg.cliq.go.android.keyupdater.state.ConnectedDeviceRegister
import com.assaabloy.stg.cliq.go.android.keyupdater.state.KeyContainerStatusRegister

class KeyListModel {
    private val keyRepository = KeyRepository
    private val availableKeyService = AvailableKeyService.getInstance()
    val connectedDeviceRegister: ConnectedDeviceRegister = availableKeyService.connectedDeviceRegister

    fun getKeys(): List<KeyDto> = keyRepository.list()

    /**
     * The same tag must be passed to unregisterKeyContainerStatusRegisterListener to remove this
     * listener.
     */
    fun registerKeyContainerStatusRegisterListener(tag: String, listener: KeyContainerStatusRegister.Listener) {
        connectedDeviceRegister.keyContainerStatusRegister.registerListener(tag, listener)
    }

    fun unregisterKeyContainerStatusRegisterListener(tag: String) {
        connectedDeviceRegister.keyContainerStatusRegister.unregisterListener(tag)
    }
}
