/*
 * Hosts the enquiry form and, when the form hands back a filled Enquiry through its listener,
 * sends it to the server as a JSON object. On success the server's message is shown and the screen
 * closes; on failure the error is shown and the form stays open for another try.
 */
package co.valmera.app.ui.tutor.enquiry.create

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import co.valmera.app.R
import co.valmera.app.data.model.enquiry.Enquiry
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseActivity
import com.google.gson.Gson
import enquiryform.EnquiryFormFragment
import io.reactivex.disposables.CompositeDisposable

/** A new enquiry, its form filled in from "PARAM_NAME" and "PARAM_MOBILE"; Save creates it on the server. */
class AddEnquiryActivity : BaseActivity(), EnquiryFormFragment.EnquiryFormListener {

    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_batch)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setTitle(R.string.add_enquiry)
        // The form is prefilled from the two extras, either of which may be absent, and is tagged
        // so the fragment manager can find it again.
        supportFragmentManager.beginTransaction().replace(R.id.frame_layout, EnquiryFormFragment.newInstance(null, true,
            intent.getStringExtra("PARAM_NAME"), intent.getStringExtra("PARAM_MOBILE"), true), EnquiryFormFragment.TAG).commit()
    }

    override fun updateEnquiry(enquiry: Enquiry) {
        showProgressDialog()
        // Gson turns the Enquiry into a JSON tree. The call runs on the io scheduler and is
        // answered on the ui one.
        disposables.add(dataManager.addEnquiry(dataManager.getAccessToken(), Gson().toJsonTree(enquiry).asJsonObject)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({
                dismissProgressDialog()
                showToast(it.message)
                finish()
            }, {
                dismissProgressDialog()
                onError(RetrofitException.from(it).getErrorMessage())
            }))
    }

    /**
     * Clearing disposes a save still in flight, so its callbacks never reach a destroyed screen.
     */
    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }
}
