/*
 * Fetches user rights for the "SUGGESTIONFORM" module synchronously and returns the raw response.
 * The log line is written after the call object is built and before it runs.
 */
package com.cyrobex.qcproduction.screen.suggestion_form

import com.cyrobex.qcproduction.constants.Constants
import timber.log.Timber

class UserRightsRequest(
    private val viewModel: SuggestionViewModel
) {
    fun execute() =
        viewModel
            .apiService
            .fetchUserRights("SUGGESTIONFORM")
            .also {
                Timber
                    .tag("API")
                    .d("Request → fetchUserRights(moduleCode=$Constants.pstrModuleCode)")
            }.execute()
}
