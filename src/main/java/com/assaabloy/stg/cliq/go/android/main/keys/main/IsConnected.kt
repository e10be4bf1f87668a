/*
 * Adapts ConnectedDeviceRegister into a commons-collections Predicate, so a KeyDto matches exactly
 * when the register reports its cliqIdentity as connected.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.main

import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.keyupdater.state.ConnectedDeviceRegister

import org.apache.commons.collections4.Predicate

class IsConnected(private val connectedDeviceRegister: ConnectedDeviceRegister) : Predicate<KeyDto> {
    override fun evaluate(keyDto: KeyDto): Boolean {
        return connectedDeviceRegister.isKeyConnected(keyDto.cliqIdentity)
    }
}
