package com.cyrobex.qcproduction.screen.suggestion_form

import com.cyrobex.qcproduction.modal.SuggestionFormRequest
import com.cyrobex.qcproduction.utlis.ApiErrorUtils
import timber.log.Timber

/**
 * Blocks the calling thread (submitSuggestionForm runs it on Dispatchers.IO). The reply text goes
 * to _submitSuggestionResult, and every failure becomes a message on errorMessageInternal.
 */
internal fun SuggestionViewModel.submitSuggestion(request: SuggestionFormRequest) {
    try {
        Timber.tag("API").d("Request -> POST InsertSuggestion\n${gsonPretty.toJson(request)}")

        val response = apiService.insertSuggestion(request).execute()

        Timber.tag("API").d("HTTP Code -> ${response.code()}")

        if (response.isSuccessful) {
            _submitSuggestionResult.postValue(response.body()?.string().orEmpty())
        } else {
            errorMessageInternal.postValue(ApiErrorUtils.extractErrorMessage(response))
        }
    } catch (e: Exception) {
        Timber.tag("API").e(e, "submitSuggestion() failed")
        errorMessageInternal.postValue(ApiErrorUtils.handleException(e, "Failed to submit suggestion."))
    }
}
