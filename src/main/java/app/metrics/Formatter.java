package app.metrics;

/**
 * Format the metrics.
 */
public interface Formatter {
    /**
     * Accepts the current report and formats it to an aggregate.
     *
     * @param report The application report
     * @return An aggregate entry representing the report
     */
    AggregateEntry format(Object report);
}
