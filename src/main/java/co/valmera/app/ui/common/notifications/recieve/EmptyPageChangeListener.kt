/*
 * Implements all three ViewPager page-change callbacks as empty bodies, and is open so a subclass
 * can override just the ones it needs.
 */
package co.valmera.app.ui.common.notifications.recieve

import androidx.viewpager.widget.ViewPager

open class EmptyPageChangeListener : ViewPager.OnPageChangeListener {
    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageSelected(position: Int) {}
}
