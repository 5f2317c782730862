/*
 * Lets the user edit six contiguous score ranges for grades A to F, with index 0 as A and 5 as F
 * in both input arrays. The presenter loads the current settings into showGradingSettings, which
 * fills the fields and only then attaches the text watchers and the save handler, so those fills
 * don't fire them. While editing, each grade's min is copied into the next grade's max, so only
 * A's max (fixed at 100) and the min fields are typed by hand, and a min of 0 closes off every
 * grade below it. validateAndSave walks from F up to A, collects the ranges into a JSON object and
 * sends it through the presenter once A is reached.
 */
package co.valmera.app.ui.common.customgrading

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.MenuItem
import android.widget.EditText
import co.valmera.app.R
import co.valmera.app.data.model.gradingSetting.GradingSetting
import co.valmera.app.ui.base.BaseActivity
import javax.inject.Inject
import com.google.gson.JsonObject
import co.valmera.app.databinding.CustomGradingBinding
import mj.CollectionUtils
import y9.CustomGradingView
import y9.GradingPresenter

class CustomGradingActivity : BaseActivity(), CustomGradingView {

    private lateinit var binding: CustomGradingBinding

    /**
     * Min fields indexed 0 for A through 5 for F; every range helper below uses these indices.
     */
    private lateinit var minInputs: Array<EditText>

    /**
     * Max fields in the same order; all but A's are filled by code from the min of the grade
     * above.
     */
    private lateinit var maxInputs: Array<EditText>

    /**
     * Ranges collected during one save; recreated on each validateAndSave call and sent only once
     * grade A is added.
     */
    private var gradesPayload: JsonObject? = null

    @Inject
    lateinit var presenter: GradingPresenter<CustomGradingView>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = CustomGradingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Injection must run before initViews, because initViews calls the presenter, which is
        // lateinit until then.
        injectDependencies()
        initViews()
        setupToolbar()
    }

    fun injectDependencies() {
        getAppComponent().inject(this)
        presenter.onAttach(this)
    }

    fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(R.string.custom_grading_text)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    fun initViews() {
        binding.layoutGradeA.tvGrade.text = getString(R.string.label_custom_gradingA)
        binding.layoutGradeB.tvGrade.text = getString(R.string.label_custom_gradingB)
        binding.layoutGradeC.tvGrade.text = getString(R.string.label_custom_gradingC)
        binding.layoutGradeD.tvGrade.text = getString(R.string.label_custom_gradingD)
        binding.layoutGradeE.tvGrade.text = getString(R.string.label_custom_gradingE)
        binding.layoutGradeF.tvGrade.text = getString(R.string.label_custom_gradingF)

        // A has no upper sign, and F's lower bound is shown with "<=".
        binding.layoutGradeA.tvMaxSign.text = ""
        binding.layoutGradeF.tvMinSign.text = "<="

        // A's max is fixed at 100 and not editable, so it tops the whole scale.
        binding.layoutGradeA.etMax.filters = arrayOf(InputFilter.LengthFilter(3))
        binding.layoutGradeA.etMax.setText("100")
        binding.layoutGradeA.etMax.isEnabled = false

        minInputs = arrayOf(
            binding.layoutGradeA.etMin, binding.layoutGradeB.etMin, binding.layoutGradeC.etMin,
            binding.layoutGradeD.etMin, binding.layoutGradeE.etMin, binding.layoutGradeF.etMin
        )

        maxInputs = arrayOf(
            binding.layoutGradeA.etMax, binding.layoutGradeB.etMax, binding.layoutGradeC.etMax,
            binding.layoutGradeD.etMax, binding.layoutGradeE.etMax, binding.layoutGradeF.etMax
        )

        // The range helpers act on fromIndex+1..toIndex, so this clears and disables only the max
        // fields of B to F and leaves A's 100 in place.
        disableMaxRange(0,5)

        // Watchers and the save button are wired only after the result arrives in
        // showGradingSettings.
        presenter.fetchGradingSettings()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Fills from F upward so that a zero min found higher up can clear the lower grades written
     * before it; for example, a B min of 0 clears and disables the mins of C to F. F's min is
     * always shown as 0, and A keeps its fixed max of 100.
     */
    override fun showGradingSettings(grades: GradingSetting) {
        grades.gradeF?.apply {
            minInputs[5].setText("0")
            maxInputs[5].setText(max.toString())
        }

        grades.gradeE?.apply {
            minInputs[4].setText(min.toString())
            maxInputs[4].setText(max.toString())
            clearFollowingIfZero(min,4)
        }

        grades.gradeD?.apply {
            minInputs[3].setText(min.toString())
            maxInputs[3].setText(max.toString())
            clearFollowingIfZero(min,3)
        }

        grades.gradeC?.apply {
            minInputs[2].setText(min.toString())
            maxInputs[2].setText(max.toString())
            clearFollowingIfZero(min,2)
        }

        grades.gradeB?.apply {
            minInputs[1].setText(min.toString())
            maxInputs[1].setText(max.toString())
            clearFollowingIfZero(min,1)
        }

        grades.gradeA?.apply {
            minInputs[0].setText(min.toString())

            clearFollowingIfZero(min,0)
        }

        // Added last so the setText calls above don't trigger onValueEntered.
        addTextWatchers()
    }

    /**
     * A min of 0 means that grade reaches the bottom, so the min fields below start are cleared
     * and disabled.
     */
    fun clearFollowingIfZero(value:Int?,start:Int){
       if(value==0){
           clearMinRange(start,5)
       }
    }

    override fun navigateBack() {
        onBackPressed()
    }

    /**
     * Checks from F up to A and skips disabled min fields. Each range needs min below max, and its
     * max must equal the min of the grade above; for example, E at 40–50 needs D's min to be 50.
     * An empty field or a break stops the save with a toast, while an empty min above only skips
     * this grade with a toast.
     */
    fun validateAndSave(){

        gradesPayload = JsonObject()

        // start from F and save, to last A
        // stops saving if one of range is invalid

        for(index in 5 downTo 0 ){
            if(minInputs[index].isEnabled){
                if(minInputs[index].text.toString().isNotEmpty() && maxInputs[index].text.toString().isNotEmpty()){
                    println(index)
                    val minValue = minInputs[index].text.toString().toInt()
                    val maxValue = maxInputs[index].text.toString().toInt()

                    if(minValue >= maxValue){
                        showToast(getString(R.string.min_value_cant_be_greater_than_max))
                        return
                    }else{
                        if(index!=0){
                            // check the continuity of ranges

                            if(minInputs[index-1].text.toString().isNotEmpty()){
                                // Continuity check against the min of the grade directly above.
                                if(maxValue == minInputs[index-1].text.toString().toInt()){
                                    putGradeRange(index, minValue, maxValue)
                                }else{
                                    showToast(getString(R.string.values_should_be_continuous))
                                    return
                                }
                            }else{
                                showToast(getString(R.string.min_value_cant_be_empty))
                                // Leaves this grade out of the payload and carries on with the
                                // next grade up.
                                continue
                            }
                        }else{
                            // A has no grade above it; adding it also sends the request in
                            // putGradeRange.
                            putGradeRange(index, minValue, maxValue)
                        }
                    }
                }else{
                    showToastRes(R.string.value_cant_be_empty)
                    return
                }

            }
        }

    }


    /**
     * Adds {min, max} under the grade letter. Because validateAndSave adds A last, index 0 is
     * where the payload is complete, so it is wrapped as {"grades": {...}} and sent to the
     * presenter. Grades skipped during validation are absent from it.
     */
    fun putGradeRange(index: Int, minValue: Int, maxValue: Int) {

        val rangeObject = JsonObject()
        rangeObject.addProperty("min", minValue)
        rangeObject.addProperty("max",maxValue)

        when(index){
            0 -> {
                gradesPayload?.add("A",rangeObject)

                val payload = JsonObject()
                payload.add("grades",gradesPayload)
                presenter.updateGradingSettings(payload)
            }
            1 -> gradesPayload?.add("B",rangeObject)
            2 -> gradesPayload?.add("C",rangeObject)
            3 -> gradesPayload?.add("D",rangeObject)
            4 -> gradesPayload?.add("E",rangeObject)
            5 -> gradesPayload?.add("F",rangeObject)
        }
    }

    @SuppressLint("SetTextI18n")
    fun addTextWatchers() {
        // The mins of A to E go through onValueEntered with their own index.
        binding.layoutGradeA.etMin.addTextChangedListener(
            createTextWatcher(
                0,

            ),
        )
        binding.layoutGradeB.etMin.addTextChangedListener(
            createTextWatcher(
                1,

            ),
        )
        binding.layoutGradeC.etMin.addTextChangedListener(
            createTextWatcher(
                2,

            ),
        )
        binding.layoutGradeD.etMin.addTextChangedListener(
            createTextWatcher(
                3,

            ),
        )
        binding.layoutGradeE.etMin.addTextChangedListener(
            createTextWatcher(
                4,

            ),
        )

        // F's min must stay 0: any positive value is reset to "0", which fires this watcher once
        // more with a value that is not positive, and it stops there.
        binding.layoutGradeF.etMin.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence?,  i: Int,  i1: Int,  i2: Int) {
                if(charSequence.toString().isEmpty()){
                    showToast(getString(R.string.value_cant_be_empty))
                }else {
                    if(charSequence.toString().toInt()>0){
                        binding.layoutGradeF.etMin.setText("0")
                        showToast(getString(R.string.value_must_be_zero))
                    }
                }
            }

            override fun afterTextChanged(editable: Editable?) {

            }
        })

        // The save button is only wired once the settings have loaded.
        binding.btnSave.setOnClickListener {
            validateAndSave()
        }
    }

    fun createTextWatcher(
        index: Int,
    ): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(value: CharSequence, start: Int, before: Int, count: Int) {
                onValueEntered(value.toString(), index)
            }

            override fun afterTextChanged(s: Editable) {
            }
        }
    }

    /**
     * Copies a grade's min into the max of the grade below (index + 1), keeping the ranges
     * contiguous. If that lower grade's min is now above its new max, e.g. a C min of 60 against a
     * new max of 50, both mins are cleared and this one is flagged. Called only with index 0 to 4,
     * so index + 1 stays within the arrays.
     */
    fun setMaxValue(value: String, index: Int) {
        maxInputs[index + 1].setText(value)
        if(minInputs[index+1].text.toString().isNotEmpty()){
            val newMin = minInputs[index+1].text.toString().toInt()

            if(newMin > maxInputs[index+1].text.toString().toInt()){
                minInputs[index].setError(getString(R.string.value_cant_be_greater_than_max_value),
                    CollectionUtils.getDrawable(R.drawable.ic_error_red, this))
                minInputs[index].text?.clear()
                minInputs[index+1].text?.clear()

                showToastRes(R.string.value_cant_be_greater_than_max_value)
            }
        }
    }

    private fun onValueEntered(value: String, index: Int) {
        if (value.isEmpty()) {
            showToast(getString(R.string.value_cant_be_empty))
            return
        }

        // Zero ends the scale at this grade, so the lower mins and maxes are cleared and disabled.
        // Clearing the next min first leaves it empty, so setMaxValue skips its numeric comparison
        // against the blank max.
        if(value.toInt()==0){
            clearMinRange(index,5)
            disableMaxRange(index,5)
            setMaxValue("",index)
        }else{

            // when both fields of this grade are filled, min must stay below max;
            // otherwise enable the following min fields and copy the value into the next grade's max

            if (maxInputs[index].text.toString().isNotEmpty() && minInputs[index].text.toString()
                    .isNotEmpty()) {
                val min = minInputs[index].text.toString().toInt()
                val max = maxInputs[index].text.toString().toInt()

                // Equal values count as invalid; for example, B with max 80 and min 80 is rejected
                // and its min is cleared.
                if(min >= max){
                    minInputs[index].run{
                        text.clear()
                        setError(context.getString(R.string.value_cant_be_greater_than_max_value),
                            CollectionUtils.getDrawable(R.drawable.ic_error_red, this@CustomGradingActivity))
                    }

                }else{
                    // For example, a B min of 70 enables the lower mins and makes C's max 70.
                    enableMinRange(index,5)
                    setMaxValue(value, index)
                }

            } else {
                // With this grade's max still empty there is nothing to compare, so the value is
                // passed down unchecked.
                enableMinRange(index,5)
                setMaxValue(value, index)
            }

        }

    }

    /**
     * Acts on indices fromIndex+1 to toIndex and leaves fromIndex itself untouched.
     */
    fun clearMinRange(fromIndex: Int, toIndex: Int){
        minInputs.forEachIndexed { index, editText ->
            if(index in (fromIndex+1)..toIndex){
                editText.text?.clear()
                editText.isEnabled = false
            }
        }
    }

    fun disableMaxRange(fromIndex: Int, toIndex: Int){
        maxInputs.forEachIndexed { index, editText ->
            if(index in (fromIndex+1)..toIndex){
                editText.setText("")
                editText.isEnabled = false
            }
        }
    }


    /**
     * Enables the lower mins in order until it reaches one already holding 0. Since forEachIndexed
     * is inline, the return leaves this method, so the mins below that zero stay cleared and
     * disabled, and the zero field's own state is left as it was.
     */
    fun enableMinRange(fromIndex: Int, toIndex: Int){

        minInputs.forEachIndexed { index, editText ->
            if(index in (fromIndex+1)..toIndex){

                if(editText.text.toString().isNotEmpty() && editText.text.toString().toInt()==0){
                    clearMinRange(index,5)
                    return
                }
                editText.isEnabled = true

            }
        }

    }
}
