/*
 * Sends a delete request for one QC entry and its remark, logs the outcome, and reports it through
 * the view model's LiveData. A failed status also posts an extracted error message. Exceptions are
 * logged and turned into a fallback message instead of being rethrown.
 */
package com.cyrobex.qcproduction.screen.suggestion_form

import com.cyrobex.qcproduction.utlis.ApiErrorUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

internal suspend fun SuggestionViewModel.requestDeleteQcProductionEntry(qcNo: String, remark: String) {

    try {
        Timber.tag("API").d(
            "Request -> Delete QC (QC No = $qcNo, Remark = $remark)"
        )

        // execute() blocks, so it runs on the IO dispatcher and only this coroutine suspends.
        val response = withContext(Dispatchers.IO) {
            apiService.deleteQcProductionEntry(qcNo, remark).execute()
        }

        Timber.tag("API").d("HTTP Code -> ${response.code()}")

        if (response.isSuccessful) {
            val body = response.body()?.string().orEmpty()
            Timber.tag("API").d("Delete Response -> $body")
        } else {
            val errorMessage = ApiErrorUtils.extractErrorMessage(response)
            Timber.tag("API").e("HTTP ${response.code()} : $errorMessage")
            Timber.tag("API").e("Error Body -> ${response.errorBody()?.string()}")
            errorMessageInternal.postValue(errorMessage)
        }

        // The response is posted on both success and error status, so observers must check its
        // code themselves.
        _deleteQcProductionResult.postValue(response)

    } catch (exception: Exception) {
        Timber.tag("API").e(exception, "deleteQcProductionEntry() failed")
        val errorMessage = ApiErrorUtils.handleException(exception, "Failed to delete QC Production.")
        errorMessageInternal.postValue(errorMessage)
    }
}
