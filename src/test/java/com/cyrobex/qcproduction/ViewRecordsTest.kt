/*
 * Robolectric tests drive the records list screen and the QC entry detail screen against canned
 * server replies registered with reply, then check the outgoing request URLs, views, dialogs and
 * started Intents. Each test signs in with loginAs, registers the replies it needs and builds the
 * activity, then uses waitUntil for results that arrive after the request. The list tests share
 * submitRange, which presses Submit and dismisses the notice dialog. The detail tests share
 * openDetail, which loads one item with two generated JPEG attachments. Signed in as QC01 the
 * master buttons stay hidden, and signed in as Master they show.
 */
package com.cyrobex.qcproduction

import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Bitmap
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyrobex.qcproduction.modal.QcProductionHistoryResponse
import com.cyrobex.qcproduction.screen.home.HomeActivity
import com.cyrobex.qcproduction.screen.view_records.ViewQcProductionDetailActivity
import com.cyrobex.qcproduction.screen.view_records.ViewRecordsActivity
import com.google.android.material.textfield.TextInputLayout
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ViewRecordsTest : ApiTest() {

    /**
     * Its four fields match the row in the list reply of submitListsTheEntriesOfTheRange, so the
     * parcelled extra in the detail Intent is expected to compare equal to it; openDetail also
     * sends it as that extra.
     */
    private val record = QcProductionHistoryResponse("QC00001", "PRD/0001", "17/12/2026", "N-7")

    /**
     * Presses Submit, expects a notice titled Please Note and closes it with OK; callers then wait
     * for either the filled list or the empty state.
     */
    private fun submitRange(activity: ViewRecordsActivity) {
        activity.findViewById<Button>(R.id.buttonSubmit).performClick()
        idle()
        val notice = latestDialog()!!
        assertEquals("Please Note", dialogText(notice, R.id.txtTitle))
        val ok = notice.findViewById<Button>(R.id.btnOk)
        assertTrue("OK is squeezed: ${ok.width} < ${ok.minWidth}", ok.width >= ok.minWidth)  // the dialog is wide enough for both buttons
        ok.performClick()
    }

    @Test fun submitListsTheEntriesOfTheRange() {
        loginAs("QC01")
        reply("QCProduction/GetQCProdList", """[{"QCNo":"QC00001","prodNo":"PRD/0001","qcDate":"17/12/2026","qcNoteNo":"N-7"}]""")
        val activity = Robolectric.buildActivity(ViewRecordsActivity::class.java).setup().get()
        // The surrounding spaces are expected to be trimmed, so the request must carry
        // pStrProdNo=PRD/0001.
        activity.findViewById<EditText>(R.id.etProductionNumber).setText(" PRD/0001 ")
        submitRange(activity)
        val list = activity.findViewById<RecyclerView>(R.id.rvInvoiceList)
        waitUntil("records") { list.adapter!!.itemCount == 1 }
        val url = server.requestUrlsFor("GetQCProdList").single()
        // The from-date is expected to default to today, sent month first, then day, then the
        // four-digit year, formatted in the default locale.
        val today = SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()).format(Calendar.getInstance().time)
        assertEquals(today, url.queryParameter("pDtmFromDate"))
        assertEquals("PRD/0001", url.queryParameter("pStrProdNo"))
        // a tap opens the record's detail with the record in the Intent
        row(list, 0).performClick()
        val detail = nextStarted(activity)
        assertEquals(ViewQcProductionDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(record, detail.getParcelableExtra(ViewRecordsActivity.EXTRA_QC_HISTORY_ITEM, QcProductionHistoryResponse::class.java))
    }

    @Test fun emptyResultShowsTheEmptyState() {
        loginAs("QC01")
        reply("QCProduction/GetQCProdList", "[]")
        val activity = Robolectric.buildActivity(ViewRecordsActivity::class.java).setup().get()
        submitRange(activity)
        // An empty JSON array should show the empty-state layout and hide the list.
        waitUntil("empty state") { activity.findViewById<View>(R.id.layoutEmptyState).visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rvInvoiceList).visibility)
    }

    @Test fun toDateBeforeFromDateIsRefused() {
        loginAs("QC01")
        val activity = Robolectric.buildActivity(ViewRecordsActivity::class.java).setup().get()
        // The to-date label is captured first so the test can show that the refusal leaves it
        // unchanged.
        val toText = activity.findViewById<TextView>(R.id.textToDateValue).text.toString()
        activity.findViewById<View>(R.id.layoutToDate).performClick()
        val picker = latestDialog() as DatePickerDialog
        // Yesterday falls before the from-date, which defaults to today, so confirming it must
        // raise the error toast.
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -1) }
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH))
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(activity.getString(R.string.error_to_date_before_from_date), ShadowToast.getTextOfLatestToast())
        assertEquals(toText, activity.findViewById<TextView>(R.id.textToDateValue).text.toString())
    }

    @Test fun resetRestartsAndBackGoesHome() {
        loginAs("QC01")
        val controller = Robolectric.buildActivity(ViewRecordsActivity::class.java).setup()
        val activity = controller.get()
        activity.findViewById<Button>(R.id.buttonReset).performClick()
        // Reset is expected to start a new ViewRecordsActivity, and back is expected to start
        // HomeActivity.
        assertEquals(ViewRecordsActivity::class.java.name, nextStarted(activity).component!!.className)
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertEquals(HomeActivity::class.java.name, nextStarted(activity).component!!.className)
    }

    private fun jpegBase64(): String {
        val out = ByteArrayOutputStream()
        // A blank 80 × 60 ARGB bitmap at JPEG quality 90; NO_WRAP keeps the Base64 on one line so
        // it can sit inside a JSON string, where raw line breaks are not allowed.
        Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * Signs in as userCode, registers the entry reply before the activity is built, opens the
     * detail with record as the Intent extra and waits until the single item is bound.
     */
    private fun openDetail(userCode: String): ViewQcProductionDetailActivity {
        loginAs(userCode)
        // Both attachments carry a JPEG built the same way; invDate here is month first, while the
        // qcDate of the list row is day first.
        reply("QCProduction/ViewQCProdEntry", """{"prodNo":"PRD/0001","invNo":"QC/20261217/001","invNoSrNo":1,
            "invDate":"12/17/2026","qcNoteNo":"N-7","remarks":"All good","items":[{"itemSrNo":1,"itemCode":"IT-1001",
            "challanQtyNos":60.0,"qtyNos":42.0,"qcCheckList":true,"attachment1":"${jpegBase64()}","attachment2":"${jpegBase64()}"}]}""")
        val intent = Intent(org.robolectric.RuntimeEnvironment.getApplication(), ViewQcProductionDetailActivity::class.java)
            .putExtra(ViewRecordsActivity.EXTRA_QC_HISTORY_ITEM, record)
        val activity = Robolectric.buildActivity(ViewQcProductionDetailActivity::class.java, intent).setup().get()
        waitUntil("details") { activity.findViewById<RecyclerView>(R.id.rvQcItems).adapter!!.itemCount == 1 }
        return activity
    }

    @Test fun detailShowsTheEntryAndAViewOnlyItemDialog() {
        val activity = openDetail("QC01")
        // The detail request uses the record's production number, not its QC number.
        assertEquals("PRD/0001", server.requestUrlsFor("ViewQCProdEntry").single().queryParameter("pStrProdNo"))
        assertEquals("N-7", activity.findViewById<TextView>(R.id.etNoteNo).text.toString())
        assertEquals("PRD/0001", activity.findViewById<TextView>(R.id.actQcPending).text.toString())
        // QC01 gets no master buttons, and the item dialog is view-only, with no save or capture
        // button.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.lytMasterButtons).visibility)
        row(activity.findViewById(R.id.rvQcItems), 0).performClick()
        val dialog = latestDialog()!!
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.btnDlgSave).visibility)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.btnDlgCapture1).visibility)
        dialog.findViewById<Button>(R.id.btnDlgView2).performClick()
        val preview = latestDialog()!!
        assertEquals("Attachment 2 - IT-1001", dialogText(preview, R.id.tvPreviewTitle))
        // The 80 × 60 source is expected to be reported as 40 × 30 px, half of each side.
        assertTrue(dialogText(preview, R.id.tvPreviewSize).startsWith("40 × 30 px"))
    }

    @Test fun masterDeletesWithARemark() {
        reply("QCProduction/DeleteQC", "QC entry QC00001 deleted.")
        val activity = openDetail("Master")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.lytMasterButtons).visibility)
        activity.findViewById<Button>(R.id.btnSubmit).performClick()
        idle()
        val dialog = latestDialog()!!
        clickPositive(dialog)
        // Confirming with an empty remark must show the field error and send no DeleteQC request.
        assertEquals("Please enter a remark.", dialog.findViewById<TextInputLayout>(R.id.tilRemark).error)
        assertEquals(0, server.requestUrlsFor("DeleteQC").size)
        dialog.findViewById<EditText>(R.id.etRemark).setText("Entered twice")
        clickPositive(dialog)
        waitUntil("success") { dialogTextOrNull(androidx.appcompat.R.id.alertTitle) == "Success" }
        val url = server.requestUrlsFor("DeleteQC").single()
        // The delete request carries the QC number QC00001 in pstrProdNo, not the production
        // number.
        assertEquals("QC00001", url.queryParameter("pstrProdNo"))
        assertEquals("Entered twice", url.queryParameter("pstrRemark"))
        // Confirming the Success dialog must return to the records list and finish the detail
        // screen.
        clickPositive(latestDialog())
        val records = nextStarted(activity)
        assertEquals(ViewRecordsActivity::class.java.name, records.component!!.className)
        assertTrue(activity.isFinishing)
    }

    /**
     * Null when no dialog is showing or the dialog lacks the view, so waitUntil can keep polling
     * until the Success dialog appears.
     */
    private fun dialogTextOrNull(id: Int) = latestDialog()?.findViewById<TextView>(id)?.text?.toString()
}
