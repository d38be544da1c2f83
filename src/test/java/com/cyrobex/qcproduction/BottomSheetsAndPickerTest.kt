/*
 * Drives the app's bottom-sheet dialogs and its image picker under Robolectric with native
 * graphics, so pixel colours and decoded bitmaps are real. Each sheet test hands a configured
 * sheet to showAndClose. showAndClose hosts it on a freshly set-up LoginActivity, runs the
 * caller's own view checks on the live dialog, then presses OK and checks that the sheet is gone.
 * Two more tests cover the image sheet's title after the activity is recreated, and the gallery
 * path of the picker through to its Base64 result. All of them use ApiTest's looper and dialog
 * helpers.
 */
package com.cyrobex.qcproduction

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.cyrobex.qcproduction.bottomsheet.ErrorBottomSheet
import com.cyrobex.qcproduction.bottomsheet.ImageViewBottomSheetFragment
import com.cyrobex.qcproduction.bottomsheet.InternetBottomSheet
import com.cyrobex.qcproduction.screen.login.LoginActivity
import com.cyrobex.qcproduction.utlis.ImageCaptureManager
import android.util.Base64
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BottomSheetsAndPickerTest : ApiTest() {

    /**
     * Order matters here. The looper must idle after show so the fragment transaction commits and
     * the dialog exists. The check runs before OK, because the click dismisses the dialog. Any
     * sheet passed in needs a view with id buttonOk.
     */
    private fun showAndClose(sheet: DialogFragment, check: (android.app.Dialog) -> Unit) {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        sheet.show(activity.supportFragmentManager, "sheet")
        idle()
        val dialog = sheet.dialog!!
        assertTrue(dialog.isShowing)
        check(dialog)
        val ok = dialog.findViewById<Button>(R.id.buttonOk)
        // fillColour reads a pixel from the button as drawn, so this comparison relies on the
        // class running in NATIVE graphics mode.
        assertEquals(activity.getColor(R.color.primary), fillColour(ok))  // OK shows in the app's colour
        ok.performClick()
        idle()
        assertFalse(dialog.isShowing)
    }

    @Test fun errorSheetShowsItsMessage() = showAndClose(ErrorBottomSheet.newInstance("Server down")) {
        assertEquals("Server down", it.findViewById<TextView>(R.id.textViewErrorDescription).text.toString())
    }

    @Test fun internetSheetOpensAndCloses() = showAndClose(InternetBottomSheet.newInstance("offline")) {}

    @Test fun imageSheetShowsItsTitleAndImage() {
        // A real 20×10 PNG is written so the sheet can load it from a file Uri; the check below
        // asserts only that some drawable is set.
        val file = File.createTempFile("sheet", ".png")
        file.outputStream().use { Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val sheet = ImageViewBottomSheetFragment().apply { setData(Uri.fromFile(file).toString(), "Bill", "Gate entry 7") }
        showAndClose(sheet) {
            assertEquals("Bill", it.findViewById<TextView>(R.id.textViewErrorTitle).text.toString())
            assertEquals("Gate entry 7", it.findViewById<TextView>(R.id.textViewErrorDescription).text.toString())
            assertNotNull(it.findViewById<ImageView>(R.id.imageViewError).drawable)
        }
    }

    @Test fun imageSheetComesBackAfterRecreation() {
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        // The Uri names a file that does not exist. Only the title is checked after recreation, so
        // no image has to load.
        ImageViewBottomSheetFragment().apply { setData("file:///none.png", "Bill", "Gate entry 7") }
            .show(controller.get().supportFragmentManager, "image")
        idle()
        // recreate destroys the activity and builds a new one, and the fragment manager restores a
        // new sheet instance under tag "image". The title must therefore survive through the
        // fragment's saved state, not through the setData call made on the old instance.
        controller.recreate()
        idle()
        val sheet = controller.get().supportFragmentManager.findFragmentByTag("image") as DialogFragment
        assertEquals("Bill", sheet.dialog!!.findViewById<TextView>(R.id.textViewErrorTitle).text.toString())
    }

    @Test fun openImagePickerGivesTheGalleryImageAsCompressedBase64() {
        val controller = Robolectric.buildActivity(LoginActivity::class.java).create()
        // The manager is constructed while the activity is only created, before start, resume and
        // visible.
        val manager = ImageCaptureManager(controller.get())
        val activity = controller.start().resume().visible().get()
        shadowOf(activity.application).grantPermissions(android.Manifest.permission.CAMERA)
        // Seeded with a non-null marker; only the picker's callback replaces it.
        var result: String? = "none"
        manager.openImagePicker { result = it }
        idle()
        val chooser = latestDialog() as android.app.AlertDialog
        // Row 1 of the chooser is the gallery entry, as the ACTION_PICK check that follows
        // confirms.
        chooser.listView.performItemClick(null, 1, 1)
        idle()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, started.intent.action)
        val photo = File(activity.cacheDir, "gallery.jpg")
        // The source image is 2048×1536. The result decoded below is 1024×768: half on each side,
        // with the 4:3 shape kept.
        photo.outputStream().use { Bitmap.createBitmap(2048, 1536, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, it) }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        idle()
        // Decoding the callback's string back to a bitmap shows that the result is Base64 image
        // data at a reduced size.
        val bitmap = manager.decodeBase64ToBitmap(result!!, 1)!!
        assertEquals(1024, bitmap.width)
        assertEquals(768, bitmap.height)
    }
}
