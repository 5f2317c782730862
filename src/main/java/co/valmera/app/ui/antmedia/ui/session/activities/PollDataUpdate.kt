/*
 * Prepares poll state when hasPoll is true; false does nothing.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

internal fun LiveSessionActivity.initPollData(hasPoll: Boolean) {
    if (hasPoll) {
        setResults(arrayListOf())
        // A null duration defaults to 60 and is multiplied by 1000, so 30 gives 30000 ms of
        // elapsed time.
        getCreatedPoll()?.let { pollData ->
            setElapsedTime((pollData.duration ?: 60) * 1000L)
            igHelper.setPollVisible(true)
            mLiveSessionViewModel.updatePoll(getCreatedPoll(), true)
        }
    }
}
