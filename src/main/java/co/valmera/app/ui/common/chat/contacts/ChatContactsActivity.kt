/*
 * Lists chat contacts for starting a new conversation and opens ChatWindowActivity for the chosen
 * contact. onCreate injects the presenter and attaches this activity as its view, then builds the
 * toolbar, search and adapter and asks for contacts; the results arrive in onContactsLoaded. The
 * search view filters the adapter as the text changes and is reset in onPause. Opening a chat
 * needs the camera permission, which is requested under code 1 when missing.
 */
package co.valmera.app.ui.common.chat.contacts

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.R
import co.valmera.app.data.model.chat.ChatContact
import co.valmera.app.data.model.chat.DbParticipant
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity
import javax.inject.Inject
import co.valmera.app.databinding.ActivityChatContactsBinding
import o9.ChatContactsPresenter
import o9.ChatContactsView

class ChatContactsActivity : BaseActivity(), ChatContactsView {

    @Inject
    lateinit var presenter: ChatContactsPresenter<ChatContactsView>

    private var adapter: ChatContactsAdapter? = null
    private lateinit var binding: ActivityChatContactsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChatContactsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // This must run before initViews, because initViews uses the lateinit presenter, and
        // reading it uninitialized would throw.
        injectDependencies()
        initViews()
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }

    override fun onPermissionsGranted(requestCode: Int, isAllGranted: Boolean) {
        // Code 1 matches the camera request made on a contact click. Only a denial shows a toast;
        // granting the permission does not reopen the contact.
        if (requestCode == 1 && !isAllGranted) {
            showToast(getString(R.string.camera_permission_is_required))
        }
    }

    override fun onContactsLoaded(list: ArrayList<ChatContact>) {
        adapter?.setContacts(list)
        // The empty view follows the adapter's item count after setContacts, and a missing adapter
        // counts as zero items.
        val count = adapter?.itemCount ?: 0
        if (count > 0) {
            binding.emptyView.visibility = View.GONE
        } else {
            binding.emptyView.visibility = View.VISIBLE
        }
    }

    private fun clearSearch() {
        // Clears the query without submitting it, drops focus and collapses the view, so the
        // search state does not carry over after a pause.
        binding.searchLayout.searchView.setQuery("", false)
        binding.searchLayout.searchView.clearFocus()
        binding.searchLayout.searchView.isIconified = true
    }

    private fun setupSearchView() {
        val plateId = binding.searchLayout.searchView.findViewById<View>(R.id.search_plate)
        plateId?.setBackgroundColor(resources.getColor(R.color.white))

        // The search container hides while the view is expanded and reappears on close. Returning
        // false from the close listener keeps the default collapse behavior.
        binding.searchLayout.searchView.setOnSearchClickListener {
            binding.searchLayout.searchContainer.visibility = View.GONE
        }

        binding.searchLayout.searchView.setOnCloseListener {
            binding.searchLayout.searchContainer.visibility = View.VISIBLE
            false
        }

        binding.searchLayout.searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                if (TextUtils.isEmpty(newText)) {
                    adapter?.filter?.filter("")
                } else {
                    adapter?.filter?.filter(newText)
                }
                return true
            }
        })
    }

    private fun setupClickListeners() {
        binding.searchLayout.searchIcon.setOnClickListener {
            toggleSearchView()
        }
    }

    private fun toggleSearchView() {
        // Only an iconified view is expanded; tapping the icon while search is already open does
        // nothing.
        if (binding.searchLayout.searchView.isIconified) {
            binding.searchLayout.searchContainer.visibility = View.GONE
            binding.searchLayout.searchView.isIconified = false
        }
    }

    private fun setupToolbar() {
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)

        setSupportActionBar(toolbar)
        supportActionBar?.setTitle(R.string.new_conversation)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun initViews() {
        setupToolbar()
        setupSearchView()

        adapter = ChatContactsAdapter(this, ArrayList())
        binding.recyclerView.setHasFixedSize(true)
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter

        adapter?.setOnContactClickListener(object : ChatContactsAdapter.OnContactClickListener {
            override fun onContactClick(contact: ChatContact) {
                // Without the camera permission, the presenter's permission list is requested
                // under code 1, and the user must tap the contact again afterwards.
                if (isPermissionGranted(Manifest.permission.CAMERA)) {
                    val intent = Intent(this@ChatContactsActivity, ChatWindowActivity::class.java)

                    // The contact's name, user id and image URL travel as the Participant_Parcel
                    // extra. Finishing the activity keeps this list out of the back stack.
                    val participant = DbParticipant()
                    participant.setName(contact.getName())
                    participant.setUserId(contact.getUserId())
                    participant.setImageUrl(contact.getImageUrl())

                    intent.putExtra("Participant_Parcel", participant)
                    startActivity(intent)
                    finish()
                } else {
                    requestPermissionsLegacy(1, *presenter.getPermissionRequests(Manifest.permission.CAMERA))
                }
            }
        })

        // Loading starts only after the adapter exists, because onContactsLoaded writes into it.
        presenter.loadContacts()
        setupClickListeners()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    private fun injectDependencies() {
        getAppComponent().inject(this)
        presenter.attachView(this)
    }

    override fun onPause() {
        super.onPause()
        clearSearch()
    }
}
