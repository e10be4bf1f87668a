/*
 * Decides whether a query occurs anywhere in textToSearch, ignoring case and allowing at most one
 * edit. The public findMatch treats a null or empty query as a match; otherwise it runs the
 * private edit-distance search with MAX_DIFF.
 */
package com.assaabloy.stg.cliq.go.android.main.search

class ApproximateMatcher(
    val textToSearch: String
) {
    lateinit var distanceTable: Array<IntArray>

    // Edit distance kept in a two-column table; returns as soon as the whole query
    // matches within maxDistance at some position of the text.
    private fun findMatch(queryString: CharSequence, maxDistance: Int): Boolean {
        // There is one row per query prefix length and two columns: column 0 is the previous text
        // position and column 1 is the current one. Row 0 stays 0, so a match may begin at any
        // text position.
        distanceTable = Array(queryString.length + 1) { IntArray(2) }

        for (i in 1..textToSearch.length) {
            for (j in 1..queryString.length) {
                if (isFirst(j) && isFirst(i)) {
                    distanceTable[0][0] = 0
                    distanceTable[0][1] = 0
                }
                if (isFirst(i)) {
                    // Before the first text character, matching j query characters costs j.
                    distanceTable[j][0] = j
                }

                distanceTable[j][1] = minValue(
                    when (sameCharInPosition(queryString[j - 1], i - 1)) {
                        true -> getMatchCost(1, j)
                        false -> getReviseCost(1, j)
                    },
                    getInsertCost(1, j),
                    getDeleteCost(1, j)
                )

                // Example: for the query "abd" in "abc", the last row reaches 1 at 'c' after one
                // substitution, so it matches. In the same way, a one-letter query matches any
                // non-empty text.
                if (isLast(j, queryString.length) && isCloseEnough(maxDistance, 1, j)) {
                    return true
                }
                // Row j-1 moves into the previous column only now, after row j has read its
                // diagonal value from it.
                distanceTable[j - 1][0] = distanceTable[j - 1][1]
            }
        }

        return false
    }

    private fun getDeleteCost(i: Int, j: Int) = distanceTable[j][i - 1] + 1
    private fun getInsertCost(i: Int, j: Int) = distanceTable[j - 1][i] + 1
    private fun getMatchCost(i: Int, j: Int) = distanceTable[j - 1][i - 1]
    private fun getReviseCost(i: Int, j: Int) = getMatchCost(i, j) + 1
    private fun isCloseEnough(maxDistance: Int, i: Int, j: Int) = distanceTable[j][i] <= maxDistance

    private fun sameCharInPosition(queryStringChar: Char, textToSearchPos: Int) =
        textToSearch[textToSearchPos].toString().equals(queryStringChar.toString(), true)

    /**
     * If textToSearch is empty and the query is not, the result is false, because the loop never
     * runs.
     */
    fun findMatch(queryString: String?) =
        queryString.isNullOrEmpty() || findMatch(queryString, MAX_DIFF)

    companion object {
        private const val MAX_DIFF = 1

        private fun isFirst(value: Int) = value == 1
        private fun isLast(value: Int, size: Int) = value == size

        private fun minValue(vararg args: Int): Int =
            if (args.size == 1) {
                args[0]
            } else {
                minOf(minValue(*args.copyOfRange(1, args.size)), args[0])
            }
    }
}
