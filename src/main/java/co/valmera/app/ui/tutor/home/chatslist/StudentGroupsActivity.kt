/*
 * Hosts a ChatsListFragment in R.id.frameLayout under a toolbar titled with the student groups
 * string. The toolbar's up arrow acts as back. As a ChatTabListener, this activity always answers
 * false to isChatTabSelected.
 */
package co.valmera.app.ui.tutor.home.chatslist

import android.os.Bundle
import android.view.MenuItem
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.databinding.ActivityStudentGroupsBinding

class StudentGroupsActivity : BaseActivity(), ChatsListFragment.ChatTabListener {
    lateinit var binding: ActivityStudentGroupsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityStudentGroupsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Toolbar setup reads binding, so it must run after binding is inflated and set as the
        // content view.
        setupToolbar()

        // The fragment is added only here in onCreate, so it is built with fixed arguments true
        // and 2 on first creation; after recreation the restored fragment is kept.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.frameLayout, ChatsListFragment.newInstanceWithType(true, 2))
                    .commit()
        }
    }

    /**
     * Only the home (up) item is handled here, and it goes through normal back handling. Every
     * other item goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.title_student_groups)
    }

    override fun isChatTabSelected(): Boolean {
        return false
    }
}
