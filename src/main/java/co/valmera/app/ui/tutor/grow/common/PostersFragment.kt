package co.valmera.app.ui.tutor.grow.common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import co.valmera.app.databinding.FragmentPostersBinding
import co.valmera.app.ui.tutor.grow.posters.PosterAdapter
import d9.BaseFragment
import d9.ResourceStatus
import marketing.MarketingCollateralViewModel

/** The poster templates of one category, two to a row. */
class PostersFragment : BaseFragment() {

    private lateinit var binding: FragmentPostersBinding
    private val adapter = PosterAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentPostersBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.rvPosters.layoutManager = GridLayoutManager(requireContext(), 2)
        binding.rvPosters.adapter = adapter
        val viewModel = ViewModelProvider(this, vmFactory).get(MarketingCollateralViewModel::class.java)
        viewModel.posters.observe(viewLifecycleOwner) {
            when (it.status) {
                ResourceStatus.SUCCESS -> adapter.setItems(it.data ?: ArrayList(), true)
                ResourceStatus.ERROR -> onError(it.error?.message)
                else -> {}
            }
        }
        viewModel.fetchPosters(requireArguments().getInt(PARAM_CATEGORY))
    }

    companion object {
        private const val PARAM_CATEGORY = "PARAM_CATEGORY"

        fun newInstance(category: Int) = PostersFragment().apply {
            arguments = Bundle().apply { putInt(PARAM_CATEGORY, category) }
        }
    }
}
