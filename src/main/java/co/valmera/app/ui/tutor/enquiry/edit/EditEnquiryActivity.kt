/*
 * Lets the user edit an enquiry that arrives in the launching Intent under "param_enquiry",
 * showing it in EnquiryFormFragment and acting as both the presenter's view and the form's
 * listener. onCreate reads the enquiry and the "PARAM_IS_EDITABLE" flag, then injects and attaches
 * the presenter before showing the form. If there is no enquiry, it shows an error toast and
 * closes. The form calls updateEnquiry to send the edit through the presenter, and returnEnquiry
 * hands the result back to the caller.
 */
package co.valmera.app.ui.tutor.enquiry.edit

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import co.valmera.app.R
import co.valmera.app.data.model.enquiry.Enquiry
import co.valmera.app.ui.base.BaseActivity
import enquiries.EnquiryPresenter
import enquiries.EnquiryView
import enquiryform.EnquiryFormFragment
import javax.inject.Inject

class EditEnquiryActivity : BaseActivity(), EnquiryView, EnquiryFormFragment.EnquiryFormListener {


    @Inject
    lateinit var presenter: EnquiryPresenter<EnquiryView>
    /**
     * Original enquiry from the Intent; updateEnquiry copies its id onto the edited copy.
     */
    private var enquiry: Enquiry? = null
    /**
     * Stays true when the Intent lacks the extra, and is passed on to the form fragment.
     */
    private var isEditable: Boolean =true
    /**
     * Runs only when an enquiry was supplied, and must run before the presenter is used because
     * the presenter is lateinit.
     */
    private fun injectDependencies() {
        appComponent.inject(this)
        presenter?.onAttach(this)
    }


    /**
     * Uses the same "param_enquiry" key it was launched with, so the caller reads the result the
     * same way; inside apply, this is the Intent.
     */
    override fun returnEnquiry(enquiry: Enquiry) {
        Intent().apply {
            putExtra("param_enquiry", enquiry)
            setResult(Activity.RESULT_OK, this)
            finish()
        }
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_close_cross)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setTitle(R.string.edit_enquiry)
            setDisplayHomeAsUpEnabled(true)
        }
    }

    private fun showEnquiryForm() {
        setupToolbar()
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        // replace keeps a single form fragment in the frame.
        fragmentTransaction.replace(R.id.frame_layout, EnquiryFormFragment.newInstance(enquiry, false, null, null, isEditable), EnquiryFormFragment.TAG)
        fragmentTransaction.commit()
    }


    override fun updateEnquiry(enquiry: Enquiry) {
        // Gives the edited enquiry the original's id so the existing record is edited; if the
        // original is null, the id is left unchanged.
        this.enquiry?.let { enquiry.id = it.id }
        // -1 when the current id is the logged-in user's own
        presenter.editEnquiry(
            enquiry,
            if (presenter.getCurrentCelebrityId() == presenter.getLoggedInUserId()) -1 else presenter.getCurrentCelebrityId()
        )
    }

    /**
     * Finishes without setting a result, so the caller gets Activity's default RESULT_CANCELED.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_batch)
        if (intent != null && intent.getParcelableExtra<Parcelable?>("param_enquiry") != null) {
            enquiry = intent.getParcelableExtra("param_enquiry")
            isEditable=intent.getBooleanExtra("PARAM_IS_EDITABLE", true)
            injectDependencies()
            showEnquiryForm()
        } else {
            showToast(getString(R.string.enquiry_editing_error))
            finish()
        }
    }

    override fun onDestroy() {
        // The error path in onCreate never injects, so detaching without this check would touch an
        // uninitialised lateinit.
        if (::presenter.isInitialized) {
            presenter.onDetach()
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object
}
