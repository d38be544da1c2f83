/*
 * A reply that holds one optional text message, null by default.
 */
package com.cyrobex.qcproduction.modal

data class QcEntryResponse(
    val message: String? = null
)
