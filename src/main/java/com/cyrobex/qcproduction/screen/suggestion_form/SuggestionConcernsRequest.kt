/*
 * Fetches suggestion concerns for the fixed code "01001" synchronously. The log line runs after
 * the call is built and before it executes.
 */
package com.cyrobex.qcproduction.screen.suggestion_form

import timber.log.Timber

class SuggestionConcernsRequest(
    private val viewModel: SuggestionViewModel
) {
    fun execute() =
        viewModel
            .apiService
            .fetchSuggestionConcerns("01001")
            .also {
                Timber.tag("API").d("Request → fetchSuggestionConcerns()")
            }.execute()
}
