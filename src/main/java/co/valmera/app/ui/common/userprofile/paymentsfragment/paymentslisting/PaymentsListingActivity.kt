/*
 * Shows one user's fee instalments for one category, filtered to the due, paid or upcoming group
 * named in the intent, and opens a bottom sheet with details when a row is tapped. onCreate
 * injects the presenter, attaches this activity as its view and asks it for payments. The
 * presenter answers through onPaymentsLoaded, which fills the adapter. A tap builds a fresh sheet
 * with a prepare method that rebinds the shared view fields, and then a fill method writes into
 * them, so prepare must run before fill. When a screen started from a sheet returns with one of
 * the listed request codes, or on the next onResume after an EzCred payment is begun, the activity
 * sets RESULT_OK and finishes.
 */
package co.valmera.app.ui.common.userprofile.paymentsfragment.paymentslisting

import android.Manifest
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import android.content.Context
import android.content.Intent
import androidx.recyclerview.widget.LinearLayoutManager

import co.valmera.app.R
import co.valmera.app.data.model.payments.feerecord.FeeRecord
import co.valmera.app.data.model.payments.transactions.FeeTransaction
import co.valmera.app.data.model.studentprofile.payments.PaymentsResponseModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.student.payfee.PayFeeActivity
import co.valmera.app.ui.tutor.feemanagement.downloadreceipt.DownloadPaymentReceiptService
import co.valmera.app.ui.tutor.feemanagement.feerecord.installments.PaymentsInstallmentsActivity
import co.valmera.app.ui.tutor.feemanagement.recordpayment.RecordPaymentActivity

import com.google.android.material.bottomsheet.BottomSheetDialog

import payments.HomeworkDetailView
import payments.PaymentsPresenter

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import javax.inject.Inject

import co.valmera.app.databinding.PaymentsListingBinding

import utils.AppConstants
import utils.DateUtils2
import utils.ShareHelper
import mj.StringUtils2

class PaymentsListingActivity : BaseActivity(), HomeworkDetailView {

    /**
     * Created in setupList; onPaymentsLoaded appends rows to its items list.
     */
    lateinit var adapter: PaymentsListingAdapter

    private lateinit var binding: PaymentsListingBinding

    /**
     * Both dialogs are rebuilt on every row tap; dismiss calls inside click listeners reach
     * whichever dialog was built last.
     */
    private var paidBottomSheet: BottomSheetDialog? = null
    private var unpaidBottomSheet: BottomSheetDialog? = null

    /**
     * View references shared by both sheets. Each prepare method reassigns only the views its
     * layout holds, so fields the paid layout lacks, such as dateText or editView, keep pointing
     * at views of an earlier unpaid sheet.
     */
    private var nameText: TextView? = null
    private var installmentText: TextView? = null
    private var paymentModeText: TextView? = null
    private var amountText: TextView? = null
    private var dateText: TextView? = null
    private var dueDateText: TextView? = null
    private var notesText: TextView? = null
    private var receiptDateText: TextView? = null
    private var downloadReceiptText: TextView? = null
    private var editView: View? = null
    private var viewRecordText: TextView? = null
    private var recordPaymentText: TextView? = null
    private var sendReminderText: TextView? = null
    private var payFeesText: TextView? = null
    private var payFeesEzCredLayout: LinearLayout? = null

    /**
     * Chooses which instalment group onPaymentsLoaded takes: "due", "paid" or "upcoming". Any
     * other value matches no branch and leaves transactions as it was.
     */
    private var instalmentsType: String = "due"
    /**
     * Built in onCreate and used only by fillDueDetails to parse dueDate.
     */
    private var dateFormat: SimpleDateFormat? = null

    // Keeps the last loaded list; re-added when a later response has no matching instalments
    private var transactions = ArrayList<FeeTransaction>(0)
    /**
     * Set when the EzCred option is tapped; onResume reads it to close this screen with RESULT_OK.
     */
    private var resultPending = false
    /**
     * Both ids default to -1 when the extra is absent and are passed to fetchPayments unchanged.
     */
    private var userId = -1
    private var categoryId = -1
    /**
     * Filled by injectDependencies; any use before that throws an uninitialized-property error.
     */
    @Inject
    lateinit var presenter: PaymentsPresenter<HomeworkDetailView>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = PaymentsListingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Must run before any presenter call, since the presenter is lateinit and only set here.
        injectDependencies()
        setSupportActionBar(binding.toolbar)

        // The up arrow is enabled only when a title is supplied.
        if (intent.hasExtra("EXTRA_TITLE")) {
            supportActionBar?.title = intent.getStringExtra("EXTRA_TITLE")
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        if (intent.hasExtra("EXTRA_INSTALMENTS"))
            // A null string extra falls back to "due".
            instalmentsType = intent.getStringExtra("EXTRA_INSTALMENTS") ?: "due"

        userId = intent.getIntExtra("PARAM_USER_ID", -1)

        categoryId = intent.getIntExtra("PARAM_CATEGORY_ID", -1)

        // The presenter's answer arrives in onPaymentsLoaded, which writes into the adapter
        // created by setupList.
        presenter.fetchPayments(userId, categoryId)

        // The trailing Z is matched as a literal character, not as a zone, so the GMT zone set
        // next is what makes parsed times UTC.
        dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
        dateFormat?.timeZone = TimeZone.getTimeZone("GMT")
        setupList()

    }

    private fun setupList() {
        // The adapter receives EXTRA_POSITION, or -1 when the extra is missing.
        adapter = PaymentsListingAdapter(intent.getIntExtra("EXTRA_POSITION", -1))
        adapter.setOnTransactionClickListener(object : PaymentsListingAdapter.OnTransactionClickListener {
            override fun onTransactionClick(feeTransaction: FeeTransaction) {
                try {
                    // Paid rows get the paid sheet. Unpaid rows get the unpaid layout, filled with
                    // tutor actions (edit, record, remind) when presenter.isTutor() is true and
                    // with student pay actions otherwise.
                    if (feeTransaction.isPaid == AppConstants.FlagValue.YES.value) {
                        preparePaidSheet()
                        fillPaidDetails(feeTransaction)
                        paidBottomSheet?.show()
                    } else {
                        if (presenter.isTutor()) {
                            prepareUnpaidSheet()
                            fillDueDetails(feeTransaction)
                            unpaidBottomSheet?.show()
                        } else {
                            prepareUnpaidSheet()
                            fillUpcomingDetails(feeTransaction)
                            unpaidBottomSheet?.show()
                        }
                    }
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
            }

        })
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter

    }

    private fun injectDependencies() {
        getAppComponent().inject(this)
        // Attaching links the presenter's callbacks, such as onPaymentsLoaded, to this activity.
        presenter.attachView(this)
    }

    private fun prepareUnpaidSheet() {
        // Each call builds a new dialog and inflates a new view, so listeners set on earlier
        // sheets are dropped with them.
        unpaidBottomSheet = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.layout_bottom_sheet_unpaid_upcoming_details, null)
        nameText = view.findViewById(co.valmera.app.R.id.tv_name)
        editView = view.findViewById(co.valmera.app.R.id.ll_edit)
        installmentText = view.findViewById(co.valmera.app.R.id.tv_installment)
        dateText = view.findViewById(co.valmera.app.R.id.tv_date)
        amountText = view.findViewById(co.valmera.app.R.id.tv_amount)
        dueDateText = view.findViewById(co.valmera.app.R.id.tv_due_date)
        notesText = view.findViewById(co.valmera.app.R.id.tv_notes)
        recordPaymentText = view.findViewById(co.valmera.app.R.id.tv_record_payment)
        sendReminderText = view.findViewById(co.valmera.app.R.id.tv_send_reminder)
        payFeesText = view.findViewById(co.valmera.app.R.id.tv_pay_fees)
        payFeesEzCredLayout = view.findViewById(co.valmera.app.R.id.ll_pay_fees_with_ez_cred)
        unpaidBottomSheet?.setContentView(view)
    }

    /**
     * Paid layout: no date, due date, edit or pay views; those fields are left as set by the last
     * unpaid sheet.
     */
    private fun preparePaidSheet() {
        paidBottomSheet = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.layout_bottom_sheet_paid_details, null)
        nameText = view.findViewById(co.valmera.app.R.id.tv_name)
        installmentText = view.findViewById(co.valmera.app.R.id.tv_installment)
        paymentModeText = view.findViewById(co.valmera.app.R.id.tv_payment_mode)
        amountText = view.findViewById(co.valmera.app.R.id.tv_amount)
        receiptDateText = view.findViewById(co.valmera.app.R.id.tv_receipt_date)
        notesText = view.findViewById(co.valmera.app.R.id.tv_notes)
        downloadReceiptText = view.findViewById(co.valmera.app.R.id.tv_download_receipt)
        viewRecordText = view.findViewById(co.valmera.app.R.id.tv_view_record)
        paidBottomSheet?.setContentView(view)
    }

    /**
     * An empty or null receiptUrl shows a snackbar instead. Below Android Q, if storage permission
     * is missing, only the permission request is made and nothing is downloaded, so the user must
     * tap again. Otherwise the URL goes to DownloadPaymentReceiptService inside a nested bundle
     * stored under "param_bundle".
     */
    private fun downloadReceipt(feeTransaction: FeeTransaction) {
        if (!TextUtils.isEmpty(feeTransaction.receiptUrl)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestPermissionsLegacy(3, *presenter.getPermissionRequests(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            } else {
                val intent = Intent(this, DownloadPaymentReceiptService::class.java)
                val bundle = Bundle()
                bundle.putString("param_download_url", feeTransaction.receiptUrl)
                intent.putExtra("param_bundle", bundle)
                startService(intent)
                showToastRes(R.string.receipt_being_downloaded_check_notification)
            }

        } else {
            showSnackbarRes(R.string.receipt_not_available_currently)
        }
    }

    private fun fillPaidDetails(transaction: FeeTransaction) {
        // Students see the instalment's own name, while tutors see the student's name with the
        // instalment name and number.
        if (!presenter.isTutor()) {
            nameText?.text = transaction.transactionName
            installmentText?.text = String.format(Locale.getDefault(), getString(R.string.installment_number), transaction.instalmentNumber)
        } else {
            nameText?.text = transaction.student.name
            installmentText?.text = String.format(Locale.getDefault(), getString(R.string.installment_name_number), transaction.transactionName, transaction.instalmentNumber)
        }
        paymentModeText?.text = String.format(Locale.getDefault(), getString(R.string.paid_by_paymentmode), transaction.paymentMode)
        // The tax type and value come from the transaction itself; fillDueDetails instead takes
        // the tax value from the presenter.
        val amount = StringUtils2.calculateAmountWithTax(transaction.discountedAmount, transaction.taxType, transaction.taxValue)
        amountText?.text = ShareHelper.getInstance().formatAmount(amount.toString())
        // receiptDate is read in the same UTC timestamp pattern used by onCreate and shown in
        // DateUtils2's display format.
        receiptDateText?.text = DateUtils2.formatDate(transaction.receiptDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", DateUtils2.DISPLAY_DATE_FORMAT)
        if (!TextUtils.isEmpty(transaction.remarks)) {
            notesText?.visibility = View.VISIBLE
            notesText?.text = String.format(Locale.getDefault(), "%s%s", getString(R.string.notes_with_colon),
                    transaction.remarks)
        } else {
            notesText?.visibility = View.GONE
        }
        // The sheet is dismissed after the download request, whether the download started,
        // permission was asked for, or the URL was empty.
        downloadReceiptText?.setOnClickListener {
            if (presenter.isTutor()) {
                downloadReceipt(transaction)
            } else {
                downloadReceipt(transaction)
            }
            paidBottomSheet?.dismiss()
        }
        // Only tutors get the view-record action. It opens the instalments screen for this
        // transaction's userFeeId with request code 13222, whose return finishes this activity.
        if (!presenter.isTutor()) {
            viewRecordText?.visibility = View.GONE
        } else {
            viewRecordText?.visibility = View.VISIBLE
            viewRecordText?.setOnClickListener {
                val feeRecord = FeeRecord()
                feeRecord.id = transaction.userFeeId
                val intent = Intent(this, PaymentsInstallmentsActivity::class.java)
                intent.putExtra("param_fee_record", feeRecord)
                startActivityForResult(intent, 13222)
                paidBottomSheet?.dismiss()
            }
        }
    }

    /**
     * Student view of an unpaid instalment: the relative date and all tutor controls are hidden,
     * leaving the pay actions.
     */
    private fun fillUpcomingDetails(transaction: FeeTransaction) {
        nameText?.text = transaction.transactionName
        installmentText?.text = String.format(Locale.getDefault(), getString(R.string.installment_number), transaction.instalmentNumber)

        dateText?.visibility = View.GONE

        amountText?.text = ShareHelper.getInstance().formatAmount(StringUtils2
                .calculateAmountWithTax(transaction.discountedAmount, transaction.taxType, transaction.taxValue).toString())
        dueDateText?.text = DateUtils2.formatDate(transaction.dueDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", DateUtils2.DISPLAY_DATE_FORMAT)
        if (!TextUtils.isEmpty(transaction.remarks)) {
            notesText?.visibility = View.VISIBLE
            notesText?.text = String.format(Locale.getDefault(), "%s%s", getString(R.string.notes_with_colon),
                    transaction.remarks)
        } else {
            notesText?.visibility = View.GONE
        }

        editView?.visibility = View.GONE
        recordPaymentText?.visibility = View.GONE
        sendReminderText?.visibility = View.GONE

        payFeesText?.text = getString(co.valmera.app.R.string.pay_fees)

        // The EzCred option appears only when ezEMIActive is YES, and the main button is then
        // relabelled as a full payment.
        if (transaction.ezEMIActive == AppConstants.FlagValue.YES.value) {
            payFeesText?.text = getString(co.valmera.app.R.string.pay_full_fees)
            payFeesEzCredLayout?.visibility = View.VISIBLE
            payFeesEzCredLayout?.setOnClickListener {
                unpaidBottomSheet?.dismiss()
                // The flag is set before the active check, so it is set even when the instalment
                // is inactive and only the snackbar is shown.
                resultPending = true
                if (transaction.isActive == AppConstants.FlagValue.YES.value)
                    presenter.payFeesWithEzCred(transaction.id)
                else
                    showSnackbarRes(R.string.you_can_pay_fees_active_instalments_only)
            }
        } else
            payFeesEzCredLayout?.visibility = View.GONE

        payFeesText?.visibility = View.VISIBLE

        // Active instalments open PayFeeActivity with a one-element list under PARAM_TRANSACTIONS
        // and request code 776. Inactive ones show a snackbar. The sheet closes in both cases.
        payFeesText?.setOnClickListener {
            if (transaction.isActive == AppConstants.FlagValue.YES.value) {
                val intent = Intent(this, PayFeeActivity::class.java)
                val list = ArrayList<FeeTransaction>()
                list.add(transaction)
                intent.putParcelableArrayListExtra("PARAM_TRANSACTIONS", list)
                startActivityForResult(intent, 776)
            } else
                showSnackbarRes(R.string.you_can_pay_fees_active_instalments_only)
            unpaidBottomSheet?.dismiss()
        }
    }

    /**
     * Tutor view of an unpaid instalment, with edit, record-payment and reminder actions; the pay
     * button is hidden at the end.
     */
    private fun fillDueDetails(transaction: FeeTransaction) {
        nameText?.text = transaction.student.name
        installmentText?.text = String.format(Locale.getDefault(), getString(R.string.installment_name_number), transaction.transactionName, transaction.instalmentNumber)
        // The relative text uses day resolution, so a due date two days ahead reads like "In 2
        // days", and one yesterday reads like "Yesterday".
        if (dateText != null) {
            // parse throws ParseException on a malformed dueDate; the caller in setupList catches
            // it.
            val date: Date? = dateFormat?.parse(transaction.dueDate)
            dateText?.text = android.text.format.DateUtils.getRelativeTimeSpanString(date!!.time,
                    System.currentTimeMillis(),
                    android.text.format.DateUtils.DAY_IN_MILLIS)
        }
        val amount = StringUtils2.calculateAmountWithTax(transaction.discountedAmount, transaction.taxType, presenter.getTaxValue())
        amountText?.text = ShareHelper.getInstance().formatAmount(amount.toString())
        dueDateText?.text = DateUtils2.formatDate(transaction.dueDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", DateUtils2.DISPLAY_DATE_FORMAT)
        if (!TextUtils.isEmpty(transaction.remarks)) {
            notesText?.visibility = View.VISIBLE
            notesText?.text = String.format(Locale.getDefault(), "%s%s", getString(R.string.notes_with_colon),
                    transaction.remarks)
        } else {
            notesText?.visibility = View.GONE
        }
        // Editing opens the same instalments screen as view record, keyed by userFeeId, under
        // request code 13222.
        editView?.setOnClickListener {
            val feeRecord = FeeRecord()
            feeRecord.id = transaction.userFeeId
            val intent = Intent(this, PaymentsInstallmentsActivity::class.java)
            intent.putExtra("param_fee_record", feeRecord)
            startActivityForResult(intent, 13222)
            unpaidBottomSheet?.dismiss()
        }

        // Recording a payment is allowed only for an active instalment and uses request code 4521;
        // otherwise a snackbar asks to activate it first.
        recordPaymentText?.setOnClickListener {
            if (transaction.isActive == AppConstants.FlagValue.YES.value) {
                val intent = Intent(this, RecordPaymentActivity::class.java)
                intent.putExtra("param_fee_transaction", transaction)
                startActivityForResult(intent, 4521)
            } else {
                showSnackbarRes(R.string.make_instalment_active_first)
            }
            unpaidBottomSheet?.dismiss()

        }

        sendReminderText?.setOnClickListener {
            if(transaction.isActive == AppConstants.FlagValue.YES.value){
                // The reminder sends the fee record id, this instalment's id and the presenter's
                // user id. It is sent only for active instalments, and the sheet closes either
                // way.
                presenter.sendReminder(transaction.userFeeId, transaction.id, presenter.getUserId())

            }else{
                showSnackbarRes(R.string.make_instalment_active_first)
            }
            unpaidBottomSheet?.dismiss()
        }


        payFeesText?.visibility = View.GONE
    }

    /**
     * Picks the list for instalmentsType, keeping the previous list when the chosen group is
     * missing from the response. Rows are appended to the adapter's current items, not swapped in,
     * so two loads of 3 due instalments leave 6 rows.
     */
    override fun onPaymentsLoaded(userFeeRecord: PaymentsResponseModel.Data.ResponseData?) {
        when (instalmentsType) {
            "due" -> {
                if (userFeeRecord != null && userFeeRecord.instalmentData != null &&
                        userFeeRecord.instalmentData?.dueInstalments != null) {
                    transactions = userFeeRecord.instalmentData?.dueInstalments!!
                }
            }
            "paid" -> {
                if (userFeeRecord != null && userFeeRecord.instalmentData != null &&
                        userFeeRecord.instalmentData?.paidInstalments != null) {
                    transactions = userFeeRecord.instalmentData?.paidInstalments!!
                }
            }
            "upcoming" -> {
                if (userFeeRecord != null && userFeeRecord.instalmentData != null &&
                        userFeeRecord.instalmentData?.upcomingInstalments != null) {
                    transactions = userFeeRecord.instalmentData?.upcomingInstalments!!
                }
            }
        }

        adapter.items.addAll(transactions)
        adapter.notifyDataSetChanged()

    }

    override fun onEmptyPayments() {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any of these codes closes this screen with RESULT_OK, whatever resultCode the started
        // screen returned.
        if (requestCode == 776 || requestCode == 991 ||
                requestCode == 4521 || requestCode == 13222) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when {
            // The toolbar's up arrow is handled exactly like the back button.
            item.itemId == android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs on the first resume after the EzCred tap sets the flag, which closes this
        // screen with RESULT_OK.
        if (resultPending) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    companion object {

        /**
         * The extra keys match those read in onCreate. instalmentsConstants must be "due", "paid"
         * or "upcoming" for onPaymentsLoaded to pick a list.
         */
        fun createIntent(context: Context, position: Int, title: String, instalmentsConstants: String,
                         userId: Int?, categoryId: Int?): Intent {
            val intent = Intent(context, PaymentsListingActivity::class.java)
            intent.putExtra("EXTRA_POSITION", position)
            intent.putExtra("EXTRA_TITLE", title)
            intent.putExtra("PARAM_USER_ID", userId)
            intent.putExtra("PARAM_CATEGORY_ID", categoryId)
            intent.putExtra("EXTRA_INSTALMENTS", instalmentsConstants)
            return intent
        }
    }
}
