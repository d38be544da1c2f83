package com.cyrobex.qcproduction.modal

/** FetchSuggestionConcerns' envelope: its own success flag, a message and the concerns. */
data class SuggestionConcernsResponse(
    val success: Boolean = false,
    val message: String? = null,
    val data: List<Concern> = emptyList()
)

data class Concern(
    val concernId: Int = 0,
    val concernDesc: String? = null
)
