package com.cyrobex.qcproduction.screen.qc_production

import android.app.AlertDialog
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.cyrobex.qcproduction.R
import com.cyrobex.qcproduction.databinding.DialogImagePreviewBinding
import com.cyrobex.qcproduction.databinding.DialogQcItemEditBinding
import com.cyrobex.qcproduction.modal.ProductionItemDetail
import com.cyrobex.qcproduction.utlis.ImageCaptureManager
import timber.log.Timber
import java.text.DecimalFormat

/**
 * Dialog controller for the fixed edit-item popup (dialog_qc_item_edit.xml).
 *
 * Responsibilities:
 *   - Bind every read-only field to the corresponding ProductionItemDetail
 *     property, guarding nullable values so the dialog never crashes
 *     on a missing field.
 *   - Bind the editable QtyNos + QC CheckList fields.
 *   - Render both attachments and open a full preview from the View
 *     buttons or the thumbnails.
 *   - Save-button validation: QtyNos valid, attachment1 + attachment2 both
 *     present, QC CheckList checked. On success calls onItemSaved so the
 *     adapter row updates.
 *
 * With viewOnly false (ItemEditDialogManager, the entry screen) Capture 1,
 * Capture 2 and Save are shown; the detail screen keeps them hidden.
 *
 * The class holds only activity + imageCaptureManager + the outcome
 * callback. Per-show state (item, position, pending attachments, dialog
 * instance) lives in the listeners created by each [show] call, so two
 * open dialogs don't collide.
 */
open class ItemFixedDialogManager(
  private val activity: AppCompatActivity,
  private val imageCaptureManager: ImageCaptureManager,
  /** Called only when the dialog Save button passes validation. */
  private val onItemSaved: (item: ProductionItemDetail, position: Int) -> Unit,
  private val viewOnly: Boolean = true
) {

  // -------------------------------------------------------------------------
  // Entry point — opens the Fixed popup for [item] and wires listeners.
  // -------------------------------------------------------------------------
  fun show(item: ProductionItemDetail, position: Int) {
    val dialogBinding = DialogQcItemEditBinding.inflate(activity.layoutInflater)

    // -------- Bind every read-only field (null-safe, never crashes) -----
    bindReadOnlyFields(dialogBinding, item)

    // -------- Bind editable fields -----------------------------------------
    bindEditableFields(dialogBinding, item)

    // Pending attachment storage for THIS dialog instance; committed to the
    // item only when Save passes validation.
    var capturedImage1: String? = item.attachment1
    var capturedImage2: String? = item.attachment2

    // Render any pre-captured attachments
    renderAttachment(dialogBinding, slot = 1, base64 = capturedImage1)
    renderAttachment(dialogBinding, slot = 2, base64 = capturedImage2)

    // -------- Capture + Save: hidden when view only ---------------------
    val editVisibility = if (viewOnly) View.GONE else View.VISIBLE
    dialogBinding.btnDlgCapture1.visibility = editVisibility
    dialogBinding.btnDlgCapture2.visibility = editVisibility
    dialogBinding.btnDlgSave.visibility = editVisibility
    // Cancel stays visible — user must always be able to dismiss the dialog
    dialogBinding.btnDlgCancel.visibility = View.VISIBLE

    // -------- Attachment interactions --------------------------------------
    dialogBinding.btnDlgCapture1.setOnClickListener {
      imageCaptureManager.captureImageForDialog { base64, _ ->
        capturedImage1 = base64
        // This writes the item right away rather than waiting for Save, so a capture followed by
        // Cancel still leaves the new image on the item.
        item.attachment1 = base64
        renderAttachment(dialogBinding, slot = 1, base64 = capturedImage1)
      }
    }

    dialogBinding.btnDlgCapture2.setOnClickListener {
      imageCaptureManager.captureImageForDialog { base64, _ ->
        capturedImage2 = base64
        item.attachment2 = base64
        renderAttachment(dialogBinding, slot = 2, base64 = capturedImage2)
      }
    }

    dialogBinding.btnDlgView1.setOnClickListener {
      capturedImage1?.let { showFullImagePreview(it, "Attachment 1 - ${item.itemCode}") }
    }
    dialogBinding.btnDlgView2.setOnClickListener {
      capturedImage2?.let { showFullImagePreview(it, "Attachment 2 - ${item.itemCode}") }
    }
    // The thumbnail stays clickable even when the slot is empty, so this null check is what stops
    // a tap from opening a preview of nothing.
    dialogBinding.ivDlgPreview1.setOnClickListener {
      capturedImage1?.let { showFullImagePreview(it, "Attachment 1 - ${item.itemCode}") }
    }
    dialogBinding.ivDlgPreview2.setOnClickListener {
      capturedImage2?.let { showFullImagePreview(it, "Attachment 2 - ${item.itemCode}") }
    }

    // -------- QtyNos typing -----------------------------------------------
    // Clears the QtyNos error on every change; full validation runs on Save.
    dialogBinding.etDlgQtyNos.addTextChangedListener(QtyTextWatcher(dialogBinding))

    // Clear the QC CheckList error as soon as the box is checked.
    dialogBinding.cbDlgQcCheckList.setOnCheckedChangeListener { _, isChecked ->
      if (isChecked) {
        dialogBinding.cbDlgQcCheckList.error = null
      }
    }

    // -------- Build + wire dialog -----------------------------------------
    val dialog = AlertDialog.Builder(activity)
      .setView(dialogBinding.root)
      .setCancelable(false)
      .create()

    // This drops the default dialog frame so only the inflated layout's own background is drawn.
    dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

    // The builder is non-cancelable, so back press and outside taps do nothing. This button is the
    // only way to close the dialog.
    dialogBinding.btnDlgCancel.setOnClickListener {
      Timber.tag("Production").d("Item edit cancelled for ${item.itemCode}")
      dialog.dismiss()
    }

    dialogBinding.btnDlgSave.setOnClickListener {
      // -------- Save-button validation (final guard) ----------------------
      val qtyOk = validateQty(dialogBinding, item) ?: return@setOnClickListener
      // The checks stop at the first failure. Attachment errors appear only once QtyNos is valid,
      // and the checklist is tested only after both attachments pass.
      if (!validateAttachments(dialogBinding, capturedImage1, capturedImage2)) return@setOnClickListener
      if (!validateQcChecklist(dialogBinding)) return@setOnClickListener

      // -------- Commit changes -------------------------------------
      item.qtyNos      = qtyOk
      item.qcCheckList = dialogBinding.cbDlgQcCheckList.isChecked
      item.attachment1 = capturedImage1
      item.attachment2 = capturedImage2

      onItemSaved(item, position)
      dialog.dismiss()
    }

    dialog.show()

    val screenWidth = activity.resources.displayMetrics.widthPixels
    // The width is set after show() because the dialog window's size is settled when it is shown.
    // 92% of the screen: a 1080 px screen gives 1080 * 0.92 = 993.6, which truncates to 993 px.
    val popupWidth  = (screenWidth * 0.92).toInt()
    dialog.window?.setLayout(popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
  }

  // -------------------------------------------------------------------------
  // Helpers — render / bind / validate
  // -------------------------------------------------------------------------

  /**
   * Renders or clears attachment UI for slot 1 or 2 of the dialog.
   * Called on initial load and after each camera capture so the
   * preview + info text update without waiting for the Save button.
   */
  private fun renderAttachment(binding: DialogQcItemEditBinding, slot: Int, base64: String?) {
    val iv   = if (slot == 1) binding.ivDlgPreview1  else binding.ivDlgPreview2
    val info = if (slot == 1) binding.tvDlgAtt1Info  else binding.tvDlgAtt2Info
    val view = if (slot == 1) binding.btnDlgView1    else binding.btnDlgView2

    // The thumbnail stays visible and keeps any image it already holds. Only the info text and the
    // View button (disabled, half alpha) mark the slot as empty.
    if (base64.isNullOrEmpty()) {
      iv.visibility = View.VISIBLE
      info.text     = activity.getString(R.string.no_attachment)
      info.setTextColor(ContextCompat.getColor(activity, R.color.text_secondary))
      view.isEnabled = false
      view.alpha     = 0.5f
    } else {
      val bitmap = imageCaptureManager.decodeBase64ToBitmap(base64, 8)
      // If decoding fails, the thumbnail keeps its previous image, while the info text and View
      // button still treat the slot as filled.
      if (bitmap != null) {
        iv.setImageBitmap(bitmap)
        iv.visibility = View.VISIBLE
      }
      // The size is the length of the base64 text, not the decoded bytes, and integer division
      // truncates it. 153,600 chars shows 150, and anything under 1024 chars shows 0.
      info.text = activity.getString(R.string.attachment_size_info, base64.length / 1024)
      info.setTextColor(ContextCompat.getColor(activity, R.color.text_secondary))
      view.isEnabled = true
      view.alpha     = 1f
    }
  }

  /**
   * Binds the read-only fields of the dialog.
   * Every nullable / blank value falls back to "" or "-" so missing data
   * does not crash the dialog.
   */
  private fun bindReadOnlyFields(binding: DialogQcItemEditBinding, item: ProductionItemDetail) {
    // Sr.No. — shown only when positive
    binding.tvDlgSrNo.text = item.itemSrNo.takeIf { it > 0 }?.toString() ?: "-"
    // Item Code
    binding.tvDlgItemCode.text = item.itemCode.orEmpty()
    // Item Desc
    binding.tvDlgItemDesc.text = item.itemDesc.orEmpty()
    // Part No. / Old Item Code
    binding.tvDlgPartNo.text = item.oldItemCode.orEmpty()
    // QC Qty
    binding.tvDlgQcQty.text = formatQty(item.challanQty)
    // Accepted Qty
    binding.tvDlgAcceptedQty.text = formatQty(item.qty)
    // Alternate QC Qty
    binding.tvDlgAltQcQty.text = formatQty(item.challanQtyNos)
    // UOM / Alternate UOM
    binding.tvDlgIUnit.text = item.uomDesc?.takeIf { it.isNotBlank() } ?: "-"
    // Blank or whitespace-only text shows "-". The code, description and part-number fields use
    // orEmpty instead and show an empty view.
    binding.tvDlgAltUnit.text = item.altUomDesc?.takeIf { it.isNotBlank() } ?: "-"
    // SPP
    binding.tvDlgSpp.text = formatQty(item.spp)
    // Running Balance
    binding.tvDlgRunBal.text = formatQty(item.runBal)
    // Lot No
    binding.tvDlgLotNo.text = item.batchNo?.takeIf { it.isNotBlank() } ?: "-"
    // Expiry
    binding.tvDlgExpiry.text = item.expiryInfo?.takeIf { it.isNotBlank() } ?: "-"
    // Receipt Qty
    binding.tvDlgReceiptQty.text = formatQty(item.sourceDocQty)
    // Pending Receipt Qty
    binding.tvDlgPendingReceiptQty.text = formatQty(item.field3)
    // R.Unit — raw RUOMId, shown only when positive
    binding.tvDlgRUnit.text = item.ruomId.takeIf { it > 0 }?.toString() ?: "-"
    // Remarks
    binding.tvDlgRemarks.text = item.remarks?.takeIf { it.isNotBlank() } ?: "-"
    // QC Flag
    binding.tvDlgQcFlag.isEnabled = false
    if (item.qcFlag) {
      binding.tvDlgQcFlag.text = "✓ Yes"
      binding.tvDlgQcFlag.setTextColor(Color.parseColor("#2E7D32"))
    } else {
      binding.tvDlgQcFlag.text = "✕ No"
      binding.tvDlgQcFlag.setTextColor(
        ContextCompat.getColor(activity, R.color.text_secondary)
      )
    }
    // QC checklist is read-only in this dialog
    val checkBox = binding.cbDlgQcCheckList
    // The user can never toggle this box, so the check-change listener runs only on programmatic
    // changes. Save's checklist test passes only when item.qcCheckList was already true at bind
    // time.
    checkBox.isClickable = false
    checkBox.isFocusable = false
    checkBox.isFocusableInTouchMode = false
  }

  /**
   * Binds the editable fields (QtyNos + QC CheckList) to the current item.
   */
  private fun bindEditableFields(binding: DialogQcItemEditBinding, item: ProductionItemDetail) {
    // The prefill always has four decimals: 60 shows as "60.0000" and a null qtyNos shows
    // "0.0000". Saving that unedited zero fails with error_qty_zero.
    binding.etDlgQtyNos.setText(formatQty(item.qtyNos))
    binding.tilDlgQtyNos.error = null
    binding.cbDlgQcCheckList.isChecked = item.qcCheckList
  }

  /**
   * Validates the QtyNos field.
   * Returns the parsed qty if valid, null if invalid + sets the field error.
   */
  private fun validateQty(binding: DialogQcItemEditBinding, item: ProductionItemDetail): Double? {
    val txt = binding.etDlgQtyNos.text?.toString()?.trim()
    if (txt.isNullOrEmpty()) {
      binding.tilDlgQtyNos.error = activity.getString(R.string.error_qty_required)
      return null
    }
    // Parsing expects a dot as the decimal separator and no grouping, so "1,234.5" is rejected as
    // invalid.
    val value = txt.toDoubleOrNull()
    if (value == null) {
      binding.tilDlgQtyNos.error = activity.getString(R.string.error_invalid_qty)
      return null
    }
    if (value <= 0.0) {
      binding.tilDlgQtyNos.error = activity.getString(R.string.error_qty_zero)
      return null
    }
    // Equal to challanQtyNos is allowed. With 60.0, an entry of 60 passes and 60.0001 is rejected.
    if (value > item.challanQtyNos) {
      binding.tilDlgQtyNos.error = activity.getString(
        R.string.error_qty_exceeds_challan,
        formatQty(item.challanQtyNos)
      )
      return null
    }
    binding.tilDlgQtyNos.error = null
    // Keep the QC checklist read-only
    binding.cbDlgQcCheckList.isClickable = false
    binding.cbDlgQcCheckList.isFocusable = false
    binding.cbDlgQcCheckList.isFocusableInTouchMode = false

    return value
  }

  /**
   * Validates that BOTH attachment slots have a base64 image. If either is
   * null/empty, show a visual red error in each attachment info text
   * AND a Toast so the user can't miss it.
   */
  private fun validateAttachments(binding: DialogQcItemEditBinding, attachment1: String?, attachment2: String?): Boolean {
    var ok = true
    if (attachment1.isNullOrEmpty()) {
      // The info text is overwritten here. Only a later renderAttachment for this slot restores
      // the size text and colour.
      binding.tvDlgAtt1Info.text = activity.getString(R.string.error_attachment_required)
      binding.tvDlgAtt1Info.setTextColor(ContextCompat.getColor(activity, R.color.errorRed))
      ok = false
    }
    if (attachment2.isNullOrEmpty()) {
      binding.tvDlgAtt2Info.text = activity.getString(R.string.error_attachment_required)
      binding.tvDlgAtt2Info.setTextColor(ContextCompat.getColor(activity, R.color.errorRed))
      ok = false
    }
    if (!ok) {
      Toast.makeText(activity, R.string.error_attachments_required, Toast.LENGTH_SHORT).show()
    }
    return ok
  }

  /**
   * Validates that the QC Checklist checkbox is checked. If not, tints the
   * checkbox label red and shows a Toast. Called from the Save button
   * click listener.
   */
  private fun validateQcChecklist(binding: DialogQcItemEditBinding): Boolean {
    binding.cbDlgQcCheckList.isClickable = false
    binding.cbDlgQcCheckList.isFocusable = false
    binding.cbDlgQcCheckList.isFocusableInTouchMode = false
    if (!binding.cbDlgQcCheckList.isChecked) {
      // The red tint stays until a later Save finds the box checked. The check-change listener
      // only clears the error, not this colour.
      binding.cbDlgQcCheckList.setTextColor(ContextCompat.getColor(activity, R.color.errorRed))
      Toast.makeText(activity, R.string.error_qc_checklist_required, Toast.LENGTH_SHORT).show()
      return false
    }
    // Reset to the secondary text color once it is checked
    binding.cbDlgQcCheckList.setTextColor(
      ContextCompat.getColor(activity, R.color.text_secondary)
    )
    return true
  }

  /**
   * Opens a larger preview for the given base64 attachment in a
   * DialogImagePreviewBinding inflated dialog.
   * Shows a Toast instead if the image cannot be decoded.
   */
  fun showFullImagePreview(base64: String, title: String) {
    val previewBinding = DialogImagePreviewBinding.inflate(activity.layoutInflater)

    val bitmap = imageCaptureManager.decodeBase64ToBitmap(base64, 2)
    if (bitmap == null) {
      // The method returns before building anything, so a failed decode shows only the Toast and
      // no empty preview dialog.
      Toast.makeText(activity, R.string.error_preview_failed, Toast.LENGTH_SHORT).show()
      return
    }

    previewBinding.tvPreviewTitle.text = title
    previewBinding.ivFullPreview.setImageBitmap(bitmap)
    // The KB figure is base64 text length / 1024, truncated, the same as the thumbnail info text.
    previewBinding.tvPreviewSize.text = activity.getString(
      R.string.preview_size_info,
      bitmap.width,
      bitmap.height,
      base64.length / 1024
    )

    AlertDialog.Builder(activity)
      .setView(previewBinding.root)
      .setPositiveButton(R.string.close, null)
      .show()
  }

  /**
   * Decimal formatter — always produces 4 decimal places,
   * so "60" becomes "60.0000" and "1234.5" becomes "1234.5000".
   */
  private val qtyFormat: DecimalFormat = DecimalFormat("0.0000")

  /**
   * A null value formats as "0.0000". Values round to four places, so 2.123456 shows as "2.1235".
   */
  private fun formatQty(value: Double?): String = qtyFormat.format(value ?: 0.0)

  // -------------------------------------------------------------------------
  // TextWatcher for QtyNos — clears the field error while the user types.
  // -------------------------------------------------------------------------
  private inner class QtyTextWatcher(
    private val binding: DialogQcItemEditBinding
  ) : android.text.TextWatcher {
    // The watcher is attached after the prefill setText in bindEditableFields, so it runs only on
    // later edits, not on the initial bind.
    override fun afterTextChanged(s: android.text.Editable?) {
      // No validation here; errors are shown only on Save.
      binding.tilDlgQtyNos.error = null

      // Keep the QC checklist read-only
      binding.cbDlgQcCheckList.isClickable = false
      binding.cbDlgQcCheckList.isFocusable = false
      binding.cbDlgQcCheckList.isFocusableInTouchMode = false
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
  }
}
