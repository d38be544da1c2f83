package com.cyrobex.qcproduction.modal

/** The next serial number and invoice number for a voucher date. */
data class InvoiceNumberResponse(
    val srNo: Int = 0,
    val invNo: String? = null
)
