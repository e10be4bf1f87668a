/*
 * Turns an executed response frame into a battery percentage by reading one byte and mapping it
 * through BatteryLevelTable; create returns null for any other response code, so callers must
 * check before reading.
 */
package app.chain.ble;

import app.cache.notify.Percentage;

/**
 * Reads the battery level from a response.
 */
public final class BatteryLevelParser {
    private final ResponseFrame reader;

    private BatteryLevelParser(final ResponseFrame reader) {
        this.reader = reader;
    }

    public static BatteryLevelParser create(final ResponseFrame frame) {
        if (frame.getResponse() == ResponseCode.EXECUTED) {
            return new BatteryLevelParser(frame);
        } else {
            return null;
        }
    }

    public Percentage getBatteryLevel() {
        return BatteryLevelTable.getLevel(reader.readUnsigned(14));
    }
}
