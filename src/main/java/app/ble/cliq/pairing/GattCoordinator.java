/*
 * Connects one Bluetooth LE peripheral, walks it through a fixed identification chain, and acts as
 * the byte transport for a CommunicationQueue. GATT events arrive through the GattListener methods
 * and drive the setup in order: delayed service discovery, an MTU request, enabling notifications,
 * reading the firmware revision, then a series of queued commands whose responses fill a
 * PairedPeripheralBuilder. Queue traffic (write acknowledgements, read results, notifications) is
 * posted to the Handler before the queue sees it. Connection state, the busy flag and the
 * identified peripheral are shared fields accessed through stateLock, and listener callbacks are
 * issued after that lock work returns. Failures anywhere in the chain end in forceDisconnect.
 */
package app.ble.cliq.pairing;

import static app.ble.cliq.peripheral.ConnectionState.CONNECTED;
import static app.ble.cliq.peripheral.ConnectionState.CONNECTING;
import static app.ble.cliq.peripheral.ConnectionState.DISCONNECTED;
import static app.ble.cliq.peripheral.ConnectionState.DISCONNECTING;
import static app.ble.cliq.peripheral.ConnectionState.IDENTIFYING;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import app.cache.notify.ByteString;
import app.cache.notify.MacAddress;
import app.cache.notify.Version;
import app.function.Consumer;
import app.platform.log.Logger;
import ble.queue.CommunicationQueue;
import ble.queue.Transport;
import ble.cliq.gatt.CharacteristicHandle;
import ble.cliq.gatt.DescriptorHandle;
import ble.cliq.gatt.GattCallback;
import ble.cliq.gatt.GattHandler;
import ble.cliq.gatt.GattHandles;
import ble.cliq.gatt.ServiceHandle;
import app.ble.cliq.peripheral.ConnectionState;
import app.chain.ble.BatteryLevelParser;
import app.chain.ble.BleCommand;
import app.chain.ble.BleResponse;
import app.chain.ble.CommandFactory;
import app.chain.ble.ExecutedResponse;
import app.chain.ble.NotificationFactory;
import app.chain.ble.RequestPresenceParser;
import app.chain.ble.ResponseCode;
import app.chain.ble.ResponseFrame;
import app.chain.ble.SettingsParser;
import d.a.a.a.c.util.ReadWriteLockHelper;
import app.key.CliqIdentity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

/**
 * Implements Transport so the queue's outgoing writes and reads go to the sync and async
 * characteristics, and GattListener so it receives the device's GATT events.
 */
class GattCoordinator implements Transport, GattCallback.GattListener {
  private final Logger log = new Logger(this, "GattCoordinator");

  private final GattHandler bleDevice;
  private final Handler handler;
  /**
   * Supplies the MAC address used in state log lines and receives RSSI updates.
   */
  private final ConnectionData callback;
  private final PeripheralCallback stateListener;

  /**
   * Moves CONNECTING → IDENTIFYING → CONNECTED during setup, and to DISCONNECTING or DISCONNECTED
   * on teardown; accessed through stateLock.
   */
  private ConnectionState connectionState = DISCONNECTED;

  private final ReadWriteLockHelper stateLock = new ReadWriteLockHelper();

  /**
   * Its default write and read callbacks are the two no-op methods below, so responses take effect
   * only through the per-request consumers passed to enqueue calls.
   */
  private final CommunicationQueue gatt;
  private final PairedPeripheralBuilder store = new PairedPeripheralBuilder();
  private final CommandFactory queue = new CommandFactory();
  private final NotificationFactory cache = new NotificationFactory();

  /**
   * Test-and-set claim taken by tryMarkBusyFlag; any state change away from CONNECTED clears it.
   */
  private boolean busy;
  /**
   * Null until applyIdentity stores the built peripheral.
   */
  private PairedPeripheral pdDevice;

  GattCoordinator(Handler handler,
                  BluetoothDevice bluetoothDevice,
                  ConnectionData callback,
                  PeripheralCallback stateListener) {
    this.bleDevice = new GattHandler(bluetoothDevice);
    this.handler = handler;
    this.callback = callback;
    this.stateListener = stateListener;
    this.gatt = new CommunicationQueue(
        handler, this, GattCoordinator::ignoreWriteResponse, GattCoordinator::ignoreReadResponse);
    // The builder gets the MAC address up front; later steps add name, identity, versions and
    // security info before build().
    this.store.setMacAddress(new MacAddress(bluetoothDevice.getAddress()));
  }

  /**
   * Closes the handle and cancels pending requests before reporting DISCONNECTED, so no queued
   * response or timeout runs against a closed connection.
   */
  private void onDisconnected() {
    bleDevice.close();
    gatt.cancelAll();
    transitionTo(DISCONNECTED);
  }

  private void onPdIdentified(PairedPeripheral device) {
    applyIdentity(device);
  }

  /**
   * A marking that fails to parse as executed only resets the name; the legacy identify step runs
   * in both branches, so this failure is not fatal.
   */
  private void onMarkingRead(ResponseFrame frame) {
    ExecutedResponse markingFrame = ExecutedResponse.fromIfExecuted(frame);
    if (markingFrame == null) {
      log.warn("Could not read marking.");
      store.resetName();
    } else {
      String name = markingFrame.getText();
      store.setDeviceName(name);
      log.info(String.format("Marking read: %s", name));
    }
    startLegacyIdentify();
  }

  private static void ignoreWriteResponse(BleCommand notification) {
    // Intentionally ignored.
  }

  private static void ignoreReadResponse(BleResponse frame) {
    // Intentionally ignored.
  }

  private void onChangedValue(ByteString value) {
    gatt.onNotification(value);
  }

  /**
   * Last exchange of the identify chain: the diagnostics frame must parse as a battery level,
   * stored as the builder's security info before then runs; an unparsable frame takes onFail.
   */
  private void onLedReadResult(Runnable onFail, Runnable then, ResponseFrame frame) {
    BatteryLevelParser parser = BatteryLevelParser.create(frame);
    if (parser == null) {
      onFail.run();
    } else {
      store.setSecurityInfo(parser.getBatteryLevel());
      then.run();
    }
  }

  /**
   * Only ResponseCode.EXECUTED counts as success; every other code takes onFail.
   */
  private static void runOnStatus(Runnable then, Runnable onFail, BleResponse frame) {
    if (frame.getResponseCode() == ResponseCode.EXECUTED) {
      then.run();
    } else {
      onFail.run();
    }
  }

  /**
   * Sends the slow-blink command; its success starts identification.
   */
  private void runDeviceCommand(Runnable then, Runnable onFail, Runnable onTimeout) {
    gatt.enqueueCharacteristicRequest(
        cache.firstLedBlinkSlow(),
        wrapCallback(then, onFail),
        onTimeout);
  }

  /**
   * Three outcomes: no parser runs onFail; a parser without an identity reports BROKEN_KEY and
   * then runs onFail; a parsed identity is stored and the chain continues with the version-info
   * request.
   */
  private void onIdentifyResult(
      Runnable then,
      Runnable onFail,
      Runnable onTimeout,
      ResponseFrame frame) {
    RequestPresenceParser parser = RequestPresenceParser.create(frame);
    if (parser != null) {
      CliqIdentity identity = parser.parse();
      if (identity != null) {
        store.setIdentity(identity);
        identifyWithCallbacks(then, onFail, onTimeout);
        return;
      }
      stateListener.onError(new ConnectionError(ConnectionError.ConnectionErrorType.BROKEN_KEY));
    }
    onFail.run();
  }

  /**
   * Runs directly on the GATT callback rather than through the Handler; the blink command it
   * triggers is posted.
   */
  private void onFirmwareVersionRead(String value) {
    log.info(String.format("BLE FW version read: %s", value));
    store.setFirmwareVersion(Version.parse(value));
    postDeviceCommand(this::startIdentify, this::onLedBlinkFailed, this::onLedBlinkTimeout);
  }

  /**
   * The swap happens through the write-lock helper, and the listener is told only when the state
   * really changed, e.g. IDENTIFYING → IDENTIFYING is silent.
   */
  private void transitionTo(ConnectionState state) {
    ConnectionState oldState = stateLock.writeValue(() -> swapState(state));
    if (oldState != state) {
      log.notice(String.format("%s has changed state from %s to %s", callback.getMacAddress(), oldState, state));
      stateListener.onStateChanged(oldState, state);
    }
  }

  private void onReadValue(ByteString data) {
    gatt.onReadResult(data);
  }

  /**
   * Sends the LED-on command that confirms a completed identification.
   */
  private void runLedCommand(
      Runnable then,
      Runnable onFail,
      Runnable onTimeout) {
    gatt.enqueueCharacteristicRequest(
        cache.firstLedOn(),
        wrapCallback(then, onFail),
        onTimeout);
  }

  /**
   * The version-info frame must parse as settings, stored as the hardware version, before the
   * diagnostics request is queued.
   */
  private void onLedOnResult(Runnable then, Runnable onFail, Runnable onTimeout, ResponseFrame frame) {
    SettingsParser parser = SettingsParser.create(frame);
    if (parser == null) {
      onFail.run();
    } else {
      store.setHardwareVersion(parser.getSettings());
      identify(then, onFail, onTimeout);
    }
  }

  /**
   * Only a CONNECTED link whose disconnect call is accepted moves to DISCONNECTING; otherwise the
   * state is untouched.
   */
  private boolean tryStartDisconnect() {
    if (connectionState == CONNECTED && bleDevice.disconnect()) {
      connectionState = DISCONNECTING;
      return true;
    }
    return false;
  }

  /**
   * Returns the previous state so transitionTo can decide whether to notify.
   */
  private ConnectionState swapState(ConnectionState newState) {
    ConnectionState oldState = connectionState;
    connectionState = newState;
    if (newState != CONNECTED) {
      clearBusyFlag();
    }
    return oldState;
  }

  private Consumer<BleResponse> wrapCallback(Runnable then, Runnable onFailed) {
    return frame -> runOnStatus(then, onFailed, frame);
  }

  /**
   * Refuses any attempt not starting from DISCONNECTED; if the GATT connect call fails, the state
   * stays DISCONNECTED.
   */
  private boolean connectInternal(Context context) {
    ConnectionState state = connectionState;
    if (state != DISCONNECTED) {
      log.warn(String.format(
          "Connection state is %s. Failing connection attempt...",
          state));
      return false;
    }
    if (!bleDevice.connect(context, new GattCallback(this))){
      return false;
    }
    connectionState = CONNECTING;
    return true;
  }

  /**
   * Finishes identification: in IDENTIFYING, stores the peripheral and reports IDENTIFYING →
   * CONNECTED. Otherwise a different peripheral is stored and onReady is called instead.
   */
  void applyIdentity(PairedPeripheral device) {
    stateLock.lockWrite();
    boolean markNotify = false;
    ConnectionState oldState = null;
    try {
      if (connectionState == IDENTIFYING) {
        pdDevice = device;
        connectionState = CONNECTED;
        markNotify = true;
        oldState = IDENTIFYING;
      } else if (!device.equals(pdDevice)) {
        pdDevice = device;
      } else {
        // Same peripheral outside IDENTIFYING: nothing changes and no listener call is made; the
        // finally block still releases the lock.
        return;
      }
    } finally {
      stateLock.unlockWrite();
    }
    if (markNotify) {
      log.notice(String.format("%s is now identified.", callback.getMacAddress()));
      stateListener.onStateChanged(oldState, CONNECTED);
    } else {
      log.notice(String.format("%s is already identified.", callback.getMacAddress()));
      stateListener.onReady();
    }
  }

  /**
   * The listener hears DISCONNECTED → CONNECTING only when connectInternal accepted the attempt.
   */
  boolean connect(Context context) {
    boolean connecting = stateLock.checkWithWriteLock(() -> connectInternal(context));
    if (connecting) {
      log.notice(String.format("%s is now connecting", callback.getMacAddress()));
      stateListener.onStateChanged(DISCONNECTED, CONNECTING);
    }
    return connecting;
  }

  /**
   * Reports CONNECTED → DISCONNECTING because tryStartDisconnect succeeds only from CONNECTED.
   */
  boolean requestDisconnect() {
    boolean disconnecting = stateLock.checkWithWriteLock(this::tryStartDisconnect);
    if (disconnecting) {
      log.notice(String.format("%s is now disconnecting", callback.getMacAddress()));
      stateListener.onStateChanged(CONNECTED, DISCONNECTING);
    }
    return disconnecting;
  }

  @Override
  public boolean write(ByteString value) {
    log.info("Write: " + value.toHexString());
    return bleDevice.writeCharacteristic(GattHandles.cliqSyncHandle, value);
  }

  @Override
  public void onCharacteristicNotified(CharacteristicHandle characteristic, ByteString value) {
    if (GattHandles.cliqNotifyHandle.equals(characteristic)) {
      log.debug("Changed correctly.");
      handler.post(() -> onChangedValue(value));
    }
  }

  @Override
  public void onCharacteristicRead(CharacteristicHandle characteristic, ByteString value) {
    log.info("Read: " + value.toHexString());
    if (GattHandles.cliqAsyncHandle.equals(characteristic)) {
      handler.post(() -> onReadValue(value));
    } else if (GattHandles.firmwareRevisionHandle.equals(characteristic)) {
      // Handled inline; the firmware read is issued by readFirmwareVersion, not through the queue.
      onFirmwareVersionRead(readAsciiString(value));
    }
  }

  @Override
  public void onCharacteristicWritten(CharacteristicHandle handle) {
    if (GattHandles.cliqSyncHandle.equals(handle)) {
      // Only sync-characteristic writes complete a queue write.
      handler.post(gatt::onWriteResult);
    }
  }

  @Override
  public void onDescriptorWritten(DescriptorHandle descriptor) {
    // Enabling notifications is the step that unlocks the firmware read, continuing the setup
    // chain.
    if (GattHandles.cliqNotifyConfigHandle.equals(descriptor)) {
      log.info("Notifications enabled.");
      readFirmwareVersion();
    }
  }

  @Override
  public void onInvalidHandle() {
    forceDisconnect();
  }

  @Override
  public boolean requestRead() {
    return bleDevice.readCharacteristic(GattHandles.cliqAsyncHandle);
  }

  @Override
  public void onRssiRead(int errorCode) {
    callback.updateRssi(errorCode);
  }

  @Override
  public void onGattError() {
    onDisconnected();
  }

  @Override
  public void onEncryptionRequired() {
    log.warn("Insufficient encryption. Device not ready?");
    // Retry enabling the notifications after a short delay.
    handler.postDelayed(this::enableClipNotifications, 200);
  }

  @Override
  public void onConnectionStateChanged(int status) {
    if (status == BluetoothProfile.STATE_CONNECTED) {
      log.info("GATT Connection Success");
      scheduleServiceDiscovery();
    } else if (status == BluetoothProfile.STATE_DISCONNECTED) {
      onDisconnected();
      log.info("GATT Connection Disconnected");
    } else if (status == BluetoothProfile.STATE_CONNECTING) {
      transitionTo(CONNECTING);
    } else if (status == BluetoothProfile.STATE_DISCONNECTING) {
      // Pending requests are cancelled as soon as the link starts dropping, before the
      // DISCONNECTING report.
      gatt.cancelAll();
      transitionTo(DISCONNECTING);
    }
  }

  @Override
  public void onServicesFound(List<ServiceHandle> services) {
    // A service list without the lock service is treated as a GATT error, which closes the handle
    // and reports DISCONNECTED.
    if (services.contains(GattHandles.cliqServiceHandle)) {
      requestMtu();
    } else {
      log.warn("GATT services cache invalid!");
      onGattError();
    }
  }

  @Override
  public void onMtuChanged(int mtu) {
    log.info(String.format(Locale.ROOT, "MTU changed to %d.", mtu));
    enableClipNotifications();
  }

  boolean hasDevice() {
    return stateLock.checkWithReadLock(this::hasIdentifiedDevice);
  }

  private boolean hasIdentifiedDevice() {
    return pdDevice != null;
  }

  PairedPeripheral getPdDevice() {
    return stateLock.readFromSupplier(this::getIdentifiedDevice);
  }

  private PairedPeripheral getIdentifiedDevice() {
    return pdDevice;
  }

  ConnectionState getState() {
    return stateLock.readValue(this::getConnectionState);
  }

  private ConnectionState getConnectionState() {
    return connectionState;
  }

  /**
   * Runs under the write lock; clearBusy's false return only fits the boolean helper.
   */
  void clearBusyFlag() {
    stateLock.checkWithWriteLock(this::clearBusy);
  }

  private boolean clearBusy() {
    busy = false;
    return false;
  }

  /**
   * Returns true only for the caller that moved busy from false to true.
   */
  boolean tryMarkBusyFlag() {
    return stateLock.checkWithWriteLock(this::tryMarkBusy);
  }

  void resetToDisconnected() {
    transitionTo(DISCONNECTED);
  }

  boolean isBusy() {
    return stateLock.checkWithReadLock(this::isBusyFlag);
  }

  private boolean isBusyFlag() {
    return busy;
  }

  private boolean tryMarkBusy() {
    if (busy) {
      return false;
    }
    busy = true;
    return true;
  }

  /**
   * Leaves DISCONNECTED unchanged; any other state becomes DISCONNECTING and the old state is
   * returned.
   */
  private ConnectionState beginDisconnect() {
    ConnectionState oldState = connectionState;
    if (oldState == DISCONNECTED) {
      return DISCONNECTED;
    }
    connectionState = DISCONNECTING;
    return oldState;
  }

  /**
   * Cancels the queue and calls disconnect whatever the state; the listener hears of it only when
   * the old state was neither DISCONNECTED nor DISCONNECTING, so repeated calls do not repeat the
   * notification.
   */
  private void forceDisconnect() {
    log.warn("forceDisconnect()");
    ConnectionState oldState = stateLock.writeValue(this::beginDisconnect);
    gatt.cancelAll();
    bleDevice.disconnect();
    if ((oldState != DISCONNECTED) && (oldState != DISCONNECTING)) {
      log.notice(String.format("%s is force disconnecting", callback.getMacAddress()));
      stateListener.onStateChanged(oldState, DISCONNECTING);
    }
  }

  private void scheduleServiceDiscovery() {
    // Discovery starts 1000 ms after the link comes up, posted to the Handler.
    handler.postDelayed(this::discoverServices, 1000);
  }

  private void requestMtu() {
    // If the MTU request of 100 is rejected, setup continues straight to enabling notifications,
    // since no onMtuChanged will arrive.
    if (!bleDevice.requestMtu(100)) {
      log.warn("Request to set MTU size failed.");
      enableClipNotifications();
    }
  }

  /**
   * String.trim strips leading and trailing characters up to U+0020, so " 2.1.0 " becomes "2.1.0"
   * before Version.parse.
   */
  private static String readAsciiString(ByteString bytes) {
    return new String(bytes.toByteArray(), StandardCharsets.US_ASCII).trim();
  }

  private void discoverServices() {
    log.info("Discovering services...");
    if (!bleDevice.discoverServices()) {
      log.error("Service discovery failed.");
      forceDisconnect();
    }
  }

  private void startLegacyIdentify() {
    identifyLegacy(this::onIdentified, this::onIdentifyFailed, this::onIdentifyTimeout);
  }

  /**
   * Sends the presence request; its response decides whether a key identity exists.
   */
  private void identifyLegacy(Runnable then, Runnable onFail, Runnable onTimeout) {
    log.info("Start identifying in legacy mode");
    gatt.enqueueDescriptorRequest(
        queue.requestPresence(),
        frame -> onIdentifyResult(then, onFail, onTimeout, frame),
        onTimeout);
  }

  private void readFirmwareVersion() {
    if (!bleDevice.readCharacteristic(GattHandles.firmwareRevisionHandle)) {
      log.error("Could not read BLE firmware version");
      forceDisconnect();
    }
  }

  /**
   * Reading the marking is the first queued step after entering IDENTIFYING.
   */
  private void readIdentity() {
    gatt.enqueueDescriptorRequest(
        queue.readMarking(),
        this::onMarkingRead,
        this::onIdentifyTimeoutSilent);
  }

  /**
   * Builds the peripheral before the LED-on command, so applyIdentity receives the fields gathered
   * so far.
   */
  private void onIdentified() {
    PairedPeripheral peripheral = store.build();
    log.info("PD identified: " + peripheral);
    postCommand(
        () -> onPdIdentified(peripheral),
        this::onLedOnFailed,
        this::onLedOnTimeout);
  }

  private void postCommand(
      Runnable then,
      Runnable onFail,
      Runnable onTimeout) {
    // Posted so the request is queued from the Handler's thread like other queue traffic.
    handler.post(() -> runLedCommand(then, onFail, onTimeout));
  }

  private void postDeviceCommand(
      Runnable then,
      Runnable onFail,
      Runnable onTimeout) {
    handler.post(() -> runDeviceCommand(then, onFail, onTimeout));
  }

  private void enableClipNotifications() {
    log.info("Enabling CLIQ notifications...");
    // Missing service means discovery is scheduled again; a rejected enable aborts the connection.
    if (bleDevice.hasService(GattHandles.cliqServiceHandle)) {
      boolean result = bleDevice.enableNotification(GattHandles.cliqNotifyHandle);
      if (!result) {
        forceDisconnect();
      }
    } else {
      log.warn("BLE PD service is null!");
      scheduleServiceDiscovery();
    }
  }

  private void startIdentify() {
    log.info("Start identifying...");
    // Enters IDENTIFYING before queuing the marking read, so applyIdentity can later move it to
    // CONNECTED.
    transitionTo(IDENTIFYING);
    handler.post(this::readIdentity);
  }

  private void identify(Runnable then, Runnable onFail, Runnable onTimeout) {
    gatt.enqueueDescriptorRequest(
        queue.requestDiagnostics(),
        frame -> onLedReadResult(onFail, then, frame),
        onTimeout);
  }

  private void identifyWithCallbacks(Runnable then, Runnable onFail, Runnable onTimeout) {
    gatt.enqueueDescriptorRequest(
        queue.requestVersionInfo(),
        frame -> onLedOnResult(then, onFail, onTimeout, frame),
        onTimeout);
  }

  /**
   * Plain failures only disconnect; the timeout handlers below also report BLE_TIMEOUT to the
   * listener first.
   */
  private void onIdentifyFailed() {
    log.error("Identification failed.");
    forceDisconnect();
  }

  private void onIdentifyTimeout() {
    log.warn("Identification timed out.");
    stateListener.onError(new ConnectionError(ConnectionError.ConnectionErrorType.BLE_TIMEOUT));
    forceDisconnect();
  }

  private void onIdentifyTimeoutSilent() {
    log.error("Identification timed out.");
    stateListener.onError(new ConnectionError(ConnectionError.ConnectionErrorType.BLE_TIMEOUT));
    forceDisconnect();
  }

  private void onLedOnTimeout() {
    log.warn("PD connection LED on timed out.");
    stateListener.onError(new ConnectionError(ConnectionError.ConnectionErrorType.BLE_TIMEOUT));
    forceDisconnect();
  }

  private void onLedOnFailed() {
    log.error("PD connection LED on failed.");
    forceDisconnect();
  }

  private void onLedBlinkTimeout() {
    log.error("PD connection LED blinking timed out.");
    stateListener.onError(new ConnectionError(ConnectionError.ConnectionErrorType.BLE_TIMEOUT));
    forceDisconnect();
  }

  private void onLedBlinkFailed() {
    log.error("PD connection LED blinking failed.");
    forceDisconnect();
  }

  /**
   * Exposes the command factory, queue and notification factory so callers can issue further
   * commands on this connection.
   */
  CommandFactory getQueue() {
    return queue;
  }

  CommunicationQueue getGatt() {
    return gatt;
  }

  NotificationFactory getCache() {
    return cache;
  }
}
