/*
 * Blocks the caller while fetching QC entry details for a production number, and leaves the
 * response status for callers to check.
 */
package com.cyrobex.qcproduction.screen.suggestion_form

import com.cyrobex.qcproduction.modal.ProductionDetailsResponse
import retrofit2.Response

internal fun SuggestionViewModel.fetchQcProductionEntryDetailsResponse(prodNo: String): Response<ProductionDetailsResponse> {
    return apiService.getQcProductionEntryDetails(prodNo).execute()
}
