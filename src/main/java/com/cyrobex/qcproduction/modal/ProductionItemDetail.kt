package com.cyrobex.qcproduction.modal

/** One item of a production; the QC user edits qtyNos, qcCheckList and the two attachments. */
data class ProductionItemDetail(
    val itemSrNo: Int = 0,
    val itemCode: String? = null,
    val oldItemCode: String? = null,
    val itemDesc: String? = null,
    val challanQty: Double? = null,
    val qty: Double? = null,
    val uomDesc: String? = null,
    val challanQtyNos: Double = 0.0,
    var qtyNos: Double? = null,
    val altUomDesc: String? = null,
    val qcFlag: Boolean = false,
    var qcCheckList: Boolean = false,
    val remarks: String? = null,
    val expiryInfo: String? = null,
    val sourceDocQty: Double? = null,
    val field3: Double? = null,
    val ruomId: Int = 0,
    val spp: Double? = null,
    val runBal: Double? = null,
    val batchNo: String? = null,
    var attachment1: String? = null,
    var attachment2: String? = null
)
