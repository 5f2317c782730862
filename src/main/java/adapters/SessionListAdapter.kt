/*
 * Shows a list of strings, one plain TextView per row, each filling the width.
 */
package adapters

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** The sessions that clash with a class, one line each. */
class SessionListAdapter(private val sessions: ArrayList<String>) : RecyclerView.Adapter<SessionListAdapter.SessionViewHolder>() {

    /**
     * The row view is the text view itself, with no layout file.
     */
    class SessionViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = SessionViewHolder(TextView(parent.context).apply {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        /**
         * Padding is in pixels: 12 above and below, none at the sides.
         */
        setPadding(0, 12, 0, 12)
    })

    override fun getItemCount() = sessions.size

    override fun onBindViewHolder(holder: SessionViewHolder, position: Int) {
        holder.textView.text = sessions[position]
    }
}
