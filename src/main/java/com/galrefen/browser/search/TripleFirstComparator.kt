/*
 * Lets a sort rank triples on the Int alone; ties compare equal whatever the other components
 * hold.
 */
package com.galrefen.browser.search

/**
 * Orders triples by their first element, ascending.
 */
class TripleFirstComparator : Comparator<Triple<Int, *, *>> {
    override fun compare(a: Triple<Int, *, *>, b: Triple<Int, *, *>): Int =
        compareValues(a.first, b.first)
}
