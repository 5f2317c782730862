/*
 * Starts TestViewModel's load in onCreate. In onResume it observes the view model's resource,
 * showing progress while loading, a toast with the item count plus a log on success, and a message
 * on error.
 */
package co.valmera.app.ui.base.viewModelTest

import android.os.Bundle
import android.util.Log
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import d9.ResourceStatus
import vmtest.TestViewModel

class VMTestActivity : BaseActivity() {

    lateinit var viewModel: TestViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_v_m_test)

        viewModel = ViewModelProvider(this, vmFactory).get(TestViewModel::class.java)
        viewModel.loadData()

    }

    override fun onResume() {
        super.onResume()

        viewModel.resource.observe(this, Observer {
            when (it.status) {

                ResourceStatus.LOADING -> showProgressDialog()
                ResourceStatus.SUCCESS -> {
                    dismissProgressDialog()
                    // When data is null, the size passed to the string is null as well.
                    showToast(getString(R.string.data_received_hash_int, it.data?.size))
                    Log.d("Call", "Success:\n" + it.data.toString())
                }
                ResourceStatus.ERROR -> {
                    dismissProgressDialog()
                    // A result from Resource.exception has error set to null, so onError receives
                    // null here.
                    onError(it.error?.localizedMessage)
                }
                else -> {

                }
            }
        })

    }
}
