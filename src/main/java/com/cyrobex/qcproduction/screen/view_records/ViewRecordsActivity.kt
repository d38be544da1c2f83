/*
 * Lets the user pick a From/To date range and an optional production number, fetches QC production
 * history through RecordsViewModel, and lists the results, opening a detail screen when a row is
 * tapped. onCreate wires the header, default dates, list, click listeners and LiveData observers
 * in that order. calendarFrom and calendarTo are the shared state that the date pickers write and
 * handleSubmit reads. Submit validates, converts the dates to the MM/dd/yyyy API form and shows a
 * warning dialog; its OK button checks the network, shows a loader and starts the fetch. The
 * observers then hide the loader and show either the list or the empty state.
 */
package com.cyrobex.qcproduction.screen.view_records

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.GsonBuilder
import com.cyrobex.qcproduction.R
import com.cyrobex.qcproduction.apiService.ApiService
import com.cyrobex.qcproduction.databinding.ActivityViewRecordsBinding
import com.cyrobex.qcproduction.modal.QcProductionHistoryResponse
import com.cyrobex.qcproduction.retrofit.RetrofitInstance
import com.cyrobex.qcproduction.screen.base_activity.BaseActivity
import com.cyrobex.qcproduction.screen.base_activity.BaseViewModel
import com.cyrobex.qcproduction.screen.home.HomeActivity
import com.cyrobex.qcproduction.screen.qc_production.adapter.QcProductionHistoryAdapter
import com.cyrobex.qcproduction.utils.NetworkUtils
import com.cyrobex.qcproduction.utlis.AppDialogUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import timber.log.Timber

class ViewRecordsActivity : BaseActivity() {
    companion object {
        /**
         * Extra key used to pass selected QC history item to detail screen.
         */
        const val EXTRA_QC_HISTORY_ITEM = "extra_qc_history_item"
    }

    lateinit var binding: ActivityViewRecordsBinding
    private lateinit var historyAdapter: QcProductionHistoryAdapter

    // Default range: Today (used only to pre-populate date fields initially)
    val calendarFrom: Calendar = Calendar.getInstance()
    /**
     * Both calendars are created at slightly different instants, so calendarTo starts a few
     * milliseconds after calendarFrom and the "To before From" checks pass at launch.
     */
    val calendarTo: Calendar = Calendar.getInstance()

    // Format used for displaying dates on screen
    val displayFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())

    // Format used for sending date to API
    private val sendFormat = SimpleDateFormat("MM/dd/yyyy", Locale.US)

    private val apiService: ApiService by lazy {
        RetrofitInstance.create(ApiService::class.java)
    }

    /**
     * Built lazily on first use, which is observeQcProductionHistory in onCreate or a logout
     * callback. ViewModelProvider returns the same instance across configuration changes, so the
     * factory and apiService only matter the first time.
     */
    private val viewModel: RecordsViewModel by lazy {
        ViewModelProvider(
            this, RecordsViewModelFactory(apiService)
        )[RecordsViewModel::class.java]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityViewRecordsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupHeaderAndButtons()
        initializeDefaultDates()
        setupRecyclerView()
        setupClickListeners()
        observeQcProductionHistory()
        binding.buttonReset.setOnClickListener {
            navigateToReset()
        }
    }

    /**
     * Sets up header and toolbar buttons.
     */
    private fun setupHeaderAndButtons() {
        binding.tvAppVersion.text = getString(R.string.app_version, "1.3")
        setupHeader(binding.includeHeader.root)
        setHeaderTitle(getString(R.string.title_qc_production_list))

        showHomeButton(true)
        showPrinterButton(false)
        showApiSettingsButton(true)
        showSettingsButton(true)
        showLogoutButton(true)
    }

    /**
     * super.onBackPressed() already finishes this activity; HomeActivity is then started and
     * finish() is called again.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        navigateToHome()
    }

    private fun navigateToHome() {
        val intent = Intent(this, HomeActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * Restarts this screen as a fresh instance, which drops the chosen dates, production number
     * and list so the defaults are shown again.
     */
    private fun navigateToReset() {
        val intent = Intent(this, ViewRecordsActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * Hands the base class this screen's RecordsViewModel, so logoutUser() runs on the same
     * instance that serves the history fetch.
     */
    override fun getLogoutViewModel(): BaseViewModel = viewModel

    override fun onLogoutConfirmed() {
        // The network check comes before the loader, so an offline logout shows only the error
        // dialog and no spinner is left on screen.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showErrorDialog(getString(R.string.msg_no_internet))
        } else {
            showLoader(getString(R.string.logging_out))
            viewModel.logoutUser()
        }
    }

    override fun showErrorDialog(message: String) {
        AppDialogUtils.showErrorDialog(this, message)
    }

    /**
     * Pre-fills From Date and To Date with today's date.
     * These are only UI defaults and do not represent fetched data range.
     */
    private fun initializeDefaultDates() {
        binding.textFromDateValue.text = displayFormat.format(calendarFrom.time)
        binding.textToDateValue.text = displayFormat.format(calendarTo.time)
    }

    /**
     * Initializes RecyclerView with QC production history adapter.
     */
    private fun setupRecyclerView() {
        historyAdapter =
            QcProductionHistoryAdapter(object : QcProductionHistoryAdapter.OnQcHistoryItemClickListener {
                override fun onQcHistoryItemClick(selectedItem: QcProductionHistoryResponse) {
                    openRecordDetail(selectedItem)
                }
            })

        binding.rvInvoiceList.apply {
            layoutManager = LinearLayoutManager(this@ViewRecordsActivity)
            adapter = historyAdapter
            setHasFixedSize(true)
        }
    }

    private fun openRecordDetail(item: QcProductionHistoryResponse) {
        val intent = Intent(this, ViewQcProductionDetailActivity::class.java)
        intent.putExtra(EXTRA_QC_HISTORY_ITEM, item)
        startActivity(intent)
    }

    /**
     * Sets up click listeners for date pickers and submit button.
     */
    private fun setupClickListeners() {
        binding.layoutFromDate.setOnClickListener {
            // The picker opens on the current From date. A picked date keeps the current time of
            // day because showDatePicker builds it from Calendar.getInstance().
            showDatePicker(calendarFrom) { selectedDate ->

                calendarFrom.time = selectedDate
                binding.textFromDateValue.text = displayFormat.format(selectedDate)

                // Auto-adjust To Date if it becomes invalid
                if (calendarTo.before(calendarFrom)) {
                    calendarTo.time = selectedDate
                    binding.textToDateValue.text = displayFormat.format(selectedDate)
                }
            }
        }

        binding.layoutToDate.setOnClickListener {
            showDatePicker(calendarTo) { selectedDate ->

                if (selectedDate.before(calendarFrom.time)) {
                    showToast(getString(R.string.error_to_date_before_from_date))
                    return@showDatePicker
                }

                calendarTo.time = selectedDate
                binding.textToDateValue.text = displayFormat.format(selectedDate)
            }
        }

        binding.buttonSubmit.setOnClickListener {
            handleSubmit()
        }

        // Set after setupHeader ran, so this replaces any click listener the base class placed on
        // the same view; here Home only closes this activity.
        binding.includeHeader.imgHome.setOnClickListener {
            finish()
        }
    }

    /**
     * Shows a DatePickerDialog and returns selected date via callback.
     */
    private fun showDatePicker(
        calendar: Calendar, onDateSelected: (Date) -> Unit
    ) {
        // DatePickerDialog months are zero-based, like Calendar.MONTH, so year, month and day pass
        // straight into Calendar.set without adjustment.
        val dialog = DatePickerDialog(
            this, { _, year, month, day ->
                val selectedCalendar = Calendar.getInstance().apply {
                    set(year, month, day)
                }
                onDateSelected(selectedCalendar.time)
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)
        )

        // The picker does not allow any day after today.
        dialog.datePicker.maxDate = Calendar.getInstance().timeInMillis
        dialog.show()
    }

    /**
     * Handles Submit button click.
     * Performs validation and prepares dates for API.
     */
    private fun handleSubmit() {
        val fromDateDisplay = binding.textFromDateValue.text.toString()
        val toDateDisplay = binding.textToDateValue.text.toString()

        // Validation
        if (fromDateDisplay.isEmpty()) {
            showToast(getString(R.string.error_select_from_date))
            return
        }

        if (toDateDisplay.isEmpty()) {
            showToast(getString(R.string.error_select_to_date))
            return
        }

        // Repeats the From ≤ To rule that the pickers keep, comparing full timestamps including
        // the time of day.
        if (calendarTo.before(calendarFrom)) {
            showToast(getString(R.string.error_to_date_before_from_date))
            return
        }

        // Convert dates for API
        val fromDateSend = sendFormat.format(calendarFrom.time)
        val toDateSend = sendFormat.format(calendarTo.time)
        // The flow goes on to the warning dialog only on API 23 and above; that dialog uses
        // Context.getColor(int), which was added at that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            showWarningBeforeProceed(fromDateSend, toDateSend)
        }
    }

    fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }


    /**
     * Shows warning dialog before proceeding with data fetch
     */
    private fun showWarningBeforeProceed(
        fromDateSend: String,
        toDateSend: String
    ) {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_message)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val imgIcon = dialog.findViewById<ImageView>(R.id.imgIcon)
        val txtTitle = dialog.findViewById<TextView>(R.id.txtTitle)
        val txtMessage = dialog.findViewById<TextView>(R.id.txtMessage)
        val btnOk = dialog.findViewById<Button>(R.id.btnOk)
        val btnCancel = dialog.findViewById<Button>(R.id.btnCancel)

        txtTitle.text = "Please Note"
        txtMessage.text =
            "Fetching data for the selected date range may take some time. Please be patient."
        btnOk.text = getString(R.string.ok)

        // Warning style
        imgIcon.setImageResource(R.drawable.ic_warning)
        txtTitle.setTextColor(getColor(R.color.warningYellow))

        btnOk.setOnClickListener {
            // The activity may finish while the dialog is open; touching its views or windows then
            // would fail, so the click does nothing.
            if (isFinishing || isDestroyed) return@setOnClickListener

            dialog.dismiss()

            if (!NetworkUtils.isNetworkAvailable(this)) {
                showErrorDialog(getString(R.string.msg_no_internet))
            } else {
                showLoader(getString(R.string.loading))
                // A null or blank production number is sent as an empty string, trimmed of spaces.
                val productionNumber = binding.etProductionNumber.text
                    ?.toString()
                    ?.trim()
                    .orEmpty()
                // Trigger actual API call
                viewModel.fetchQcProductionHistory(fromDateSend, toDateSend, productionNumber)
            }
        }

        btnCancel.setOnClickListener {
            if (!isFinishing && !isDestroyed) {
                dialog.dismiss()
            }
        }

        // Showing a Dialog on a finishing or destroyed activity would fail, so the show is skipped
        // in that state.
        if (!isFinishing && !isDestroyed) {
            dialog.show()
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        Timber.d("ViewRecordsActivity destroyed, removing observers")
        // Observers registered with this lifecycle owner are detached here. qcProductionHistory
        // keeps only its lifecycle-bound removal.
        viewModel.userRights.removeObservers(this)
        viewModel.errorMessage.removeObservers(this)
    }

    /**
     * Observes QC production history LiveData returned from API
     */
    private fun observeQcProductionHistory() {

        // Every emission, including an empty one, hides the loader before anything else, so the
        // loader shown on OK is always cleared.
        viewModel.qcProductionHistory.observe(this) { historyList ->

            hideLoader()

            // A null or empty list counts as "no records": the list is cleared and hidden, and a
            // toast is shown.
            if (historyList.isNullOrEmpty()) {
                Timber.tag("QC_HISTORY").e("No QC Production History found.")
                showEmptyState()
                return@observe
            }


            Timber.tag("QC_HISTORY").d("Received ${historyList.size} records")

            // The whole response is serialised to indented JSON for the debug log on every
            // emission, so its cost grows with the number of records.
            Timber.tag("QC_HISTORY").d("Response JSON:\n%s", GsonBuilder().setPrettyPrinting().create().toJson(historyList))

            showRecords(historyList)
        }

        // hideLoader runs even for a null or blank message. Only a non-blank one adds the long
        // error toast and then the empty state, which shows a second "no records" toast.
        viewModel.errorMessage.observe(this) { errorMsg ->
            hideLoader()
            if (!errorMsg.isNullOrBlank()) {
                Timber.tag("QC_HISTORY").e(errorMsg)
                Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show()
                showEmptyState()
            }
        }
    }

    /**
     * Shows the list and hides the empty layout. showEmptyState does the reverse, so exactly one
     * of the two is visible after either call.
     */
    private fun showRecords(historyList: List<QcProductionHistoryResponse>) {
        historyAdapter.submitList(historyList)
        binding.rvInvoiceList.visibility = View.VISIBLE
        binding.layoutEmptyState.visibility = View.GONE
    }

    private fun showEmptyState() {
        // Submitting an empty list clears the rows, so stale results from an earlier search are
        // not kept behind the hidden list.
        historyAdapter.submitList(emptyList())
        binding.rvInvoiceList.visibility = View.GONE
        binding.layoutEmptyState.visibility = View.VISIBLE
        Toast.makeText(this, getString(R.string.no_records_found), Toast.LENGTH_SHORT).show()
    }

}
