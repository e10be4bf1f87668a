/*
 * The comparator works from a snapshot of selected PD MAC addresses, built at construction and
 * rebuilt after deserialization. The snapshot set is transient, so readObject fills it from the
 * factory's selection repository rather than from the repository first passed in.
 */
package com.assaabloy.stg.cliq.go.android.main.discovery

import com.assaabloy.stg.cliq.go.android.domain.UnmodifiableSelectionRepository
import com.assaabloy.stg.cliq.go.android.keyupdater.services.BlePd
import com.assaabloy.stg.cliq.go.android.keyupdater.services.BlePdRepositoryFactory

import app.cache.notify.MacAddress
import app.ble.cliq.peripheral.Peripheral

import java.io.IOException
import java.io.ObjectInputStream
import java.io.Serializable
import java.util.Comparator
import java.util.HashSet

/**
 * Sorts peripherals whose MAC address is in the persisted set first. All others, including
 * nulls, compare as equal, so a stable sort keeps their relative order.
 */
class PersistedFirstComparator(blePdSelectionRepo: UnmodifiableSelectionRepository<MacAddress, BlePd>) :
    Comparator<Peripheral<*>?>, Serializable {

    companion object {
        private const val serialVersionUID = 1L
    }

    @Transient
    lateinit var persisted: MutableSet<MacAddress>

    init {
        setSelectionRepositories(blePdSelectionRepo)
    }

    @Throws(IOException::class, ClassNotFoundException::class)
    private fun readObject(inputStream: ObjectInputStream) {
        inputStream.defaultReadObject()
        setSelectionRepositories(BlePdRepositoryFactory.getSelectionRepository())
    }

    /**
     * A new set is built on each call, and selections made later are not seen until the next
     * rebuild.
     */
    private fun setSelectionRepositories(blePdRepo: UnmodifiableSelectionRepository<MacAddress, BlePd>) {
        val persisted = HashSet<MacAddress>()
        this.persisted = persisted

        val selected = blePdRepo.listSelected()
        for (pd in selected) {
            persisted.add(pd.macAddress)
        }
    }

    override fun compare(
        lhs: Peripheral<*>?,
        rhs: Peripheral<*>?
    ): Int {
        // For example, with persisted {A}: compare(A, B) is -1, compare(B, A) is 1, and compare(A,
        // A) and compare(B, C) are both 0.
        val lhsPersisted = lhs != null && persisted.contains(lhs.macAddress)
        val rhsPersisted = rhs != null && persisted.contains(rhs.macAddress)

        if (lhsPersisted && !rhsPersisted) {
            return -1
        }
        if (!lhsPersisted && rhsPersisted) {
            return 1
        }
        return 0
    }

}
