/*
 * A dialog that reads the active network's capabilities once, when its view is created, and fills
 * three lines: the kind of transport, and the downstream and upstream bandwidth in kbps. Nothing
 * refreshes while it stays open, and the close button only dismisses it.
 */
package v8

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import co.valmera.app.R
import co.valmera.app.databinding.DialogCallStatsBinding

/** "Stats for nerds": the connection the live class runs on, its type and its bandwidth each way. */
class CallStatsFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = DialogCallStatsBinding.inflate(inflater, container, false)
        val manager = requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Null capabilities mean there is no usable active network; every line below reads that as
        // offline.
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
        // Wi-Fi is checked before cellular, so a network that reports both transports shows as
        // Wi-Fi. Any other transport falls to the last string.
        val network = when {
            capabilities == null -> getString(R.string.call_stats_offline)
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> getString(R.string.call_stats_wifi)
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> getString(R.string.call_stats_mobile)
            else -> getString(R.string.call_stats_other)
        }
        binding.tvCallStatsNetwork.text = getString(R.string.call_stats_network, network)
        // Offline shows 0 each way. The figures are the platform's estimates of the link's
        // bandwidth, not a measurement made by this dialog.
        binding.tvCallStatsDownlink.text = getString(R.string.call_stats_downlink, capabilities?.linkDownstreamBandwidthKbps ?: 0)
        binding.tvCallStatsUplink.text = getString(R.string.call_stats_uplink, capabilities?.linkUpstreamBandwidthKbps ?: 0)
        binding.btnCallStatsClose.setOnClickListener { dismiss() }
        return binding.root
    }

    companion object {
        @JvmStatic
        fun newInstance() = CallStatsFragment()
    }
}
