package app.metrics;

/**
 * Provides the metrics aggregate data.
 */
public abstract class AggregateEntry {
    /**
     * The platform information in aggregate
     *
     * @return App platform info
     */
    public abstract String getPlatform();

    /**
     * The device information in aggregate
     *
     * @return App device information
     */
    public abstract String getDevice();

    /**
     * The operation aggregate
     * @return App Operation aggregate
     */
    public abstract String getOperation();

    /**
     * The result of an operation
     * @return App Result aggregate
     */
    public abstract String getResult();

    /**
     * Additional information associated with AggregateEntry, or null
     */
    public abstract String getExtra();

    /**
     * This string is used to concatenate and produce the final Aggregate string
     * Example: Between fields "_" would be delimiter making the Aggregate as "Platform_Device_Operation_Result"
     *
     * @return Aggregate field concatenator
     */
    protected String getAggregateDelimiter() {
        // An empty default makes the fields concatenate directly. For example, "ios", "phone",
        // "read" and "ok" give "iosphonereadok"; with "_" they give "ios_phone_read_ok".
        return "";
    }

    /**
     * The aggregate string
     * @return A string representing an aggregate
     */
    public final String getAggregate() {
        final String delim = getAggregateDelimiter();
        // Extra is appended, with its own delimiter, only when it is non-null.
        if (getExtra() == null) {
            return getPlatform() + delim + getDevice() + delim + getOperation() + delim + getResult();
        }
        return getPlatform() + delim + getDevice() + delim + getOperation()
                + delim + getResult() + delim + getExtra();

    }
}
