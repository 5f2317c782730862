/*
 * Shows two yes/no indicators, device internet capability and room membership, refreshing them
 * when the room state LiveData emits, on resume and when reactivated. An active flag gates every
 * refresh. Turning it off swaps the title for a paused message and leaves the two status lines as
 * last drawn.
 */
package stats

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import co.valmera.app.R
import co.valmera.app.databinding.FragmentNetworkQualityBinding
import services.AppServices

/**
 * The live room's side panel on the connection: whether the device's network reaches the
 * internet and whether the room is connected. While inactive it keeps what it last showed.
 */
class NetworkQuality : Fragment() {

    private var binding: FragmentNetworkQualityBinding? = null
    /**
     * Starts true, so a freshly created panel updates until setActive(false) is called.
     */
    private var active = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return FragmentNetworkQualityBinding.inflate(inflater, container, false).also { binding = it }.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tied to viewLifecycleOwner so the observer is dropped with the view; the emitted state
        // itself is ignored and everything is re-read.
        AppServices.getInstance().roomStateLiveData().observe(viewLifecycleOwner) { if (active) showQuality() }
    }

    override fun onResume() {
        super.onResume()
        if (active) showQuality()
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    /** Turns its updates on (refreshing at once) or off. */
    fun setActive(active: Boolean) {
        this.active = active
        // Reactivating restores the normal title inside showQuality.
        if (active) showQuality() else binding?.tvNetworkQualityTitle?.setText(R.string.network_updates_paused)
    }

    private fun showQuality() {
        val views = binding ?: return
        views.tvNetworkQualityTitle.setText(R.string.network_quality)
        views.tvNetworkStatus.setText(if (isOnline(requireContext())) R.string.network_connected else R.string.network_offline)
        views.tvRoomStatus.setText(if (AppServices.getInstance().isInRoom()) R.string.room_connected else R.string.room_not_connected)
    }

    private fun isOnline(context: Context): Boolean {
        // A missing connectivity service or no capabilities for the active network both count as
        // offline; only the internet capability is checked.
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    companion object {
        @JvmStatic
        fun newInstance() = NetworkQuality()
    }
}
