/*
 * Runs the QC production entry screen, where the user picks a store, then a pending production or
 * invoice number for that store, then reviews and edits the loaded items before submitting.
 * Picking a store calls fetchQcPendingProductionListByStore, and the result fills the invoice
 * dropdown. Picking an invoice calls fetchProductionDetails, and its observer fills the header
 * fields and the item list. The selections, the manual document flag and the last loaded details
 * live in activity fields. Validation reads those fields, and submit copies the details with the
 * edited values and sends them through the view model. The submit button's state is worked out
 * again on every watched text change, checklist toggle and item edit.
 */
package com.cyrobex.qcproduction.screen.qc_production

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Filter
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import com.cyrobex.qcproduction.R
import com.cyrobex.qcproduction.apiService.ApiService
import com.cyrobex.qcproduction.constants.Constants
import com.cyrobex.qcproduction.databinding.ActivitySearchQcProductionEntryBinding
import com.cyrobex.qcproduction.modal.LoginResponse
import com.cyrobex.qcproduction.modal.ProductionDetailsResponse
import com.cyrobex.qcproduction.modal.ProductionItem
import com.cyrobex.qcproduction.modal.ProductionItemDetail
import com.cyrobex.qcproduction.modal.Store
import com.cyrobex.qcproduction.screen.base_activity.BaseActivity
import com.cyrobex.qcproduction.screen.base_activity.BaseViewModel
import com.cyrobex.qcproduction.screen.suggestion_form.SuggestionViewModel
import com.cyrobex.qcproduction.screen.suggestion_form.SuggestionViewModelFactory
import com.cyrobex.qcproduction.utils.NetworkUtils
import com.cyrobex.qcproduction.utlis.ApiErrorUtils
import com.cyrobex.qcproduction.utlis.ImageCaptureManager
import com.cyrobex.qcproduction.utlis.SharedPreferencesManager
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import timber.log.Timber

class SearchQcProductionEntryActivity : BaseActivity() {

    private lateinit var binding: ActivitySearchQcProductionEntryBinding


    /**
     * Set only when an entry is picked from the invoice dropdown, so text typed into the field
     * alone never makes the header valid.
     */
    private var selectedInvId: String? = null
    private var selectedItem: ProductionItem? = null

    /**
     * Set together with selectedStoreId by the store dropdown's click listener; both validators
     * need a non-null store and an id above 0, so 0 means no store chosen.
     */
    private var selectedStore: Store? = null
    private var selectedStoreId: Int = 0

    private lateinit var productionItemAdapter: ProductionItemAdapter
    private lateinit var itemEditDialogManager: ItemEditDialogManager
    /**
     * Shared with the item edit dialog for capturing attachments; its temporary capture files are
     * cleared when the screen is reset.
     */
    private val imageCaptureManager = ImageCaptureManager(this)

    private val gson: Gson by lazy(GsonInitializer)

    private val apiService: ApiService by lazy(ApiServiceInitializer)

    /**
     * Created lazily through the factory with apiService; the same instance serves data calls and
     * logout, so loader and error handling are shared across both.
     */
    private val viewModel: SuggestionViewModel by lazy {
        ViewModelProvider(
            this, SuggestionViewModelFactory(apiService)
        )[SuggestionViewModel::class.java]
    }

    /**
     * Copied from the loaded details' manualDocNo; it decides whether a date change asks the
     * server for an invoice number and whether SR No must be a positive number at submit.
     */
    private var isManualDocNo = false
    /**
     * Holds the layout's own tint so that enabling the button can restore it after the grey
     * disabled tint was applied.
     */
    private var originalSubmitButtonTint: ColorStateList? = null


    /**
     * Holds the last loaded production details; validateForm rejects submission while it is null,
     * and submitProductionEntry builds the request by copying it.
     */
    private val _productionDetails = MutableLiveData<ProductionDetailsResponse>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivitySearchQcProductionEntryBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Captured before the first updateSubmitButtonState call, which on an empty screen
        // replaces the tint with grey.
        originalSubmitButtonTint = binding.btnSubmit.backgroundTintList
        imageCaptureManager.setOnPermissionDenied {
            Toast.makeText(
                this, R.string.permission_required_message, Toast.LENGTH_SHORT
            ).show()
        }
        // The dialog reports a saved item with its adapter position, which onItemEditSaved uses to
        // refresh that single row.
        itemEditDialogManager = ItemEditDialogManager(
            activity = this,
            imageCaptureManager = imageCaptureManager,
            onSaveItem = { item, position -> onItemEditSaved(item, position) }
        )


        // The recycler view is set up before the text watchers, so their callbacks find the
        // adapter ready; the observers are registered before any fetch starts.
        setupDatePicker()
        setupApiAndHeader()
        setupUserInterface()
        setupQcPendingAutoComplete()
        setupStoreAutoComplete()
        setupRecyclerView()
        setupRealtimeValidation()

        observeStores()
        observeProductionList()
        observeProductionDetails()
        observeQcProductionSubmitResult()
        observeInvoiceByDate()
        observeErrorMessage()
        // With no items loaded yet, this starts the screen with the submit button disabled.
        updateSubmitButtonState()

        // Stores are fetched only when online; the loader is hidden by the stores observer or by
        // the error observer.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showErrorDialog(getString(R.string.msg_no_internet))
        } else {
            showLoader(getString(R.string.loading))
            viewModel.fetchStores()
        }

        binding.btnReset.setOnClickListener { confirmReset() }
        binding.btnSubmit.setOnClickListener { onSubmitClicked() }
    }

    /**
     * Hands the base activity the same view model, so logout results arrive through it.
     */
    override fun getLogoutViewModel(): BaseViewModel {
        return viewModel
    }

    /**
     * Offline, an error dialog is shown and no logout request is made.
     */
    override fun onLogoutConfirmed() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showErrorDialog(getString(R.string.msg_no_internet))
        } else {
            showLoader(getString(R.string.logging_out))
            viewModel.logoutUser()
        }
    }

    private fun setupApiAndHeader() {
        val headerView = binding.includeHeader.root
        setupHeader(headerView)
        setHeaderTitle(getString(R.string.title_qc_production_entry))
        showHomeButton(true)
        showPrinterButton(false)
        showApiSettingsButton(true)
        showSettingsButton(true)
        showLogoutButton(true)
    }

    private fun setupUserInterface() {
        val userDetailsJson = SharedPreferencesManager.getString(Constants.KEY_USER_DETAILS)
        // Gson returns null for a missing stored string, which leads to the "not found" dialog
        // instead of a crash here.
        val loginData = Gson().fromJson(userDetailsJson, LoginResponse::class.java)

        if (loginData != null) {
            Timber.d("User Details -> $loginData")
        } else {
            showErrorDialog("Login data not found")
        }
    }

    /**
     * Lets the pending invoice field take focus and typing; a click opens the list only after the
     * production list observer has set an adapter, otherwise it just raises the keyboard.
     */
    private fun setupQcPendingAutoComplete() {

        with(binding.actQcPending) {

            isFocusable = true
            isFocusableInTouchMode = true
            isCursorVisible = true

            setOnClickListener {
                it.requestFocus()
                showKeyboard(it as EditText)

                if (adapter != null) {
                    showDropDown()
                }
            }

            setOnFocusChangeListener { view, hasFocus ->
                if (hasFocus) {
                    showKeyboard(view as EditText)
                }
            }
        }
    }

    /**
     * Same focus, keyboard and dropdown behaviour as the invoice field, applied to the store
     * field, whose adapter is set by the stores observer.
     */
    private fun setupStoreAutoComplete() {

        with(binding.actStore) {

            isFocusable = true
            isFocusableInTouchMode = true
            isCursorVisible = true

            setOnClickListener {

                it.requestFocus()

                showKeyboard(it as EditText)

                if (adapter != null) {
                    showDropDown()
                }
            }

            setOnFocusChangeListener { view, hasFocus ->
                if (hasFocus) {

                    showKeyboard(view as EditText)
                }
            }
        }
    }

    /**
     * Posting defers the focus and keyboard request until the current event has finished; if the
     * input method service is missing, the safe cast yields null and nothing happens.
     */
    private fun showKeyboard(view: EditText) {
        view.post {
            view.requestFocus()

            val imm = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager

            imm?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    private fun setupDatePicker() {

        // Starts the picker at the date already in the field; an empty field or a parse failure
        // leaves the calendar at today, and the failure is only logged.
        val openDatePicker: (View) -> Unit = {

            val calendar = Calendar.getInstance()

            val currentText = binding.etVchDate.text?.toString()?.trim()

            if (!currentText.isNullOrEmpty()) {
                try {
                    val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())

                    val parsedDate = sdf.parse(currentText)

                    if (parsedDate != null) {
                        calendar.time = parsedDate
                    }

                } catch (e: ParseException) {
                    Timber.tag("DATE")
                        .w(e, "Failed to parse current date text: $currentText")
                }
            }

            val datePickerDialog = DatePickerDialog(
                this,
                { _, year, month, day ->

                    val selectedCalendar = Calendar.getInstance().apply {
                        set(year, month, day)
                    }

                    val formattedSelectedDate = getFormattedDate(selectedCalendar)

                    val oldDate = binding.etVchDate.text.toString().trim()

                    // Choosing the date already shown changes nothing, and no invoice number
                    // request is made.
                    if (formattedSelectedDate == oldDate) {
                        Timber.tag("DATE").d("Same date selected. API call skipped.")
                        return@DatePickerDialog
                    }

                    binding.etVchDate.setText(formattedSelectedDate)

                    Timber.tag("DATE")
                        .d("Date changed from [$oldDate] to [$formattedSelectedDate]")

                    // Only in manual document mode does a new date fetch an invoice number. The
                    // dd/MM/yyyy display date is turned into MM/dd/yyyy for the API, e.g.
                    // 05/03/2024 becomes 03/05/2024.
                    if (isManualDocNo) {
                        showLoader(getString(R.string.loading))
                        val displaySdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).apply {
                            isLenient = false
                        }
                        val apiSdf = SimpleDateFormat("MM/dd/yyyy", Locale.US)
                        val apiDate = displaySdf.parse(formattedSelectedDate)?.let { parsed ->
                            apiSdf.format(parsed)
                        }
                        apiDate?.let(viewModel::getInvoiceNumbersByDate)
                    } else {
                        Timber.tag("DATE").d("ManualDocNo = false. API call skipped.")
                    }
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
            ).apply {
                // Caps the picker at the current moment, so future voucher dates cannot be chosen.
                datePicker.maxDate = System.currentTimeMillis()
            }

            datePickerDialog.show()
        }

        // The field and its end icon open the same picker; the icon passes the field in as the
        // clicked view.
        binding.etVchDate.setOnClickListener(openDatePicker)

        binding.tilVchDate.setEndIconOnClickListener {
            openDatePicker(binding.etVchDate)
        }
    }

    /**
     * Formats in the dd/MM/yyyy display pattern that both the date-change handler and submit parse
     * back with a strict parser.
     */
    private fun getFormattedDate(calendar: Calendar): String {
        val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        return sdf.format(calendar.time)
    }

    /**
     * A row click opens the edit dialog for that item and position. A checklist toggle writes the
     * flag straight onto the item and then recomputes the submit button state.
     */
    private fun setupRecyclerView() {
        productionItemAdapter = ProductionItemAdapter(
            onItemClick = { item, position ->
                Timber.tag("Production").d(
                    """
                    Item Clicked
                    ------------------
                    Position : $position
                    Item Code : ${item.itemCode}
                    Description : ${item.itemDesc}
                    Qty : ${item.qty}
                    """.trimIndent()
                )

                itemEditDialogManager.show(
                    item = item,
                    position = position
                )
            },
            onQcChecklistChanged = { item, isChecked ->
                Timber.tag("Production").d("QC Checklist Changed -> ${item.itemCode} = $isChecked")
                item.qcCheckList = isChecked
                updateSubmitButtonState()
            }
        )

        binding.rvQcItems.apply {
            layoutManager = LinearLayoutManager(this@SearchQcProductionEntryActivity)
            adapter = productionItemAdapter
            setHasFixedSize(true)
        }
    }

    /**
     * Called after the edit dialog saves. It refreshes only the edited row, logs the new values,
     * confirms with a toast and recomputes the submit button state.
     */
    private fun onItemEditSaved(item: ProductionItemDetail, position: Int) {
        productionItemAdapter.updateItem(position)
        Timber.tag("Production").d(
            """
            Item Updated
            --------------------------------
            Position        : $position
            Item Code       : ${item.itemCode}
            Accepted Qty    : ${item.qtyNos}
            QC Check List   : ${item.qcCheckList}
            Attachment 1    : ${describeAttachment(item.attachment1)}
            Attachment 2    : ${describeAttachment(item.attachment2)}
            --------------------------------
            """.trimIndent()
        )
        Toast.makeText(
            this, getString(R.string.msg_item_updated, item.itemCode), Toast.LENGTH_SHORT
        ).show()
        updateSubmitButtonState()
    }

    /**
     * Summarises an attachment for logging instead of dumping it. The size uses integer division,
     * e.g. 5000 characters gives "~4 KB", followed by the first 24 characters.
     */
    private fun describeAttachment(base64: String?): String {
        return if (base64.isNullOrEmpty()) {
            "None"
        } else {
            "Base64[length=${base64.length} chars, ~${base64.length / 1024} KB, starts=${
                base64.take(24)
            }...]"
        }
    }

    /**
     * The message is null when valid; otherwise it carries the text to show or log.
     */
    data class ValidationResult(
        val isValid: Boolean, val message: String? = null
    )

    /**
     * An empty list is invalid. Any item missing either attachment, or with the QC checklist
     * unticked, fails, and the failing items are joined with ", " through ItemCodeExtractor into
     * one message.
     */
    private fun validateAllItems(items: List<ProductionItemDetail>): ValidationResult {
        if (items.isEmpty()) {
            return ValidationResult(false, getString(R.string.error_no_items))
        }
        val invalidItems = items.filter { item ->
            item.attachment1.isNullOrEmpty() || item.attachment2.isNullOrEmpty() || !item.qcCheckList
        }
        return if (invalidItems.isEmpty()) {
            ValidationResult(true)
        } else {
            val itemCodes = invalidItems.joinToString(", ", transform = ItemCodeExtractor)
            ValidationResult(
                false, "Attachments and QC Checklist must be completed for: $itemCodes"
            )
        }
    }

    /**
     * Checks all four header fields without stopping, so every field shows or clears its own
     * error. It returns the first message in the order store, invoice, note number, remark. It
     * does not look at the loaded details or SR No and does not move focus.
     */
    private fun validateHeaderFieldsRealtime(): ValidationResult {
        var firstError: String? = null
        var valid = true

        val store = binding.actStore.text?.toString()?.trim()
        if (store.isNullOrEmpty() || selectedStore == null || selectedStoreId <= 0) {
            valid = false
            val m = "Please select a store."
            binding.tilStore.error = m
            if (firstError == null) firstError = m
        } else {
            binding.tilStore.error = null
        }

        val prod = binding.actQcPending.text?.toString()?.trim()
        if (prod.isNullOrEmpty() || selectedInvId.isNullOrEmpty()) {
            valid = false
            val m = "Please select a Production/Invoice No."
            binding.tilQcPending.error = m
            if (firstError == null) firstError = m
        } else {
            binding.tilQcPending.error = null
        }

        val noteNo = binding.etNoteNo.text?.toString()?.trim()
        if (noteNo.isNullOrEmpty()) {
            valid = false
            val m = "Note No is required."
            binding.etNoteNo.error = m
            if (firstError == null) firstError = m
        } else {
            binding.etNoteNo.error = null
        }

        val remark = binding.etRemark.text?.toString()?.trim()
        if (remark.isNullOrEmpty()) {
            valid = false
            val m = "Remark is required."
            binding.etRemark.error = m
            if (firstError == null) firstError = m
        } else {
            binding.etRemark.error = null
        }

        return ValidationResult(valid, firstError)
    }

    private fun updateSubmitButtonState() {
        // Keeps the button disabled until the item adapter exists, because item validation reads
        // from it.
        if (!this::productionItemAdapter.isInitialized) {
            setSubmitButtonEnabled(false)
            return
        }

        val itemsResult = validateAllItems(productionItemAdapter.getItems())
        val headerResult = validateHeaderFieldsRealtime()

        val shouldEnable = itemsResult.isValid && headerResult.isValid
        setSubmitButtonEnabled(shouldEnable)

        if (!shouldEnable) {
            // Header problems are logged in preference to item problems when both exist.
            val message = headerResult.message ?: itemsResult.message
            Timber.tag("Validation").d("Submit disabled -> $message")
        }
    }

    /**
     * Disabled looks grey at 60% alpha; enabled restores the captured original tint at full
     * opacity.
     */
    private fun setSubmitButtonEnabled(enabled: Boolean) {
        binding.btnSubmit.backgroundTintList = if (enabled) {
            originalSubmitButtonTint
        } else {
            ColorStateList.valueOf(
                Color.parseColor("#BDBDBD")
            )
        }
        binding.btnSubmit.isEnabled = enabled

        binding.btnSubmit.alpha = if (enabled) 1f else 0.6f
    }

    /**
     * Only afterTextChanged is used. Any edit to these five fields, including the setText calls
     * made by the observers, re-runs the submit button check.
     */
    private fun setupRealtimeValidation() {
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?, start: Int, count: Int, after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?, start: Int, before: Int, count: Int
            ) {
            }

            override fun afterTextChanged(s: Editable?) {
                updateSubmitButtonState()
            }
        }
        binding.actStore.addTextChangedListener(watcher)
        binding.actQcPending.addTextChangedListener(watcher)
        binding.etNoteNo.addTextChangedListener(watcher)
        binding.etRemark.addTextChangedListener(watcher)
        binding.etInvNoSrNo.addTextChangedListener(watcher)
    }

    /**
     * Final check before the confirm dialog. It stops at the first failing field, shows the error
     * on it and focuses it, in the order store, invoice with loaded details, note number, remark,
     * SR No, then items.
     */
    private fun validateForm(): Boolean {

        val store = binding.actStore.text?.toString()?.trim()

        if (store.isNullOrEmpty() || selectedStore == null || selectedStoreId <= 0) {

            binding.tilStore.error = "Please select a store."

            binding.actStore.requestFocus()

            return false
        }

        binding.tilStore.error = null

        val prodInvoice = binding.actQcPending.text?.toString()?.trim()

        if (prodInvoice.isNullOrEmpty() || selectedInvId.isNullOrEmpty() || _productionDetails.value == null) {

            binding.tilQcPending.error = "Please select a valid Production/Invoice No."

            binding.actQcPending.requestFocus()

            return false
        }

        binding.tilQcPending.error = null

        val noteNo = binding.etNoteNo.text?.toString()?.trim()
        if (noteNo.isNullOrEmpty()) {
            binding.etNoteNo.error = "Note No is required."
            binding.etNoteNo.requestFocus()
            return false
        }
        binding.etNoteNo.error = null

        val remarks = binding.etRemark.text?.toString()?.trim()
        if (remarks.isNullOrEmpty()) {
            binding.etRemark.error = "Remark is required."
            binding.etRemark.requestFocus()
            return false
        }
        binding.etRemark.error = null

        // SR No is enforced only in manual document mode, where "0", "-3" or non-numeric text such
        // as "abc" are rejected; otherwise any earlier SR No error is cleared.
        if (isManualDocNo) {
            val srNoText = binding.etInvNoSrNo.text?.toString()?.trim().orEmpty()
            val srNo = srNoText.toIntOrNull()
            if (srNo == null || srNo <= 0) {
                binding.etInvNoSrNo.error =
                    "INV No SR No is required and must be greater than 0."
                binding.etInvNoSrNo.requestFocus()
                return false
            }
        }
        binding.etInvNoSrNo.error = null

        // Item problems are reported in a dialog rather than on a field, because they belong to
        // rows, not header inputs.
        if (productionItemAdapter.getItems().isEmpty()) {
            showErrorDialog(getString(R.string.error_no_items))
            return false
        }
        val validation = validateAllItems(productionItemAdapter.getItems())
        if (!validation.isValid) {
            showErrorDialog(validation.message ?: getString(R.string.error_no_items))
            return false
        }
        return true
    }

    /**
     * The confirm dialog appears only after validation passes, and the request is sent only from
     * its positive button.
     */
    private fun onSubmitClicked() {
        if (!validateForm()) return
        showSubmitConfirmationDialog()
    }

    private fun showSubmitConfirmationDialog() {
        AlertDialog.Builder(this).setTitle(R.string.confirm_submit_title)
            .setMessage(R.string.msg_confirm_submit)
            .setPositiveButton(R.string.yes) { _, _ ->
                submitProductionEntry()
            }.setNegativeButton(R.string.no, null).show()
    }

    /**
     * Builds the request from the current field values. SR No falls back to 0 when it is not a
     * number. The voucher date is strictly reparsed from dd/MM/yyyy and rewritten as MM/dd/yyyy;
     * an impossible date such as 31/02/2024 throws, becomes null and stops submission with a
     * dialog.
     */
    private fun submitProductionEntry() {
        val current = _productionDetails.value
        if (current == null) {
            showErrorDialog(getString(R.string.error_no_items))
            return
        }

        val updatedQcNoteNo = binding.etNoteNo.text?.toString()?.trim().orEmpty()
        val updatedRemarks = binding.etRemark.text?.toString()?.trim().orEmpty()
        val updatedInvNo = binding.etVchNo.text?.toString()?.trim().orEmpty()
        val updatedVchDate = binding.etVchDate.text?.toString()?.trim().orEmpty()
        val srNoText = binding.etInvNoSrNo.text?.toString()?.trim().orEmpty()
        val updatedInvNoSrNo = srNoText.toIntOrNull() ?: 0

        val updatedItems = productionItemAdapter.getItems()

        val displaySdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).apply {
            isLenient = false
        }
        val apiSdf = SimpleDateFormat("MM/dd/yyyy", Locale.US)
        val apiVchDate = try {
            displaySdf.parse(updatedVchDate)?.let { apiSdf.format(it) }
        } catch (e: ParseException) {
            Timber.tag("SUBMIT").e(e, "Failed to parse voucher date: $updatedVchDate")
            null
        }
        if (apiVchDate == null) {
            showErrorDialog("Invalid voucher date. Please re-select the date and try again.")
            return
        }

        // Keeps every other field of the loaded details and replaces the header values and items;
        // selectedInvNo comes from the picked production entry.
        val updatedData = current.copy(
            invNo = updatedInvNo,
            invNoSrNo = updatedInvNoSrNo,
            invDate = apiVchDate,
            qcNoteNo = updatedQcNoteNo,
            remarks = updatedRemarks,
            selectedInvNo = selectedItem?.invNo,
            items = updatedItems
        )

        // The edited copy replaces the stored details before sending, so the stored value matches
        // what was submitted.
        _productionDetails.value = updatedData

        Timber.tag("SUBMIT").d(
            """
        ==================== QC PRODUCTION SUBMIT ====================
        Vch No   : ${updatedData.invNo}
        Vch Date : ${updatedData.invDate}
        Note No  : ${updatedData.qcNoteNo}
        Remark   : ${updatedData.remarks}
        Items    : ${updatedData.items.size}
        ==============================================================
            """.trimIndent()
        )

        Timber.tag("SUBMIT").d("Full Updated JSON:\n${gson.toJson(updatedData.items)}")

        // The network check comes after the request has been built; the result arrives in
        // observeQcProductionSubmitResult, which hides the loader.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showErrorDialog(getString(R.string.msg_no_internet))
            return
        }
        showLoader(getString(R.string.loading))
        viewModel.generateQcProductionEntry(updatedData)
    }

    private fun confirmReset() {

        AlertDialog.Builder(this)

            .setTitle(R.string.reset)

            .setMessage(R.string.msg_confirm_reset)

            .setPositiveButton(R.string.yes) { _, _ ->

                resetActivity()
            }

            .setNegativeButton(R.string.no, null)

            .show()
    }

    /**
     * Clears temporary captures and the item list, then starts a new instance of this activity and
     * finishes this one. All selections, locked fields and loaded data therefore start over, and
     * the new instance fetches the stores again.
     */
    private fun resetActivity() {

        Timber.tag("RESET")
            .d("Reset requested - clearing unsaved changes and reloading data")

        imageCaptureManager.clearTempCaptureFiles()

        productionItemAdapter.clear()

        val intent = Intent(
            this, SearchQcProductionEntryActivity::class.java
        )

        startActivity(intent)

        finish()
    }

    /**
     * Handles three outcomes: an HTTP failure shows the message extracted by ApiErrorUtils; a
     * success with no body shows an error; a real success shows a non-cancelable dialog whose OK
     * resets the screen for the next entry.
     */
    private fun observeQcProductionSubmitResult() {
        viewModel.qcProductionSubmitResult.observe(this) { response ->
            hideLoader()
            if (!response.isSuccessful) {
                val msg = ApiErrorUtils.extractErrorMessage(response)
                Timber.tag("SUBMIT").e("HTTP ${response.code()} : $msg")
                MaterialAlertDialogBuilder(this).setTitle("Failed").setMessage(msg)
                    .setPositiveButton("OK", null).show()
                return@observe
            }
            val result = response.body()
            if (result == null) {
                Timber.tag("SUBMIT").e("Response body is null")
                MaterialAlertDialogBuilder(this).setTitle("Error")
                    .setMessage("Received empty response from server.")
                    .setPositiveButton("OK", null).show()
                return@observe
            }
            Timber.tag("SUBMIT").d("Success (${response.code()}) : ${result.message}")
            MaterialAlertDialogBuilder(this).setTitle("Success").setMessage(result.message)
                .setCancelable(false).setPositiveButton("OK") { dialog, _ ->
                    dialog.dismiss()
                    resetActivity()
                }.show()
        }
    }

    /**
     * Result of the date-based lookup in manual mode. It fills SR No and voucher number, clears
     * remark and note number, and puts the cursor into the now empty note field, at offset 0.
     */
    private fun observeInvoiceByDate() {
        viewModel.invoiceByDate.observe(this) { result ->
            hideLoader()
            Timber.tag("API").d("Invoice Response -> ${gson.toJson(result)}")

            binding.etInvNoSrNo.setText(result.srNo.toString())

            binding.etVchNo.setText(result.invNo)

            binding.etRemark.setText("")

            val noteNoField = binding.etNoteNo

            noteNoField.setText("")

            noteNoField.requestFocus()
            noteNoField.setSelection(noteNoField.text?.length ?: 0)

            Timber.tag("API").d("Invoice No : ${result.invNo}")

            Timber.tag("API").d("Sr No : ${result.srNo}")
        }
    }

    /**
     * Hides the loader for any error from the view model; a null or blank message only hides the
     * loader and shows no dialog.
     */
    private fun observeErrorMessage() {
        viewModel.errorMessage.observe(this) { message ->
            hideLoader()
            if (message.isNullOrBlank()) return@observe
            Timber.tag("Production").e("Error: $message")
            MaterialAlertDialogBuilder(this).setTitle("Error").setMessage(message)
                .setCancelable(false).setPositiveButton("OK", null).show()
        }
    }

    /**
     * Builds the invoice dropdown from the invoice numbers of the pending list; a null or empty
     * result keeps whatever adapter was set before. A threshold of 1 starts suggestions after one
     * typed character.
     */
    private fun observeProductionList() {
        viewModel.productionList.observe(this) { productionList ->
            hideLoader()
            if (productionList.isNullOrEmpty()) return@observe
            val invoiceList = productionList.map { it.invNo }
            val adapter = ArrayAdapter(
                this, android.R.layout.simple_dropdown_item_1line, invoiceList
            )
            binding.actQcPending.setAdapter(adapter)
            binding.actQcPending.threshold = 1

            binding.actQcPending.setOnItemClickListener { parent, _, position, _ ->               // Get invoice number selected
                val selectedInvoice = parent.getItemAtPosition(position).toString()

                // Get the complete selected object
                val selected = productionList.firstOrNull {
                    // Maps the chosen text back to its list entry by case-insensitive invoice
                    // number; the first match wins, and no match ignores the click.
                    it.invNo.equals(selectedInvoice, ignoreCase = true)
                } ?: return@setOnItemClickListener

                // Save the selected item and its invoice id

                selectedItem = selected
                // Remembers the picked entry; submit later sends its invNo as selectedInvNo.
                selectedInvId = selected.invId

                // Show invoice number in AutoCompleteTextView
                binding.actQcPending.setText(selected.invNo, false)

                // Passing false to setText on the line above stops the dropdown from filtering
                // again; this puts the cursor at the end of the invoice number.
                binding.actQcPending.setSelection(binding.actQcPending.text.length)

                binding.actQcPending.dismissDropDown()

                binding.actQcPending.setError(null)
                binding.tilQcPending.error = null

                // Locks the invoice field after a pick, so changing it means resetting the screen.
                binding.actQcPending.isEnabled = false

                Timber.d("Selected = ${selected.invNo}")

                showLoader(getString(R.string.loading))

                // Loads the header and items for the picked invoice; observeProductionDetails
                // fills the form when they arrive.
                viewModel.fetchProductionDetails(selected.invNo)

                binding.etNoteNo.requestFocus()

                showKeyboard(binding.etNoteNo)

                updateSubmitButtonState()
            }
        }
    }

    /**
     * Fills the form from the loaded details and stores them for submit. The voucher date field is
     * enabled only in manual document mode. A null item list shows as empty, which keeps submit
     * disabled.
     */
    private fun observeProductionDetails() {
        viewModel.productionDetails.observe(this) { details ->
            hideLoader()
            if (details == null) return@observe
            Timber.tag("Production").d("Production Details\n$details")

            _productionDetails.value = details

            isManualDocNo = details.manualDocNo

            binding.etVchNo.setText(details.invNo ?: "")
            binding.etVchDate.setText(details.invDate ?: "")
            // SR No is shown as the number's text, so a value of 0 appears as "0" and fails the
            // manual-mode check until it is changed.
            binding.etInvNoSrNo.setText(details.invNoSrNo.toString())

            binding.actIssueFrom.setText(details.sourceStoreDesc ?: "")
            binding.actIssueTo.setText(details.destStoreDesc ?: "")

            binding.etNoteNo.setText(details.qcNoteNo ?: "")
            binding.etRemark.setText(details.remarks ?: "")

            binding.etVchDate.isEnabled = details.manualDocNo
            binding.tilVchDate.isEnabled = details.manualDocNo

            val items = details.items ?: emptyList()
            Timber.tag("Production").d("Total Items = ${items.size}")
            // Replaces the adapter's items with the loaded list before the submit state is
            // rechecked.
            productionItemAdapter.submitList(items)
            updateSubmitButtonState()
        }
    }

    /**
     * Installs the filtering store adapter once stores arrive; a null or empty list leaves the
     * field without suggestions.
     */
    private fun observeStores() {
        viewModel.stores.observe(this) { allStores ->
            hideLoader()
            if (allStores.isNullOrEmpty()) return@observe

            val adapter = StoreAutoCompleteAdapter(this, allStores)
            binding.actStore.setAdapter(adapter)
            binding.actStore.threshold = 1

            binding.actStore.setOnItemClickListener { parent, _, position, _ ->

                val store =
                    parent.getItemAtPosition(position) as? Store ?: return@setOnItemClickListener

                // Save complete Store object
                selectedStore = store
                selectedStoreId = store.storeId

                // Show store name in input box
                binding.actStore.setText(store.storeDesc, false)

                // Setting the description with filtering off keeps the dropdown closed; the cursor
                // is then moved to the end.
                binding.actStore.setSelection(binding.actStore.text.length)

                binding.actStore.dismissDropDown()

                binding.actStore.setError(null)
                binding.tilStore.error = null

                // Locks the store field after a pick, so another store can be chosen only after a
                // reset.
                binding.actStore.isEnabled = false

                Timber.d(
                    "Selected Store -> Id=${store.storeId}, Code=${store.storeCode}, Name=${store.storeDesc}"
                )

                showLoader(getString(R.string.loading))

                // Loads pending production entries for this store; the result replaces the invoice
                // dropdown through observeProductionList.
                viewModel.fetchQcPendingProductionListByStore(store.storeId)
                binding.actQcPending.requestFocus()

                showKeyboard(binding.actQcPending)

                updateSubmitButtonState()
            }
        }
    }

    /**
     * Keeps the full store list and a filtered view; count, item lookup and row views all read the
     * filtered list, so positions match what the dropdown shows.
     */
    inner class StoreAutoCompleteAdapter(
        context: Context,
        val allStores: List<Store>
    ) : ArrayAdapter<Store>(context, android.R.layout.simple_dropdown_item_1line, allStores) {

        var filteredStores: List<Store> = allStores

        override fun getCount(): Int = filteredStores.size

        override fun getItem(position: Int): Store = filteredStores[position]

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view =
                convertView ?: LayoutInflater.from(context).inflate(
                    android.R.layout.simple_dropdown_item_1line, parent, false
                )
            val store = getItem(position)
            (view as? TextView)?.text = "${store.storeCode} - ${store.storeDesc}"
            return view
        }

        /**
         * Filtering is a case-insensitive substring match on store code or description, e.g. query
         * "ma" matches code "MAIN" or description "Raw Materials"; a blank query shows every
         * store.
         */
        override fun getFilter(): Filter = object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val results = FilterResults()
                val query = constraint?.toString()?.lowercase()?.trim() ?: ""
                val filtered = if (query.isEmpty()) {
                    allStores // Empty query shows every store
                } else {
                    allStores.filter {
                        it.storeCode.lowercase().contains(query) ||
                                it.storeDesc.lowercase().contains(query)
                    }
                }

                results.values = filtered
                results.count = filtered.size
                return results
            }

            @Suppress("UNCHECKED_CAST")
            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // Replaces the visible list with the filter's result and redraws the dropdown.
                filteredStores = results?.values as List<Store>
                notifyDataSetChanged()
            }
        }
    }
}
