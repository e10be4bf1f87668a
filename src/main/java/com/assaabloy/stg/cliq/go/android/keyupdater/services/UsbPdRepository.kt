/*
 * Keeps USB PDs in memory in a concurrent map keyed by serial number. The same map serves both the
 * modifiable view and a selection view in which every stored entry counts as selected. Reads go
 * straight to the map, so adds and removes show up at once in both views. Nothing is persisted,
 * which is why reload has nothing to do.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services

import com.assaabloy.stg.cliq.go.android.domain.UnmodifiableSelectionRepository
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import okhttp3.internal.toImmutableList
import org.apache.commons.lang3.Validate
import java.util.concurrent.ConcurrentHashMap

open class UsbPdRepository : ModifiableRepository<String, UsbPd>, UnmodifiableSelectionRepository<String, UsbPd> {

    private val logger = Logger(this, TAG)
    private val allPds = ConcurrentHashMap<String, UsbPd>()

    override fun contains(serialNumber: String) = allPds.containsKey(serialNumber)

    override fun containsSelected(serialNumber: String) = contains(serialNumber)

    override fun add(pd: UsbPd) {
        logger.debug("add(pd=[%s])".format(pd))

        // Duplicates are rejected: Validate.isTrue throws IllegalArgumentException when the serial
        // number is already stored, so an entry must be removed before it is added again.
        Validate.isTrue(!allPds.containsKey(pd.serialNumber))
        allPds[pd.serialNumber] = pd
    }

    override fun get(serialNumber: String) = allPds[serialNumber]

    /**
     * The argument is used as the map key, exactly like the serial number in get, and null comes
     * back when nothing is stored under it.
     */
    override fun getSelected(macAddress: String) =
            if (containsSelected(macAddress)) get(macAddress) else null

    override fun isEmptySelection() = allPds.isEmpty()

    /**
     * filterNotNull builds a new list, so a list already handed out does not change on later adds
     * or removes.
     */
    override fun listAll(): List<UsbPd> = allPds.values.filterNotNull().toImmutableList()

    override fun listSelected(): List<UsbPd> {
        logger.verbose("listSelected()")

        return allPds.values.filterNotNull().toImmutableList()
    }

    /**
     * Throws IllegalStateException, with the serial number in the message, when nothing is stored
     * under that key.
     */
    override fun nullSafeGet(serialNumber: String) =
            checkNotNull(get(serialNumber)) { "USB PD %s was not found in the repository.".format(serialNumber)}


    override fun reload() {
        logger.debug("reload()")

        // Nothing to reload.
    }

    override fun remove(serialNumber: String) {
        logger.debug("remove(serialNumber=[%s])".format(serialNumber))

        // Removing a serial number that is not stored does nothing.
        allPds.remove(serialNumber)
    }

    companion object {
        private const val TAG = "UsbPdRepository"
    }
}
