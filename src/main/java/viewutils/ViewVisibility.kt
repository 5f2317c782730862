package viewutils

import android.view.View
import jc.ViewUtils

/** Takes the view out of the layout. */
fun hideView(view: View) = ViewUtils.hide(view)
