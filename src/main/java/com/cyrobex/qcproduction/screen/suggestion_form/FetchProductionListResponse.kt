/*
 * Blocks the calling thread on the production-list request and returns the raw, unchecked
 * response.
 */
package com.cyrobex.qcproduction.screen.suggestion_form

import com.cyrobex.qcproduction.modal.ProductionItem
import retrofit2.Response

internal fun SuggestionViewModel.fetchProductionListResponse(): Response<List<ProductionItem>> {
    return apiService.getProductionList().execute()
}
