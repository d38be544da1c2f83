/*
 * One store, given by numeric id, code and description, with blank defaults.
 */
package com.cyrobex.qcproduction.modal

data class Store(
    val storeId: Int = 0,
    val storeCode: String = "",
    val storeDesc: String = ""
)
