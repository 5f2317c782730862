/*
 * Lists the names of the NameId items from the intent. Both replies carry an intent built by
 * result(), which echoes the list and the option type, so the caller can tell which picker
 * answered. A tap adds the chosen item to that intent.
 */
package co.valmera.app.ui.tutor.createbatch.selectitem

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import co.valmera.app.data.model.base.NameId
import co.valmera.app.databinding.ActivitySelectBinding
import co.valmera.app.ui.base.BaseActivity
import utils.AppConstants.AddOptionType

/**
 * Picks one item (a subject, a faculty member) from the list it is given. A tap returns RESULT_OK
 * with the item; back returns RESULT_CANCELED. Both hand back the list and the option type.
 */
class SelectActivity : BaseActivity() {

    private lateinit var items: ArrayList<NameId>
    private var addOptionType: AddOptionType? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivitySelectBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A missing list gives an empty screen instead of a null list.
        items = intent.getParcelableArrayListExtra("param_selectable_list") ?: arrayListOf()
        addOptionType = intent.getSerializableExtra("param_add_option_type") as? AddOptionType
        // The option type's enum name becomes the title; without a type the title is blank.
        title = addOptionType?.name ?: ""
        binding.listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, items.map { it.name })
        binding.listView.setOnItemClickListener { _, _, position, _ ->
            setResult(RESULT_OK, result().putExtra("param_selected_item", items[position]))
            finish()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The result must be set before super.onBackPressed finishes the activity, or it would not
        // reach the caller.
        setResult(RESULT_CANCELED, result())
        super.onBackPressed()
    }

    /**
     * Built fresh for each reply, always with the same two extras.
     */
    private fun result() = Intent()
        .putParcelableArrayListExtra("param_selectable_list", items)
        .putExtra("param_add_option_type", addOptionType)
}
