/*
 * Decodes the payload of an executed read-status response into dates, flags, identity, profile
 * version and battery level, reading each value from a fixed offset through ResponseFrame.
 * createIfExecuted returns null unless the response code is EXECUTED. On construction the device
 * clock is compared once with the supplied SystemClock and the difference is kept as timeOffset,
 * which getStatus passes to KeyStatus.create together with the dates and flags.
 */
package app.chain.ble;

import app.cache.notify.Percentage;
import app.cache.notify.Version;
import app.chain.SystemClock;
import app.key.CliqIdentity;
import app.key.FunctionCode;
import app.key.KeyStatus;
import app.key.PaddedMksName;
import app.platform.log.Logger;
import java.util.Calendar;
import java.util.Date;

/**
 * Parses the response of the read-status command.
 */
public final class ReadStatusParser {
    private final Logger logger = new Logger(this, "ReadStatusParser");
    private final ResponseFrame reader;
    private final long timeOffset;

    private int getStatusByte() {
        return reader.readUnsigned(20);
    }

    private int validSecond(final int second) {
        return second < 0 || second >= 60 ?0: second;
    }

    private ReadStatusParser(final SystemClock clock, final ResponseFrame reader) {
        this.reader = reader;
        // reader must be assigned first, because computeOffset calls isActive and getDate, which
        // read from it; the offset is fixed at construction and does not follow later clock
        // changes.
        this.timeOffset = computeOffset(clock.now());
    }

    private long computeOffset(final long now) {
        // When active, subtracts clock.now() from the device date's epoch milliseconds, so a
        // device ahead of the host gives a positive value; an inactive device gives 0.
        return isActive() ?
                getDate().getTime() - now
                : 0;
    }

    /**
     * Calendar is lenient by default, so day 1 is 1 January 2000 and larger values roll over: day
     * 32 with 90 minutes gives 1 February 2000, 01:30:00 UTC.
     */
    private static Date buildDate(final int dayOfYear, final int minutes, final int second) {
        final Calendar cal = Calendar.getInstance(DateParser.utcZone);

        cal.set(Calendar.YEAR, 2000);
        cal.set(Calendar.MONTH, 0);
        cal.set(Calendar.DATE, dayOfYear);

        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, minutes);
        cal.set(Calendar.SECOND, second);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTime();
    }

    private FunctionCode getDeviceKey() {
        return FunctionCode.fromCode(reader.byteAt(36));
    }

    private int getSequence() {
        return reader.readInt(37, 2);
    }

    public static ReadStatusParser createIfExecuted(final SystemClock clock, final ResponseFrame reader) {
        if (reader.getResponse() == ResponseCode.EXECUTED) {
            return new ReadStatusParser(clock, reader);
        } else {
            return null;
        }
    }

    private Date getDate() {
        final int dayNumber = reader.readInt(0, 2);
        // The mask keeps the low 12 bits, 0 to 4095 minutes, so bit 15 of the same two bytes,
        // which isActive tests, stays out of the time.
        final int minutesSinceMidnight = reader.readInt(2, 2) & 0b0000111111111111;
        final int second = reader.readUnsigned(4);

        // validSecond turns any value outside 0 to 59 into 0; getEndDate passes its second
        // unchecked, leaving the lenient calendar to roll it forward.
        return buildDate(dayNumber, minutesSinceMidnight, validSecond(second));
    }

    private PaddedMksName getVersion() {
        return PaddedMksName.ofPadded(reader.readString(21, 15));
    }

    private int getRecordCount() {
        return reader.readInt(39, 2);
    }

    public Percentage getBatteryLevel() {
        return BatteryLevelTable.getLevel(reader.readUnsigned(46));
    }

    public CliqIdentity getIdentity() {
        try {
            return new CliqIdentity(
                    getStatusByte(),
                    this.getVersion(),
                    this.getDeviceKey(),
                    this.getSequence(),
                    this.getRecordCount()
            );
        } catch (final IllegalArgumentException e) {
            // Any IllegalArgumentException raised while decoding or building the identity is
            // logged and turned into null, so callers must handle a missing identity.
            logger.error("Unable to read CLIQ identity.", e);
            return null;
        }
    }

    public Version getProfile() {
        // Byte 42 is passed first and byte 41 second, the reverse of their order in the payload.
        return new Version(
                reader.readUnsigned(42),
                reader.readUnsigned(41),
                reader.readInt(43, 2)
        );
    }

    public Date getStartDate() {
        final int dayNumber = reader.readInt(5, 2);
        final int minutesSinceMidnight = reader.readInt(7,2) & 0b0000111111111111;
        return buildDate(dayNumber, minutesSinceMidnight, 0);
    }

    public Date getEndDate() {
        final int dayNumber = reader.readInt(13, 2);
        final int minutesSinceMidnight = reader.readInt(15, 2) & 0b0000111111111111;
        final int second = reader.readUnsigned(17);
        return buildDate(dayNumber, minutesSinceMidnight, second);
    }

    public Date getUpdateDate() {
        final int dayNumber = reader.readInt(9, 2);
        final int minutesSinceMidnight = reader.readInt(11,2) & 0b0000111111111111;
        return buildDate(dayNumber, minutesSinceMidnight, 0);
    }

    public KeyStatus getStatus() {
        return KeyStatus.create(
                this.isActive(),
                this.getTimeOffset(),
                this.isFlagFour(),
                this.getStartDate(),
                this.getUpdateDate(),
                this.isFlagOne(),
                this.isFlagTwo(),
                this.isFlagEight(),
                this.getLevel(),
                this.getEndDate()
        );
    }

    public long getTimeOffset() {
        return timeOffset;
    }

    public int getLevel() {
        return reader.readUnsigned(18);
    }

    public boolean isFlagOne() {
        return reader.hasBits(19, 0b00000001);
    }

    public boolean isFlagTwo() {
        return reader.hasBits(19, 0b00000010);
    }

    public boolean isFlagFour() {
        return reader.hasBits(19, 0b00000100);
    }

    public boolean isFlagEight() {
        return reader.hasBits(19, 0b00001000);
    }

    public boolean isActive() {
        // Active means bit 15 of the two-byte minutes field at offset 2 is clear.
        return (reader.readInt(2, 2) & (0b1 << 15)) == 0;
    }
}
