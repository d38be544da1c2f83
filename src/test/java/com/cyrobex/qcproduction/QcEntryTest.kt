/*
 * Exercises the QC production entry screen end to end. Choosing a store, then a pending
 * production, loads a header and two item rows from the mock server. The tests then change these
 * through the item dialog, the date picker and the header fields before submitting or resetting.
 * open and openWithProduction register replies before the activity is built, and they wait on
 * adapter and item counts because replies arrive on a background thread. Items are set up by
 * changing the adapter's own list in place; row lays out the RecyclerView so rows can be clicked
 * and read. Request URLs and bodies are checked through ApiTest's recorded-request helpers.
 */
package com.cyrobex.qcproduction

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyrobex.qcproduction.screen.qc_production.ProductionItemAdapter
import com.cyrobex.qcproduction.screen.qc_production.SearchQcProductionEntryActivity
import com.google.gson.JsonParser
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QcEntryTest : ApiTest() {

    /**
     * Sample production details. The first item has 60 both as challan and accepted quantity; the
     * second has only a challan of 25. invDate is day/month/year as the screen shows it, and
     * qcNoteNo and remarks start empty.
     */
    private fun details(manual: Boolean) = """{"prodNo":"PRD/0001","invNo":"QC/20261217/001","invNoSrNo":1,
        "invDate":"17/12/2026","manualDocNo":$manual,"sourceStoreDesc":"Press Shop","destStoreDesc":"FG Store",
        "qcNoteNo":"","remarks":"","items":[
        {"itemSrNo":1,"itemCode":"IT-1001","itemDesc":"Bracket","challanQtyNos":60.0,"qtyNos":60.0,"altUomDesc":"NOS"},
        {"itemSrNo":2,"itemCode":"IT-1002","itemDesc":"Hinge","challanQtyNos":25.0,"altUomDesc":"NOS"}]}"""

    /**
     * Calls the listener as a dropdown tap would. A throwaway ListView carries the view's own
     * adapter, so the listener can read the chosen entry from its parent by position.
     */
    private fun pick(view: AutoCompleteTextView, position: Int) = view.onItemClickListener
        .onItemClick(ListView(view.context).apply { adapter = view.adapter }, null, position, 0)

    private fun open(): SearchQcProductionEntryActivity {
        loginAs("QC01")
        reply("Indent/GetStores", """[{"storeId":1,"storeCode":"FG01","storeDesc":"Finished Goods"},
            {"storeId":2,"storeCode":"WIP02","storeDesc":"Work In Progress"}]""")
        // setup runs the activity through create to resume, which starts the stores request, so
        // the stores reply must already be registered.
        return Robolectric.buildActivity(SearchQcProductionEntryActivity::class.java).setup().get()
    }

    /** Opens the screen, picks store 1 and its production PRD/0001, and waits for its two items. */
    private fun openWithProduction(manual: Boolean = false): SearchQcProductionEntryActivity {
        // Registered before open, so they are in place when picking a store and then a production
        // fires these two calls.
        reply("QCProduction/GetQCPendingProductionListV1", """[{"invId":"101","invNo":"PRD/0001"}]""")
        reply("QCProduction/GetDataFromProdNo", details(manual))
        val activity = open()
        val store = activity.findViewById<AutoCompleteTextView>(R.id.actStore)
        // The adapter is set only after the stores reply has been handled on the main thread.
        waitUntil("stores") { store.adapter != null }
        pick(store, 0)
        val pending = activity.findViewById<AutoCompleteTextView>(R.id.actQcPending)
        waitUntil("pending") { pending.adapter != null }
        pick(pending, 0)
        // Two rows, matching the two items in details.
        waitUntil("details") { items(activity).size == 2 }
        return activity
    }

    private fun rv(activity: Activity) = activity.findViewById<RecyclerView>(R.id.rvQcItems)
    /**
     * This is the adapter's own list, so changing an item here changes what the screen validates,
     * without any adapter notification.
     */
    private fun items(activity: Activity) = (rv(activity).adapter as ProductionItemAdapter).getItems()
    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** Completes every item as the dialog would, and fills Note No and Remark. */
    private fun completeForm(activity: Activity) {
        // Item fields change with no UI event. A qty of 5 fits both challans, 60 and 25. The two
        // setText calls that follow give the screen a text change after which it rechecks the
        // form.
        items(activity).forEach { it.attachment1 = "AAAA"; it.attachment2 = "BBBB"; it.qcCheckList = true; it.qtyNos = 5.0 }
        activity.findViewById<EditText>(R.id.etNoteNo).setText("N-7")
        activity.findViewById<EditText>(R.id.etRemark).setText("All good")
    }

    @Test fun storesFilterAndPickLoadsPendingAndDetails() {
        val activity = openWithProduction()
        val store = activity.findViewById<AutoCompleteTextView>(R.id.actStore)
        // After the pick, the store field shows the description and is locked.
        assertEquals("Finished Goods", store.text.toString())
        assertFalse(store.isEnabled)
        // The first store's id, 1, is sent as pIntStoreId; the picked production number goes as
        // pStrProdNo.
        assertEquals("1", server.requestUrlsFor("GetQCPendingProductionListV1").single().queryParameter("pIntStoreId"))
        assertEquals("PRD/0001", server.requestUrlsFor("GetDataFromProdNo").single().queryParameter("pStrProdNo"))
        assertEquals("QC/20261217/001", text(activity, R.id.etVchNo))
        assertEquals("17/12/2026", text(activity, R.id.etVchDate))
        assertEquals("Press Shop", text(activity, R.id.actIssueFrom))
        assertEquals("IT-1002", row(rv(activity), 1).findViewById<TextView>(R.id.tvItemCode).text.toString())
        // Quantities are shown to four decimals, so 60.0 reads "60.0000".
        assertEquals("60.0000", row(rv(activity), 0).findViewById<TextView>(R.id.tvAltAcceptedQty).text.toString())
        val adapter = rv(activity).adapter as ProductionItemAdapter
        // Handing the adapter its own list must not lose rows; itemCount stays 2.
        adapter.submitList(adapter.getItems())  // its own rows handed back stay
        assertEquals(2, adapter.itemCount)
    }

    @Test fun storeFilterMatchesCodeOrDescription() {
        val activity = open()
        val store = activity.findViewById<AutoCompleteTextView>(R.id.actStore)
        waitUntil("stores") { store.adapter != null }
        val filterable = store.adapter as android.widget.Filterable
        fun countFor(query: String): Int {
            filterable.filter.filter(query)
            // The filter publishes from a worker thread, so each wait sleeps and idles once. The
            // condition is always true, so this wait never times out.
            waitUntil("filter $query") { Thread.sleep(50); idle(); true }
            return store.adapter.count
        }
        // Matches ignore case and surrounding spaces and look at code or description. "wip"
        // matches only code WIP02, " finished " matches only Finished Goods, "zzz" matches
        // nothing, and an empty query brings back both stores.
        assertEquals(1, countFor("wip"))
        assertEquals(1, countFor(" finished "))
        assertEquals(0, countFor("zzz"))
        assertEquals(2, countFor(""))
    }

    /** The camera writes a small JPEG where the app asked, and answers RESULT_OK. */
    private fun deliverPhoto(activity: Activity) {
        // Each call removes one entry from the queue of activities started for result, so it has
        // to follow each capture click.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
        val uri = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // Only the last path segment of EXTRA_OUTPUT is used, so the JPEG lands in the app's
        // Pictures folder under the name the app chose.
        val file = File(activity.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), uri.lastPathSegment!!)
        file.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The result intent is empty, so the app must read the photo back from the file it named.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent())
        idle()
    }

    @Test fun itemDialogCapturesBothPhotosAndSaves() {
        // CAMERA is granted before any capture click.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val activity = openWithProduction()
        // Ticking the row's checklist first satisfies the checklist rule, which Save checks after
        // the photos (see itemDialogRules).
        row(rv(activity), 0).findViewById<CheckBox>(R.id.cbQcCheckList).performClick()
        row(rv(activity), 0).performClick()
        val dialog = latestDialog()!!
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.btnDlgSave).visibility)
        dialog.findViewById<Button>(R.id.btnDlgCapture1).performClick()
        deliverPhoto(activity)
        dialog.findViewById<Button>(R.id.btnDlgCapture2).performClick()
        deliverPhoto(activity)
        // The second view button is enabled once a second photo is held.
        assertTrue(dialog.findViewById<Button>(R.id.btnDlgView2).isEnabled)
        dialog.findViewById<EditText>(R.id.etDlgQtyNos).setText("42")
        dialog.findViewById<Button>(R.id.btnDlgSave).performClick()
        idle()
        assertFalse(dialog.isShowing)
        val item = items(activity)[0]
        // Save writes the dialog's quantity into the item, and the row then shows it as "42.0000".
        assertEquals(42.0, item.qtyNos!!, 0.0)
        assertNotNull(item.attachment1)
        assertNotNull(item.attachment2)
        assertEquals("42.0000", row(rv(activity), 0).findViewById<TextView>(R.id.tvAltAcceptedQty).text.toString())
    }

    @Test fun itemDialogRules() {
        val activity = openWithProduction()
        row(rv(activity), 0).performClick()
        val dialog = latestDialog()!!
        val qty = dialog.findViewById<EditText>(R.id.etDlgQtyNos)
        val til = dialog.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.tilDlgQtyNos)
        val save = dialog.findViewById<Button>(R.id.btnDlgSave)
        // Types a value, presses Save and returns the quantity error, or null once the quantity
        // passes.
        fun errorFor(value: String): String? { qty.setText(value); save.performClick(); return til.error?.toString() }
        // The checks in order: "" is required, "1.2.3" is not a number, "0" is zero, and "60.5" is
        // above the challan of 60, which the error shows formatted as "60.0000".
        assertEquals(activity.getString(R.string.error_qty_required), errorFor(""))
        assertEquals(activity.getString(R.string.error_invalid_qty), errorFor("1.2.3"))
        assertEquals(activity.getString(R.string.error_qty_zero), errorFor("0"))
        assertEquals(activity.getString(R.string.error_qty_exceeds_challan, "60.0000"), errorFor("60.5"))
        // a valid qty with no photos: each slot says so
        assertEquals(null, errorFor("60"))
        // A qty of 60 equals the challan and passes. Photos are checked next: slot 1 says it is
        // missing and a toast names both.
        assertEquals(activity.getString(R.string.error_attachment_required), dialog.findViewById<TextView>(R.id.tvDlgAtt1Info).text.toString())
        assertEquals(activity.getString(R.string.error_attachments_required), ShadowToast.getTextOfLatestToast())
        // photos present, row checklist not ticked
        items(activity)[0].attachment1 = "AAAA"
        // A second dialog is opened so that it reads the item again. Both attachments, one set
        // before the dismiss and one after, count as present.
        dialog.dismiss()
        items(activity)[0].attachment2 = "BBBB"
        row(rv(activity), 0).performClick()
        val second = latestDialog()!!
        second.findViewById<Button>(R.id.btnDlgSave).performClick()
        assertEquals(activity.getString(R.string.error_qc_checklist_required), ShadowToast.getTextOfLatestToast())
        // A failing rule leaves the dialog open.
        assertTrue(second.isShowing)
    }

    @Test fun manualDocNoFetchesTheInvoiceNumberForAnotherDate() {
        reply("QCProduction/GetInvNoFromDate", """{"srNo":4,"invNo":"QC/MAN/004"}""")
        val activity = openWithProduction(manual = true)
        // The date is 5 March of last year, so it differs from the invoice date that was loaded.
        val date = Calendar.getInstance().apply { set(get(Calendar.YEAR) - 1, Calendar.MARCH, 5) }
        activity.findViewById<View>(R.id.etVchDate).performClick()
        val picker = latestDialog() as DatePickerDialog
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH))
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        waitUntil("invoice") { text(activity, R.id.etVchNo) == "QC/MAN/004" }
        // The date is shown day/month/year but sent month/day/year: 05/03 on screen, 03/05 in
        // pdtInvDate.
        assertEquals("05/03/${date.get(Calendar.YEAR)}", text(activity, R.id.etVchDate))
        assertEquals("03/05/${date.get(Calendar.YEAR)}",
            server.requestUrlsFor("GetInvNoFromDate").single().queryParameter("pdtInvDate"))
        // The reply's srNo fills INV No SR No, and its invNo fills the voucher number that the
        // wait above checks.
        assertEquals("4", text(activity, R.id.etInvNoSrNo))
        // Note No stays empty, as qcNoteNo was empty in the loaded details.
        assertEquals("", text(activity, R.id.etNoteNo))
    }

    @Test fun submitEnablesOnlyWhenHeaderAndItemsAreValid() {
        val activity = openWithProduction()
        val submit = activity.findViewById<Button>(R.id.btnSubmit)
        // Disabled at first: no item has photos or a ticked checklist, and Note No and Remark are
        // empty.
        assertFalse(submit.isEnabled)
        completeForm(activity)
        assertTrue(submit.isEnabled)
        // and drawn in the app's colour, not the disabled grey
        assertEquals(activity.getColor(R.color.primary), fillColour(submit))
        // Clearing one photo gives the screen no event on its own. The remark edit that follows
        // makes it recheck, which disables Submit.
        items(activity)[1].attachment2 = null
        activity.findViewById<EditText>(R.id.etRemark).setText("Still good")
        assertFalse(submit.isEnabled)
    }

    @Test fun validateFormStopsAtTheFirstMissingField() {
        // A manual entry; checks run in order Note No, Remark, INV No SR No, then the items, and
        // each click stops at the first failure.
        val activity = openWithProduction(manual = true)
        val submit = activity.findViewById<Button>(R.id.btnSubmit)
        val note = activity.findViewById<EditText>(R.id.etNoteNo)
        // performClick runs the click handler; the field that fails gets an error and takes focus.
        submit.performClick()
        assertEquals("Note No is required.", note.error)
        assertTrue(note.hasFocus())
        note.setText("N-7")
        submit.performClick()
        assertEquals("Remark is required.", activity.findViewById<EditText>(R.id.etRemark).error)
        activity.findViewById<EditText>(R.id.etRemark).setText("ok")
        // "0" fails because the serial must be above zero; "3" passes.
        activity.findViewById<EditText>(R.id.etInvNoSrNo).setText("0")
        submit.performClick()
        assertEquals("INV No SR No is required and must be greater than 0.",
            activity.findViewById<EditText>(R.id.etInvNoSrNo).error)
        activity.findViewById<EditText>(R.id.etInvNoSrNo).setText("3")
        // Only the first item is completed, so the item check names the second one, IT-1002, in
        // the error sheet.
        items(activity)[0].apply { attachment1 = "A"; attachment2 = "B"; qcCheckList = true }
        submit.performClick()
        idle()
        assertEquals("Attachments and QC Checklist must be completed for: IT-1002", errorSheetText(activity))
    }

    /**
     * Fills the form, presses Submit, then confirms with the positive button of the alert that
     * follows.
     */
    private fun submitAndConfirm(activity: Activity) {
        completeForm(activity)
        activity.findViewById<Button>(R.id.btnSubmit).performClick()
        clickPositive(latestDialog())
    }

    /**
     * Reads the title of the latest dialog through AppCompat's alertTitle id; null when no dialog
     * is showing or it has no such view.
     */
    private fun alertTitle(): String? = latestDialog()?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString()

    @Test fun submitPostsTheEntryThenResets() {
        reply("QCProduction/GenerateQCProdnEntry", """{"message":"QC entry QC00001 saved for production PRD/0001."}""")
        val activity = openWithProduction()
        submitAndConfirm(activity)
        waitUntil("success") { alertTitle() == "Success" }
        assertEquals("QC entry QC00001 saved for production PRD/0001.", dialogText(latestDialog(), android.R.id.message))
        val body = JsonParser.parseString(server.bodiesFor("GenerateQCProdnEntry").single()).asJsonObject
        // The body sends the date as month/day/year, while the screen shows day/month/year.
        assertEquals("12/17/2026", body["invDate"].asString)
        assertEquals("N-7", body["qcNoteNo"].asString)
        // selectedInvNo carries the production number picked from the pending list.
        assertEquals("PRD/0001", body["selectedInvNo"].asString)
        // Items go out in list order, each with the attachments set on it.
        assertEquals("BBBB", body["items"].asJsonArray[1].asJsonObject["attachment2"].asString)
        // Dismissing the success alert finishes the screen and starts a fresh one.
        clickPositive(latestDialog())
        assertTrue(activity.isFinishing)
        assertEquals(SearchQcProductionEntryActivity::class.java.name, nextStarted(activity).component!!.className)
    }

    @Test fun serverRefusalShowsFailed() {
        reply("QCProduction/GenerateQCProdnEntry", """{"Message":"Invoice serial 1 is already used."}""", 409)
        val activity = openWithProduction()
        submitAndConfirm(activity)
        // Searches every dialog still showing, not only the latest, for one titled Failed.
        waitUntil("failed") { shadowDialogTitles().contains("Failed") }
        // A refused submit keeps the screen open, along with what was entered.
        assertFalse(activity.isFinishing)
    }

    /**
     * Unlike alertTitle, this gathers titles from all showing dialogs and skips any without an
     * AppCompat title view.
     */
    private fun shadowDialogTitles() = org.robolectric.shadows.ShadowDialog.getShownDialogs().filter { it.isShowing }
        .mapNotNull { it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString() }

    @Test fun resetAsksThenStartsFresh() {
        val activity = openWithProduction()
        activity.findViewById<Button>(R.id.btnReset).performClick()
        // Confirming the reset finishes this screen and starts a new instance of it.
        clickPositive(latestDialog())
        assertTrue(activity.isFinishing)
        assertEquals(SearchQcProductionEntryActivity::class.java.name, nextStarted(activity).component!!.className)
    }

    @Test fun offlineShowsTheMessageInsteadOfLoadingStores() {
        setDeviceOnline(false)
        val activity = open()
        idle()
        assertEquals(activity.getString(R.string.msg_no_internet), errorSheetText(activity))
        // The connectivity check comes before any call, so the server records no request at all.
        assertEquals(0, server.requestCount)
    }
}
