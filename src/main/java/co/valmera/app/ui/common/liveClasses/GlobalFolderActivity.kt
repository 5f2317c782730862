/*
 * Hosts a folder browser for a set of course ids and returns the folder the user picks. Course ids
 * and the currently selected parent folder come from the launching intent; if there are no course
 * ids, it shows a toast and closes. Each folder opened adds a new GlobalFolderStructureFragment to
 * the back stack, so back returns to the previous level. Picking a folder sets RESULT_OK with the
 * folder's id and name and finishes.
 */
package co.valmera.app.ui.common.liveClasses

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import co.valmera.app.R
import co.valmera.app.data.model.liveClasses.FolderDetailsResult
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.databinding.ActivityGlobalFolderBinding

class GlobalFolderActivity : BaseActivity(), GlobalFolderStructureFragment.FolderSelectionListener {

    lateinit var binding: ActivityGlobalFolderBinding
    /**
     * -1 means no selected parent folder, matching the default read from the intent.
     */
    var selectedParentFolderId: Int? = -1
    var courseIds: ArrayList<Int>? = null

    /**
     * Callers read the result under PARAM_PARENT_FOLDER_ID and PARAM_PARENT_FOLDER_NAME.
     */
    override fun onFolderPicked(folderDetailsResult: FolderDetailsResult) {
        setResult(
            Activity.RESULT_OK, Intent()
                .putExtra(PARAM_PARENT_FOLDER_ID, folderDetailsResult.folderId)
                .putExtra(PARAM_PARENT_FOLDER_NAME, folderDetailsResult.folderName)
        )
        finish()
    }

    override fun onFolderChanged(folderDetailsResult: FolderDetailsResult) {
        // Without course ids no new level is opened.
        courseIds?.let {
            // The new level is added on top rather than replacing the old one, and addToBackStack
            // lets back pop to the parent level.
            GlobalFolderStructureFragment.newInstance(this, it, selectedParentFolderId, folderDetailsResult.folderId).run {
                supportFragmentManager.beginTransaction().add(R.id.fragment_container, this)
                    .setReorderingAllowed(true).addToBackStack(GlobalFolderActivity::class.java.name).commit()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGlobalFolderBinding.inflate(layoutInflater)
        setContentView(binding.root)
        injectDependencies()
        setParams(savedInstanceState)
    }

    private fun setParams(savedInstanceState: Bundle?) {
        courseIds = intent.getIntegerArrayListExtra(PARAM_COURSE_IDS)
        selectedParentFolderId = intent.getIntExtra(PARAM_SELECTED_PARENT_FOLDER_ID, -1)

        if (courseIds.isNullOrEmpty()) {
            showToast(getString(R.string.no_course_found))
            finish()
        } else {
            courseIds?.let {
                addFragment(it, selectedParentFolderId, savedInstanceState)
            }
        }
    }

    private fun addFragment(courseList: ArrayList<Int>, selectedParentFolderId: Int?, savedInstanceState: Bundle?) {
        val fragment = GlobalFolderStructureFragment.newInstance(this, courseList, selectedParentFolderId, null)
        // On recreation the fragment manager restores the existing fragments itself, so adding
        // here again would stack a duplicate root level.
        if (savedInstanceState == null) {
            // Add the new fragment
            supportFragmentManager.beginTransaction().apply {
                add(R.id.fragment_container, fragment)
                commit()
            }
        }
    }

    private fun injectDependencies() {
        appComponent.inject(this)
    }

    companion object {
        const val PARAM_PARENT_FOLDER_ID = "param_parent_folder_id"
        const val PARAM_PARENT_FOLDER_NAME = "param_parent_folder_name"
        const val PARAM_COURSE_IDS = "param_course_ids"
        const val PARAM_SELECTED_PARENT_FOLDER_ID = "param_selected_parent_folder_id"
    }

}
