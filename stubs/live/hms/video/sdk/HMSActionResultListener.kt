// Stand-in for the 100ms live SDK (live.hms.video, not served here): the outcome of a request.
package live.hms.video.sdk

import live.hms.video.error.HMSException

interface HMSActionResultListener {
    fun onSuccess()
    fun onError(error: HMSException)
}
