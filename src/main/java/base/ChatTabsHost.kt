/*
 * Lets a tabbed screen pass each search to a listener, together with the title of the tab then
 * shown.
 */
package base

/** A screen whose tabs share one search box: the chat list hears what is typed while its tab shows. */
interface ChatTabsHost {
    fun interface OnSearchListener {
        fun onSearch(currentTitle: String, query: String)
    }

    fun setOnSearchListener(listener: OnSearchListener)
}
