/*
 * Relies on radio ids being radioIdBase plus the position, and on radioButtons and verticals
 * sharing the environments' order.
 */
package i8

import android.view.View
import android.widget.RadioButton

/**
 * Selects the environment whose radio was tapped (its id less the id base gives the position),
 * checks only that radio and shows only that environment's verticals.
 */
class EnvironmentClickListener(
    private val environment: EnvironmentManager,
    private val radioIdBase: Int,
    private val radioButtons: List<RadioButton>,
    private val verticals: List<View>
) : View.OnClickListener {
    override fun onClick(view: View) {
        // For example, base 1000 and a tapped id of 1002 give index 2.
        val index = view.id - radioIdBase
        // This changes only the manager's in-memory config; nothing is written to the file here.
        environment.getEnvConfig().selectedIndex = index
        radioButtons.forEachIndexed { i, button -> button.isChecked = i == index }
        verticals.forEachIndexed { i, container -> container.visibility = if (i == index) View.VISIBLE else View.GONE }
    }
}
