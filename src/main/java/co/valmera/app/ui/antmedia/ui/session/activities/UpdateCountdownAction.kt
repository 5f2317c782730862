/*
 * Writes count into the control bar's countdown text, formatted by mode: the view model's
 * formatter while a poll is active, one less than count for zero-lag live, and count unchanged
 * otherwise.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

class UpdateCountdownAction(
    private val activity: LiveSessionActivity,
    private val count: Int?
) : () -> Unit {

    override fun invoke() {
        val viewModel = activity.mLiveSessionViewModel
        // The first two branches force count with !!, so a null count throws there.
        if (viewModel.isPollActive()) {
            activity.getLayoutBinding()?.controlBar?.countdownText?.let { view ->
                view.text = viewModel.formatCountdown(count!!, 1)
            }
        } else {
            if (activity.isZeroLagLive()) {
                // A count of 5 shows 4, and a count of 1 or below shows 0.
                val countdownSeconds = if (count!! <= 1) 0 else count - 1
                activity.getLayoutBinding()?.controlBar?.countdownText?.let { view ->
                    view.text = countdownSeconds.toString()
                }
            } else {
                activity.getLayoutBinding()?.controlBar?.countdownText?.let { view ->
                    view.text = count.toString()
                }
            }
        }
    }
}
