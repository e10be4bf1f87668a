/*
 * Drives one USB PD through connect, identification and repeated re-identification, and implements
 * CommandWriter so its CommandQueue writes straight to the WrappedUsbDevice. connect moves
 * DISCONNECTED to CONNECTING and posts initialize, which checks permission, opens the device,
 * starts a repeating poll that feeds read bytes to the queue, and reads the firmware version. The
 * state then becomes IDENTIFYING, and a chain of queued commands (marking then key status, or the
 * legacy presence, version-info and diagnostics path) fills a ConnectionBuilder until onIdentified
 * stores the built UsbCliqPd and sets CONNECTED. Each accepted result posts a re-identify 500 ms
 * later, which reruns the chain while CONNECTED with no command pending. state, pdInfo,
 * commandPending and identified are guarded by stateLock, and the state callbacks are made after
 * the lock is released; errors and timeouts end in forceDisconnect3.
 */
package d.a.a.a.e.usb;

import android.os.Handler;

import app.platform.log.Logger;
import app.cache.notify.ByteString;
import app.cache.notify.Version;
import app.function.Consumer;
import usb.queue.CommandQueue;
import usb.queue.CommandWriter;
import usb.state.ConnectionState;
import app.chain.SystemClock;
import app.chain.ble.BatteryLevelParser;
import app.chain.ble.CommandFactory;
import app.chain.ble.ExecutedResponse;
import app.chain.ble.ReadStatusParser;
import app.chain.ble.RequestPresenceParser;
import app.chain.ble.ResponseCode;
import app.chain.ble.ResponseFrame;
import app.chain.ble.SettingsParser;
import app.key.CliqIdentity;
import d.a.a.a.c.util.ReadWriteLockHelper;

import java.util.Objects;

class UsbPdCoordinator implements CommandWriter {

    private final Handler handler;
    private final Logger logger;
    private final ConnectionListener callbacks;
    /**
     * Runs pollPendingCommands on the handler with interval 100 from the start of initialize until
     * forceDisconnect3 stops it.
     */
    private final RepeatingTask pollTimer;
    /**
     * Kept as one instance so cancelPolling removes exactly the callback scheduleIdentityPoll
     * posted; a new lambda per post could not be removed this way.
     */
    private final Runnable reidentifyRunnable;
    private final CommandQueue commandSender;
    private final ConnectionBuilder pdRecord;
    private final CommandFactory commandBuilder;
    /**
     * Not final: setUsbDevice swaps in a new handle for the same PD.
     */
    private WrappedUsbDevice usbDevice;

    /**
     * Last accepted PD. forceDisconnect3 does not clear it, so it outlives a disconnect.
     */
    private UsbCliqPd pdInfo;

    private ConnectionState state;

    private final ReadWriteLockHelper stateLock;

    /**
     * Busy flag: set by tryBeginCommand, cleared by scheduleIdentify. While it is true, reidentify
     * skips its round.
     */
    private boolean commandPending;
    /**
     * True only between the start of a re-identify round and the following onIdentified, which
     * then compares key identity only. Any state other than CONNECTED clears it.
     */
    private boolean identified;

    UsbPdCoordinator(Handler handler, WrappedUsbDevice usbDevice, ConnectionListener callbacks) {
        this.logger = new Logger(this, "UsbCoordinator");
        this.state = ConnectionState.DISCONNECTED;
        this.stateLock = new ReadWriteLockHelper();
        this.pdRecord = new ConnectionBuilder();
        this.commandBuilder = new CommandFactory();
        this.reidentifyRunnable = () -> reidentify();
        this.identified = false;
        this.handler = handler;
        this.usbDevice = usbDevice;
        this.callbacks = callbacks;
        this.pollTimer = new RepeatingTask(handler, 100L, () -> pollPendingCommands());
        this.commandSender = new CommandQueue(handler, this);
    }

    /**
     * Only a DISCONNECTED coordinator starts, so a second call returns false. The CONNECTING
     * callback fires after the write lock is released.
     */
    boolean connect() {
        logger.debug("connect()");

        boolean started = stateLock.checkWithWriteLock(() -> tryStartConnect());
        if (started) {
            callbacks.onStateChanged(ConnectionState.DISCONNECTED, ConnectionState.CONNECTING);
        }
        return started;
    }

    /**
     * Returns true even if already disconnected; in that case forceDisconnect3 only skips the
     * state callback.
     */
    boolean disconnect() {
        forceDisconnect3();
        return true;
    }

    private boolean tryStartConnect() {
        if (state != ConnectionState.DISCONNECTED) {
            return false;
        }
        handler.post(()->initialize());
        state = ConnectionState.CONNECTING;
        return true;
    }

    /**
     * Runs on the handler. Missing permission or a failed open reports an error and returns to
     * DISCONNECTED. Polling starts before the first command so its reply can be read.
     * requireNonNull throws if the device reports no serial.
     */
    private void initialize() {
        if (!usbDevice.hasPermission()) {
            callbacks.onError(new UsbPdConnectionError(UsbPdConnectionError.ErrorType.NO_PERMISSION));
            setStateSafe(ConnectionState.DISCONNECTED);
            return;
        }
        if (!usbDevice.open()) {
            logger.fatal("Initialization failed!");
            callbacks.onError(new UsbPdConnectionError(UsbPdConnectionError.ErrorType.OPEN_FAILED));
            setStateSafe(ConnectionState.DISCONNECTED);
            return;
        }
        pollTimer.start();
        pdRecord.setSerialNumber(Objects.requireNonNull(usbDevice.getSerialNumber()));
        readFirmwareVersion();
    }

    private void readFirmwareVersion() {
        readFirmwareVersionWithRetry(this::onFirmwareVersionRead, this::onFirmwareVersionError);
    }

    /**
     * An unparseable reply and the queue's own failure callback both run onError, which
     * disconnects.
     */
    private void readFirmwareVersionWithRetry(Consumer<Version> onSuccess, Runnable onError) {
        commandSender.enqueue(commandBuilder.requestVersion(),
                response -> handleFirmwareResult(onError, onSuccess, response),
                onError
        );
    }

    private void onFirmwareVersionRead(Version fwVersion) {
        logger.info(String.format("PD FW version read: %s", fwVersion));
        pdRecord.setConnection(fwVersion);
        startIdentifying();
    }

    /**
     * Through swapState, moving to IDENTIFYING also clears commandPending and posts a re-identify
     * poll; that poll does nothing unless the state is CONNECTED by then.
     */
    private void startIdentifying() {
        logger.info("Start identifying...");
        setStateSafe(ConnectionState.IDENTIFYING);
        handler.post(this::requestIdentity);
    }

    /**
     * First step of both the initial identification and every re-identify round.
     */
    private void requestIdentity() {
        commandSender.enqueue(
                commandBuilder.readMarking(),
                this::onMarkingRead,
                this::onIdentifyTimeoutLegacy
        );
    }

    private void onIdentifyTimeoutLegacy() {
        logger.warn("Identification timed out.");
        callbacks.onError(new UsbPdConnectionError(UsbPdConnectionError.ErrorType.USB_TIMEOUT));
        forceDisconnect3();
    }
    /**
     * An unreadable marking is not fatal: the name is cleared and identification goes on.
     */
    private void onMarkingRead(ResponseFrame response) {
        ExecutedResponse executedResponse = ExecutedResponse.fromIfExecuted(response);
        if (executedResponse == null) {
            logger.warn("Could not read marking.");
            pdRecord.clearName();
        } else {
            String marking = executedResponse.getText();
            pdRecord.setName(marking);
            logger.info(String.format("Marking read: %s", marking));
        }

        identifyPd();
    }

    private void identifyPd() {
        sendIdentifyCommand(this::onPdIdentified, this::onIdentificationFailed, this::onIdentifyTimeout);
    }

    private void sendIdentifyCommand(Runnable success, Runnable failure, Runnable timeout) {
        commandSender.enqueue(
                commandBuilder.readKeyStatus(),
                response -> handleKeyStatusResult(success, failure, timeout, response),
                timeout
        );
    }

    /**
     * NOT_PRESENT means no key is present: the config is cleared and identification succeeds with
     * a keyless PD. Every other code except CMD_ERR goes to the status parser.
     */
    private void handleKeyStatusResult(Runnable success, Runnable failure, Runnable timeout, ResponseFrame response) {
        if (response.getResponse() == ResponseCode.NOT_PRESENT) {
            pdRecord.clearConfig();
            success.run();
        } else if (response.getResponse() == ResponseCode.CMD_ERR) {
            // Devices that reject the command are identified the old way
            identifyLegacy(success, failure, timeout);
        } else {
            onKeyStatusRead(response, success, failure);
        }
    }

    /**
     * A reply that parses but has no identity reports BROKEN_KEY and then fails. A reply that does
     * not parse fails with no error callback.
     */
    private void onKeyStatusRead(ResponseFrame response, Runnable success, Runnable failure) {
        ReadStatusParser parser = ReadStatusParser.createIfExecuted(new SystemClock(), response);
        if (parser != null) {
            CliqIdentity identity = parser.getIdentity();
            if (identity != null) {
                applyKeyStatus(identity, parser);
                success.run();
                return;
            }
            callbacks.onError(new UsbPdConnectionError(UsbPdConnectionError.ErrorType.BROKEN_KEY));
        }
        failure.run();
    }

    private void applyKeyStatus(CliqIdentity identity, ReadStatusParser parser) {
        pdRecord.setConfig(identity);
        pdRecord.setPort(parser.getBatteryLevel());
        pdRecord.setTransport(parser.getProfile());
        pdRecord.setOptions(parser.getStatus());
    }

    private void onIdentifyTimeout() {
        logger.warn("Identification timed out.");
        callbacks.onError(new UsbPdConnectionError(UsbPdConnectionError.ErrorType.USB_TIMEOUT));
        forceDisconnect3();
    }

    /**
     * Reports no error of its own; BROKEN_KEY, where it applies, was already reported by the
     * parsing step.
     */
    private void onIdentificationFailed() {
        logger.warn("Identification failed.");
        forceDisconnect3();
    }

    private void onPdIdentified() {
        UsbCliqPd pd = pdRecord.build();
        logger.info("PD identified: " + pd);
        onIdentified(pd);
    }

    /**
     * The state is swapped to DISCONNECTED under the lock first, so other callers see it at once.
     * Then the queue is reset, polling stops, the device closes and the pending re-identify is
     * removed. The callback fires only on a real change, so repeated calls notify once.
     */
    private void forceDisconnect3() {
        logger.warn("forceDisconnect()");
        ConnectionState previous = stateLock.writeFromSupplier(this::takeStateAndDisconnect);
        commandSender.resetAsync();
        pollTimer.stop();
        usbDevice.close();
        cancelPolling();
        if (previous != ConnectionState.DISCONNECTED) {
            callbacks.onStateChanged(previous, ConnectionState.DISCONNECTED);
        }
    }

    CommandFactory getCallbacks() {
        return commandBuilder;
    }

    CommandQueue getCommandSender() {
        return commandSender;
    }

    private ConnectionState takeStateAndDisconnect() {
        ConnectionState previous = state;
        state = ConnectionState.DISCONNECTED;
        identified = false;
        return previous;
    }

    private ConnectionState getState() {
        return state;
    }

    private UsbCliqPd getIdentifiedPd() {
        return pdInfo;
    }

    ConnectionState getStateSafe() {
        return stateLock.readValue(this::getState);
    }

    UsbCliqPd getPdInfoSafe() {
        return stateLock.readFromSupplier(this::getIdentifiedPd);
    }

    /**
     * Reports the UsbManager permission for the wrapped device.
     */
    boolean isDeviceAttached() {
        return usbDevice.hasPermission();
    }

    private boolean hasIdentifiedPd() {
        return pdInfo != null;
    }

    boolean hasPdInfoSafe() {
        return stateLock.checkWithReadLock(this::hasIdentifiedPd);
    }

    private void onFirmwareVersionError() {
        logger.error("Could not read PD firmware version");
        callbacks.onError(new UsbPdConnectionError(UsbPdConnectionError.ErrorType.UNKNOWN));
        forceDisconnect3();
    }

    @Override
    public boolean write(ByteString command) {
        return usbDevice.write(command);
    }

    /**
     * Writes identified even when not ready, so a skipped round leaves it false. For example,
     * CONNECTED with no pending command gives true, and the next onIdentified compares keys only.
     */
    private boolean isReadyToReidentify() {
        identified = state == ConnectionState.CONNECTED && !commandPending;
        return identified;
    }

    /**
     * Removes any other queued poll so at most one stays posted. If not ready, no new poll is
     * posted here.
     */
    private void reidentify() {
        cancelPolling();
        if (stateLock.checkWithWriteLock(this::isReadyToReidentify)) {
            logger.info("Start re-identifying...");
            handler.post(this::requestIdentity);
        }
    }

    /**
     * checkWithWriteLock is used only to take the lock; clearBusyFlag's false result is ignored.
     */
    void scheduleIdentify() {
        stateLock.checkWithWriteLock(this::clearBusyFlag);
        scheduleIdentityPoll();
    }

    private boolean clearBusyFlag() {
        commandPending = false;
        return false;
    }

    private void cancelPolling() {
        handler.removeCallbacks(reidentifyRunnable);
    }

    private void scheduleIdentityPoll() {
        handler.postDelayed(reidentifyRunnable, 500);
    }

    /**
     * One bulk read per tick. A non-empty read goes to the queue as a response, and an empty read
     * (timeout or no data) is dropped.
     */
    private void pollPendingCommands() {
        ByteString read = usbDevice.read();
        if (read.size() > 0) {
            commandSender.onResponse(read);
        }
    }

    /**
     * Atomic test-and-set under the write lock: only one caller can win while the flag is clear.
     */
    boolean tryBeginCommand() {
        return stateLock.checkWithWriteLock(this::tryAcquireBusy);
    }

    private boolean tryAcquireBusy() {
        final boolean idle = !commandPending;
        if (idle) {
            commandPending = true;
        }
        return idle;
    }

    /**
     * Only IDENTIFYING or CONNECTED accept a result; in any other state, such as after a
     * disconnect mid-chain, the PD is dropped and no poll is posted. From IDENTIFYING it moves to
     * CONNECTED and reports that. From CONNECTED it notifies only when the PD counts as changed.
     * Callbacks run after unlocking.
     */
    void onIdentified(UsbCliqPd pd) {
        stateLock.lockWrite();
        boolean updated;
        boolean started;
        try {
            if (state == ConnectionState.IDENTIFYING) {
                started = true;
                state = ConnectionState.CONNECTED;
            } else if (state == ConnectionState.CONNECTED) {
                started = false;
            } else {
                return;
            }
            UsbCliqPd usbCliqPd = this.pdInfo;
            // In a re-identify round with a previous PD, only key identity decides, so a new
            // serial or firmware alone neither notifies nor replaces pdInfo. Otherwise full equals
            // applies: on the first identification pdInfo is null, equals gives false, and updated
            // is true.
            updated = !(usbCliqPd != null && identified ? pd.isSameDevice(usbCliqPd) : pd.equals(usbCliqPd));
            if (updated) {
                this.pdInfo = pd;
            }
            identified = false;
        } finally {
            stateLock.unlockWrite();
        }
        if (started) {
            callbacks.onStateChanged(ConnectionState.IDENTIFYING, ConnectionState.CONNECTED);
        } else if (updated) {
            callbacks.notifyChanged();
        }
        // Posting here on every accepted result keeps re-identification repeating while connected.
        scheduleIdentityPoll();
    }

    /**
     * A null parser means the reply was not a usable settings response.
     */
    private static void handleFirmwareResult(Runnable onError, Consumer onSuccess, ResponseFrame response) {
        SettingsParser parser = SettingsParser.create(response);
        if (parser != null) {
            onSuccess.accept(parser.getSettings());
        } else {
            onError.run();
        }
    }

    /**
     * Last legacy step: the battery level is stored before success runs, so build sees it.
     */
    private void handleLengthResult(Runnable onError, Runnable onSuccess, ResponseFrame response) {
        BatteryLevelParser parser = BatteryLevelParser.create(response);
        if (parser == null) {
            onError.run();
        } else {
            pdRecord.setPort(parser.getBatteryLevel());
            onSuccess.run();
        }
    }

    void setUsbDevice(WrappedUsbDevice usbDevice) {
        this.usbDevice = usbDevice;
    }

    /**
     * Notifies only on a real change; swapState's side effects run while the write lock is held.
     */
    void setStateSafe(ConnectionState state) {
        ConnectionState old = stateLock.writeFromSupplier(() -> swapState(state));
        if (old != state) {
            callbacks.onStateChanged(old, state);
        }
    }

    /**
     * Any new state other than CONNECTED clears identified and, through scheduleIdentify, clears
     * the busy flag and posts a re-identify poll.
     */
    private ConnectionState swapState(ConnectionState state) {
        ConnectionState old = this.state;
        this.state = state;
        if (state != ConnectionState.CONNECTED) {
            identified = false;
            scheduleIdentify();
        }
        return old;
    }

    /**
     * Legacy chain: presence, then version info, then diagnostics. Each step moves on only after a
     * parsed reply, and a timeout at any step runs the same onTimeout.
     */
    private void identifyLegacy(Runnable onSuccess, Runnable onError, Runnable onTimeout) {
        logger.info("Start identifying in legacy mode");
        commandSender.enqueue(
                commandBuilder.requestPresence(),
                response -> handleLegacyResult(onSuccess, onError, onTimeout, response),
                onTimeout
        );
    }

    /**
     * NOT_PRESENT ends the chain early with a keyless PD, as in the key-status path.
     */
    private void handleLegacyResult(Runnable onSuccess, Runnable onError, Runnable onTimeout, ResponseFrame response) {
        if (response.getResponse() != ResponseCode.NOT_PRESENT) {
            onMarkingOrKeyRead(response, onSuccess, onError, onTimeout);
        } else {
            pdRecord.clearConfig();
            onSuccess.run();
        }
    }

    /**
     * A parsed reply without an identity reports BROKEN_KEY before failing, and an unparsed one
     * fails silently, as in onKeyStatusRead.
     */
    private void onMarkingOrKeyRead(ResponseFrame response, Runnable success, Runnable error, Runnable timeout) {
        RequestPresenceParser parser = RequestPresenceParser.create(response);
        if (parser != null) {
            CliqIdentity identity = parser.parse();
            if (identity != null) {
                pdRecord.setConfig(identity);
                sendMarkingRequest(success, error, timeout);
            } else {
                callbacks.onError(new UsbPdConnectionError(UsbPdConnectionError.ErrorType.BROKEN_KEY));
                error.run();
            }
        } else {
            error.run();
        }
    }

    private void sendMarkingRequest(Runnable onSuccess, Runnable onError, Runnable onTimeout) {
        commandSender.enqueue(
                commandBuilder.requestVersionInfo(),
                response -> handleErrorOrRetry(onError, onSuccess, onTimeout, response),
                onTimeout
        );
    }

    private void handleErrorOrRetry(Runnable onError, Runnable onSuccess, Runnable onTimeout, ResponseFrame response) {
        SettingsParser parser = SettingsParser.create(response);
        if (parser == null) {
            onError.run();
        } else {
            pdRecord.setTransport(parser.getSettings());
            sendWithRetry(onSuccess, onError, onTimeout);
        }
    }

    private void sendWithRetry(Runnable onSuccess, Runnable onError, Runnable onTimeout) {
        commandSender.enqueue(
                commandBuilder.requestDiagnostics(),
                response -> handleLengthResult(onError, onSuccess, response),
                onTimeout
        );
    }

}
