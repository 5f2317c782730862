/*
 * Gives list rows a short snackbar anchored to the row's own view, with the text taken from a
 * string resource id.
 */
package common

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar

/** A list row that can tell the user something about itself in a snackbar. */
open class BaseViewHolder(val context: Context, itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun showSnackbarRes(messageRes: Int) {
        Snackbar.make(itemView, messageRes, Snackbar.LENGTH_SHORT).show()
    }
}
