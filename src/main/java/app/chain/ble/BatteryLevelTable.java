/*
 * Holds a fixed 17-entry lookup from a small raw battery reading to a Percentage, built once when
 * the class loads; both BatteryLevelParser and ReadStatusParser call getLevel.
 */
package app.chain.ble;

import app.cache.notify.Percentage;

/**
 * Maps a raw battery value to a percentage; values outside the table are clamped.
 */
final class BatteryLevelTable {
    private static final Percentage[] levels = createLevels();

    /**
     * The argument is used only as an array index: 12 gives 80 percent, 20 lies past the last
     * index 16 and gives HUNDRED, and -3 gives the ZERO entry at index 0; every call hands out the
     * same stored instances.
     */
    static Percentage getLevel(final int millivolts) {
        if (millivolts < 0) {
            return levels[0];
        } else if (millivolts >= levels.length) {
            return levels[levels.length - 1];
        }
        return levels[millivolts];
    }

    private static Percentage[] createLevels() {
        final Percentage[] result = new Percentage[17];
        result[0] = Percentage.ZERO;
        result[1] = Percentage.ZERO;
        result[2] = Percentage.ZERO;
        result[3] = Percentage.ZERO;
        result[4] = Percentage.ZERO;
        result[5] = Percentage.ZERO;
        result[6] = Percentage.ZERO;
        result[7] = new Percentage(5);
        result[8] = new Percentage(10);
        result[9] = new Percentage(20);
        result[10] = new Percentage(40);
        result[11] = new Percentage(60);
        result[12] = new Percentage(80);
        result[13] = new Percentage(95);
        result[14] = new Percentage(98);
        result[15] = new Percentage(99);
        result[16] = Percentage.HUNDRED;
        return result;
    }
}
