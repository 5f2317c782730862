/*
 * Fills a profile's info tab with the user's sections from the server and opens a tapped one in
 * EditUserProfile. load fetches on the io scheduler and keeps the result in sections. It shows one
 * row per section and, if any sub-section has the key "name", passes that value to the host. When
 * the editor returns RESULT_OK, load runs again so the tab shows the saved values. The host hears
 * of this only if its activity implements InfoTabListener.
 */
package ec

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.Tab
import co.valmera.app.data.model.studentprofile.info.InfoAdapterModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.common.edituserprofile.EditUserProfile
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import yb.ProfileTabFragment
import yb.ProfileTabFragment.Companion.withArgs

/** A profile's info tab: the profile's sections; a tapped one opens in the section editor. */
class InfoTabFragment : ProfileTabFragment() {

    /** The host hears when what the tab shows changes the host's own header or tabs. */
    interface InfoTabListener {
        /**
         * Empty default bodies let a host implement only the callbacks it needs.
         */
        fun onNameChanged(name: String) {}
        fun onTabNameChanged(tabName: String) {}
        fun onFeatureToggled(status: Boolean) {}
    }

    private var sections: List<InfoAdapterModel> = emptyList()

    /**
     * Registered in a property initializer, so it exists before the fragment starts, as the
     * Activity Result API requires.
     */
    private val editSection = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) load()
    }

    override fun load() {
        val dataManager = getAppComponent().dataManager()
        disposables.add(
            dataManager.fetchProfileSections(dataManager.getAccessToken(), metaData.userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    sections = response.data.orEmpty()
                    // Row labels prefer sectionNameToShow over sectionName. The tap callback gets
                    // the row index, which maps back into sections because both lists keep the
                    // same order.
                    showItems(sections.map { (it.sectionNameToShow ?: it.sectionName) to null }) { openSection(sections[it]) }
                    // Only the first sub-section keyed "name" across all sections counts; a null
                    // value leaves the host's name as it was.
                    sections.flatMap { it.subSections.orEmpty() }.firstOrNull { it.key == "name" }?.value?.let { name ->
                        (activity as? InfoTabListener)?.onNameChanged(name)
                    }
                }, { onError(RetrofitException.from(it).getErrorMessage()) })
        )
    }

    private fun openSection(section: InfoAdapterModel) {
        // The section travels as a parcelable inside a nested Bundle under PARAMS_DATA, with the
        // user id as a separate extra.
        val bundle = Bundle().apply { putParcelable("PARAMS_DATA", section) }
        editSection.launch(Intent(requireContext(), EditUserProfile::class.java)
            .putExtra("PARAMS_DATA", bundle).putExtra("USER_ID", metaData.userId))
    }

    companion object {
        fun newInstance(metaData: MetaData, tab: Tab) = InfoTabFragment().withArgs(metaData, tab)
    }
}
