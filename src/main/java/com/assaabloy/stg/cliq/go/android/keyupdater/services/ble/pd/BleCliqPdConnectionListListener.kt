/*
 * Turns additions to and removals from the peripheral list into event-bus messages keyed by MAC
 * address. When a peripheral is added, a BlePdScanFound is posted first if the repository has no
 * entry for its address, and a BlePdStatusUpdated with the current RSSI is always posted after it.
 * When a peripheral is removed, an unknown address still yields a BlePdScanFound. A known BlePd is
 * instead marked out of range, moved from AVAILABLE to DISCONNECTED if it was available, and
 * reported through CliqKeyStatusUpdated. The repository is only read here; the two top-level
 * helpers copy MAC, name and RSSI from the peripheral into the messages.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.pd

import com.assaabloy.stg.cliq.go.android.EventBusProvider
import com.assaabloy.stg.cliq.go.android.domain.AbstractKeyContainer
import com.assaabloy.stg.cliq.go.android.domain.UnmodifiableRepository
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.external.CliqKeyStatusUpdated
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.pd.BlePdScanFound
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.pd.BlePdStatusUpdated
import com.assaabloy.stg.cliq.go.android.keyupdater.services.BlePd
import com.assaabloy.stg.cliq.go.android.keyupdater.services.BlePdRepositoryFactory
import app.ble.cliq.pairing.BlePeripheral
import app.ble.cliq.pairing.PeripheralManager
import app.cache.notify.MacAddress

/**
 * Listens to MCU's and issues [BlePdScanFound] for new key discoveries,
 * [BlePdStatusUpdated] on detection and [CliqKeyStatusUpdated] on removal.
 */
class BleCliqPdConnectionListListener : PeripheralManager.ManagerListener {
    private val logger = Logger(this, TAG)

    /**
     * Read-only view taken from the factory; whether a MAC is present in it is what decides if a
     * peripheral counts as new.
     */
    private val blePdRepository: UnmodifiableRepository<MacAddress, BlePd> = BlePdRepositoryFactory.getRepository()

    override fun onAdded(connection: BlePeripheral) {
        logger.debug("onAdded(connection=[%s])".format(connection))
        val macAddress = connection.macAddress.toString()
        logger.verbose("Scan record for %s parsed to type pd, data [%s]".format(macAddress, connection))
        handleBlePdDetected(connection)
    }

    override fun onRemoved(connection: BlePeripheral) {
        logger.debug("onRemoved(connection=[%s])".format(connection))
        val blePd = blePdRepository[connection.macAddress]
        // Exactly one event is posted per removal; an address never seen before is reported as a
        // scan find instead of being dropped.
        val eventToSend: Any = if (blePd == null) {
            newScanBlePdFound(connection)
        } else {
            // Out-of-range marking happens before the status check, so it applies to every known
            // PD; only AVAILABLE is downgraded, and any other status such as CONNECTING or ERROR
            // is left as is.
            blePd.setOutOfRange()
            if (blePd.status == AbstractKeyContainer.State.AVAILABLE) {
                blePd.status = AbstractKeyContainer.State.DISCONNECTED
            }
            CliqKeyStatusUpdated.forBlePd(blePd)
        }
        EventBusProvider.post(eventToSend)
    }

    private fun handleBlePdDetected(connection: BlePeripheral) {
        // For a new address the scan-found message is posted before the status update for the same
        // address.
        if (isNewBlePd(connection)) {
            EventBusProvider.post(newScanBlePdFound(connection))
        }
        EventBusProvider.post(newBlePdStatusUpdated(connection))
    }

    /**
     * True when the repository has no entry for the peripheral's MAC address.
     */
    private fun isNewBlePd(connection: BlePeripheral): Boolean {
        return !blePdRepository.contains(connection.macAddress)
    }

    companion object {
        private const val TAG = "BleCliqPdConnectionList"
    }
}

private fun newScanBlePdFound(connection: BlePeripheral): BlePdScanFound {
    val macAddress: MacAddress = connection.macAddress
    val name: String = connection.name
    val rssi: Int = connection.rssi
    return BlePdScanFound(macAddress, name, rssi)
}

private fun newBlePdStatusUpdated(connection: BlePeripheral): BlePdStatusUpdated {
    val macAddress: MacAddress = connection.macAddress
    val rssi: Int = connection.rssi
    return BlePdStatusUpdated(macAddress, rssi)
}
