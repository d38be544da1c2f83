/*
 * Shows one QC production record in a form and lets Master users delete it. The record arrives as
 * a parcelable history item in the launching intent. Its prodNo is used to fetch full details
 * through SuggestionViewModel, and the observer fills the fields and the item list from that
 * response. Rows open an edit dialog whose saves refresh a single row. Deleting asks for a
 * mandatory remark and sends the record's QCNo. A successful delete restarts the records list in a
 * fresh task and closes this screen.
 */
package com.cyrobex.qcproduction.screen.view_records

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.cyrobex.qcproduction.R
import com.cyrobex.qcproduction.apiService.ApiService
import com.cyrobex.qcproduction.constants.Constants
import com.cyrobex.qcproduction.databinding.ActivityViewQcProductionDetailsBinding
import com.cyrobex.qcproduction.modal.LoginResponse
import com.cyrobex.qcproduction.modal.ProductionDetailsResponse
import com.cyrobex.qcproduction.modal.ProductionItemDetail
import com.cyrobex.qcproduction.modal.QcProductionHistoryResponse
import com.cyrobex.qcproduction.retrofit.RetrofitInstance
import com.cyrobex.qcproduction.screen.base_activity.BaseActivity
import com.cyrobex.qcproduction.screen.base_activity.BaseViewModel
import com.cyrobex.qcproduction.screen.qc_production.ItemFixedDialogManager
import com.cyrobex.qcproduction.screen.qc_production.ProductionItemAdapter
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

class ViewQcProductionDetailActivity : BaseActivity() {

    private lateinit var binding: ActivityViewQcProductionDetailsBinding

    // DEPENDENCIES
    private lateinit var productionItemAdapter: ProductionItemAdapter
    private val gson: Gson by lazy { GsonBuilder().setPrettyPrinting().create() }
    /**
     * Created on first use and handed to the view model factory, so the view model and this screen
     * share the same service instance.
     */
    private val apiService: ApiService by lazy {
        RetrofitInstance.create(ApiService::class.java)
    }
    /**
     * ViewModelProvider keeps this instance across configuration changes. The first access is in
     * observeProductionDetails during onCreate. The same instance is also returned by
     * getLogoutViewModel, so fetch, delete and logout all run through one view model.
     */
    private val viewModel: SuggestionViewModel by lazy {
        ViewModelProvider(this, SuggestionViewModelFactory(apiService))[SuggestionViewModel::class.java]
    }
    /**
     * Holds the most recent details response written by the production details observer.
     */
    private val _productionDetails = MutableLiveData<ProductionDetailsResponse>()

    /**
     * Built as a field so it exists before onCreate runs. It is later shared with the item dialog
     * manager, and its permission-denied callback is set in onCreate.
     */
    private val imageCaptureManager = ImageCaptureManager(this)
    /**
     * Assigned in onCreate. Row taps reach it only through the adapter callback, so it is set
     * before the user can tap anything.
     */
    private lateinit var itemEditDialogManager: ItemFixedDialogManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityViewQcProductionDetailsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // SETUP UI COMPONENTS
        setupDatePicker()
        setupApiAndHeader()
        setupUserInterface()
        observeProductionDetails()
        // The adapter is created after the details observer is registered. That order still works
        // because LiveData only calls an observer once the activity is started, and by then
        // onCreate has created the adapter.
        setupRecyclerView()
        observeDeleteQcProductionResult()

        // Get the QC Production history record from Intent
        val qcHistoryItem = getQcHistoryItemFromIntent()

        // Without the history item there is nothing to fetch or delete. The screen closes, and the
        // return stops the remaining setup from running.
        if (qcHistoryItem == null) {
            Timber.tag("QC_DETAIL").e("No QcProductionHistoryResponse found in intent extras.")
            Toast.makeText(this, "Unable to load record details.", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // FETCH PRODUCTION DETAILS

        if (!NetworkUtils.isNetworkAvailable(this)) {
            // With no network the loader is never shown and no fetch is made, so the form stays
            // empty.
            showErrorDialog(getString(R.string.msg_no_internet))
        } else {
            showLoader(getString(R.string.loading))
            // The details are keyed by prodNo, while the delete below uses QCNo from the same
            // history item.
            viewModel.fetchQcProductionEntryDetails(qcHistoryItem.prodNo)
        }

        imageCaptureManager.setOnPermissionDenied {
            Toast.makeText(this, R.string.permission_required_message, Toast.LENGTH_SHORT).show()
        }

        // Saved edits come back with the row position and go to onItemEditSaved, which redraws
        // only that row.
        itemEditDialogManager = ItemFixedDialogManager(
            activity = this,
            imageCaptureManager = imageCaptureManager,
            onItemSaved = { updatedItem, position ->
                onItemEditSaved(updatedItem, position)
            }
        )
        // Hide the master-only section if the user is not a Master
        val userDetailsJson = SharedPreferencesManager.getString(Constants.KEY_USER_DETAILS)
        // loginResponse may be null if no user details are stored, so the check below uses a safe
        // call.
        val loginResponse = Gson().fromJson(userDetailsJson, LoginResponse::class.java)
        // When userCode is null, the nullable equals returns false and the section is hidden. A
        // userCode of "master" in any letter case shows it.
        binding.lytMasterButtons.visibility =
            if (loginResponse?.userCode.equals("Master", ignoreCase = true))
                View.VISIBLE
            else
                View.GONE

        // Leaves the screen without touching any field or sending a request.
        binding.btnReset.setOnClickListener {
            finish()
        }

        // Submit is the delete action. Network is checked before the remark dialog opens, so a
        // remark is never collected for a request that cannot be sent.
        binding.btnSubmit.setOnClickListener {
            if (!NetworkUtils.isNetworkAvailable(this)) {
                showErrorDialog(getString(R.string.msg_no_internet))
                return@setOnClickListener
            }

            val dialogView = layoutInflater.inflate(R.layout.dialog_delete_qc, null)

            val tilRemark = dialogView.findViewById<TextInputLayout>(R.id.tilRemark)
            val etRemark = dialogView.findViewById<TextInputEditText>(R.id.etRemark)

            // The positive button gets a null listener here and a real one in the show listener. A
            // listener set there replaces the default auto-dismiss, so the dialog stays open while
            // the remark is empty.
            val dialog = MaterialAlertDialogBuilder(this)
                .setView(dialogView)
                .setCancelable(false)
                .setPositiveButton("Delete", null)
                .setNegativeButton("Cancel") { d, _ -> d.dismiss() }
                .create()

            dialog.setOnShowListener {
                // getButton only returns the button once the dialog has been shown, which is why
                // it is fetched inside the show listener.
                val positiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE)

                positiveBtn.setOnClickListener {
                    val remark = etRemark.text.toString().trim()

                    // A remark of only spaces trims to empty and is refused the same way as a
                    // blank one.
                    if (remark.isEmpty()) {
                        tilRemark.error = "Please enter a remark."
                        etRemark.requestFocus()
                        return@setOnClickListener
                    }

                    tilRemark.error = null
                    // The dialog is dismissed before the loader appears. The result arrives
                    // through deleteQcProductionResult or errorMessage, and both observers hide
                    // the loader.
                    dialog.dismiss()

                    showLoader(getString(R.string.loading))

                    viewModel.deleteQcProductionEntry(
                        qcHistoryItem.QCNo,
                        remark
                    )
                }
            }

            dialog.show()
        }
    }

    private fun getQcHistoryItemFromIntent(): QcProductionHistoryResponse? {
        // On API 33 and above the typed overload is used; older versions fall back to the untyped
        // call. Either way the result is null when the extra is absent.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(
                ViewRecordsActivity.EXTRA_QC_HISTORY_ITEM,
                QcProductionHistoryResponse::class.java
            )
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(ViewRecordsActivity.EXTRA_QC_HISTORY_ITEM)
        }
    }

    override fun getLogoutViewModel(): BaseViewModel = viewModel

    /**
     * User confirmed Logout: shows the loader and asks the view model to log the user out.
     */
    override fun onLogoutConfirmed() {
        // Network is checked first so the loader is only shown when a logout request is actually
        // sent.
        if (NetworkUtils.isNetworkAvailable(this)) {
            showLoader(getString(R.string.logging_out))

            viewModel.logoutUser()

        } else {
            // No network
            showErrorDialog(getString(R.string.msg_no_internet))
        }
    }

    override fun onDestroy() {
        super.onDestroy()

    }

    /**
     * Configures the shared header for this screen: home, API settings, settings and logout
     * buttons are shown, and the printer button is hidden.
     */
    private fun setupApiAndHeader() {
        setupHeader(binding.includeHeader.root)
        setHeaderTitle(getString(R.string.title_qc_production_details))
        showHomeButton(true)
        showPrinterButton(false)
        showApiSettingsButton(true)
        showSettingsButton(true)
        showLogoutButton(true)
    }

    /**
     * Only logs the stored user details or shows an error dialog. The screen stays open either
     * way.
     */
    private fun setupUserInterface() {
        val userDetailsJson = SharedPreferencesManager.getString(Constants.KEY_USER_DETAILS)
        val loginResponse = Gson().fromJson(userDetailsJson, LoginResponse::class.java)
        if (loginResponse != null) {
            Timber.d("User Details -> $loginResponse")
        } else {
            showErrorDialog("Login data not found")
        }
    }

    private fun setupDatePicker() {

        // One listener serves both the text field and the end icon, so both open the same picker.
        val openDatePicker = View.OnClickListener {

            val calendar = Calendar.getInstance()

            val currentDate = binding.etVchDate.text?.toString()

            // A date already in the field seeds the picker. An empty field starts it on today.
            if (!currentDate.isNullOrEmpty()) {

                try {
                    val sdf = SimpleDateFormat(
                        "dd/MM/yyyy",
                        Locale.getDefault()
                    )

                    // Text that fails to parse is ignored, and the picker opens on today.
                    sdf.parse(currentDate)?.let { date ->
                        calendar.time = date
                    }

                } catch (_: ParseException) {
                }
            }

            val datePickerDialog = DatePickerDialog(
                this,
                { _, year, month, dayOfMonth ->

                    val selectedCalendar = Calendar.getInstance()
                    // DatePickerDialog reports the month as 0 to 11, like Calendar.MONTH, so it is
                    // set without adjustment.
                    selectedCalendar.set(year, month, dayOfMonth)

                    binding.etVchDate.setText(
                        getFormattedDate(selectedCalendar)
                    )
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
            )

            datePickerDialog.show()
        }

        binding.etVchDate.setOnClickListener(openDatePicker)

        // The end icon passes the text field as the clicked view so the shared listener behaves as
        // if the field itself was tapped.
        binding.tilVchDate.setEndIconOnClickListener {
            openDatePicker.onClick(binding.etVchDate)
        }
    }

    /**
     * Uses the same dd/MM/yyyy pattern as the parser above, so a picked date can be read back the
     * next time the picker opens.
     */
    private fun getFormattedDate(calendar: Calendar): String {
        val sdf = SimpleDateFormat(
            "dd/MM/yyyy", Locale.getDefault()
        )
        return sdf.format(calendar.time)
    }

    private fun observeProductionDetails() {
        viewModel.productionDetails.observe(this) { response ->
            hideLoader()
            // The loader is hidden before the null check, so a null response still clears it.
            response ?: return@observe

            Timber.tag("Production").d("Production Details\n$response")
            _productionDetails.value = response

            binding.etVchNo.setText(response.invNo ?: "")
            binding.etVchDate.setText(response.invDate ?: "")
            binding.etInvNoSrNo.setText(response.invNoSrNo.toString())
            binding.actQcPending.setText(response.prodNo.toString())

            binding.actIssueFrom.setText(response.sourceStoreDesc ?: "")
            binding.actIssueTo.setText(response.destStoreDesc ?: "")

            binding.etNoteNo.setText(response.qcNoteNo ?: "")
            binding.etRemark.setText(response.remarks ?: "")
            // The date and serial fields are editable only when manualDocNo is true. Otherwise the
            // values come from the server and stay read-only.
            binding.etVchDate.isEnabled = response.manualDocNo
            binding.tilVchDate.isEnabled = response.manualDocNo
            binding.etInvNoSrNo.isEnabled = response.manualDocNo
            // A null item list becomes empty, which clears the adapter instead of leaving old
            // rows.
            val items = response.items.orEmpty()
            Timber.tag("Production")
                .d("Total Items = ${items.size}")
            productionItemAdapter.submitList(items)
        }
    }

    /**
     * Called by the dialog manager after an edit is saved. Only the row at position is redrawn;
     * the list is not resubmitted.
     */
    private fun onItemEditSaved(item: ProductionItemDetail, position: Int) {

        // Refresh only that row
        productionItemAdapter.updateItem(position)

        Timber.tag("Production").d(
            """
                Item Updated
                --------------------------------
                Position        : $position
                Item Code       : ${item.itemCode}
                Accepted Qty    : ${item.qtyNos}
                QC Check List   : ${item.qcCheckList}
           
                --------------------------------
                """.trimIndent()
        )

        Toast.makeText(
            this,
            getString(R.string.msg_item_updated, item.itemCode),
            Toast.LENGTH_SHORT
        ).show()
    }

    private fun setupRecyclerView() {
        // A row tap opens the edit dialog for that item and position. A checklist toggle only
        // writes the new value onto the item and does not ask the adapter to redraw.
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
                itemEditDialogManager.show(item, position)
            },
            onQcChecklistChanged = { item, qcChecked ->
                Timber.tag("Production").d(
                    "QC Checklist Changed -> ${item.itemCode} = $qcChecked"
                )
                item.qcCheckList = qcChecked
            }
        )

        binding.rvQcItems.apply {
            layoutManager = LinearLayoutManager(this@ViewQcProductionDetailActivity)
            adapter = productionItemAdapter
            // Tells the RecyclerView its own size does not depend on the adapter contents, so
            // content changes skip a full relayout of the list.
            setHasFixedSize(true)
        }
    }

    private fun observeDeleteQcProductionResult() {

        viewModel.deleteQcProductionResult.observe(this) { response ->
            hideLoader()

            // Only successful responses go down this path. Error codes go to the else branch with
            // a message taken from the error body.
            if (response.isSuccessful) {

                // The body is read into a string here, and that read consumes the response body.
                val message = response.body()?.string().orEmpty()
                Timber.tag("DELETE").d(
                    "Success (${response.code()}) : $message"
                )

                val builder = MaterialAlertDialogBuilder(this)
                    .setTitle("Success")
                    .setMessage(
                        if (message.isBlank())
                            "QC Production deleted successfully."
                        else
                            message
                    )
                    .setCancelable(false)

                builder.setPositiveButton("OK") { d, _ ->
                    d.dismiss()

                    // Navigate back to the records list in a fresh task
                    val intent = Intent(
                        this,
                        ViewRecordsActivity::class.java
                    ).apply {
                        // Clearing the task removes this screen and any earlier ones, so Back
                        // cannot return to the deleted record.
                        flags =
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK
                    }

                    startActivity(intent)
                    finish()
                }.show()

            } else {

                // A failed delete leaves the form open, so the user can try again.
                val errorMessage =
                    ApiErrorUtils.extractErrorMessage(response)

                Timber.tag("DELETE").e(
                    "HTTP ${response.code()} : $errorMessage"
                )

                MaterialAlertDialogBuilder(this)
                    .setTitle("Delete Failed")
                    .setMessage(errorMessage)
                    .setPositiveButton("OK", null)
                    .show()
            }
        }

        // Hides the loader for any error the view model posts, whichever request caused it. A null
        // or blank error only hides the loader and shows no dialog.
        viewModel.errorMessage.observe(this) { error ->

            hideLoader()

            if (!error.isNullOrBlank()) {

                Timber.tag("DELETE").e(error)

                MaterialAlertDialogBuilder(this)
                    .setTitle("Error")
                    .setMessage(error)
                    .setPositiveButton("OK", null)
                    .show()
            }
        }
    }
}
