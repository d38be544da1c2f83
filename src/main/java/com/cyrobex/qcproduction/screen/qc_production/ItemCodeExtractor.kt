package com.cyrobex.qcproduction.screen.qc_production

import com.cyrobex.qcproduction.modal.ProductionItemDetail

// Maps an item to its item code, or an empty string when it has none
internal object ItemCodeExtractor : (ProductionItemDetail) -> CharSequence {
    /**
     * A null code becomes "", so joined output never contains the text "null".
     */
    override fun invoke(item: ProductionItemDetail): CharSequence = item.itemCode ?: ""
}
