/*
 * Value holder that implements AggregateEntry with five strings set at construction; extra is
 * optional. The getters feed AggregateEntry.getAggregate, and toString returns that result. The
 * printed form is therefore the fields joined by the base class's delimiter.
 */
package app.metrics;

import java.util.Objects;

/**
 * Simple implementation for any arbitrary Key fields associated with metric data
 */
public class SimpleAggregate extends AggregateEntry {
    private final String platform;
    private final String device;
    private final String operation;
    private final String result;
    private final String extra;

    /**
     * This four-argument form leaves extra null, so getAggregate leaves out the trailing field.
     * With the default empty delimiter, ("ios", "phone", "open", "ok") yields "iosphoneopenok".
     */
    public SimpleAggregate(final String platform, final String device,
                         final String operation, final String result) {
        this.platform = platform;
        this.device = device;
        this.operation = operation;
        this.result = result;
        this.extra = null;
    }

    public SimpleAggregate(final String platform, final String device,
                              final String operation, final String result, final String extra) {
        this.platform = platform;
        this.device = device;
        this.operation = operation;
        this.result = result;
        this.extra = extra;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || SimpleAggregate.class != other.getClass()) {
            return false;
        }
        final SimpleAggregate that = (SimpleAggregate) other;
        // platform, device, operation and result must be non-null for equals; only extra is
        // compared null-tolerantly.
        return platform.equals(that.platform) && device.equals(that.device) &&
                operation.equals(that.operation) && result.equals(that.result)
                && Objects.equals(extra, that.extra);
    }

    @Override
    public String getDevice() {
        return this.device;
    }

    @Override
    public String getExtra() {
        return extra;
    }

    @Override
    public String getOperation() {
        return this.operation;
    }

    @Override
    public String getPlatform() {
        return this.platform;
    }

    @Override
    public String getResult() {
        return this.result;
    }

    @Override
    public int hashCode() {
        return Objects.hash(platform, device, operation, result, extra);
    }

    @Override
    public String toString() {
        return getAggregate();
    }
}
