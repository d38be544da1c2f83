/*
 * Narrows the store adapter's allStores to entries whose description or code contains the typed
 * text, ignoring case, then writes the result to filteredStores. Android runs performFiltering off
 * the main thread and publishResults on it.
 */
package com.cyrobex.qcproduction.screen.qc_production

import android.widget.Filter
import com.cyrobex.qcproduction.modal.Store

class StoreAutoCompleteFilter(
    private val adapter: SearchQcProductionEntryActivity.StoreAutoCompleteAdapter
) : Filter() {
    override fun performFiltering(constraint: CharSequence?): FilterResults {
        val query = constraint?.toString()?.trim() ?: ""
        // A blank query keeps every store. The query " ab " trims to "ab" and matches the code
        // "AB01".
        val filtered = if (query.isEmpty())
            adapter.allStores
        else
            adapter.allStores.filter {
                it.storeDesc.contains(query, ignoreCase = true) ||
                        it.storeCode.contains(query, ignoreCase = true)
            }
        return FilterResults().apply {
            values = filtered
            count = filtered.size
        }
    }

    override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
        adapter.filteredStores = (results?.values as? List<Store>) ?: emptyList()
        // With no matches the adapter is invalidated instead of notified of a change.
        if (results != null && results.count > 0)
            adapter.notifyDataSetChanged()
        else
            adapter.notifyDataSetInvalidated()
    }

    override fun convertResultToString(resultValue: Any?): CharSequence {
        // A chosen suggestion fills the text field with its description. Anything that is not a
        // Store gives empty text.
        return (resultValue as? Store)?.storeDesc ?: ""
    }
}
