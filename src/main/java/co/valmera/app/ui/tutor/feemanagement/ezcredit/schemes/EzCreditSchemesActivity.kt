/*
 * Shows the EMI schemes list. onCreate inflates the view binding, injects the DataManager,
 * CompositeDisposable and SchedulerProvider, and builds the ViewModel through a factory that
 * receives all three. The activity observes the ViewModel's schemes and passes each emission to
 * SchemeAdapter, then asks the ViewModel to fetch. The same injected CompositeDisposable is
 * disposed in onDestroy.
 */
package co.valmera.app.ui.tutor.feemanagement.ezcredit.schemes

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import data.DataManager
import co.valmera.app.databinding.ActivityEzCreditSchemesBinding
import io.reactivex.disposables.CompositeDisposable
import ezcreditschemes.EzCreditSchemesViewModel
import ezcreditschemes.EzCreditSchemesViewModelFactory
import javax.inject.Inject
import schedulers.SchedulerProvider
import schemelist.SchemeAdapter

class EzCreditSchemesActivity : BaseActivity() {

    @Inject
    lateinit var dataManager: DataManager

    @Inject
    lateinit var compositeDisposable: CompositeDisposable

    private lateinit var binding: ActivityEzCreditSchemesBinding

    @Inject
    lateinit var schedulerProvider: SchedulerProvider

    /**
     * Nullable and set once in onCreate; the calls below use safe calls.
     */
    private var viewModel: EzCreditSchemesViewModel? = null
    private var adapter: SchemeAdapter? = null

    private fun injectDependencies() {
        appComponent.inject(this)
    }

    private fun setupListeners() {
        // GONE rather than INVISIBLE, so the list can take the freed space.
        binding.closeInfoButton.setOnClickListener { binding.infoLayout.visibility = View.GONE }
    }

    private fun setupRecyclerView() {
        adapter = SchemeAdapter()
        binding.recyclerView.adapter = adapter
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
    }

    private fun setupToolbar() {
        setSupportActionBar(binding?.toolbar)
        supportActionBar?.apply {
            setTitle(getString(R.string.EMI_schemes))
            setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEzCreditSchemesBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Must come before the ViewModel factory is built, because the factory reads these
        // lateinit fields.
        injectDependencies()
        setupToolbar()
        setupListeners()
        // Creates the adapter before the observer is registered, so updates always have a target.
        setupRecyclerView()

        viewModel = ViewModelProvider(this, EzCreditSchemesViewModelFactory(dataManager, compositeDisposable, schedulerProvider)).get(EzCreditSchemesViewModel::class.java)

        // Uses this activity as lifecycle owner; each emitted list replaces the adapter's schemes.
        viewModel?.getSchemes()?.observe(this) {
            adapter?.updateSchemes(it)
        }

        viewModel?.fetchSchemes()
    }

    override fun onDestroy() {
        super.onDestroy()
        // This is the disposable handed to the ViewModel factory, so disposing it here also ends
        // any subscriptions added to it; the check skips a second dispose.
        if (!compositeDisposable.isDisposed) compositeDisposable.dispose()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

}
