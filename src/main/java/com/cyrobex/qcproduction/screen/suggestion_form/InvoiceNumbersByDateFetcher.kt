/*
 * Looks up invoice numbers for one invoice date and publishes them through the view model. invoke
 * runs the blocking call on the IO dispatcher. On success with a body it posts the data to
 * _invoiceByDate. A null body, an unsuccessful status or any exception instead posts a message to
 * errorMessageInternal, so observers of either live data should expect at most one update per
 * call.
 */
package com.cyrobex.qcproduction.screen.suggestion_form

import com.cyrobex.qcproduction.utlis.ApiErrorUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

class InvoiceNumbersByDateFetcher(
    private val invoiceDate: String,
    private val viewModel: SuggestionViewModel
) {
    suspend operator fun invoke() {
        try {
            Timber.tag("API").d("Request -> Invoice By Date ($invoiceDate)")

            val response = withContext(Dispatchers.IO) {
                viewModel.apiService.getInvoiceNumbersByDate(invoiceDate).execute()
            }

            Timber.tag("API").d("HTTP Code -> ${response.code()}")

            // isSuccessful holds only for 2xx codes; a 404, for example, takes the else branch,
            // and its text comes from ApiErrorUtils.extractErrorMessage.
            if (response.isSuccessful) {
                response.body()?.let { data ->
                    Timber.tag("API").d(viewModel.gsonPretty.toJson(data))
                    viewModel._invoiceByDate.postValue(data)
                } ?: run {
                    Timber.tag("API").e("Response body is null")
                    "Invoice not found.".also {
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
            // The second argument is the fallback text handed to handleException, and whatever
            // message handleException returns is posted.
            ApiErrorUtils.handleException(e, "Failed to fetch invoice number.").also {
                viewModel.errorMessageInternal.postValue(it)
            }
        }
    }
}
