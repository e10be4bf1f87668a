package app.collect;

import app.validation.Preconditions;
import java.io.Serializable;

/**
 * Creates a {@code CharSequence} where elements are separated with a {@code separator}.
 */
public class Joiner implements Serializable, Appendable, CharSequence {

    private final String separator;
    private final StringBuilder builder;

    public Joiner(CharSequence separator) {
        Preconditions.checkNotNull(separator);
        // Copied to a String so later changes to a mutable separator sequence have no effect.
        this.separator = separator.toString();
        builder = new StringBuilder();
    }

    private void appendSeparator() {
        // A separator goes in only after something has been written, so the text never starts with
        // one. Example with ", ": appendText("a") then appendText("b") gives "a, b". An empty
        // first element writes nothing, so the next element also gets no separator.
        if (builder.length() > 0) {
            builder.append(separator);
        }
    }

    /**
     * Joins the character to the end of this sequence with a separator between the current end character and
     * the new character.
     * <p>
     * If no characters have been added to this sequence then regardless of the separator the {@code joinee} becomes
     * last character in this sequence. Otherwise the separator is placed between the current last character in this
     * sequence and the {@code joinee}.
     *
     * @param joinee the character to join to this sequence.
     *
     * @return this joiner for chaining purposes.
     */
    public Joiner appendChar(char joinee) {
        appendSeparator();
        builder.append(joinee);
        return this;
    }

    /**
     * The Appendable methods follow the same joining rule, so each call adds a separate element.
     * With ", ", append('x') twice gives "x, x".
     */
    @Override
    public Appendable append(char c) {
        appendChar(c);
        return this;
    }

    @Override
    public Appendable append(CharSequence csq) {
        appendText(csq);
        return this;
    }

    @Override
    public Appendable append(CharSequence csq, int start, int end) {
        appendRange(csq, start, end);
        return this;
    }

    /**
     * Joins the {@code joinee} to the end of this sequence with a separator between the current end character and the
     * start of the {@code joinee}.
     * <p>
     * If no characters have been added to this sequence then regardless of the separator the {@code joinee} becomes
     * start of this sequence. Otherwise the separator is placed between the current last character in this sequence and
     * the start of the {@code joinee}.
     *
     * @param joinee the character sequence to join to this sequence.
     *
     * @return this joiner for chaining purposes.
     */
    public Joiner appendText(CharSequence joinee) {
        appendSeparator();
        builder.append(joinee);
        return this;
    }

    /**
     * Adds the range of character values starting at {@code start} up to but not including {@code end} from the
     * character sequence {@code src} to this sequence, with a separator between the current end character and the new
     * character sequence. Character indices begin at {@code 0}.
     * <p>
     * If no characters have been added to this sequence then regardless of the separator the character sequence becomes
     * start of this sequence. Otherwise the separator is placed between the current last character in this sequence and
     * the start of this range.
     *
     * @param src   the character sequence.
     * @param start the start index of the character sequence, inclusive.
     * @param end   the end index of the character sequence, exclusive.
     *
     * @return this joiner for chaining purposes.
     *
     * @throws IndexOutOfBoundsException if {@code start} is negative, greater than {@code end}, or if {@code end} is
     *                                   greater than the length of {@code src}.
     */
    public Joiner appendRange(CharSequence src, int start, int end) {
        appendSeparator();
        builder.append(src, start, end);
        return this;
    }

    @Override
    public char charAt(int index) {
        return builder.charAt(index);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || Joiner.class != obj.getClass()) {
            return false;
        }

        Joiner joiner = (Joiner)obj;
        // Both separator and text must match, so joiners with the same text but different
        // separators are unequal.
        return separator.equals(joiner.separator) && builder.toString().equals(joiner.builder.toString());
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal joiners always hash alike.
        return 31 * separator.hashCode() + builder.toString().hashCode();
    }

    @Override
    public int length() {
        return builder.length();
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return builder.subSequence(start, end);
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
