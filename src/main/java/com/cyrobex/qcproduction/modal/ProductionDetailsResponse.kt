package com.cyrobex.qcproduction.modal

/** A production's details, and the QC entry that is built from them and submitted. */
data class ProductionDetailsResponse(
    val prodNo: String = "",
    val invNo: String? = null,
    val invNoSrNo: Int = 0,
    val invDate: String? = null,
    val manualDocNo: Boolean = false,
    val sourceStoreDesc: String? = null,
    val destStoreDesc: String? = null,
    val qcNoteNo: String? = null,
    val remarks: String? = null,
    val selectedInvNo: String? = null,
    val items: List<ProductionItemDetail> = emptyList()
)
