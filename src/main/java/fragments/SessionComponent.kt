/*
 * A Fragment with no view or behavior of its own, made through newInstance.
 */
package fragments

import androidx.fragment.app.Fragment

/** A live session's headless part: the room makes one on first use and keeps it. */
class SessionComponent : Fragment() {
    companion object {
        @JvmStatic
        fun newInstance() = SessionComponent()
    }
}
