package app.key;

/**
 * MKS name fixed at 15 characters, padding included. For example, "ABC" followed by 12 spaces.
 */
public class PaddedMksName extends MksName {
    private PaddedMksName(final String name) {
        super(name);
    }

    public static PaddedMksName ofPadded(final String name) {
        // The length is checked on the raw string. Validation then trims, so the padded content
        // must still hold 1 to 15 valid characters.
        if (name.length() != 15) {
            throw new IllegalArgumentException("The padded MKS name must be exactly 15 characters.");
        }
        final PaddedMksName paddedMksName = new PaddedMksName(name);
        if (!MksNameValidator.isValid(paddedMksName)) {
            throw new IllegalArgumentException(String.format("MKS name '%s' is invalid.", paddedMksName));
        }
        return paddedMksName;
    }

    /**
     * Returns the name of the key, including padding.
     *
     * @return the name of the key, including padding.
     */
    public String getRawName() {
        return super.toString();
    }
}
