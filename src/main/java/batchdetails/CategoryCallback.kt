/*
 * A single callback fired once the interest categories are chosen.
 */
package batchdetails

/** Told when the interest categories have been chosen. */
interface CategoryCallback {
    fun onCategoriesDone()
}
