/*
 * Shows a course's resell permissions as a list of labelled switches and lets the user either edit
 * them or only view them, depending on the type value passed in. createIntent packs the course
 * data and the permission list into extras, and onCreate reads them back before setupRecyclerView
 * builds the toolbar, the list and the Done button. When type is 1, switch changes are written
 * into the adapter's models and Done returns that list as the result. When type is 0, the adapter
 * reverts a toggle and reports it through onPermissionChanged, which warns the user instead.
 */
package co.valmera.app.ui.common.videostore.batchdetail.overview.permissions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.videostore.overview.ResellPermissionModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.databinding.ActivityCourseResellPermissionsBinding
import decoration.DrawableDividerDecoration
import extensions.drawAttention

class CourseResellPermissionsActivity : BaseActivity(), CourseResellPermissionsAdapter.PermissionChangeListener {

    private lateinit var binding: ActivityCourseResellPermissionsBinding
    private var adapter: CourseResellPermissionsAdapter? = null
    /**
     * Models read from the intent; setupRecyclerView copies them into the adapter's own list,
     * which then holds the same model objects.
     */
    private var permissions: ArrayList<ResellPermissionModel>? = null
    private var courseId: Int = 0
    private var courseName: String? = null
    private var title: String? = null

    /**
     * Mode flag: 1 makes the switches editable and shows Done, 0 locks them and triggers the
     * warning in onPermissionChanged, and any other value locks them with no warning.
     */
    private var type = 0

    companion object{
        /**
         * These keys must match the ones read in onCreate, and the list key is also the one
         * handleDoneClick uses for the result.
         */
        fun createIntent(
            context: Context,
            courseId: Int,
            courseName: String,
            title: String,
            courseResellList: ArrayList<ResellPermissionModel>,
            type: Int
        ): Intent {
            return Intent(context, CourseResellPermissionsActivity::class.java)
                .putExtra("PARAM_COURSE_ID", courseId)
                .putExtra("PARAM_COURSE_NAME", courseName)
                .putExtra("PARAM_TITLE", title)
                .putExtra("PARAM_TYPE", type)
                .putExtra("PARAM_PERMISSIONS_LIST", courseResellList)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityCourseResellPermissionsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Get permissions list from intent
        permissions = intent.getParcelableArrayListExtra("PARAM_PERMISSIONS_LIST")
        courseId = intent.getIntExtra("PARAM_COURSE_ID", 0)
        type = intent.getIntExtra("PARAM_TYPE", 0)
        courseName = intent.getStringExtra("PARAM_COURSE_NAME")
        // A missing title stays null, which setupToolbar treats the same as an empty one.
        title = if (intent.hasExtra("PARAM_TITLE")) {
            intent.getStringExtra("PARAM_TITLE")
        } else {
            null
        }
        injectDependencies()
        setupRecyclerView()

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    fun injectDependencies() {
        getAppComponent().inject(this)
    }

    fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar ?.setDisplayHomeAsUpEnabled(true)
        // Falls back to the edit_permissions string when no title or an empty title was passed.
        supportActionBar?.setTitle(if (title.isNullOrEmpty()) getString(R.string.edit_permissions) else title)
    }

    fun setupRecyclerView() {
        setupToolbar()
        // Initialize adapter with an empty list
        adapter = CourseResellPermissionsAdapter(this, arrayListOf(), this, type)
        
        binding.recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        binding.recyclerView.adapter = adapter

        // Add divider
        val drawable = ContextCompat.getDrawable(this, R.drawable.divider)!!
        val divider = DrawableDividerDecoration(drawable)
        binding.recyclerView.addItemDecoration(divider)

        // Update adapter with permissions
        permissions?.let { adapter?.updatePermissions(it) }
        // Done is shown only in editable mode (type 1).
        binding.doneButton.visibility = if (type != 1) View.GONE else View.VISIBLE
        binding.doneButton.setOnClickListener {
            handleDoneClick(it)
        }
    }

    private fun handleDoneClick(view: View) {
        if (type == 1) {
            val intent = Intent()
            // Sends back the adapter's list, with statuses changed by the switches, under the same
            // key the list arrived with, so the caller reads it the way it sent it.
            intent.putExtra("PARAM_PERMISSIONS_LIST", adapter?.permissionList)
            setResult(Activity.RESULT_OK, intent)
            finish()
        } else onBackPressed()
    }


    /**
     * The adapter calls this when a switch is tapped outside editable mode, after it has already
     * put the switch back. Only type 0 reacts: it highlights the header, shows the owner
     * disclaimer and vibrates for 100 ms.
     */
    override fun onPermissionChanged(permissionModel: ResellPermissionModel) {
        if(type == 0){
            binding.tvHeader.drawAttention()
            Toast.makeText(this, getString(R.string.owner_change_permission_disclaimer), Toast.LENGTH_SHORT).show()

            val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
            // VibrationEffect exists only from API 26 (O), so older devices use the deprecated
            // duration overload with the same 100 ms.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
            }
            else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(100)
            }
        }
    }
}
