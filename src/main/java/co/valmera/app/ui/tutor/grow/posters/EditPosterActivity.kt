package co.valmera.app.ui.tutor.grow.posters

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.data.model.grow.posters.PosterItemModel
import co.valmera.app.databinding.ActivityEditPosterBinding
import co.valmera.app.ui.base.BaseActivity
import marketing.MarketingCollateralViewModel
import utils.ImageLoader

/**
 * Shows a poster with its texts, the organisation's name and the phone, and opens the sheet that
 * edits them; the edited texts are shown on the poster.
 */
class EditPosterActivity : BaseActivity(), EditPosterBottomSheet.OnPosterEditedListener {

    /** Which of the poster's texts the sheet offers: those the template has. */
    data class EditableFields(
        val heading: Boolean, val title1: Boolean, val title2: Boolean, val title3: Boolean,
        val tip1: Boolean, val tip2: Boolean, val tip3: Boolean, val tip4: Boolean,
        val orgName: Boolean, val whatsapp: Boolean
    )

    private lateinit var binding: ActivityEditPosterBinding
    private lateinit var posterItem: PosterItemModel
    private var orgName = ""
    private var phone = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEditPosterBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val viewModel = ViewModelProvider(this, vmFactory).get(MarketingCollateralViewModel::class.java)
        posterItem = intent.getSerializableExtra(PARAM_POSTER) as PosterItemModel
        orgName = viewModel.getOrganizationDetails()?.orgName ?: ""
        phone = dataManager.getUserMobile() ?: ""
        ImageLoader.loadImage(binding.ivPoster, posterItem.templateImage)
        showTexts()
        binding.btnEdit.setOnClickListener { openEditSheet() }
    }

    private fun openEditSheet() {
        val fields = EditableFields(
            posterItem.heading != null, posterItem.title1 != null, posterItem.title2 != null, posterItem.title3 != null,
            posterItem.tip_1 != null, posterItem.tip_2 != null, posterItem.tip_3 != null, posterItem.tip_4 != null,
            orgName = true, whatsapp = true
        )
        val sheet = EditPosterBottomSheet.create(posterItem, orgName, phone, fields)
        sheet.setListener(this)
        sheet.show(supportFragmentManager, EditPosterBottomSheet::class.java.simpleName)
    }

    private fun showTexts() {
        binding.tvHeading.text = posterItem.heading
        binding.tvTexts.text = listOfNotNull(posterItem.title1, posterItem.title2, posterItem.title3,
            posterItem.tip_1, posterItem.tip_2, posterItem.tip_3, posterItem.tip_4).filter { it.isNotEmpty() }.joinToString("\n")
        binding.tvOrgName.text = orgName
        binding.tvPhone.text = phone
    }

    override fun onPosterEdited(posterItem: PosterItemModel, orgName: String, phone: String) {
        this.posterItem = posterItem
        this.orgName = orgName
        this.phone = phone
        showTexts()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        private const val PARAM_POSTER = "PARAM_POSTER"

        fun createIntent(context: Context, posterItem: PosterItemModel) =
            Intent(context, EditPosterActivity::class.java).putExtra(PARAM_POSTER, posterItem)
    }
}
