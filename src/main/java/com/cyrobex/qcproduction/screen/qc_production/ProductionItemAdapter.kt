/*
 * Shows each ProductionItemDetail as a QC row in a RecyclerView, printing every quantity with
 * exactly four decimals. Rows come from a list the adapter owns: submitList replaces its contents,
 * clear empties it, and the updateItem overloads redraw a single row only when the position is in
 * range. Row clicks and checklist toggles are passed to optional callbacks. The adapter never
 * writes the checklist state back into the item, so the checklist callback must do that, or a
 * rebind shows the old state again.
 */
package com.cyrobex.qcproduction.screen.qc_production

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cyrobex.qcproduction.databinding.RowQcItemBinding
import com.cyrobex.qcproduction.modal.ProductionItemDetail
import java.text.DecimalFormat

class ProductionItemAdapter(
    private val items: MutableList<ProductionItemDetail> = mutableListOf(),
    private val onItemClick: ((ProductionItemDetail, Int) -> Unit)? = null,
    private val onQcChecklistChanged: ((ProductionItemDetail, Boolean) -> Unit)? = null
) : RecyclerView.Adapter<ProductionItemAdapter.ViewHolder>() {

    /**
     * With this pattern, 1.23456 shows as "1.2346" and 12.5 as "12.5000".
     */
    private val numberFormat = DecimalFormat("0.0000")

    inner class ViewHolder(private val binding: RowQcItemBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(item: ProductionItemDetail) {
            binding.apply {
                // Sr No, Item Code, Part No
                tvSrNo.text = item.itemSrNo.takeIf { it > 0 }?.toString() ?: ""
                tvItemCode.text = item.itemCode ?: ""
                tvPartNo.text = item.oldItemCode ?: ""

                // Description
                tvItemDescription.text = item.itemDesc ?: ""

                // Quantities and unit (challanQty, qty, uomDesc)
                tvQcQty.text = formatNumber(item.challanQty)
                tvAcceptedQty.text = formatNumber(item.qty)
                tvIUnit.text = item.uomDesc

                // Alternate quantities and unit (challanQtyNos, qtyNos, altUomDesc)
                tvAltQcQty.text = formatNumber(item.challanQtyNos)
                tvAltAcceptedQty.text = formatNumber(item.qtyNos)
                tvAltUnit.text = item.altUomDesc

                // QC Flag, Remarks, Expiry
                cbQcFlag.isChecked = item.qcFlag
                tvRemarks.text = item.remarks ?: ""
                tvExpiryDate.text = item.expiryInfo ?: ""

                // QC check list; the listener is detached while the state is restored
                cbQcCheckList.setOnCheckedChangeListener(null)
                cbQcCheckList.isChecked = item.qcCheckList
                // The new listener captures this item, so a toggle always reports the row it
                // currently shows.
                cbQcCheckList.setOnCheckedChangeListener { _, isChecked ->
                    onQcChecklistChanged?.invoke(item, isChecked)
                }

                // Source document quantity
                tvReceiptQty.text = formatNumber(item.sourceDocQty)

                // field3
                tvPendingReceiptQty.text = formatNumber(item.field3)

                // R.UoM
                tvRUnit.text = item.ruomId.takeIf { it > 0 }?.toString() ?: ""

                // SPP
                tvSpp.text = formatNumber(item.spp)

                // Running balance
                tvRunBalance.text = formatNumber(item.runBal)

                // LOT No
                tvLotNo.text = item.batchNo ?: ""

                // Click listener
                root.setOnClickListener {
                    // The position is read when the click happens, not when the row is bound,
                    // because rows can shift after binding. It is NO_POSITION while the holder is
                    // being removed, and that click is dropped.
                    val pos = adapterPosition
                    if (pos != RecyclerView.NO_POSITION) {
                        onItemClick?.invoke(item, pos)
                    }
                }
            }
        }
    }

    private fun formatNumber(value: Double?): String {
        // A null quantity prints as "0.0000", the same as a real zero.
        return numberFormat.format(value ?: 0.0)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = RowQcItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    /**
     * A null or empty list leaves no rows. The elements are copied before the owned list is
     * cleared, so getItems() can be handed back, and later changes to the caller's list have no
     * effect here.
     */
    fun submitList(list: List<ProductionItemDetail>?) {
        val newItems = list?.toList()
        items.clear()
        if (!newItems.isNullOrEmpty()) {
            items.addAll(newItems)
        }
        notifyDataSetChanged()
    }

    fun updateItem(position: Int) {
        if (position >= 0 && position < items.size) {
            notifyItemChanged(position)
        }
    }
    
    fun updateItem(position: Int, item: ProductionItemDetail) {
        if (position >= 0 && position < items.size) {
            // The list slot is replaced before the notify, so the rebind reads the new item.
            items[position] = item
            notifyItemChanged(position)
        }
    }
    
    fun updateItem(item: ProductionItemDetail) {
        // Matching is by identity, so an equal but distinct copy is not found and nothing is
        // redrawn.
        val position = items.indexOfFirst { it === item }
        if (position != -1 && position >= 0 && position < items.size) {
            notifyItemChanged(position)
        }
    }

    fun clear() {
        // An already empty list skips the full-data notify.
        if (items.isEmpty()) {
            return
        }
        items.clear()
        notifyDataSetChanged()
    }

    fun getItem(position: Int): ProductionItemDetail? {
        return if (position >= 0 && position < items.size) items[position] else null
    }

    fun getItems(): List<ProductionItemDetail> {
        // This is the adapter's own mutable list, so a later submitList or clear changes what the
        // caller holds.
        return items
    }
}
