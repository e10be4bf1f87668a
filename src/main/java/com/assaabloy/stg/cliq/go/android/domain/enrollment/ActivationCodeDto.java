/*
 * Parses and validates an activation code of three colon-separated parts: an integer AA code, an
 * MKS name, and a user ID made only of ASCII letters and digits. The parts are kept as an MksId
 * plus the user ID, and toString joins them again with colons. Malformed input fails in either
 * constructor with IllegalArgumentException.
 */
package com.assaabloy.stg.cliq.go.android.domain.enrollment;

import app.key.MksId;
import app.key.MksName;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * An activation code in the format '&lt;integer&gt;:&lt;string&gt;:&lt;string&gt;'.
 *
 * The integer is the AA code, the first string the MKS name and the second string the user ID.<br>
 * The user ID is restricted to { A-Za-z0-9 }.
 */
public class ActivationCodeDto implements Serializable {

    private static final long serialVersionUID = -1130607134933894743L;
    /**
     * Each thread compiles and keeps its own Pattern on its first get.
     */
    private static final ThreadLocal<Pattern> USER_ID_PATTERN;
    private static final String USER_ID_PATTERN_EXPRESSION = "[A-Za-z0-9]+";

    static {
        USER_ID_PATTERN = new ThreadLocal<Pattern>() {
            @Override
            protected Pattern initialValue() {
                return Pattern.compile(USER_ID_PATTERN_EXPRESSION);
            }
        };
    }

    private final MksId mksId;
    private final String userId;

    ActivationCodeDto(final int aaCode, final MksName mksName, final String userId) {
        mksId = new MksId(aaCode, mksName);
        this.userId = userId;

        validateUserId();
    }

    public ActivationCodeDto(final String activationCode) {

        // The limit of -1 keeps trailing empty tokens. So "12:name:" yields three tokens with an
        // empty user ID, which validateUserId then rejects, while "12:name" yields two tokens and
        // fails here. trim removes only surrounding whitespace.
        final String[] tokens = activationCode.trim().split(":", -1);

        if (tokens.length != 3) {
            throw new IllegalArgumentException("The Activation Code is of invalid format.");
        }

        final int aaCode;
        try {
            // A leading sign is accepted, so "-5:name:abc" parses to -5. A value outside int
            // range, such as 99999999999, fails.
            aaCode = Integer.parseInt(tokens[0]);
        } catch (final NumberFormatException e) {
            throw new IllegalArgumentException("The AA Code is of invalid format.", e);
        }

        // The middle token reaches MksName.of without any check here.
        mksId = new MksId(aaCode, MksName.of(tokens[1]));

        userId = tokens[2];

        validateUserId();
    }

    private void validateUserId() {

        // matches() requires the whole ID to fit the character class, with at least one character.
        // "ab_1" and "" are both rejected.
        if (userId == null || !USER_ID_PATTERN.get().matcher(userId).matches()) {
            throw new IllegalArgumentException("The User ID must match the pattern \""
                    + USER_ID_PATTERN_EXPRESSION + "\".");
        }
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        final ActivationCodeDto rhs = (ActivationCodeDto) object;
        return mksId.equals(rhs.mksId) && userId.equals(rhs.userId);
    }

    public int getAaCode() {
        return mksId.getAaCode();
    }

    public MksId getMksId() {
        return mksId;
    }

    public MksName getMksName() {
        return mksId.getMksName();
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public int hashCode() {
        // Combine with the multiplier 31.
        final int result = mksId.hashCode();
        // For example, an mksId hash of 10 and a user ID hash of 3 give 31 * 10 + 3 = 313.
        return 31 * result + userId.hashCode();
    }

    @Override
    public String toString() {
        return Integer.toString(mksId.getAaCode()) + ":" + mksId.getMksName() + ":"
                + userId;
    }
}
