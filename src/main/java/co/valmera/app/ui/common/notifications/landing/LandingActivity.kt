/*
 * Lets the user pick one landing screen from a list, optionally with one or two parameter values
 * or a typed URL, and hands the choice back to the calling screen as an activity result. The
 * screens come through showLandingScreens, which builds one row per screen in binding.llContainer,
 * so child i of that container always belongs to screens[i]. Row clicks, radio checks,
 * bottom-sheet picks and URL edits all write into the shared landingModel and selectedPosition.
 * Selection runs selectScreen or restoreSelection, then updateRadioSelection, then
 * refreshParamState. The Done button returns landingModel and the notification count.
 */
package co.valmera.app.ui.common.notifications.landing

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.webkit.URLUtil
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView

import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.notifications.landing.LandingScreenModel
import co.valmera.app.data.model.notifications.landing.LandingScreenParamModel
import co.valmera.app.data.model.notifications.landing.LandingScreenResponseModel

import com.google.android.material.bottomsheet.BottomSheetDialog

import gb.MvpPresenter
import gb.MvpView

import javax.inject.Inject

import co.valmera.app.databinding.LandingActivityBinding

import utils.AppConstants

class LandingActivity : BaseActivity(), MvpView {
    @Inject
    lateinit var presenter: MvpPresenter<MvpView>

    /**
     * Public because UrlInputWatcher reaches through the activity to enable or disable btnDone.
     */
    lateinit var binding: LandingActivityBinding
    /**
     * Assigned in initViews before the screen request, and used for every row, parameter and
     * bottom-sheet inflation.
     */
    var inflater: LayoutInflater? = null
    /**
     * Indexes here match child indexes of binding.llContainer, which selectScreen,
     * refreshParamState and restoreSelection rely on.
     */
    var screens: ArrayList<LandingScreenModel>? = null

    var totalNotificationCount: Int? = null
    /**
     * -1 means no row is selected yet; refreshParamState does nothing in that state.
     */
    var selectedPosition = -1
    var savedPosition: Int = -1
    var pendingPosition: Int = -1

    /**
     * Holds the current choice; initViews replaces it with the incoming extra when one is present,
     * and the Done button returns it.
     */
    var landingModel: LandingModel = LandingModel()

    /**
     * The tag is the row index set in showLandingScreens, so tapping anywhere on the name area
     * selects that screen.
     */
    private val screenClickListener = View.OnClickListener { v ->
        if (v.tag is Int) {
            selectScreen(v.tag as Int)
        }
    }

    /**
     * updateRadioSelection checks and unchecks buttons in code, which fires this listener too; the
     * isChecked and tag != selectedPosition tests make those calls no-ops, because
     * selectedPosition is already updated before the radios change.
     */
    private val paramCheckedListener = CompoundButton.OnCheckedChangeListener { buttonView,
                                                                               isChecked ->
        if (buttonView != null && buttonView.tag is Int && isChecked &&
            buttonView.tag as Int != selectedPosition
        ) {
            selectScreen(buttonView.tag as Int)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding must exist before initViews, which reads the toolbar and Done button from
        // it.
        binding = LandingActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Injection and presenter attach come before initViews because initViews asks the
        // presenter for the screens.
        injectDependencies()
        initViews()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar up arrow behaves like back, so no result is set and the caller receives
        // RESULT_CANCELED.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Each screen row holds a name, a radio button and a parameter container. A URL-type screen
     * gets a text field in place of its first parameter, while any screen may add a
     * second-parameter picker. Every picker starts by showing its first value's name, which
     * matches the defaults selectScreen stores.
     */
    override fun showLandingScreens(response: LandingScreenResponseModel?) {
        screens = response?.landingPages
        totalNotificationCount = response?.totalNotificationsSent
        screens?.forEachIndexed { index, item ->
            val view: LinearLayout = inflater?.inflate(
                R.layout.layout_landing_screen_group, binding.llContainer, false
            ) as LinearLayout
            val rlView = view.findViewById<RelativeLayout>(R.id.rlScreenName)
            rlView.tag = index
            rlView.setOnClickListener(screenClickListener)
            view.findViewById<TextView>(R.id.tvLandingScreen).text = item.name
            val radioButton = view.findViewById<RadioButton>(R.id.rbLandingScreen)
            radioButton.tag = index
            radioButton.setOnCheckedChangeListener(paramCheckedListener)

            // For URL screens any paramOne values are ignored; the field's text becomes paramOne
            // instead.
            if (item.type == AppConstants.LandingScreenType.URL.value) {
                val editTextView = inflater?.inflate(
                    R.layout.layout_landing_screen_param_edit_text,
                    view,
                    false
                ) as LinearLayout
                val urlEditText = editTextView.findViewById<EditText>(R.id.et_url)
                val urlErrorTextView = editTextView.findViewById<TextView>(R.id.tv_invalid_url)
                // One NameId per URL row; the watcher overwrites its name on every edit and stores
                // this same object as paramOne.
                val nameId = NameId()
                urlEditText.addTextChangedListener(
                    UrlInputWatcher(
                        urlErrorTextView,
                        this,
                        nameId
                    )
                )
                view.findViewById<LinearLayout>(R.id.llParamContainer).addView(editTextView)
            } else {
                // A null or empty list adds no view, so the second-parameter view is then the
                // container's first child.
                item.paramOne?.values?.takeIf { it.size > 0 }?.let { paramValues ->
                    val paramView = inflater?.inflate(
                        R.layout.layout_landing_screen_param,
                        view,
                        false
                    ) as LinearLayout
                    paramView.findViewById<TextView>(R.id.tvTitle).text =
                        screens?.get(index)?.paramOne?.label
                    paramView.findViewById<TextView>(R.id.tvParamName).text =
                        paramValues.get(0).name
                    paramView.findViewById<RelativeLayout>(R.id.rlParamName).setOnClickListener {
                        showParamBottomSheet(
                            paramValues,
                            ParamOneSelectionListener(
                                this,
                                paramValues,
                                paramView
                            )
                        )
                    }
                    view.findViewById<LinearLayout>(R.id.llParamContainer).addView(paramView)
                }
            }

            // Added for every screen type, after the URL field or first-parameter view.
            item.paramTwo?.values?.takeIf { it.size > 0 }?.let { paramValues ->
                val paramView = inflater?.inflate(
                    R.layout.layout_landing_screen_param,
                    view,
                    false
                ) as LinearLayout
                paramView.findViewById<TextView>(R.id.tvTitle).text =
                    screens?.get(index)?.paramTwo?.label
                paramView.findViewById<TextView>(R.id.tvParamName).text = paramValues.get(0).name
                paramView.findViewById<RelativeLayout>(R.id.rlParamName).setOnClickListener {
                    showParamBottomSheet(
                        paramValues,
                        ParamTwoSelectionListener(
                            this,
                            paramValues,
                            paramView
                        )
                    )
                }
                view.findViewById<LinearLayout>(R.id.llParamContainer).addView(paramView)
            }

            // Rows are appended in list order, which keeps child index equal to screen index.
            binding.llContainer.addView(view)
        }
        // Without a saved choice the first screen is selected; with one, the row is found by
        // value, and if no screen matches, no row is selected.
        if (!intent.hasExtra("param_landing_model")) {
            if (!screens.isNullOrEmpty()) {
                selectScreen(0)
            }
        } else {
            if (!screens.isNullOrEmpty()) {
                restoreSelection(intent.getParcelableExtra("param_landing_model"))
            }
        }
    }

    @SuppressLint("SetTextI18n")
    fun showParamBottomSheet(list: ArrayList<NameId>?, listener: ParamSelectionListener) {
        list?.let {
            val bottomSheetDialog = BottomSheetDialog(this)
            val sheetLayout =
                inflater?.inflate(R.layout.layout_bottom_sheet_landing_screen, null)

            sheetLayout?.findViewById<ImageView>(R.id.iv_close)?.setOnClickListener {
                bottomSheetDialog.dismiss()
            }
            sheetLayout?.findViewById<TextView>(R.id.tv_heading)?.setText(getString(R.string.select))
            val paramLayout = sheetLayout?.findViewById<LinearLayout>(R.id.llParams)

            for (i in list.indices) {
                val param = inflater?.inflate(R.layout.layout_param_item, paramLayout, false)
                        as TextView?
                param?.text = list.get(i).name
                param?.setOnClickListener {
                    try {
                        val map = HashMap<String, String>()
                        map["value"] = list[i].name.toString()
                    } catch (e: Exception) {
                    }
                    listener.onParamSelected(i, list.get(i))
                    bottomSheetDialog.dismiss()
                }
                paramLayout?.addView(param)
            }
            bottomSheetDialog.setContentView(sheetLayout!!)
            bottomSheetDialog.show()
        }
    }

    // Shows the parameter container of the selected screen only; an invalid URL disables the done button
    fun refreshParamState() {
        // Returns before hiding anything, so containers keep their inflated visibility until a row
        // is selected.
        if (selectedPosition == -1) return
        // Hides every parameter container first, so only the selected row's container can end up
        // visible.
        for (i in 0 until binding.llContainer.childCount) {
            val view = binding.llContainer.getChildAt(i) as LinearLayout
            view.findViewById<LinearLayout>(R.id.llParamContainer).visibility = View.GONE
        }
        if (!screens.isNullOrEmpty()) {
            if (selectedPosition < 0 || selectedPosition >= screens!!.size) return
            val screen = screens?.get(selectedPosition)
            // For example, a non-URL screen with no paramOne values but two paramTwo values still
            // renders its container.
            var shouldRender = false
            if (screen?.type == AppConstants.LandingScreenType.URL.value) {
                shouldRender = true
            } else {
                screen?.paramOne?.values?.takeIf { it.size > 0 }?.let {
                    shouldRender = true
                }
            }
            screens?.get(selectedPosition)?.paramTwo?.values?.let {
                shouldRender = shouldRender || it.size > 0
            }
            if (shouldRender) {
                val view =
                    binding.llContainer.getChildAt(selectedPosition)
                val container = view.findViewById<LinearLayout>(R.id.llParamContainer)
                container.visibility = View.VISIBLE
                // This only disables Done; selectScreen enables it beforehand. An empty field or
                // text such as "abc" fails URLUtil.isValidUrl, so Done stays disabled until the
                // watcher sees a valid URL.
                if (screen?.type == AppConstants.LandingScreenType.URL.value) {
                    val urlInput = container.getChildAt(0).findViewById<EditText>(R.id.et_url)
                    if (!URLUtil.isValidUrl(urlInput.text.toString().trim()) ||
                        !Patterns.WEB_URL.matcher(urlInput.text.toString().trim()).matches()
                    ) {
                        binding.btnDone.isEnabled = false
                        binding.btnDone.isFocusable = false
                    }
                }
            }
        }
    }

    /**
     * Finds the screen whose value exactly matches the saved value; Kotlin's String?.equals also
     * treats two nulls as equal. It copies the saved name and value, then restores each parameter
     * only when its id appears in that screen's current value list, updating the picker label too.
     * Unlike selectScreen, it never enables Done or reads the URL field.
     */
    fun restoreSelection(savedSelection: LandingModel?) {
        if (screens.isNullOrEmpty()) return
        var position = 0
        screens?.forEach { screen ->
            if (screen.value.equals(savedSelection?.getValue(), false)) {
                landingModel.setName(savedSelection?.getName())
                landingModel.setValue(savedSelection?.getValue())
                val view =
                    binding.llContainer.getChildAt(position) as LinearLayout?
                screen.paramOne?.values?.takeIf { it.size > 0 }?.forEach {
                    if (it.id == savedSelection?.getParamOne()?.id) {
                        landingModel.setParamOne(it)
                        // Assumes the first-parameter view is child 0 and the second is child 1 of
                        // the row's container.
                        view?.findViewById<LinearLayout>(R.id.llParamContainer)
                            ?.getChildAt(0)?.findViewById<TextView>(R.id.tvParamName)?.text =
                            savedSelection?.getParamOne()?.name
                    }
                }
                screen.paramTwo?.values?.takeIf { it.size > 0 }?.forEach {
                    if (it.id == savedSelection?.getParamTwo()?.id) {
                        landingModel.setParamTwo(it)
                        view?.findViewById<LinearLayout>(R.id.llParamContainer)
                            ?.getChildAt(1)?.findViewById<TextView>(R.id.tvParamName)?.text =
                            savedSelection?.getParamTwo()?.name
                    }
                }
                // Set before updateRadioSelection so paramCheckedListener ignores the programmatic
                // check.
                selectedPosition = position
                updateRadioSelection()
            }
            position++
        }
    }


    /**
     * Checks only the selected row's radio and unchecks the rest; refreshParamState runs once,
     * when the loop reaches the selected index.
     */
    fun updateRadioSelection() {
        for (i in 0 until binding.llContainer.childCount) {
            val view = binding.llContainer.getChildAt(i) as LinearLayout
            val radioButton = view.findViewById<RadioButton>(R.id.rbLandingScreen)
            if (i == selectedPosition) {
                radioButton.isChecked = true
                refreshParamState()
            } else {
                radioButton.isChecked = false
            }
        }
    }

    /**
     * Ignores out-of-range positions and a missing list. It enables Done and then calls
     * updateRadioSelection, whose refreshParamState may disable Done again. For example, selecting
     * a URL screen with an empty field leaves paramOne null and Done disabled.
     */
    fun selectScreen(position: Int) {
        screens ?: return
        if (position < 0 || position >= screens!!.size) return
        val screen = screens?.get(position)
        landingModel.setName(screen?.name)
        landingModel.setValue(screen?.value)
        binding.btnDone.isEnabled = true
        binding.btnDone.isFocusable = true
        // Choices from a previous screen are cleared. The new screen's first values become the
        // defaults, and a screen without values leaves them null, except that a URL screen takes
        // the text already in its field.
        landingModel.setParamOne(null)
        landingModel.setParamTwo(null)
        screen?.paramOne?.values?.takeIf { it.size > 0 }?.also {
            landingModel.setParamOne(it.get(0))
        }
        screen?.paramTwo?.values?.takeIf { it.size > 0 }?.also {
            landingModel.setParamTwo(it.get(0))
        }
        // The URL is stored in a new NameId, not the row's watcher object; blank text leaves
        // paramOne as set above.
        if (screen?.type == AppConstants.LandingScreenType.URL.value) {
            val urlText = binding.llContainer.getChildAt(position)
                ?.findViewById<EditText>(R.id.et_url)?.text?.toString()?.trim()
            if (!urlText.isNullOrEmpty()) {
                landingModel.setParamOne(NameId().also { it.name = urlText })
            }
        }
        // Must precede updateRadioSelection for the checked-change guard and for refreshParamState
        // to act on the new row.
        selectedPosition = position
        updateRadioSelection()
    }

    /**
     * Callback from showParamBottomSheet giving the tapped index and value.
     */
    interface ParamSelectionListener{
        abstract fun onParamSelected(position: Int, param: NameId)
    }

    /**
     * Stores the tapped value as paramOne and shows its name in the row's picker. The index is
     * taken from the same list the sheet was built from, so position and param refer to one entry.
     */
    class ParamOneSelectionListener(private val activity: LandingActivity,
                                    private val values: ArrayList<NameId>,
                                    private val layout: LinearLayout): ParamSelectionListener {
        override fun onParamSelected(position: Int, param: NameId) {
            activity.landingModel.setParamOne(values?.get(position))
            layout.findViewById<TextView>(R.id.tvParamName).text = param?.name
        }
    }

    /**
     * Same as ParamOneSelectionListener, but writes paramTwo.
     */
    class ParamTwoSelectionListener(private val activity: LandingActivity,
                                    private val values: ArrayList<NameId>,
                                    private val layout: LinearLayout): ParamSelectionListener {
        override fun onParamSelected(position: Int, param: NameId) {
            activity.landingModel.setParamTwo(values?.get(position))
            layout.findViewById<TextView>(R.id.tvParamName).text = param?.name
        }
    }

    /**
     * Checks the trimmed text after every edit with both URLUtil.isValidUrl and Patterns.WEB_URL.
     * Failing either check shows the error and disables Done, and passing both hides it and
     * enables Done. The text is stored as paramOne either way.
     */
    class UrlInputWatcher(private val urlErrorView: TextView,
                          private val activity: LandingActivity,
                          private val nameId: NameId): TextWatcher{

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }

        override fun afterTextChanged(s: Editable?) {
            if (!URLUtil.isValidUrl(s?.trim().toString())
                || !Patterns.WEB_URL.matcher(s?.trim().toString()).matches()
            ) {
                urlErrorView.visibility = View.VISIBLE
                activity.binding.btnDone.isEnabled = false
                activity.binding.btnDone.isFocusable = false
            } else {
                urlErrorView.visibility = View.GONE
                activity.binding.btnDone.isEnabled = true
                activity.binding.btnDone.isFocusable = true
            }
            nameId.name = s?.trim().toString()
            activity.landingModel.setParamOne(nameId)
        }
    }

    /**
     * Requires appComponent from BaseActivity; presenter is only usable after inject.
     */
    fun injectDependencies() {
        this@LandingActivity.appComponent.inject(this)
        presenter.onAttach(this)
    }

    fun setupToolbar() {
        binding.toolbar.title = getString(R.string.title_landing)
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * The inflater must be set before getLandingScreens, since showLandingScreens inflates every
     * row with it.
     */
    fun initViews() {
        setupToolbar()
        if (intent.hasExtra("param_landing_model")) {
            (intent.getParcelableExtra<Parcelable>("param_landing_model") as? LandingModel)?.let {
                landingModel = it
            }
        }
        inflater = LayoutInflater.from(this)
        presenter.getLandingScreens()

        // Returns the model under the same key used for the incoming extra, plus the total count,
        // which stays null if no screens response arrived.
        binding.btnDone.setOnClickListener(View.OnClickListener {
            val intent = Intent()
            intent.putExtra("param_landing_model", landingModel)
            intent.putExtra("TOTAL_NOTIFICATION_COUNT", totalNotificationCount)
            setResult(RESULT_OK, intent)
            finish()
        })
    }

    companion object
}
