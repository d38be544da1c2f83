/*
 * Fetches the store list synchronously and returns the raw response for the caller to inspect.
 */
package com.cyrobex.qcproduction.screen.suggestion_form

class StoreListRequest(
    private val viewModel: SuggestionViewModel
) {
    fun execute() = viewModel.apiService.getStoreList().execute()
}
