/*
 * Routes a media track event to the live-session view model and refreshes the activity's views. An
 * added track always triggers video, layout and participant refreshes. A screen video track goes
 * to the screen LiveData, while a tutor peer's video track goes to the tutor LiveData and its
 * audio track to the audioTrack field. A removed video track clears the matching LiveData with
 * null, and other update kinds are ignored.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.util.Log
import android.view.View
import live.hms.video.media.tracks.HMSAudioTrack
import live.hms.video.media.tracks.HMSRemoteAudioTrack
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import mj.Logger

internal fun HMSLiveClassActivity.getTrackUpdateCoroutineFunc(
    trackUpdate: HMSTrackUpdate,
    track: HMSTrack,
    peer: HMSPeer
) {
    if (trackUpdate == HMSTrackUpdate.TRACK_ADDED) {
        updateVideoViews()
        refreshLayout()
        updateParticipantViews()
        // The loader and poll container are only hidden once the session is joined.
        if (mLiveSessionViewModel.isJoined()) {
            updateVideoLayout()
            binding?.loaderView?.visibility = View.GONE
            binding?.layoutBottomPanel?.visibility = View.GONE
        }
        // The tutor surface is set up once, and the flag then stays true, so later added tracks
        // from any peer skip this step.
        if (!mLiveSessionViewModel.isTutorVideoActive()) {
            Logger.d("HMSLiveClassActivity", "initing tutor surfaceview")
            initTutorSurfaceView()
            mLiveSessionViewModel.setTutorVideoActive(true)
        }
        if (track.source == "screen") {
            Logger.d(
                "HMSLiveClassActivity",
                "onTrackUpdate: TRACK_ADDED: SCREEN: condition check:" +
                        "v: ${track is HMSVideoTrack}; a: ${track is HMSAudioTrack}; " +
                        "rv: ${track is HMSRemoteVideoTrack}; ra: ${track is HMSRemoteAudioTrack}; "
            )
            if (track is HMSVideoTrack) {
                // postValue hands the track to observers on the main thread later; if several
                // posts arrive before that, only the last one is delivered.
                mLiveSessionViewModel.screenTrackLiveData().postValue(track)
                Log.i("HMSLiveClassActivity", "onTrackUpdate: adding screen track: 1")
            }
        } else {
            // The role must be named exactly "tutor"; a non-screen track from any other role gets
            // only the refreshes above.
            if (peer.hmsRole.name == "tutor") {
                if (track is HMSVideoTrack) {
                    Logger.d("HMSLiveClassActivity", "onTrackUpdate: TRACK_ADDED: ${track.source}")
                    mLiveSessionViewModel.tutorTrackLiveData().postValue(track)
                }
            }
            if (peer.hmsRole.name == "tutor") {
                if (track is HMSAudioTrack) {
                    // The stored volume is applied only when the audio track is remote; a local
                    // tutor audio track is stored without it.
                    mLiveSessionViewModel.audioTrack = track
                    (track as? HMSRemoteAudioTrack)?.setVolume(
                        mLiveSessionViewModel.getVolume()
                    )
                }
            }
        }
    } else if (trackUpdate == HMSTrackUpdate.TRACK_REMOVED) {
        Logger.d("HMSLiveClassActivity", "onTrackUpdate: TRACK_REMOVED; source: ${track.source}")
        // On removal only video tracks clear their LiveData: a screen track from any peer, a
        // camera track only from a peer whose role name is "tutor".
        if (track.source == "screen") {
            if (track is HMSVideoTrack) {
                mLiveSessionViewModel.screenTrackLiveData().postValue(null)
            }
        } else if (track.source == "regular") {
            if (track is HMSVideoTrack && peer.hmsRole.name == "tutor") {
                mLiveSessionViewModel.tutorTrackLiveData().postValue(null)
            }
        }
    }
}
