/*
 * Turns raw touches on a RecyclerView into item click and long-click callbacks. Each intercepted
 * event is fed to a GestureDetector; when it reports a single tap up, the child under the touch
 * point and its adapter position go to onItemClick. Long presses are caught inside
 * GestureListener, which finds the child itself and calls onItemLongClick. Interception always
 * returns false, so the list and its children still receive every touch.
 */
package co.valmera.app.ui.common.chat.chatwindow

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class RecyclerItemTouchListener(context: Context?, recyclerView: RecyclerView, private val listener: ClickListener?) : RecyclerView.OnItemTouchListener {

    private val gestureDetector: GestureDetector

    interface ClickListener {
        fun onItemClick(view: View?, position: Int)
        fun onItemLongClick(view: View?, position: Int)
    }

    override fun onInterceptTouchEvent(view: RecyclerView, e: MotionEvent): Boolean {
        val child: View? = view.findChildViewUnder(e.x, e.y)
        if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
            // The position can be RecyclerView.NO_POSITION if the child is not bound to an adapter
            // item.
            listener.onItemClick(child, view.getChildAdapterPosition(child))
        }
        return false
    }

    override fun onTouchEvent(view: RecyclerView, motionEvent: MotionEvent) {}

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}

    inner class GestureListener(private val recyclerView: RecyclerView) : GestureDetector.SimpleOnGestureListener() {


        // Reporting the tap as handled lets onInterceptTouchEvent dispatch the click
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            return true

        }

        override fun onLongPress(e: MotionEvent) {
            val child: View? = recyclerView.findChildViewUnder(e.x, e.y)
            if (child != null && listener != null) {
                listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child))
            }

        }
    }

    init {
        gestureDetector = GestureDetector(context, GestureListener(recyclerView))
    }
}
