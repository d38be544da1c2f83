package com.cyrobex.qcproduction.modal

/** One pending production of a store; invNo is the production no that its details are fetched by. */
data class ProductionItem(
    val invId: String? = null,
    val invNo: String = ""
)
