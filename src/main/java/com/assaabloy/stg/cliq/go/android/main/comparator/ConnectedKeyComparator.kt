/*
 * Orders keys so that those the connected device register reports as connected, looked up by
 * cliqIdentity, come first. The register is fetched from the AvailableKeyService singleton at
 * construction and fetched again in readObject after deserialization.
 */
package com.assaabloy.stg.cliq.go.android.main.comparator

import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.keyupdater.services.AvailableKeyService
import com.assaabloy.stg.cliq.go.android.keyupdater.state.ConnectedDeviceRegister
import java.io.IOException
import java.io.ObjectInputStream
import java.io.Serializable
import java.util.Comparator

/**
 * Comparator that sorts connected keys first.
 */
class ConnectedKeyComparator : Comparator<KeyDto>, Serializable {

    companion object {

        private const val serialVersionUID = 1806287200340563847L

    }

    /**
     * Transient, so deserialization leaves it unset until readObject assigns it.
     */
    @Transient
    private var connectedDeviceRegister: ConnectedDeviceRegister = AvailableKeyService.getInstance().connectedDeviceRegister



    /**
     * Returns true if the key is connected.
     * @param key
     */
    private fun isConnected(key: KeyDto): Boolean {
        return connectedDeviceRegister.isKeyConnected(key.cliqIdentity)
    }


    /**
     * Deserialize [ConnectedKeyComparator] objects.
     * @param inputStream
     */
    @Throws(IOException::class, ClassNotFoundException::class)
    private fun readObject(inputStream: ObjectInputStream) {
        inputStream.defaultReadObject()
        connectedDeviceRegister = AvailableKeyService.getInstance().connectedDeviceRegister
    }



    /**
     * false sorts before true, so the negation puts connected keys first: a connected lhs and an
     * unconnected rhs give -(1) = -1.
     */
    override fun compare(lhs: KeyDto, rhs: KeyDto) = -isConnected(lhs).compareTo(isConnected(rhs))

}
