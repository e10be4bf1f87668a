/*
 * Each call creates a new command object that drives the buzzer or an LED, or sends an empty
 * action. The first, second and third LED methods map to the network-connection yellow, download
 * yellow and error red commands. The methods differ only in which command class they use and which
 * state or pattern they pass.
 */
package app.chain.ble;

import app.cache.notify.ByteString;

public class NotificationFactory {
    public BleCommand reminderFinishedWithError() {
        return new BuzzerCommand(BuzzerCommand.BuzzerPattern.KEY_REMINDER_FINISHED_WITH_ERROR);
    }
    public BleCommand reminderOff() {return new BuzzerCommand(BuzzerCommand.BuzzerPattern.KEY_REMINDER_OFF);}
    public BleCommand reminderFinishedOk() { return new BuzzerCommand(BuzzerCommand.BuzzerPattern.KEY_REMINDER_FINISHED_OK); }
    /**
     * An EMPTY action with no data, built directly as a BleCommand.
     */
    public BleCommand emptyCommand() {return new BleCommand(BleCommand.createFrame(ActionType.EMPTY, ByteString.EMPTY));}
    public BleCommand firstLedBlinkSlow() { return new NetworkYellowLedCommand(LedCommand.LedState.BLINK_SLOW);}
    public BleCommand firstLedOn() { return new NetworkYellowLedCommand(LedCommand.LedState.ON);}
    public BleCommand secondLedBlinkSlow() { return new DownloadYellowLedCommand(LedCommand.LedState.BLINK_SLOW);}
    public BleCommand secondLedOff() { return new DownloadYellowLedCommand(LedCommand.LedState.OFF);}
    public BleCommand secondLedOn() { return new DownloadYellowLedCommand(LedCommand.LedState.ON);}
    public BleCommand thirdLedOff() { return new ErrorRedLedCommand(LedCommand.LedState.OFF);}
    public BleCommand thirdLedOn() { return new ErrorRedLedCommand(LedCommand.LedState.ON);}
}
