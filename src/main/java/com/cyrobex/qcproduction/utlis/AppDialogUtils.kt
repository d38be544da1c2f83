/*
 * Builds a one-button error dialog from the dialog_message layout: a warning icon, a red error
 * title, the message, and an OK button that only dismisses it.
 */
package com.cyrobex.qcproduction.utlis

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.cyrobex.qcproduction.R

object AppDialogUtils {

    /** An error on the dialog_message layout, with OK alone. */
    fun showErrorDialog(activity: Activity, message: String) {
        val dialog = Dialog(activity)
        dialog.setContentView(R.layout.dialog_message)
        // A transparent window background lets the layout draw its own shape instead of the
        // default dialog frame.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.findViewById<ImageView>(R.id.imgIcon).setImageResource(R.drawable.ic_warning)
        dialog.findViewById<TextView>(R.id.txtTitle).apply {
            setText(R.string.error)
            setTextColor(activity.getColor(R.color.errorRed))
        }
        dialog.findViewById<TextView>(R.id.txtMessage).text = message
        dialog.findViewById<Button>(R.id.btnCancel).visibility = View.GONE
        dialog.findViewById<Button>(R.id.btnOk).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }
}
