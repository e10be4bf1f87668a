/*
 * Tracks USB PD devices by serial number: it opens connections on request, reacts to
 * connection-state changes and errors, and starts update operations. Event-bus messages arrive on
 * async threads and drive connectToUsbDevice, disconnectAndForget and the update start. The
 * connection library calls back into onChanged and onConnectionError, which update the UsbPd
 * record from the repository and post attach, detach, status and dialog events. connectionMap is
 * shared by those threads and holds the connections this service has mapped. Construction
 * registers the registry listener and subscribes to the event bus, so events can arrive as soon as
 * the object exists.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.usb.pd

import android.content.Context

import com.assaabloy.stg.cliq.go.android.CliqGoErrorFormatter
import com.assaabloy.stg.cliq.go.android.EventBusProvider
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.TemporaryUsbOnlyCliqErrorFormatter
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepository
import com.assaabloy.stg.cliq.go.android.domain.AbstractKeyContainer
import com.assaabloy.stg.cliq.go.android.domain.KeyContainerId
import com.assaabloy.stg.cliq.go.android.domain.UnmodifiableRepository
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.external.CliqKeyStatusUpdated
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb.pd.RequestUsbPdRemoval
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb.pd.UsbDeviceAttached
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb.pd.UsbDeviceDetached
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb.pd.UsbPdRequestConnect
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb.pd.UsbPdRequestStartUpdate
import com.assaabloy.stg.cliq.go.android.keyupdater.services.UsbPd
import com.assaabloy.stg.cliq.go.android.keyupdater.services.UsbPdRepositoryFactory
import com.assaabloy.stg.cliq.go.android.keyupdater.state.KeyContainerStatusRegister
import com.assaabloy.stg.cliq.go.android.main.activation.CliqGoKeyUpdateError
import com.assaabloy.stg.cliq.go.android.main.dialog.event.DialogEventBuilder
import com.assaabloy.stg.cliq.go.android.main.dialog.event.ErrorDialogGenerator
import com.assaabloy.stg.cliq.go.android.main.util.shouldAutoTriggerUpdate
import com.assaabloy.stg.cliq.go.android.session.SessionInformationSingleton

import app.key.CliqKey
import app.key.MksId
import app.key.MksName
import app.cache.notify.Version
import app.platform.AppContext
import usb.pd.update.UsbPdUpdateOperation
import usb.state.ConnectionState
import d.a.a.a.e.usb.ConnectionManager
import d.a.a.a.e.usb.ConnectionRegistry
import d.a.a.a.e.usb.UsbPdConnection
import d.a.a.a.e.usb.UsbPdConnectionError

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import java.util.concurrent.ConcurrentHashMap

/**
 * The private constructor takes the manager and registry listener as arguments; the public
 * constructor and CallFromTestsOnly both go through it.
 */
open class UsbPdService private constructor(
    private val keyContainerStatusRegister: KeyContainerStatusRegister,
    private val usbCliqPdConnectionManager: ConnectionManager,
    usbCliqPdConnectionListener: ConnectionRegistry.Listener
) : UsbPdConnection.ConnectionListener {

    private val logger = Logger(this, TAG)
    private val repository: UnmodifiableRepository<String, UsbPd> = UsbPdRepositoryFactory.getRepository()
    /**
     * Concurrent because the event handlers below run with ThreadMode.ASYNC and may touch the map
     * at the same time; keyed by serial number.
     */
    private val connectionMap: MutableMap<String, UsbPdConnection> = ConcurrentHashMap()
    /**
     * Taken once from the manager at construction; init adds the listener to this registry.
     */
    private val usbCliqPdConnectionList: ConnectionRegistry = usbCliqPdConnectionManager.registry

    constructor(keyContainerStatusRegister: KeyContainerStatusRegister) :
            this(
                keyContainerStatusRegister,
                ConnectionManager.getInstance(),
                UsbCliqPdConnectionListListener()
            )

    /**
     * Runs for both constructors, so every instance gets the registry listener and the event-bus
     * subscription.
     */
    init {
        usbCliqPdConnectionList.addListener(usbCliqPdConnectionListener)
        EventBusProvider.register(this)
    }

    /**
     * Reached from UsbPdRequestConnect and from a USB timeout. A serial unknown to the manager is
     * ignored. connect() is skipped when already connected. The listener and map entry are set
     * only on success; on failure the map is left as it was.
     */
    private fun connectToUsbDevice(serialNumber: String) {
        logger.debug("Trying to connect to USB PD...")
        val connection: UsbPdConnection? = usbCliqPdConnectionManager.getDevice(serialNumber)

        if (connection == null) {
            logger.warning("Connection not available. Ignoring...")
            return
        }

        // A PD not yet identified is opened; its identification reaches onChanged.
        if (connection.isConnected || connection.connect()) {
            connection.addListener(this)
            connectionMap[serialNumber] = connection
            logger.debug(String.format("Mapped serial number %s to connection instance: %s", serialNumber, connection))
        } else {
            logger.error("Failed to initiate connection!")
        }
    }

    /**
     * Called for UsbDeviceDetached; a null connection means the serial was never mapped. If
     * disconnect() fails, the map entry and listener stay.
     */
    private fun disconnectAndForget(connection: UsbPdConnection?) {
        if (connection == null) {
            logger.warning("Request to disconnectAndForget and forget with missing connection. Ignoring...")
            return
        }

        if (!connection.disconnect()) {
            logger.assertion("Could not disconnectAndForget USB device!")
            return
        }

        val serialNumber = connection.serialNumber
        // Removal is posted before the map entry and listener are dropped, so subscribers hear of
        // it even if later steps fail.
        EventBusProvider.post(RequestUsbPdRemoval(serialNumber))
        connectionMap.remove(serialNumber)
        connection.removeListener(this)
    }

    /**
     * Compares the key read from the PD config with the key stored on the repository record. Repo
     * has key, PD reports none: the record is reset to IDENTIFYING and attach is posted. Both have
     * a key: nothing is posted, even if the keys differ. Neither has one: only attach is posted.
     * Only the PD has one: the key and firmware version are stored, then attach is posted.
     */
    private fun onChangedConnected(
        serialNumber: String,
        connection: UsbPdConnection,
        usbPdInRepo: UsbPd
    ) {
        val cliqPd = connection.getConfig()
        val eventToPost: Any
        // A null config also yields a null key here.
        val newKeyDetected: CliqKey? = cliqPd?.key
        val keyKnownInRepo = usbPdInRepo.hasCliqKey()

        if (newKeyDetected == null && keyKnownInRepo) {
            onUsbPdKeyIdentified(usbPdInRepo, null, null)
            eventToPost = UsbDeviceAttached(serialNumber)

        } else if (keyKnownInRepo) {
            logger.debug("No key change event. Ignoring...")
            return

        } else if (newKeyDetected == null) {
            eventToPost = UsbDeviceAttached(serialNumber)

        } else {
            // cliqPd is non-null here because newKeyDetected came from cliqPd?.key.
            onUsbPdKeyIdentified(usbPdInRepo, cliqPd.firmwareVersion, newKeyDetected)
            eventToPost = UsbDeviceAttached(serialNumber)
        }

        EventBusProvider.post(eventToPost)
    }

    /**
     * A null firmware version keeps the stored one. A null key moves the record back to
     * IDENTIFYING. A key marks it IDENTIFIED. An update is then requested only if the key's MKS id
     * equals the session's aaCode plus mksName and the KeyRepository entry says
     * shouldAutoTriggerUpdate. That request comes back to onEvent(UsbPdRequestStartUpdate).
     */
    private fun onUsbPdKeyIdentified(pd: UsbPd, pdFirmwareVersion: Version?, cliqKey: CliqKey?) {
        if (pdFirmwareVersion != null) {
            pd.pdFirmwareVersion = pdFirmwareVersion
        }

        if (cliqKey == null) {
            pd.cliqKey = null
            pd.status = AbstractKeyContainer.State.IDENTIFYING
        } else {
            pd.cliqKey = cliqKey
            pd.status = AbstractKeyContainer.State.IDENTIFIED

            val sessionInformationSingleton = SessionInformationSingleton.getInstance()
            if (pd.cliqKey.toMksId() == MksId(sessionInformationSingleton.aaCode,
                                                     MksName.of(sessionInformationSingleton.mksName))) {

                val keyDto = KeyRepository.get(pd.cliqKey.cliqIdentity)
                if (keyDto != null && keyDto.shouldAutoTriggerUpdate()) {
                    EventBusProvider.post(UsbPdRequestStartUpdate(pd.serialNumber))
                }
            } else {
                logger.warning("Key from a foreign MKS. Will not attempt to update...")
            }
        }
    }

    /**
     * CONNECTING and DISCONNECTED both set the record to DISCONNECTED and clear its key without
     * posting anything. IDENTIFYING posts a key status update. UPDATING posts a progress dialog
     * and leaves the record's status unchanged. IDLE and EMPTY are only logged.
     */
    private fun onUsbPdStatusChanged(serialNumber: String, pd: UsbPd, status: UsbPdStatus) {
        val toPost: Any
        when (status) {
            UsbPdStatus.CONNECTING,
            UsbPdStatus.DISCONNECTED -> {
                pd.status = AbstractKeyContainer.State.DISCONNECTED
                pd.cliqKey = null
                return
            }

            UsbPdStatus.IDENTIFYING -> {
                pd.status = AbstractKeyContainer.State.IDENTIFYING
                toPost = CliqKeyStatusUpdated.forUsbPd(pd)
            }

            UsbPdStatus.UPDATING -> {
                toPost = DialogEventBuilder()
                    .withKeyId(serialNumber)
                    .withText(String.format("%s...", AppContext.getString(R.string.generic_updating)))
                    .buildProgress()
            }

            else -> {
                logger.warning("Ignoring USB PD status $status")
                return
            }
        }
        EventBusProvider.post(toPost)
    }

    /**
     * The exception leaves onChanged, so the connection library's caller receives it.
     */
    private fun validateIsAttached(connection: UsbPdConnection) {
        if (!connection.isAttached) {
            throw IllegalStateException("Connection is not attached!")
        }
    }

    /**
     * Open so it can be overridden. A null remoteUrl selects the constructor without a URL, and
     * the only call here passes null.
     */
    open fun getNewUpdateOperation(
        context: Context,
        connection: UsbPdConnection,
        cb: UsbCliqPdUpdateOperationListener,
        remoteUrl: String?
    ): UsbPdUpdateOperation {
        return if (remoteUrl != null) {
            UsbPdUpdateOperation(context, connection, remoteUrl, cb)
        } else {
            UsbPdUpdateOperation(context, connection, cb)
        }
    }

    /**
     * A serial missing from the repository stops this listener for that connection. DISCONNECTED
     * posts a detach only when the device is no longer attached, which leads to
     * disconnectAndForget. CONNECTED, CONNECTING and IDENTIFYING require an attached device.
     * DISCONNECTING is ignored, and any other state throws.
     */
    @Override
    override fun onChanged(connection: UsbPdConnection) {
        logger.debug(String.format("onChanged(connection=[%s]", connection))
        val serialNumber = connection.serialNumber
        val usbPdInRepo = repository[serialNumber]

        if (usbPdInRepo == null) {
            logger.warning("Event for unknown key. Unregistering listener + ignoring...")
            connection.removeListener(this)
            return
        }

        val pdState = connection.state

        when (pdState) {
            ConnectionState.DISCONNECTED -> {
                if (!connection.isAttached) {
                    EventBusProvider.post(UsbDeviceDetached(connection.serialNumber))
                }
                return
            }

            ConnectionState.CONNECTED -> {
                validateIsAttached(connection)
                onChangedConnected(
                    serialNumber,
                    connection,
                    usbPdInRepo
                )
                return
            }

            ConnectionState.CONNECTING -> {
                validateIsAttached(connection)
                onUsbPdStatusChanged(serialNumber, usbPdInRepo, UsbPdStatus.CONNECTING)
            }

            ConnectionState.IDENTIFYING -> {
                validateIsAttached(connection)
                onUsbPdStatusChanged(serialNumber, usbPdInRepo, UsbPdStatus.IDENTIFYING)
            }

            ConnectionState.DISCONNECTING -> {
                logger.verbose("Ignoring connection state $pdState")
                return
            }

            else -> {
                throw UnsupportedOperationException("Unsupported state: $pdState")
            }
        }
    }

    /**
     * Each error type is handled differently. PERMISSION_DENIED resets the key, shows an error and
     * stops listening, but keeps the map entry. BROKEN_KEY shows an error, stops listening and
     * disconnects. USB_TIMEOUT resets the key and reconnects. Any other type is treated as a
     * detach.
     */
    @Override
    override fun onConnectionError(
        connection: UsbPdConnection,
        usbCliqPdConnectionError: UsbPdConnectionError
    ) {
        logger.warning(
            String.format(
                "onConnectionError(connection=[%s],error=[%s])",
                connection,
                usbCliqPdConnectionError
            )
        )

        val serialNumber = connection.serialNumber
        val errorType = usbCliqPdConnectionError.type

        val errorAsText = TemporaryUsbOnlyCliqErrorFormatter.simpleFormat(usbCliqPdConnectionError)
        val pd = repository.nullSafeGet(serialNumber)

        // The error types are compared by identity, which for enum constants matches equality.
        if (errorType === UsbPdConnectionError.ErrorType.PERMISSION_DENIED) {
            onUsbPdKeyIdentified(pd, null, null)
            EventBusProvider.post(
                ErrorDialogGenerator.createDialogEvent(
                    KeyContainerId.forUsbPd(serialNumber),
                    R.string.generic_error_unknown,
                    errorAsText
                )
            )
            connection.removeListener(this)

        } else if (errorType === UsbPdConnectionError.ErrorType.BROKEN_KEY) {
            EventBusProvider.post(
                ErrorDialogGenerator.createDialogEvent(
                    KeyContainerId.forUsbPd(serialNumber),
                    R.string.error_key_broken,
                    errorAsText
                )
            )
            connection.removeListener(this)

            if (connection.disconnect()) {
                logger.info("Successfully disconnected broken key.")
            } else {
                logger.warning("Could not disconnect broken key.")
            }

        } else if (errorType === UsbPdConnectionError.ErrorType.USB_TIMEOUT) {
            // The listener is removed before reconnecting. connectToUsbDevice adds it back when the
            // device is connected or a new connection starts.
            logger.info("User most likely removed the key from the PD. Updating key status...")
            // With both arguments null, the record returns to IDENTIFYING and keeps its firmware
            // version.
            onUsbPdKeyIdentified(pd, null, null)
            connection.removeListener(this)
            connectToUsbDevice(serialNumber)

        } else {
            logger.warning("The USB PD was most likely detached. Error code: " + errorAsText)
            EventBusProvider.post(UsbDeviceDetached(serialNumber))
        }
    }

    /**
     * A serial with no map entry reaches disconnectAndForget as null and is ignored.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onEvent(event: UsbDeviceDetached) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        val serialNumber = event.serialNumber
        disconnectAndForget(connectionMap[serialNumber])
    }

    /**
     * computeIfAbsent adds the listener and map entry only the first time a serial is requested.
     * If the manager has no device for it, the !! throws NullPointerException and nothing is
     * mapped. connectToUsbDevice then adds the listener again and maps the same instance.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onEvent(event: UsbPdRequestConnect) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        val serialNumber = event.serialNumber
        connectionMap.computeIfAbsent(serialNumber) {
            logger.debug("Connection not known. Adding to connection map.")
            val connection: UsbPdConnection? = usbCliqPdConnectionManager.getDevice(serialNumber)
            connection!!.addListener(this)
            connection
        }

        connectToUsbDevice(serialNumber)
    }

    /**
     * The connection is taken from the manager, not from connectionMap, so an unmapped device can
     * still be updated. If start() returns false, a busy error dialog is shown and no status
     * changes.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onEvent(event: UsbPdRequestStartUpdate) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        val serialNumber = event.serialNumber
        val connection = usbCliqPdConnectionManager.getDevice(serialNumber)
            ?: throw IllegalStateException("Request to update with a missing connection"
            )
        val context: Context = AppContext.getContext()
        val pd = repository.nullSafeGet(serialNumber)
        val cb = UsbCliqPdUpdateOperationListener(keyContainerStatusRegister)

        if (getNewUpdateOperation(context, connection, cb, null).start()) {
            val status = UsbPdStatus.UPDATING
            // The shared status register is set before the progress dialog is posted.
            keyContainerStatusRegister.setUsbPdStatus(serialNumber, status)
            onUsbPdStatusChanged(serialNumber, pd, status)

        } else {
            logger.warning("Operation cannot be started. Busy?")
            EventBusProvider.post(
                ErrorDialogGenerator.createDialogEvent(
                    KeyContainerId.forUsbPd(serialNumber),
                    R.string.error_operation_cannot_be_started,
                    CliqGoErrorFormatter.simpleFormat(
                        CliqGoKeyUpdateError(CliqGoKeyUpdateError.Reason.BUSY)
                    )
                )
            )
        }
    }

    /**
     * The only way outside the class to supply a custom manager and registry listener to the
     * private constructor.
     */
    object CallFromTestsOnly {
        @JvmStatic
        fun getNewInstance(
            keyContainerStatusRegister: KeyContainerStatusRegister,
            usbCliqPdConnectionManager: ConnectionManager,
            usbCliqPdConnectionListener: ConnectionRegistry.Listener
        ): UsbPdService {
            return UsbPdService(
                keyContainerStatusRegister,
                usbCliqPdConnectionManager,
                usbCliqPdConnectionListener
            )
        }
    }

    companion object {
        private const val TAG = "UsbPdService"
    }
}
