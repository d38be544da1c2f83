/*
 * Sends the given production details to the QC entry generation endpoint and returns the raw
 * response; execute blocks the calling thread until it completes.
 */
package com.cyrobex.qcproduction.screen.suggestion_form

import com.cyrobex.qcproduction.modal.ProductionDetailsResponse

class GenerateQcEntryRequest(
    private val viewModel: SuggestionViewModel,
    private val request: ProductionDetailsResponse
) {
    fun execute() =
        viewModel
            .apiService
            .generateQcProductionEntry(request)
            .execute()
}
