/*
 * A dialog listing countries in a single-choice list. setup must run before the dialog is shown,
 * since it builds the list and sets it as the content. Header rows show only their name and cannot
 * be picked.
 */
package vb

import android.app.Dialog
import android.content.Context
import android.widget.ArrayAdapter
import android.widget.ListView
import co.valmera.app.data.model.signups.CountryResponse

/** Lists the countries (letter headers included) and hands the one tapped to the listener. */
class CountryPickerDialog(
    context: Context,
    private val selected: CountryResponse,
    private val countries: ArrayList<CountryResponse>,
    private val listener: CountryPickerListener
) : Dialog(context) {

    interface CountryPickerListener {
        fun onCountrySelected(countryResponse: CountryResponse)
    }

    fun setup() {
        val list = ListView(context)
        list.adapter = ArrayAdapter(context, android.R.layout.simple_list_item_single_choice,
            countries.map { if (it.isHeader) it.countryname else "${it.countryname} (${it.countryISO})" })
        list.choiceMode = ListView.CHOICE_MODE_SINGLE
        // Checks the row whose code matches the current selection. With no match, indexOfFirst
        // gives -1.
        list.setItemChecked(countries.indexOfFirst { it.courtryCode == selected.courtryCode }, true)
        // A tap on a header row neither notifies the listener nor dismisses the dialog.
        list.setOnItemClickListener { _, _, position, _ ->
            if (!countries[position].isHeader) {
                listener.onCountrySelected(countries[position])
                dismiss()
            }
        }
        setContentView(list)
    }
}
