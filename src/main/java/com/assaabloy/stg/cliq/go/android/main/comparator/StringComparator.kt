package com.assaabloy.stg.cliq.go.android.main.comparator

import java.io.Serializable
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Compares two strings by their leading non-digit characters first and then by their first number.
 * If both are equal, the rest of the strings is compared the same way until they differ.
 */
class StringComparator : Comparator<String>, Serializable {
    override fun compare(lhs: String, rhs: String): Int {
        return if(lhs == rhs) {
            0
        } else {
            val lhsCharPatternMatch = getCharPatternMatch(lhs)
            val rhsCharPatternMatch = getCharPatternMatch(rhs)
            val prefixOrder = String.CASE_INSENSITIVE_ORDER.compare(lhsCharPatternMatch, rhsCharPatternMatch)
            if(prefixOrder == 0) {
                val lhsNumPatternMatch = getNumPatternMatch(lhs)
                val rhsNumPatternMatch = getNumPatternMatch(rhs)
                if(lhsNumPatternMatch == rhsNumPatternMatch && lhsNumPatternMatch == -1) {
                    // No digits: both strings are their prefixes and differ only in case.
                    0
                } else if(lhsNumPatternMatch == rhsNumPatternMatch) {
                    // Prefix and number are equal, so both are stripped and the remainders are
                    // compared the same way. For example, "A1B2" versus "A1B3" goes on to "B2"
                    // versus "B3".
                    compare(lhs.substring(lhsNumPatternMatch.toString().length + lhsCharPatternMatch.length), rhs.substring(rhsNumPatternMatch.toString().length + rhsCharPatternMatch.length))
                } else {
                    // Values range from -1 to 999,999,999, so this subtraction cannot overflow.
                    // For example, "A10" versus "A9" gives 10 - 9 = 1, so A9 sorts before A10.
                    lhsNumPatternMatch - rhsNumPatternMatch
                }
            } else {
                prefixOrder
            }
        }

    }

    companion object {
        private const val serialVersionUID = 8685113865562598171L

        private val CHAR_PATTERN = Pattern.compile("^\\D+")
        private const val CHAR_PATTERN_EXPRESSION = "^\\D+"
        /**
         * Not anchored, so this finds the first digit run anywhere. After a matching prefix, that
         * is the run directly following the prefix.
         */
        private val NUM_PATTERN = Pattern.compile("\\d+")
        private const val NUM_PATTERN_EXPRESSION = "\\d+"

        // Only the first 9 digits of a number are parsed
        private const val MAX_DIGITS = 9

        /**
         * Match the first number characters of a string, or -1 if there are none
         * E.g. ABC123 will return 123
         */
        private fun getNumPatternMatch(stringToMatch: CharSequence): Int {
            val matcher = NUM_PATTERN.matcher(stringToMatch)

            // -1 marks a string without digits, so with equal prefixes it sorts before any string
            // holding a number.
            var result = -1
            if(matcher.find()) {
                var match = matcher.group()
                // Ten digits can exceed Int.MAX_VALUE (2,147,483,647), so toInt is kept safe by
                // cutting to nine. For example, "12345678901" parses as 123456789.
                if(match.length > MAX_DIGITS) {
                    match = match.substring(0, MAX_DIGITS)
                }
                result = match.toInt()
            }
            return result
        }

        /**
         * Match the leading non-digit characters of a string
         * E.g. ABC123 will return ABC
         */
        private fun getCharPatternMatch(stringToMatch: CharSequence): String {
            val matcher = CHAR_PATTERN.matcher(stringToMatch)

            var result = ""
            if(matcher.find()) {
                result = matcher.group()
            }
            return result
        }
    }
}
