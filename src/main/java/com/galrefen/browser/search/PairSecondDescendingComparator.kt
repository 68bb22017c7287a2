/*
 * Lets a sort rank pairs on the Double score alone.
 */
package com.galrefen.browser.search

/**
 * Orders pairs by their second element, descending.
 */
class PairSecondDescendingComparator : Comparator<Pair<*, Double>> {
    /**
     * Swapping b and a reverses the natural order; scores 0.9 and 0.4 put 0.9 first.
     */
    override fun compare(a: Pair<*, Double>, b: Pair<*, Double>): Int =
        compareValues(b.second, a.second)
}
