/*
 * Each bind rebuilds the row's views from scratch by question type and restores the previous
 * choice from the two shared maps before attaching listeners, so restoring fires no callbacks.
 * Radio state lives in singleSelectIndices, which the adapter writes itself. Check-box state is
 * read from selectedOptions, which the adapter only creates entries in and resets. When a
 * dependent choice brings new options, updateQuestionOptions replaces them, wipes the stored
 * answer and redraws the row.
 */
package survey

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.kycSurvey.SurveyResponseData
import utils.AppConstants

/**
 * The survey's questions, one row each: a single choice as radio buttons, several as check boxes,
 * or a text field. Each answer is told to the listener; the chosen options are kept in the maps
 * the screen hands in.
 */
class SurveyQuestionAdapter(
    private val context: Context,
    private val questions: ArrayList<SurveyResponseData.Question>,
    private val listener: SurveyAnswerListener,
    private val selectedOptions: HashMap<String, HashSet<String>>,
    private val singleSelectIndices: HashMap<String, Int?>
) : RecyclerView.Adapter<SurveyQuestionAdapter.QuestionHolder>() {

    /**
     * The holder is just a vertical container whose children are replaced on every bind.
     */
    class QuestionHolder(val layout: LinearLayout) : RecyclerView.ViewHolder(layout)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = QuestionHolder(LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setPadding(0, 16, 0, 16)
    })

    override fun getItemCount() = questions.size

    override fun onBindViewHolder(holder: QuestionHolder, position: Int) {
        val question = questions[position]
        // A question without an id is left unbound, so a recycled row keeps whatever it last
        // showed.
        val questionId = question.id ?: return
        holder.layout.removeAllViews()
        holder.layout.addView(TextView(context).apply { text = if (question.isRequired) "${question.title} *" else question.title })
        // Makes sure an entry exists for the question, so the check boxes can read it.
        val chosen = selectedOptions.getOrPut(questionId) { HashSet() }
        when (question.type) {
            AppConstants.SurveyQuestionType.SINGLE_SELECT.value -> {
                val group = RadioGroup(context)
                question.options.forEachIndexed { index, option ->
                    group.addView(RadioButton(context).apply {
                        // Ids start at 1 so that checkedId - 1 is the option index; a cleared
                        // group reports -1, which gives -2, and getOrNull rejects it.
                        id = index + 1
                        text = option.text
                        // Restored before the listener is set, so rebinding does not report the
                        // answer again.
                        isChecked = singleSelectIndices[questionId] == index
                    })
                }
                group.setOnCheckedChangeListener { _, checkedId ->
                    val option = question.options.getOrNull(checkedId - 1) ?: return@setOnCheckedChangeListener
                    singleSelectIndices[questionId] = checkedId - 1
                    listener.onAnswerChanged(questionId, hashSetOf(option.id ?: ""), null)
                    // Only options flagged hasDependents ask for follow-up options; the position
                    // is read at tap time, so it is still right after rows move.
                    if (option.hasDependents) option.id?.let { listener.onOptionChanged(option.text, it, holder.bindingAdapterPosition) }
                }
                holder.layout.addView(group)
            }
            AppConstants.SurveyQuestionType.MULTI_SELECT.value -> question.options.forEach { option ->
                holder.layout.addView(CheckBox(context).apply {
                    text = option.text
                    isChecked = chosen.contains(option.id)
                    setOnCheckedChangeListener { _, checked ->
                        val ids = HashSet(selectedOptions[questionId] ?: HashSet())
                        option.id?.let { if (checked) ids.add(it) else ids.remove(it) }
                        // Unticking the last box reports a clear and then an empty answer.
                        if (ids.isEmpty()) listener.onAnswerCleared(questionId)
                        listener.onAnswerChanged(questionId, ids, null)
                    }
                })
            }
            else -> holder.layout.addView(EditText(context).apply {
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                    // Every edit reports the whole current text as the answer.
                    override fun afterTextChanged(s: Editable?) = listener.onAnswerChanged(questionId, null, s.toString())
                })
            })
        }
    }

    /** New options for the question at position, as a choice before it decided; its answer starts over. */
    fun updateQuestionOptions(position: Int, options: ArrayList<SurveyResponseData.Option>) {
        // An out-of-range position is ignored.
        val question = questions.getOrNull(position) ?: return
        question.options = options
        question.id?.let {
            // Both stored choices are dropped, so the redraw shows nothing selected and the submit
            // state is recomputed.
            selectedOptions[it] = HashSet()
            singleSelectIndices.remove(it)
            listener.onAnswerCleared(it)
            listener.updateSubmitState()
        }
        notifyItemChanged(position)
    }
}
