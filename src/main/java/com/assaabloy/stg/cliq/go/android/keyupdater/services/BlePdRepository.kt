package com.assaabloy.stg.cliq.go.android.keyupdater.services

import com.assaabloy.stg.cliq.go.android.domain.AbstractKeyContainer
import com.assaabloy.stg.cliq.go.android.domain.BleIdentity
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.keyupdater.services.database.Database
import com.assaabloy.stg.cliq.go.android.keyupdater.services.database.SelectedBlePdDatabase
import app.cache.notify.MacAddress
import org.apache.commons.lang3.Validate
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds the Bluetooth PDs seen in memory, keyed by MAC address. The selection is kept in the
 * database (MAC address to BLE name), so selected PDs survive a restart; reload brings every
 * selected PD that is not yet in memory back as a DISCONNECTED, out-of-range PD.
 */
open class BlePdRepository(
    private val selectedPds: Database<String, String> = SelectedBlePdDatabase()
) : ModifiableRepository<MacAddress, BlePd>, ModifiableSelectionRepository<MacAddress, BlePd> {

    private val logger = Logger(this, TAG)
    private val allPds = ConcurrentHashMap<MacAddress, BlePd>()

    init {
        reload()
    }

    override fun contains(macAddress: MacAddress) = allPds.containsKey(macAddress)

    /**
     * The database is keyed by the text of the MAC address the PD was stored with, so the stored
     * PD's address is used for the lookup (MacAddress equality ignores the separators).
     */
    override fun containsSelected(macAddress: MacAddress) =
            get(macAddress)?.let { selectedPds.contains(it.macAddress.toString()) } ?: false

    override fun add(pd: BlePd) {
        logger.debug("add(pd=[%s])".format(pd))

        Validate.isTrue(!allPds.containsKey(pd.macAddress))
        allPds[pd.macAddress] = pd
    }

    override fun addSelected(pd: BlePd) {
        logger.debug("addSelected(pd=[%s])".format(pd))

        allPds.putIfAbsent(pd.macAddress, pd)
        selectedPds.put(pd.macAddress.toString(), pd.name)
    }

    override fun get(macAddress: MacAddress): BlePd? = allPds[macAddress]

    override fun getSelected(macAddress: MacAddress) =
            if (containsSelected(macAddress)) get(macAddress) else null

    override fun isEmptySelection() = listSelected().isEmpty()

    override fun listAll(): List<BlePd> = allPds.values.toList()

    override fun listSelected(): List<BlePd> {
        logger.verbose("listSelected()")

        return allPds.values.filter { selectedPds.contains(it.macAddress.toString()) }
    }

    /**
     * If the MAC address is absent, this throws IllegalStateException with that address in the
     * message instead of returning null.
     */
    override fun nullSafeGet(macAddress: MacAddress) =
            checkNotNull(get(macAddress)) { "BLE PD %s was not found in the repository.".format(macAddress) }

    override fun reload() {
        logger.debug("reload()")

        for ((macAddress, bleName) in selectedPds.list()) {
            val identity = BleIdentity(macAddress, bleName, BleIdentity.RSSI_OUT_OF_RANGE)
            val pd = BlePd(identity)
            pd.status = AbstractKeyContainer.State.DISCONNECTED
            allPds.putIfAbsent(pd.macAddress, pd)
        }
    }

    override fun remove(macAddress: MacAddress) {
        logger.debug("remove(macAddress=[%s])".format(macAddress))

        // Removing an address that is not present does nothing. The selection is kept.
        allPds.remove(macAddress)
    }

    override fun removeSelected(macAddress: MacAddress) {
        logger.debug("removeSelected(macAddress=[%s])".format(macAddress))

        // The PD stays known (it may still be in range); only the selection is forgotten.
        selectedPds.remove((get(macAddress)?.macAddress ?: macAddress).toString())
    }

    companion object {
        private const val TAG = "BlePdRepository"
    }
}
