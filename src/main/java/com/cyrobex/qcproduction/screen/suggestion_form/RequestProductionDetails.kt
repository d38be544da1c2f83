/*
 * Loads production details for a production number and sends the outcome to one of two LiveData
 * channels. Parsed details go to the details channel, and everything else goes to the
 * error-message channel. A successful status with an empty body counts as an error, and exceptions
 * become a fallback message instead of propagating.
 */
package com.cyrobex.qcproduction.screen.suggestion_form

import com.cyrobex.qcproduction.utlis.ApiErrorUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

internal suspend fun SuggestionViewModel.requestProductionDetails(prodNo: String) {

    try {
        Timber.tag("API").d(
            "Request -> GET Production Details (ProdNo=$prodNo)"
        )

        // The blocking execute() call is moved to the IO dispatcher so the caller's thread is not
        // held.
        val response = withContext(Dispatchers.IO) {
            apiService.getProductionDataByProdNo(prodNo).execute()
        }

        Timber.tag("API").d("HTTP Code -> ${response.code()}")

        if (response.isSuccessful) {
            val details = response.body()
            // A 2xx reply can still carry no body (for example, a 204), so null is reported as
            // "not found" instead of being posted as details.
            if (details != null) {
                Timber.tag("API").d(
                    "Response JSON ->\n${gsonPretty.toJson(details)}"
                )
                _productionDetails.postValue(details)
            } else {
                Timber.tag("API").e("Production details are empty.")
                errorMessageInternal.postValue("No Production Details Found.")
            }
        } else {
            val errorMessage = ApiErrorUtils.extractErrorMessage(response)
            Timber.tag("API").e("HTTP ${response.code()} : $errorMessage")
            errorMessageInternal.postValue(errorMessage)
        }

    } catch (exception: Exception) {
        Timber.tag("API").e(exception)
        val errorMessage = ApiErrorUtils.handleException(exception, "Failed to fetch production details.")
        errorMessageInternal.postValue(errorMessage)
    }
}
