/*
 * Loads the QC production entry for one production number and reports the result through the view
 * model's live data. invoke runs the blocking request on the IO dispatcher. On success with a body
 * it posts the details to _productionDetails. A null body, an unsuccessful status or any thrown
 * exception instead posts a message to errorMessageInternal, so each call posts to exactly one of
 * the two.
 */
package com.cyrobex.qcproduction.screen.suggestion_form

import com.cyrobex.qcproduction.utlis.ApiErrorUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

class FetchQcProductionEntryDetails(
    private val prodNo: String,
    private val viewModel: SuggestionViewModel
) {
    suspend operator fun invoke() {
        try {
            Timber.tag("API").d("Request -> GET QC Entry Details ($prodNo)")

            // withContext suspends invoke until the blocking fetch finishes on the IO pool, so
            // invoke can be called from the main thread.
            val response = withContext(Dispatchers.IO) {
                viewModel.fetchQcProductionEntryDetailsResponse(prodNo)
            }

            Timber.tag("API").d("HTTP Code -> ${response.code()}")

            if (response.isSuccessful) {
                response.body()?.let { details ->
                    Timber.tag("API").d(viewModel.gsonPretty.toJson(details))
                    // postValue works from any thread; if two values are posted before the main
                    // thread runs, observers see only the last one.
                    viewModel._productionDetails.postValue(details)
                } ?: run {
                    Timber.tag("API").e("Response body is null")
                    "No Records Found.".also {
                        viewModel.errorMessageInternal.postValue(it)
                    }
                }
            } else {
                val msg = ApiErrorUtils.extractErrorMessage(response)
                Timber.tag("API").e("HTTP ${response.code()} : $msg")
                msg.also {
                    viewModel.errorMessageInternal.postValue(it)
                }
            }

        } catch (e: Exception) {
            Timber.tag("API").e(e)
            // An exception while pretty-printing the body also lands here, so an error message is
            // posted in place of the details.
            ApiErrorUtils.handleException(e, "Failed to fetch QC Entry Details.").also {
                viewModel.errorMessageInternal.postValue(it)
            }
        }
    }
}
