package com.cyrobex.qcproduction.screen.qc_production

import androidx.appcompat.app.AppCompatActivity
import com.cyrobex.qcproduction.modal.ProductionItemDetail
import com.cyrobex.qcproduction.utlis.ImageCaptureManager

/**
 * The entry screen's item dialog: the same dialog as ItemFixedDialogManager, with Capture 1,
 * Capture 2 and Save shown.
 */
class ItemEditDialogManager(
  activity: AppCompatActivity,
  imageCaptureManager: ImageCaptureManager,
  onSaveItem: (item: ProductionItemDetail, position: Int) -> Unit
) : ItemFixedDialogManager(activity, imageCaptureManager, onSaveItem, viewOnly = false)
