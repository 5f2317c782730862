/*
 * Builds the menu's rows on each show call and keeps one PopupWindow for its whole lifetime, which
 * callers get through getPopupWindow. Every row closes the window before calling the listener.
 */
package x8

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.PopupWindow
import co.valmera.app.R
import co.valmera.app.databinding.ItemBitrateOptionBinding
import co.valmera.app.databinding.PopupBitrateMenuBinding

/**
 * The live player's quality menu: "Auto" and one row per quality the stream offers (the saved
 * bitrate options when it offers none). A tap closes the menu and reports whether Auto was chosen
 * and the quality picked (Auto reports the first one offered).
 */
class BitratePopupMenu(
    private val bitrateOptions: List<String>,
    private val onQualitySelectedListener: (Boolean, String) -> Unit
) {
    /**
     * The window wraps its content in both directions, so its size follows the rows.
     */
    private val popupWindow = PopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    fun getPopupWindow(): PopupWindow = popupWindow

    /**
     * Fills the menu with the qualities of the stream (playing at [position] ms); the room shows it
     * from its quality button.
     */
    fun show(context: Context, position: Long, videoQualities: List<String>) {
        val inflater = LayoutInflater.from(context)
        // A new binding each time replaces the content view, so rows from an earlier call never
        // pile up.
        val binding = PopupBitrateMenuBinding.inflate(inflater)
        // With no qualities from the stream and no saved options, only the Auto row appears, and
        // it reports an empty string.
        val qualities = videoQualities.ifEmpty { bitrateOptions }
        addRow(inflater, binding, context.getString(R.string.bitrate_menu_auto)) {
            onQualitySelectedListener(true, qualities.firstOrNull().orEmpty())
        }
        qualities.forEach { quality ->
            addRow(inflater, binding, quality) { onQualitySelectedListener(false, quality) }
        }
        popupWindow.contentView = binding.root
        popupWindow.isFocusable = true
        popupWindow.isOutsideTouchable = true
    }

    private fun addRow(inflater: LayoutInflater, binding: PopupBitrateMenuBinding, label: String, onPick: () -> Unit) {
        val row = ItemBitrateOptionBinding.inflate(inflater, binding.llBitrateOptions, false)
        row.tvBitrateOption.text = label
        row.tvBitrateOption.setOnClickListener {
            // Dismissing first means a listener that reopens the menu finds the window already
            // closed.
            popupWindow.dismiss()
            onPick()
        }
        binding.llBitrateOptions.addView(row.root)
    }
}
