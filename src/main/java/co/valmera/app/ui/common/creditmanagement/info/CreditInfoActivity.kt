/*
 * Shows a list of credit info items and a terms text fetched through an injected presenter, and
 * closes itself when there is no connection or loading fails. onCreate inflates the binding,
 * injects and attaches the presenter, then builds the toolbar and list before asking the presenter
 * to fetch. The presenter answers through showCreditInfo or showLoadError.
 */
package co.valmera.app.ui.common.creditmanagement.info

import android.os.Bundle
import android.view.MenuItem
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.R
import co.valmera.app.data.model.credit.CreditInfo
import co.valmera.app.ui.base.BaseActivity
import jc.ViewUtils
import co.valmera.app.databinding.ActivityCreditInfoBinding
import x9.CreditInfoAdapter
import x9.CreditInfoView
import x9.Presenter
import javax.inject.Inject
import androidx.appcompat.widget.Toolbar

class CreditInfoActivity : BaseActivity(), CreditInfoView {

    @Inject
    lateinit var presenter: Presenter<CreditInfoView>
    private lateinit var binding: ActivityCreditInfoBinding
    private var adapter: CreditInfoAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCreditInfoBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Injection must come before setupViews, because setupViews calls
        // presenter.fetchCreditInfo and the lateinit presenter would throw if still unset.
        setupDependencies()
        setupViews()
    }

    private fun setupDependencies(){
        getAppComponent().inject(this)
        presenter.attachView(this)
    }

    private fun setupToolbar(){
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)
        supportActionBar?.setTitle(R.string.earn_coins)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun setupViews(){
        setupToolbar()
        ViewUtils.setNestedScrollingEnabled(binding.recyclerView,false)
        // The adapter starts empty; items arrive later through showCreditInfo.
        adapter = CreditInfoAdapter(arrayListOf(),this)
        binding.recyclerView.adapter = adapter
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        // With no connection, the screen shows a toast and finishes instead of fetching.
        if(isInternetConnected()){
            presenter.fetchCreditInfo()
        }else{
            showToastRes(R.string.internet_connection_error)
            finish()
        }
    }

    override fun showCreditInfo(creditInfo: CreditInfo?) {
        // If creditInfo or its items are null, the list is left as it was; the terms text is still
        // assigned, becoming null when creditInfo is null.
        if(creditInfo?.creditInfoItems != null && adapter != null) adapter?.setItems(creditInfo.creditInfoItems)
        binding.termsText.text = creditInfo?.termsText
    }

    override fun showLoadError() {
        showToast(getString(R.string.error_showing_credit_values))
        finish()
    }

    /**
     * The toolbar's up arrow acts as back; other items go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var retVal = true
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
            else ->
                retVal = super.onOptionsItemSelected(item)
        }
        return retVal
    }


}
