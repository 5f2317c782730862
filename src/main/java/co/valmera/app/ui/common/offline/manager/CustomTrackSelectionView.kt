/*
 * Extends media3's TrackSelectionView so the "None" row can be hidden per call.
 * setShowDisableOption stores the requested value, and init gives the base view that value ANDed
 * with allowNoneSelection before handing the groups and a listener adapter to the base init. Set
 * the option before init, since init reads the stored value.
 */
package co.valmera.app.ui.common.offline.manager

import android.content.Context
import android.util.AttributeSet
import androidx.media3.common.Format
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.ui.TrackSelectionView

/**
 * The player's list of tracks of one type, with "None" (the whole type off) and "Auto" rows. The
 * "None" row shows only where a selection of no track is allowed.
 */
class CustomTrackSelectionView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : TrackSelectionView(context, attrs, defStyleAttr) {

    interface OnOverridesChangedListener {
        fun onOverridesChanged(isDisabled: Boolean, overrides: Map<TrackGroup, TrackSelectionOverride>)
    }

    private var showDisableOption = false

    override fun setShowDisableOption(showDisableOption: Boolean) {
        this.showDisableOption = showDisableOption
        super.setShowDisableOption(showDisableOption)
    }

    fun init(
        trackGroups: List<Tracks.Group>,
        isDisabled: Boolean,
        overrides: Map<TrackGroup, TrackSelectionOverride>,
        trackFormatComparator: Comparator<Format>?,
        listener: OnOverridesChangedListener?,
        allowNoneSelection: Boolean
    ) {
        // This calls the base setter directly so the stored value stays as requested. For example,
        // stored true with allowNoneSelection false hides the row now, and a later init that
        // allows none shows it again.
        super.setShowDisableOption(showDisableOption && allowNoneSelection)
        init(trackGroups, isDisabled, overrides, trackFormatComparator) { disabled, changed ->
            listener?.onOverridesChanged(disabled, changed)
        }
    }

}
