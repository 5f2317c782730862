/*
 * Lists a test attempt's sections in the platform's two-line list row. The section name is on top,
 * with its marks below, hidden when showMarks is false. onBindViewHolder reads rows by position
 * from the list given at construction.
 */
package dj

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.tests.student.TestSectionStats
import java.util.Locale

/** The sections of a test attempt, one row each: the section's name and its marks. */
class SectionsAdapter(
    private val context: Context,
    private val sections: ArrayList<TestSectionStats>,
    private val isEditable: Boolean,
    private val showMarks: Boolean,
    private val listener: Listener
) : RecyclerView.Adapter<SectionsAdapter.SectionViewHolder>() {

    /** The screen that shows the sections. */
    interface Listener

    class SectionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * text1 and text2 are the ids that android.R.layout.simple_list_item_2 provides.
         */
        val name: TextView = view.findViewById(android.R.id.text1)
        val marks: TextView = view.findViewById(android.R.id.text2)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = SectionViewHolder(
        LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false)
    )

    override fun getItemCount() = sections.size

    override fun onBindViewHolder(holder: SectionViewHolder, position: Int) {
        val section = sections[position]
        holder.name.text = section.name
        holder.marks.visibility = if (showMarks) View.VISIBLE else View.GONE
        // Null marks count as 0.0. For example, 7.5 scored out of 10 shows as "7.50 /10.00", with
        // the decimal separator following the device locale.
        holder.marks.text = String.format(Locale.getDefault(), "%.2f /%.2f", section.scoredMarks ?: 0.0, section.maxMarks ?: 0.0)
    }
}
