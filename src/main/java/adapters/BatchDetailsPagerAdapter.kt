package adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * Pages of fragments, in the order they are added, each with an optional tab title. A page's
 * fragment is tagged by the pager as "android:switcher:<pager id>:<position>".
 */
class BatchDetailsPagerAdapter(manager: FragmentManager) :
    FragmentPagerAdapter(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    private val fragments = ArrayList<Fragment?>()
    private val titles = ArrayList<String>()

    fun addFragment(fragment: Fragment?, title: String? = "") {
        // A null fragment keeps its page's place; a null title shows as empty.
        fragments.add(fragment)
        titles.add(title ?: "")
    }

    /** Drops every page and title, so that the pages can be added again. */
    fun clear() {
        fragments.clear()
        titles.clear()
    }

    /** Adds a tab title; its fragment follows with registerFragment. */
    fun addTab(title: String?) {
        titles.add(title ?: "")
    }

    fun registerFragment(fragment: Fragment?) {
        fragments.add(fragment)
    }

    /** The position of the tab with this title, or -1. */
    fun getTabPosition(title: String?) = titles.indexOf(title)

    /** The position a fragment added with this title has or will have, as its pager tag ends. */
    fun getFragmentTag(title: String): String =
        (titles.indexOf(title).takeIf { it >= 0 } ?: titles.size).toString()

    /** The position of the page with this title, or the position the next added page takes. */
    fun getFragmentPosition(title: String?) = titles.indexOf(title).takeIf { it >= 0 } ?: titles.size

    // ---- free resources ----
    /** The position a page of this type takes when added now: pages stand in the order they are added. */
    fun getPageIndex(type: String?) = fragments.size

    // ---- student batch details ----
    fun addTitle(title: String?) = addTab(title)

    fun getTabIndex(title: String?) = getTabPosition(title)

    override fun getItem(position: Int) = fragments[position]!!

    override fun getCount() = fragments.size

    override fun getPageTitle(position: Int) = titles[position]

    companion object {
        /** The fragment the fragment manager holds for this pager's page, as after a restore. */
        @JvmStatic
        fun findFragment(manager: FragmentManager, pagerId: Int, position: Int): Fragment? =
            manager.findFragmentByTag("android:switcher:$pagerId:$position")

        @JvmStatic
        fun findExistingFragment(manager: FragmentManager, pagerId: Int, tag: String): Fragment? =
            manager.findFragmentByTag("android:switcher:$pagerId:$tag")
    }
}
