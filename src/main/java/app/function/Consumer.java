package app.function;

/**
 * Represents an operation that accepts a single input argument and returns no
 * result.
 *
 * @param <T> The type of the input to the operation
 */
@Deprecated
@FunctionalInterface
public interface Consumer<T> {
    /**
     * Performs this operation on the given argument.
     *
     * @param t the input argument
     */
    void accept(T t);
}
