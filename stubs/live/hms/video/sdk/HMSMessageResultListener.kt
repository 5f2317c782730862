// Stand-in for the 100ms live SDK (live.hms.video, not served here): the outcome of sending a
// message; on success it gets the message as sent.
package live.hms.video.sdk

import live.hms.video.error.HMSException
import live.hms.video.sdk.models.HMSMessage

interface HMSMessageResultListener {
    fun onSuccess(hmsMessage: HMSMessage)
    fun onError(error: HMSException)
}
