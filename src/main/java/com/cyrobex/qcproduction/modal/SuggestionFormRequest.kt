/*
 * The InsertSuggestion body: the chosen concern's id and the suggestion's text.
 */
package com.cyrobex.qcproduction.modal

data class SuggestionFormRequest(
    val concernId: Int = 0,
    val suggestion: String? = null
)
