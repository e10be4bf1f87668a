/*
 * Wraps the cylinder repository and the connected device register of the available key service.
 * Cylinders are read from the repository on every access. Listener calls are passed on by tag to
 * that register's key container status register.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.main

import com.assaabloy.stg.cliq.go.android.dataprovider.CylinderRepository
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto
import com.assaabloy.stg.cliq.go.android.keyupdater.services.AvailableKeyService
import com.assaabloy.stg.cliq.go.android.keyupdater.state.ConnectedDeviceRegister
import com.assaabloy.stg.cliq.go.android.keyupdater.state.KeyContainerStatusRegister

/**
 * Gives access to the cylinders and to the key container status listeners
 * of the connected device register.
 */
class CylinderListModel{
    /**
     * Refers to the repository object itself rather than creating an instance.
     */
    private val cylinderRepository = CylinderRepository
    private val availableKeyService = AvailableKeyService.getInstance()

    /**
     * Taken once when the model is built, so every later listener call uses this same register.
     */
    val connectedDeviceRegister: ConnectedDeviceRegister = availableKeyService.connectedDeviceRegister

    val cylinders: List<CylinderDto>
       get() {
          // Nothing is cached: each read of cylinders calls list() again.
          return cylinderRepository.list()
       }

    /**
     * The tag identifies this listener, so the same tag must be passed to
     * unregisterKeyContainerStatusRegisterListener to remove it.
     */
    fun registerKeyContainerStatusRegisterListener(tag: String, listener: KeyContainerStatusRegister.Listener){
        connectedDeviceRegister.keyContainerStatusRegister.registerListener(tag, listener)
    }

    fun unregisterKeyContainerStatusRegisterListener(tag: String){
        connectedDeviceRegister.keyContainerStatusRegister.unregisterListener(tag)
    }
}
