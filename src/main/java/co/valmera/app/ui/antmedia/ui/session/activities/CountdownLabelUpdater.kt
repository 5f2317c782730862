/*
 * Sets the control bar's countdown label from the remaining value held at construction; a running
 * poll shows the view model's formatted text, otherwise a plain number.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

class CountdownLabelUpdater(
    private val activity: HMSLiveClassActivity,
    private val remaining: Int,
) : () -> Unit {

    override fun invoke() {
        val viewModel = activity.mLiveSessionViewModel
        if (viewModel.isPollActive()) {
            activity.binding?.controlBar?.countdownText?.text =
                activity.mLiveSessionViewModel.formatCountdown(remaining, 1)
        } else {
            if (activity.isTutorSession()) {
                // The tutor's own entry is left out of the count
                if (remaining <= 1) {
                    // Clamps the count at zero, so a remaining value of 1 or less shows "0"
                    // instead of a negative count.
                    activity.binding?.controlBar?.countdownText?.text = "0"
                } else {
                    // Example: remaining 5 shows "4".
                    activity.binding?.controlBar?.countdownText?.text = (remaining - 1).toString()
                }
            } else {
                activity.binding?.controlBar?.countdownText?.text = remaining.toString()
            }
        }
    }

}
