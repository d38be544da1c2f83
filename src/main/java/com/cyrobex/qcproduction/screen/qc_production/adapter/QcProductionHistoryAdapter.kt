/*
 * Binds each saved QC entry to a two-line row and reports taps through
 * OnQcHistoryItemClickListener. The adapter keeps its own copy of the list, and submitList
 * replaces that copy wholesale and redraws every row.
 */
package com.cyrobex.qcproduction.screen.qc_production.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cyrobex.qcproduction.R
import com.cyrobex.qcproduction.databinding.RowQcHistoryBinding
import com.cyrobex.qcproduction.modal.QcProductionHistoryResponse

/** View Records' list: one row per saved QC entry; a tap hands the entry to the listener. */
class QcProductionHistoryAdapter(
    private val listener: OnQcHistoryItemClickListener
) : RecyclerView.Adapter<QcProductionHistoryAdapter.ViewHolder>() {

    interface OnQcHistoryItemClickListener {
        fun onQcHistoryItemClick(selectedItem: QcProductionHistoryResponse)
    }

    private val items = mutableListOf<QcProductionHistoryResponse>()

    inner class ViewHolder(private val binding: RowQcHistoryBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(item: QcProductionHistoryResponse) {
            val context = binding.root.context
            // Both lines use the same two-argument qc_entry_row format: the QC no with its date
            // here, then the production no with its note no; a null date or note shows as empty.
            binding.tvQcNo.text = context.getString(R.string.qc_entry_row, item.QCNo, item.qcDate.orEmpty())
            binding.tvProdNo.text = context.getString(R.string.qc_entry_row, item.prodNo, item.qcNoteNo.orEmpty())
            // Set on every bind, so a recycled row reports the entry it shows now and not an
            // earlier one.
            binding.root.setOnClickListener { listener.onQcHistoryItemClick(item) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(RowQcHistoryBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(items[position])

    override fun getItemCount(): Int = items.size

    fun submitList(list: List<QcProductionHistoryResponse>) {
        // Copied into the private list, so later changes to the caller's list go unseen until the
        // next submitList.
        items.clear()
        items.addAll(list)
        // Redraws every row; there is no diffing between the old list and the new one.
        notifyDataSetChanged()
    }
}
