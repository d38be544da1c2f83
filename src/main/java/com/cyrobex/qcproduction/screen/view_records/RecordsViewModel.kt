/*
 * Fetches saved QC entries for a date range and an optional production no on the IO dispatcher and
 * posts the list to qcProductionHistory for View Records. An HTTP error or an exception posts a
 * message to errorMessageInternal instead, so each fetch changes exactly one of the two streams.
 */
package com.cyrobex.qcproduction.screen.view_records

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.cyrobex.qcproduction.apiService.ApiService
import com.cyrobex.qcproduction.modal.CompanyConnectionResponse
import com.cyrobex.qcproduction.modal.QcProductionHistoryResponse
import com.cyrobex.qcproduction.screen.base_activity.BaseViewModel
import com.cyrobex.qcproduction.utlis.ApiErrorUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/** View Records' view model: the QC entries of a date range; failures go to errorMessageInternal. */
class RecordsViewModel(apiService: ApiService) : BaseViewModel(apiService) {

    private val _qcProductionHistory = MutableLiveData<List<QcProductionHistoryResponse>>()
    private val _userRights = MutableLiveData<List<CompanyConnectionResponse>>()

    val qcProductionHistory: LiveData<List<QcProductionHistoryResponse>> = _qcProductionHistory
    val userRights: LiveData<List<CompanyConnectionResponse>> = _userRights

    /** Dates go as MM/dd/yyyy; a blank production no asks for every production in the range. */
    fun fetchQcProductionHistory(fromDate: String, toDate: String, prodNo: String) {
        viewModelScope.launch {
            try {
                Timber.tag("API").d("Request -> GET QC Production List ($fromDate - $toDate, $prodNo)")

                val response = withContext(Dispatchers.IO) {
                    // execute() blocks, so it runs on IO; the coroutine returns to the main thread
                    // before posting.
                    apiService.getQcProductionList(fromDate, toDate, prodNo).execute()
                }

                Timber.tag("API").d("HTTP Code -> ${response.code()}")

                if (response.isSuccessful) {
                    // A successful reply with no body posts an empty list, so the screen shows no
                    // rows instead of keeping the previous ones.
                    _qcProductionHistory.postValue(response.body().orEmpty())
                } else {
                    errorMessageInternal.postValue(ApiErrorUtils.extractErrorMessage(response))
                }
            } catch (e: Exception) {
                Timber.tag("API").e(e, "fetchQcProductionHistory() failed")
                // Timeouts and unreachable hosts get their own text; any other exception gets this
                // fetch-specific fallback.
                errorMessageInternal.postValue(
                    ApiErrorUtils.handleException(e, "Failed to fetch QC production list.")
                )
            }
        }
    }
}
