/*
 * Asks server feedback questions through a bottom sheet. onCreate loads the pending question. The
 * first reply opens the sheet, and later replies, loaded for child questions, replace its content.
 * A reply without a question, or a failed load, finishes the activity. The sheet reports back
 * through FeedbackListener: onSubmit posts the chosen option ids, onOptionSelected loads the next
 * question or ends the flow, and onDismissed finishes the activity.
 */
package co.valmera.app.ui.common.chatV2

import android.os.Bundle
import android.text.TextUtils
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.feedback.CustomerFeedbackModel
import co.valmera.app.data.model.feedback.Option
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseActivity
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import mj.DeeplinkHandler

/**
 * Hosts the feedback sheet the homes open when the server has a question pending: loads the
 * question, stores each answer, follows an answer to its child question, and closes with the sheet.
 */
class FeedbackActivity : BaseActivity(), FeedbackBottomSheet.FeedbackListener {
    /**
     * Holds the question loads, which onDestroy cancels.
     */
    private val disposables = CompositeDisposable()
    private var sheet: FeedbackBottomSheet? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadQuestion(null)
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    /** The pending question, or with an id that child question. */
    private fun loadQuestion(id: String?) {
        disposables.add(
            dataManager.fetchFeedbackQuestion(dataManager.getAccessToken(), id)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response ->
                    val question = response.get("data")?.takeIf { it.isJsonObject }
                        ?.let { Gson().fromJson(it, CustomerFeedbackModel::class.java) }
                    when {
                        // A missing "data" entry, or one that is not a JSON object, means there is
                        // nothing to ask, so the activity closes.
                        question == null -> finish()
                        // Only the first question creates the sheet. Later ones reuse it, so the
                        // whole chain stays in one sheet.
                        sheet == null -> showSheet(question)
                        else -> sheet?.updateFeedback(question)
                    }
                }, {
                    // There is no question to show, so the error is shown and the activity closes.
                    onError(RetrofitException.from(it).getErrorMessage())
                    finish()
                })
        )
    }

    private fun showSheet(question: CustomerFeedbackModel) {
        sheet = FeedbackBottomSheet.newInstance(question).also {
            it.setListener(this)
            it.show(supportFragmentManager, "FeedbackBottomSheet")
        }
    }

    override fun onSubmit(feedbackId: Int, options: HashSet<Option>) {
        val body = JsonObject()
        body.addProperty("feedbackId", feedbackId)
        // Options without an id are skipped. For example, options with ids 3, null and 7 send
        // [3,7].
        body.add("optionIds", JsonArray().apply { options.mapNotNull { it.id }.forEach { add(it) } })
        // The sheet is marked submitted before the request returns. A failed request is only
        // printed.
        sheet?.setSubmitted(true)
        // not tied to this screen: the answer is stored even when the sheet closes at once
        dataManager.submitFeedback(dataManager.getAccessToken(), body)
            .subscribeOn(schedulerProvider.io())
            .subscribe({}, { it.printStackTrace() })
    }

    /** A child question comes next in the same sheet; otherwise the answer's message shows and the sheet closes. */
    override fun onOptionSelected(childQuestionId: String?, responseText: String?, deeplinkModel: DeeplinkModel?) {
        // The text "null" counts as no child question, the same as a real null.
        if (childQuestionId != null && childQuestionId != "null") {
            loadQuestion(childQuestionId)
            return
        }
        if (!TextUtils.isEmpty(responseText)) showToast(responseText)
        deeplinkModel?.let { DeeplinkHandler.launchDeeplink(this, it, dataManager.getUserType()) }
        sheet?.dismiss()
    }

    override fun onDismissed() {
        finish()
    }
}
