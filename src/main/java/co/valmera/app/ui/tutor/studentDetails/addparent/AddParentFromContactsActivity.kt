/*
 * Shows every phone number in the device's contacts, sorted by name, and returns the tapped one to
 * the caller. It checks the contacts permission first and loads the list at once or after the
 * grant; a refusal closes the screen.
 */
package co.valmera.app.ui.tutor.studentDetails.addparent

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.ContactsContract
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/**
 * The phone's contacts to pick a parent from; the one tapped goes back as "name" and "number".
 * Without the contacts permission it asks for it, and lists the contacts once granted.
 */
class AddParentFromContactsActivity : AppCompatActivity() {

    companion object {
        fun newIntent(context: Context, singleSelection: Boolean): Intent =
            Intent(context, AddParentFromContactsActivity::class.java).putExtra("EXTRA_SINGLE_SELECTION", singleSelection)
    }

    private val list by lazy { ListView(this) }
    /**
     * Name and number pairs in query order; row positions in the list index into it directly.
     */
    private val contacts = ArrayList<Pair<String, String>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(list)
        list.setOnItemClickListener { _, _, position, _ ->
            setResult(Activity.RESULT_OK, Intent().putExtra("name", contacts[position].first).putExtra("number", contacts[position].second))
            finish()
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            loadContacts()
        } else {
            // The answer arrives in onRequestPermissionsResult below.
            requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), 1)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Empty results mean the request was cancelled; that and a denial finish without
        // setResult, so the caller sees RESULT_CANCELED.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) loadContacts() else finish()
    }

    private fun loadContacts() {
        // Each phone row is one number, so a contact with two numbers appears twice.
        contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER),
            null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)?.use {
            // Null columns become empty strings.
            while (it.moveToNext()) contacts.add(Pair(it.getString(0) ?: "", it.getString(1) ?: ""))
        }
        // Row text is the name, two spaces, then the number, in the same order as contacts.
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, contacts.map { "${it.first}  ${it.second}" })
    }
}
