/*
 * Shows a paged list of the students eligible for one coupon. The coupon code and an editable flag
 * come from intent extras. setupRecyclerView asks the presenter for the first page, and a scroll
 * listener asks for later pages. The presenter answers through onStudentListLoaded: a refresh
 * replaces the list and updates the count, empty state and Edit item, while later pages are
 * appended. The Edit menu item and the empty-state button both open CouponStudentSelection for the
 * same coupon code.
 */
package co.valmera.app.ui.tutor.couponManagement.couponStudentDetails

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponStudentBaseModel
import co.valmera.app.ui.tutor.couponManagement.couponStudentSelection.CouponStudentSelection
import javax.inject.Inject
import co.valmera.app.databinding.CouponStudentDetailsBinding
import coupondetails.StudentDetailsAdapter
import coupondetails.StudentDetailsPresenter
import coupondetails.StudentDetailsView

class CouponStudentDetails : BaseActivity(), StudentDetailsView {

    @Inject
    lateinit var presenter: StudentDetailsPresenter<StudentDetailsView>
    lateinit var binding: CouponStudentDetailsBinding
    var adapter: StudentDetailsAdapter? = null
    /**
     * Total from the most recent refresh response. Appended pages never change it.
     */
    var studentCount: Int? = null
    /**
     * Read from PARAM_IS_EDITABLE, defaulting to false. It decides whether the Edit item and the
     * empty-state select button are shown.
     */
    var isEditable : Boolean = false

    /**
     * Passed to every fetch and to the selection screen. It stays null if the extra is absent.
     */
    var couponCode:String?= null

    companion object

    fun hideEditOption() {
        binding.toolbar.menu.findItem(R.id.option_1).isVisible = false
    }

    fun setupRecyclerView() {
        val recyclerView: RecyclerView = findViewById(R.id.recyclerView)
        adapter = StudentDetailsAdapter(this)
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter

        // The true flag marks a refresh, so the reply replaces the adapter contents.
        presenter.fetchStudents(true,couponCode)

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                // Despite its name, this holds the last visible position, not a count.
                val visibleItemCount = layoutManager.findLastVisibleItemPosition()

                val adapter = recyclerView.adapter
                val totalItemCount = adapter?.itemCount

                // Request the next page once the last item is shown
                if (totalItemCount != null) {
                    // With 20 items loaded, seeing position 19 gives 19 + 1 == 20 and triggers a
                    // fetch. The isLoading and hasMoreItems checks stop repeated scroll events
                    // from stacking requests or asking past the end.
                    if (visibleItemCount + 1 == totalItemCount &&
                        !presenter.isLoading() && presenter.hasMoreItems()
                    ) {
                        // False means append, so onStudentListLoaded adds these users after the
                        // existing ones.
                        presenter.fetchStudents(false,couponCode)
                    }
                }
            }
        })
    }

    fun injectDependencies() {
        getAppComponent().inject(this)
        presenter.onAttach(this)
    }


    fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(getString(R.string.eligible_students))
    }



    fun updateEditOption() {
        binding.toolbar.menu.findItem(R.id.option_1).isVisible = isEditable
    }

    override fun onStudentListLoaded(isRefresh: Boolean, model: CouponStudentBaseModel?) {

        if(isRefresh){
            this.studentCount = model?.data?.couponData?.totalCount
            // A null total, such as a missing data object, also takes this branch, because null !=
            // 0.
            if(studentCount != 0){
                updateEditOption()
                binding.layoutEmpty.root.visibility = View.GONE
                binding.tvStudentCount.text = getString(R.string.student_list_num, studentCount)
                // Replaces the adapter's list with the first page.
                adapter?.setStudents(model?.data?.couponData?.users)
            }
            else{
                binding.layoutEmpty.root.visibility = View.VISIBLE
                hideEditOption()
                // The select button is only ever made visible here. A non-editable coupon never
                // has it shown by this code.
                if(isEditable){
                    binding.layoutEmpty.btnSelectStudents.visibility = View.VISIBLE
                }
            }
        }
        else{
            // Later pages only append users. Count, empty state and menu visibility are left as
            // the refresh set them.
            adapter?.addStudents(model?.data?.couponData?.users)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = CouponStudentDetailsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Must come before setupRecyclerView, which calls the injected presenter.
        injectDependencies()
        setupToolbar()
        // Both extras must be read before setupRecyclerView, because the first fetch uses
        // couponCode.
        couponCode = intent.getStringExtra("PARAM_COUPON_CODE")
        isEditable = intent.getBooleanExtra("PARAM_IS_EDITABLE",false)
        setupRecyclerView()
        binding.layoutEmpty.btnSelectStudents.setOnClickListener {
            val intent = Intent(this, CouponStudentSelection::class.java)
            intent.putExtra("PARAM_COUPON_COURSE_EDIT", true)
            intent.putExtra("PARAM_COUPON_CODE",couponCode)
            startActivity(intent)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_single_option, menu)
        // The single generic option is relabelled as Edit. Its visibility is then driven by
        // isEditable and the loaded count.
        menu.findItem(R.id.option_1).title = getString(R.string.edit)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            R.id.option_1 -> {
                val intent = Intent(this, CouponStudentSelection::class.java)
                // Same extras as the empty-state button, so both paths open the selection screen
                // in edit mode for this coupon.
                intent.putExtra("PARAM_COUPON_COURSE_EDIT", true)
                intent.putExtra("PARAM_COUPON_CODE",couponCode)
                startActivity(intent)
                true
            }
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


}
