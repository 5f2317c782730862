/*
 * Hosts category selection and chooses, from the "IS_FROM_STUDENT" extra, whether to open
 * CategoriesBottomSheet or OptionsBottomSheet. In the options path, sheet events are forwarded to
 * the presenter, and presenter results come back through the CategoryView methods, which drive the
 * sheet's progress state and list. The activity finishes when the sheet is cancelled, when the
 * joined dialog is confirmed, or in onCategoriesDone. The presenter is attached in onCreate and
 * detached in onDestroy.
 */
package co.valmera.app.ui.common.chatV2.options

import android.os.Bundle
import android.text.TextUtils
import bf.BatchDetailsViewModel
import batchdetails.CategoryCallback
import categories.CategoriesBottomSheet
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.chatV2.Category
import co.valmera.app.data.model.chatV2.CategoryResponseModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.base.BaseActivity
import dialogs.AlertDialog2
import events.CategoryCallbackEvent
import extensions.isTrue
import javax.inject.Inject
import mj.DeeplinkHandler
import utils.defaultDeeplinkModel
import views.CategoryView

class CategoryActivity : BaseActivity(), OptionsBottomSheet.OptionsListener, CategoryView,
    CategoryCallback {

    @Inject
    lateinit var presenter: CategoryPresenter<CategoryView>

    private var optionsSheet: OptionsBottomSheet? = null

    var selectedCategories = HashSet<Category>()

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_categories)
        // Injection must come before onAttach because presenter is lateinit, and reading it
        // earlier would throw.
        getAppComponent().inject(this)
        presenter.onAttach(this)
        // A missing extra reads as false, so the options path is the default.
        if (intent.getBooleanExtra("IS_FROM_STUDENT", false)) {
            openCategoriesBottomSheet()
        } else {
            // In the student path optionsSheet stays null, so the progress and load callbacks
            // below do nothing through their safe calls.
            optionsSheet = OptionsBottomSheet(this)
            optionsSheet?.show(this.supportFragmentManager, "OptionsBottomSheet")
            // Called with the default empty set, so the top-level categories are fetched.
            presenter.fetchCategories()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDetach()
    }


    override fun dismissProgressDialog() {
        optionsSheet?.hideProgress()
    }

    override fun showProgressDialog() {
        optionsSheet?.showProgress()
    }

    override fun onCancelled() {
        finish()
    }

    /**
     * The sheet calls this with parents plus sub-categories; onSelectionSaved is used when there
     * are parents only, and both end in the same save call.
     */
    override fun onSelectionDone(selectedItems: HashSet<Category>) {
        presenter.saveSelectedCategories(selectedItems)
    }

    override fun onCategoriesDone() {
        finish()

        // finish() only schedules closing, so the event below is still sent when the flag holds.
        if (BatchDetailsViewModel.isCategoryCallbackEnabled().isTrue()) {
            (getAppContext() as ValmeraApplication).getEventBus().send(CategoryCallbackEvent("CATEGORY_CALLBACK"))
        }
    }

    override fun onSelectionSaved(selectedItems: HashSet<Category>) {
        presenter.saveSelectedCategories(selectedItems)
    }

    override fun onNextSubCategories(selectedItems: HashSet<Category>) {
        // The set is replaced rather than merged, so it always holds just the parents from the
        // latest Next press.
        selectedCategories.clear()
        selectedCategories.addAll(selectedItems)
        presenter.fetchCategories(selectedCategories)
    }

    override fun onRefreshCategories() {
        presenter.fetchCategories()
    }

    override fun onCategoriesLoaded(response: CategoryResponseModel.CategoryResponse?) {
        optionsSheet?.onCategoriesLoaded(response)
    }

    override fun showJoinedDialog(message: String?, deeplinkModel: DeeplinkModel?) {
        // The sheet is dismissed first, so the dialog is the only thing left on screen.
        optionsSheet?.dismiss()
        AlertDialog2(this,
            3,
            R.drawable.ic_publish_dialog,
            getString(R.string.thankyou_with_comma) + presenter.getCurrentUser().getName() + "!",
            if (TextUtils.isEmpty(message)) getString(R.string.we_will_add_you_community_gp) else message!!,
            getString(R.string.okay),
            object : AlertDialog2.ConfirmDialogListener {
                override fun onConfirm(from: Int) {
                    finish()
                    // Without a deeplink from the save result, the user is sent to a model whose
                    // screen is "SCREEN_CHATS".
                    if (deeplinkModel == null) {
                        val model = DeeplinkModel().also {
                            it.screen = "SCREEN_CHATS"
                        }
                        DeeplinkHandler.launchDeeplink(this@CategoryActivity, model, presenter.getCurrentUser().getType())
                    } else {
                        DeeplinkHandler.launchDeeplink(this@CategoryActivity, deeplinkModel, presenter.getCurrentUser().getType())
                    }
                }

                override fun onCancel(from: Int) {}
            }, false).show()
    }

    fun openCategoriesBottomSheet() {
        // The activity passes itself as the CategoryCallback, so the sheet's completion comes back
        // to onCategoriesDone.
        val bottomSheet = CategoriesBottomSheet(defaultDeeplinkModel(), vmFactory, this)
        bottomSheet.setFromStudent(true)
        bottomSheet.show(supportFragmentManager, "CategoriesBottomSheet")
    }

}
