/*
 * Screen that lists what a faculty may and may not do, built from a FacultyPermissionModel passed
 * in the launching intent under "param_faculty_permission". onCreate inflates the view binding and
 * sets up a toolbar with an up arrow. It then shows the model's line1 as the heading and hands off
 * to setupPermissionList. That method turns doList and dontList into one list of text entries
 * flagged true or false for a FacultyPermissionAdapter. The intent must carry the model with both
 * lists non-null, since each is dereferenced with !!.
 */
package co.valmera.app.ui.common.videostore.batchdetail.faculties.permissions

import android.os.Bundle
import android.view.MenuItem
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.R
import co.valmera.app.data.model.videostore.overview.faculty.FacultyPermissionModel
import co.valmera.app.data.model.videostore.overview.faculty.FacultyPermissionTextModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.databinding.StoreFacultyPermissionBinding
import adapters.FacultyPermissionAdapter

class StoreFacultyPermissionActivity : BaseActivity() {

    private lateinit var binding: StoreFacultyPermissionBinding
    private lateinit var adapter: FacultyPermissionAdapter
    private var permissionModel: FacultyPermissionModel? = null
    var permissionTexts: MutableList<FacultyPermissionTextModel> = ArrayList()

    private fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(getString(R.string.store_faculty_permission))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = StoreFacultyPermissionBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupToolbar()

        // This must be set before setupPermissionList runs, because that method reads both lists
        // from permissionModel.
        permissionModel = intent.getParcelableExtra("param_faculty_permission")
        binding.title.text = permissionModel!!.line1
        setupPermissionList()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        // The up arrow closes the screen, and the call still goes on to the superclass, whose
        // result is returned.
        return super.onOptionsItemSelected(item)
    }

    private fun setupPermissionList() {
        // Allowed entries come first, flagged true, and disallowed entries follow, flagged false.
        // For example, a doList of 2 and a dontList of 1 give three entries: true, true, false.
        for (text in permissionModel?.doList!!) {
            permissionTexts.add(FacultyPermissionTextModel(text, true))
        }
        for (text in permissionModel?.dontList!!) {
            permissionTexts.add(FacultyPermissionTextModel(text, false))
        }

        with(binding.permissionList) {
            isNestedScrollingEnabled = false
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@StoreFacultyPermissionActivity)
            addItemDecoration(DividerItemDecoration(this@StoreFacultyPermissionActivity, LinearLayoutManager.VERTICAL))
            // The cast succeeds because permissionTexts is created as an ArrayList. Inside with,
            // the bare name adapter means the RecyclerView's property, so also is used to store
            // the same instance in the activity's field too.
            adapter = FacultyPermissionAdapter(
                this@StoreFacultyPermissionActivity,
                permissionTexts as ArrayList<FacultyPermissionTextModel>
            ).also {
                this@StoreFacultyPermissionActivity.adapter = it
            }
        }
    }
}
