/*
 * Keeps a live record of which BLE and USB PDs are connected and which key each holds, and turns
 * status changes into key and key-container connect or disconnect events for registered listeners.
 * At construction it subscribes to the KeyContainerStatusRegister and fills its tracked maps and
 * sets from the two repositories. After that, the status callbacks route each change to a
 * transition method for that transport, which updates the tracked state under the write lock and
 * notifies listeners once the lock is released. The public queries never read the tracked maps;
 * they rebuild their answers from the repositories under the read lock, some of them filtered by
 * the status register.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.state

import com.assaabloy.stg.cliq.go.android.domain.AbstractKeyContainer
import com.assaabloy.stg.cliq.go.android.domain.KeyContainerId
import com.assaabloy.stg.cliq.go.android.domain.UnmodifiableRepository
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.keyupdater.services.BlePd
import com.assaabloy.stg.cliq.go.android.keyupdater.services.BlePdRepositoryFactory
import com.assaabloy.stg.cliq.go.android.keyupdater.services.UsbPd
import com.assaabloy.stg.cliq.go.android.keyupdater.services.UsbPdRepositoryFactory
import com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.pd.BlePdStatus
import com.assaabloy.stg.cliq.go.android.keyupdater.services.usb.pd.UsbPdStatus

import app.key.CliqIdentity
import app.cache.notify.MacAddress
import app.collect.BiMap

import java.util.Collections
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantReadWriteLock

/**
 *  This class keeps track of currently connected devices, and their keys.
 */
open class ConnectedDeviceRegister(
        open val keyContainerStatusRegister: KeyContainerStatusRegister
) : KeyContainerStatusRegister.Listener {

    private val logger = Logger(this, TAG)

    /**
     * Both repositories are fetched once from their factories; BLE PDs are keyed by MAC address
     * and USB PDs by serial number string, matching the keys of the tracked collections below.
     */
    private val blePdRepository: UnmodifiableRepository<MacAddress, BlePd> = BlePdRepositoryFactory.getRepository()
    private val usbPdRepository: UnmodifiableRepository<String, UsbPd> = UsbPdRepositoryFactory.getRepository()

    /**
     * Listeners are keyed by tag, so registering again under the same tag replaces the earlier
     * listener.
     */
    private val keyContainerListeners: MutableMap<String, KeyContainerListener?> = ConcurrentHashMap()
    private val keyListeners: MutableMap<String?, KeyListener?> = ConcurrentHashMap()

    /**
     * Connected PDs that hold a key, mapped to that key's identity; the transition methods keep
     * each PD in at most one of this map and the matching without-keys set.
     */
    private val connectedBlePdsWithKeys: BiMap<MacAddress, CliqIdentity> = BiMap()
    private val connectedUsbPdsWithKeys: BiMap<String, CliqIdentity> = BiMap()

    /**
     * The Boolean results of add and remove on these sets tell the transition methods whether a
     * container was newly tracked or dropped, which decides the container events.
     */
    private val connectedUsbPdsWithoutKeys: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap<String,Boolean>())
    private val connectedBlePdsWithoutKeys: MutableSet<MacAddress> = Collections.newSetFromMap(ConcurrentHashMap<MacAddress,Boolean>())

    private val readLock: Lock
    private val writeLock: Lock

    /**
     * Kotlin runs property initializers and this block in declaration order, so the repositories
     * and collections exist first; the locks are assigned before registering because the status
     * callbacks take the write lock. The two load calls run after registration and take no lock.
     */
    init {
        val readWriteLock = ReentrantReadWriteLock()
        readLock = readWriteLock.readLock()
        writeLock = readWriteLock.writeLock()
        keyContainerStatusRegister.registerListener(TAG, this)
        loadBlePds()
        loadUsbPds()
    }

    /**
     * Returns every container in both repositories, whatever its status. The read lock is
     * reentrant, so callers that already hold it can call this.
     */
    private fun getConnectedRepositories(): Set<AbstractKeyContainer> {
        readLock.lock()
        try {
            return HashSet<AbstractKeyContainer>().also {
                it.addAll(usbPdRepository.listAll())
                it.addAll(blePdRepository.listAll())
            }
        } finally {
            readLock.unlock()
        }
    }

    /**
     * Seeds BLE state: each PD whose status is not DISCONNECTED goes into the keyed map when its
     * keyCliqIdentity is set, otherwise into the empty set.
     */
    private fun loadBlePds() {
        blePdRepository.listAll().forEach {
            if (BlePdStatus.DISCONNECTED != keyContainerStatusRegister.getBlePdStatus(it.macAddress)) {
                val keyId = it.keyCliqIdentity
                if (null === keyId) {
                    connectedBlePdsWithoutKeys.add(it.macAddress)
                } else {
                    connectedBlePdsWithKeys.put(it.macAddress, keyId)
                }
            }
        }
    }

    /**
     * Seeds USB state: DISCONNECTED PDs are skipped, a PD with hasCliqKey() true and a non-null
     * identity goes into the keyed map, and every other PD lands in the empty set, whether
     * hasCliqKey() is false (outer else) or true with a null identity.
     */
    private fun loadUsbPds() {
        usbPdRepository.listAll().forEach {
            val status = keyContainerStatusRegister.getUsbPdStatus(it.serialNumber)
            if (UsbPdStatus.DISCONNECTED == status || it.hasCliqKey()) {
                if (UsbPdStatus.DISCONNECTED == status) {
                    // Disconnected devices are not tracked
                } else {
                    val keyId = it.keyCliqIdentity
                    if (null === keyId) {
                        connectedUsbPdsWithoutKeys.add(it.serialNumber)
                    } else {
                        connectedUsbPdsWithKeys.put(it.serialNumber, keyId)
                    }
                }
            } else {
                connectedUsbPdsWithoutKeys.add(it.serialNumber)
            }
        }
    }

    /**
     * The notify helpers are only called after the write lock is released, so listener code runs
     * with none of this register's locks held. Iteration over the ConcurrentHashMap values is
     * weakly consistent, so a listener added or removed during a notification may or may not be
     * called.
     */
    private fun notifyKeyConnected(keyId: CliqIdentity) {
        logger.info(String.format("Key connected: %s", keyId))
        keyListeners.values.forEach { keyListener -> keyListener?.onKeyConnected(keyId) }
    }

    private fun notifyKeyContainerConnected(containerId: KeyContainerId) {
        logger.info(String.format("Key container connected: %s", containerId))
        keyContainerListeners.values.forEach { containerListener -> containerListener?.onKeyContainerConnected(containerId) }
    }

    private fun notifyKeyContainerDisconnected(containerId: KeyContainerId) {
        logger.info(String.format("Key container disconnected: %s", containerId))
        keyContainerListeners.values.forEach { containerListener -> containerListener?.onKeyContainerDisconnected(containerId) }
    }

    private fun notifyKeyDisconnected(keyId: CliqIdentity) {
        logger.info(String.format("Key disconnected: %s", keyId))
        keyListeners.values.forEach { keyListener -> keyListener?.onKeyDisconnected(keyId) }
    }

    /**
     * Trace: a PD that held key K yields onKeyDisconnected(K) and then onKeyContainerDisconnected;
     * an empty PD yields only the container event; an untracked PD yields nothing, through the
     * early return.
     */
    private fun onBlePdDisconnected(bleKey: MacAddress) {
        var containerRemoved: Boolean
        var keyRemoved: CliqIdentity?
        writeLock.lock()
        try {
            containerRemoved =connectedBlePdsWithoutKeys.remove(bleKey)
            keyRemoved = connectedBlePdsWithKeys.remove(bleKey)
        } finally {
            writeLock.unlock()
        }
        when {
            null != keyRemoved -> {
                notifyKeyDisconnected(keyRemoved)
            }
            containerRemoved -> {
            }
            else -> {
                // Do nothing
                return
            }
        }
        notifyKeyContainerDisconnected(KeyContainerId.forBlePd(bleKey))
    }

    /**
     * Moves the PD into the empty set. If it held a key, only the key-disconnected event fires,
     * since the container stays connected; containerAdded is also true then, but the key branch is
     * checked first. An untracked PD fires container-connected; an already empty one fires
     * nothing.
     */
    private fun onBlePdEmpty(bleKey: MacAddress) {
        var containerAdded: Boolean
        var keyRemoved: CliqIdentity?
        writeLock.lock()
        try {
            containerAdded =connectedBlePdsWithoutKeys.add(bleKey)
            keyRemoved = connectedBlePdsWithKeys.remove(bleKey)
        } finally {
            writeLock.unlock()
        }
        when {
            null != keyRemoved -> {
                notifyKeyDisconnected(keyRemoved)
            }
            containerAdded -> {
                notifyKeyContainerConnected(KeyContainerId.forBlePd(bleKey))
            }
            else -> {
                // Do nothing
            }
        }
    }

    /**
     * The value returned by put is taken as the key the PD held before. Cases: untracked PD fires
     * container connected and then key connected; empty PD fires key connected only; same key
     * again fires nothing; K1 replaced by K2 fires key disconnected for K1 and then key connected
     * for K2.
     */
    private fun onBlePdHasKey(bleKey: MacAddress, keyId: CliqIdentity) {
        var containerConnected: Boolean
        var keyRemoved: CliqIdentity?
        writeLock.lock()
        try {
            containerConnected = connectedBlePdsWithoutKeys.remove(bleKey)
            keyRemoved = connectedBlePdsWithKeys.put(bleKey, keyId)
        } finally {
            writeLock.unlock()
        }
        if (null === keyRemoved) {
            if (!containerConnected) {
                notifyKeyContainerConnected(KeyContainerId.forBlePd(bleKey))
            }
        } else {
            if (keyId == keyRemoved) {
                return // Same key, but status update
            } else {
                notifyKeyDisconnected(keyRemoved)
            }
        }
        notifyKeyConnected(keyId)
    }

    /**
     * Same transitions as onBlePdDisconnected, keyed by serial number and reporting
     * KeyContainerId.forUsbPd.
     */
    private fun onUsbPdDisconnected(usbKey: String) {
        var containerRemoved: Boolean
        var keyRemoved: CliqIdentity?
        writeLock.lock()
        try {
            containerRemoved = connectedUsbPdsWithoutKeys.remove(usbKey)
            keyRemoved = connectedUsbPdsWithKeys.remove(usbKey)
        } finally {
            writeLock.unlock()
        }
        when {
            null !== keyRemoved -> {
                notifyKeyDisconnected(keyRemoved)
            }
            containerRemoved -> {
            }
            else -> {
                // Do nothing
                return
            }
        }
        notifyKeyContainerDisconnected(KeyContainerId.forUsbPd(usbKey))
    }

    /**
     * Same transitions as onBlePdEmpty, for the USB collections.
     */
    private fun onUsbPdEmpty(usbKey: String) {
        var containerAdded: Boolean
        var keyRemoved: CliqIdentity?
        writeLock.lock()
        try {
            containerAdded = connectedUsbPdsWithoutKeys.add(usbKey)
            keyRemoved = connectedUsbPdsWithKeys.remove(usbKey)
        } finally {
            writeLock.unlock()
        }
        when {
            null !== keyRemoved -> {
                notifyKeyDisconnected(keyRemoved)
            }
            containerAdded -> {
                notifyKeyContainerConnected(KeyContainerId.forUsbPd(usbKey))
            }
            else -> {
                // Do nothing
            }
        }
    }

    /**
     * Same cases as onBlePdHasKey, for the USB collections; the value returned by put is again
     * taken as the previous key.
     */
    private fun onUsbPdHasKey(usbKey: String, keyId: CliqIdentity) {
        var containerConnected: Boolean
        var keyRemoved: CliqIdentity?
        writeLock.lock()
        try {
            containerConnected = connectedUsbPdsWithoutKeys.remove(usbKey)
            keyRemoved = connectedUsbPdsWithKeys.put(usbKey, keyId)
        } finally {
            writeLock.unlock()
        }
        if (null === keyRemoved) {
            if (!containerConnected) {
                notifyKeyContainerConnected(KeyContainerId.forUsbPd(usbKey))
            }
        } else {
            if (keyId == keyRemoved) {
                return // Same key, but status update
            } else {
                notifyKeyDisconnected(keyRemoved)
            }
        }
        notifyKeyConnected(keyId)
    }

    /**
     * Built from the repositories filtered by the status register, not from the tracked
     * collections, so a PD counts whenever its status is not DISCONNECTED. The returned HashSet is
     * a fresh, modifiable set.
     */
    fun getConnectedKeyContainerIds(): Set<KeyContainerId> {
        readLock.lock()
        try {
            val keyContainerIds: MutableSet<KeyContainerId> = HashSet()

            usbPdRepository.listAll()
                    .filter { usbPd -> keyContainerStatusRegister.getUsbPdStatus(usbPd.serialNumber) != UsbPdStatus.DISCONNECTED }
                    .forEach { usbPd -> keyContainerIds.add(usbPd.id) }

            blePdRepository.listAll()
                    .filter { blePd -> keyContainerStatusRegister.getBlePdStatus(blePd.macAddress) != BlePdStatus.DISCONNECTED }
                    .forEach { blePd -> keyContainerIds.add(blePd.id) }

            return keyContainerIds
        } finally {
            readLock.unlock()
        }
    }

    /**
     * Gathers the keyCliqIdentity of every BLE PD in the repository that has one, without
     * consulting the status register, and returns a read-only view of a fresh set.
     */
    fun getConnectedKeyIdsOverBlePd(): Set<CliqIdentity> {
        readLock.lock()
        try {
            val connectedKeyIdsOverBle: MutableSet<CliqIdentity> = HashSet()
            blePdRepository.listAll().forEach {
                val keyId = it.keyCliqIdentity
                if (null !== keyId) {
                    connectedKeyIdsOverBle.add(keyId)
                }
            }
            return Collections.unmodifiableSet(connectedKeyIdsOverBle)
        } finally {
            readLock.unlock()
        }
    }

    /**
     * Same as the BLE version; it tests only keyCliqIdentity for null, not hasCliqKey() as
     * onUsbPdStatusChanged does.
     */
    fun getConnectedKeyIdsOverUsbPd(): Set<CliqIdentity> {
        readLock.lock()
        try {
            val connectedKeyIdsOverUsb: MutableSet<CliqIdentity> = HashSet()
            usbPdRepository.listAll().forEach {
                val keyId = it.keyCliqIdentity
                if (null !== keyId) {
                    connectedKeyIdsOverUsb.add(keyId)
                }
            }
            return Collections.unmodifiableSet(connectedKeyIdsOverUsb)
        } finally {
            readLock.unlock()
        }
    }

    /**
     * Scans all containers of both repositories and returns the id of the first one whose
     * hasCliqKey(keyId) is true, or null if none matches. The set is a HashSet, so when several
     * match, which one comes first is unspecified.
     */
    open fun getKeyContainerIdForKey(keyId: CliqIdentity?): KeyContainerId? {
        readLock.lock()
        try {
            getConnectedRepositories().forEach {
                if (it.hasCliqKey(keyId)) {
                    return it.id
                }
            }
            // Not found
            return null
        } finally {
            readLock.unlock()
        }
    }

    /**
     * Each helper takes the read lock again inside this one; ReentrantReadWriteLock allows the
     * same thread to acquire the read lock more than once.
     */
    open fun isKeyConnected(keyId: CliqIdentity?): Boolean {
        readLock.lock()
        try {
            return (getConnectedKeyIdsOverBlePd().contains(keyId) || getConnectedKeyIdsOverUsbPd().contains(keyId))
        } finally {
            readLock.unlock()
        }
    }

    open fun isKeyConnectedOverBlePd(keyId: CliqIdentity?): Boolean {
        readLock.lock()
        try {
            return getConnectedKeyIdsOverBlePd().contains(keyId)
        } finally {
            readLock.unlock()
        }
    }

    open fun isKeyConnectedOverUsbPd(keyId: CliqIdentity?): Boolean {
        readLock.lock()
        try {
            return getConnectedKeyIdsOverUsbPd().contains(keyId)
        } finally {
            readLock.unlock()
        }
    }

    // From KeyContainerStatusRegister.Listener
    override fun onBlePdStatusChanged(macAddress: MacAddress, status: BlePdStatus) {
        // DISCONNECTED always leads to the disconnect transition. Any other status picks the empty
        // or has-key transition from the repository's current record, and a MAC address missing
        // from the repository counts as empty.
        logger.debug(String.format("onBlePdStatusChanged(macAddress=[%s], status=[%s])", macAddress, status))

        if (BlePdStatus.DISCONNECTED == status) {
            onBlePdDisconnected(macAddress)
        } else {
            val keyId = blePdRepository.get(macAddress)?.keyCliqIdentity
            if (null === keyId) {
                onBlePdEmpty(macAddress)
            } else {
                onBlePdHasKey(macAddress, keyId)
            }
        }
    }

    // From KeyContainerStatusRegister.Listener
    override fun onUsbPdStatusChanged(serialNumber: String, status: UsbPdStatus) {
        logger.debug(String.format("onUsbPdStatusChanged(serialNumber=[%s], status=[%s])", serialNumber, status))

        // The PD is looked up before the status check, but it is only used for statuses other than
        // DISCONNECTED.
        val usbPd = usbPdRepository.get(serialNumber)
        if (UsbPdStatus.DISCONNECTED == status) {
            onUsbPdDisconnected(serialNumber)
        } else {
            // An identity counts only when hasCliqKey() is true, so a missing PD, or one with
            // hasCliqKey() false, goes to onUsbPdEmpty even if keyCliqIdentity is set.
            val keyId = if (usbPd?.hasCliqKey() == true) usbPd.keyCliqIdentity else null
            if (null === keyId) {
                onUsbPdEmpty(serialNumber)
            } else {
                onUsbPdHasKey(serialNumber, keyId)
            }
        }
    }

    open fun registerKeyContainerListener(tag: String, keyContainerListener: KeyContainerListener) {
        logger.debug(String.format("registerKeyContainerListener(tag=[%s], keyContainerListener=[%s])", tag, keyContainerListener))
        keyContainerListeners[tag] = keyContainerListener
    }

    /**
     * ConcurrentHashMap rejects null keys and values, so a null tag or listener throws
     * NullPointerException here despite the nullable parameter types.
     */
    open fun registerKeyListener(tag: String?, keyListener: KeyListener?) {
        logger.debug(String.format("registerKeyListener(tag=[%s], keyListener=[%s])", tag, keyListener))
        keyListeners[tag] = keyListener
    }

    open fun unregisterKeyContainerListener(tag: String) {
        logger.debug(String.format("unregisterKeyContainerListener(tag=[%s])", tag))
        keyContainerListeners.remove(tag)
    }

    /**
     * ConcurrentHashMap.remove also throws NullPointerException for a null tag.
     */
    open fun unregisterKeyListener(tag: String?) {
        logger.debug(String.format("unregisterKeyListener(tag=[%s])", tag))
        keyListeners.remove(tag)
    }

    /**
     * Container connected fires when a PD first becomes tracked through a status change. Container
     * disconnected fires when a tracked PD reports DISCONNECTED, after any key-disconnected event
     * for the key it held.
     */
    interface KeyContainerListener {
        /**
         * Called when a key container gets connected
         */
        fun onKeyContainerConnected(keyContainerId: KeyContainerId)

        /**
         * Called when a key container gets disconnected
         */
        fun onKeyContainerDisconnected(keyContainerId: KeyContainerId)
    }

    /**
     * onKeyConnected fires when a PD gains a key or switches to a different one; onKeyDisconnected
     * fires when a tracked key leaves its PD, always before the matching container-disconnected or
     * new-key event.
     */
    interface KeyListener {
        fun onKeyConnected(keyId: CliqIdentity)
        fun onKeyDisconnected(keyId: CliqIdentity)
    }

    companion object {
        /**
         * Serves as the logger tag and as this register's listener tag in
         * KeyContainerStatusRegister.
         */
        const val TAG = "ConnectedDeviceRegister"
    }
}
