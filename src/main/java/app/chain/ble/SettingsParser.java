/*
 * Builds a Version from an executed settings response; create returns null for any other response
 * code.
 */
package app.chain.ble;

import app.cache.notify.Version;

/**
 * Reads the Settings profile version.
 */
public final class SettingsParser {
    private final ResponseFrame reader;

    private SettingsParser(final ResponseFrame reader) {
        this.reader = reader;
    }

    public static SettingsParser create(final ResponseFrame frame) {
        if (frame.getResponse() == ResponseCode.EXECUTED) {
            return new SettingsParser(frame);
        } else {
            return null;
        }
    }

    public Version getSettings() {
        // Byte 5 is passed before byte 4, the same swapped order ReadStatusParser uses for its
        // profile bytes 42 and 41.
        return new Version(
                reader.readUnsigned(5),
                reader.readUnsigned(4),
                reader.readInt(6,2)
                );
    }

}
