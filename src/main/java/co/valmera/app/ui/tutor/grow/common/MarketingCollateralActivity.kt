/*
 * Hosts the marketing posters screen. onCreate inflates the binding, builds
 * MarketingCollateralViewModel, sets up the toolbar and then shows PostersFragment. Premium access
 * is checked through the ViewModel. The poster category comes from a string extra parsed as an
 * integer, falling back to -1. Because the fragment is added to the back stack, a back press first
 * pops it and then finishes the activity.
 */
package co.valmera.app.ui.tutor.grow.common

import android.os.Bundle
import android.view.MenuItem
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.databinding.ActivityMarketingCollateralBinding
import marketing.MarketingCollateralViewModel

class MarketingCollateralActivity : BaseActivity() {

    private var fragmentTransaction: FragmentTransaction? = null
    lateinit var binding: ActivityMarketingCollateralBinding
    lateinit var viewModel : MarketingCollateralViewModel

    /**
     * Must run before showPostersFragment, which reads viewModel.
     */
    private fun setupViewModel(){
        viewModel = ViewModelProvider(this ,vmFactory).get(MarketingCollateralViewModel::class.java)
    }

    private fun setupToolbar() {
        binding?.toolbar?.setNavigationIcon(R.drawable.ic_arrow_back)
        this.setSupportActionBar(binding.toolbar)
        this.supportActionBar?.setDisplayShowHomeEnabled(true)
        this.supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun showPostersFragment() {
        // Without premium access, shows a toast and calls finish.
        if (!viewModel.hasPremiumAccess()){
            showToastRes(R.string.premium_only_access)
            finish()
        }
        // "12" gives 12; a missing extra gives null and so -1; "abc" throws NumberFormatException,
        // which is caught and gives -1.
        val category = try {
            intent.getStringExtra("PARAM_CATEGORY_INFO")?.toInt()?: -1
        }
        catch (e: Exception){
            -1
        }
        fragmentTransaction = supportFragmentManager.beginTransaction()
        // Adding the fragment to the back stack means super.onBackPressed pops it before the
        // activity finishes.
        fragmentTransaction?.replace(R.id.frame_layout,
                PostersFragment.newInstance(category), "PostersFragment")
                ?.addToBackStack("PostersFragment")
        fragmentTransaction?.commit()
    }

    /**
     * After super.onBackPressed pops the posters fragment, finish closes the activity, so one back
     * press leaves the screen instead of showing an empty frame.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMarketingCollateralBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupViewModel()
        setupToolbar()
        showPostersFragment()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Sends the toolbar's up arrow through onBackPressed, so it behaves like the system back
        // button.
        if (item.itemId == android.R.id.home) {
            this.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object
}
