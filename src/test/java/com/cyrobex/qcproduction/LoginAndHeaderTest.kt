/*
 * Covers login, the home screen's two buttons, the shared header icons and logout, each against
 * the mock server that ApiTest starts. Activities are built with Robolectric and their views are
 * clicked directly. Network calls finish on a real background thread, so waitUntil polls the main
 * looper until the activity finishes or an error sheet shows. The stored user details act as the
 * login state. loginAs writes them before a screen opens, a good login must store the server's
 * JSON exactly, and both a failed login and logout must leave them absent. Navigation is checked
 * through the intents read back with nextStarted.
 */
package com.cyrobex.qcproduction

import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.cyrobex.qcproduction.constants.Constants
import com.cyrobex.qcproduction.screen.home.HomeActivity
import com.cyrobex.qcproduction.screen.login.LoginActivity
import com.cyrobex.qcproduction.screen.qc_production.SearchQcProductionEntryActivity
import com.cyrobex.qcproduction.screen.view_records.ViewRecordsActivity
import com.cyrobex.qcproduction.utlis.SharedPreferencesManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginAndHeaderTest : ApiTest() {

    @Test fun loginStoresTheUserAndOpensHome() {
        // The reply body is stored verbatim under KEY_USER_DETAILS; the assertion below compares
        // it string for string.
        reply("LogIn/Login", """{"userCode":"QC01","userName":"QC Inspector"}""")
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.etUserCode).setText("QC01")
        activity.findViewById<EditText>(R.id.etPassword).setText("qc123")
        activity.findViewById<View>(R.id.btnLogin).performClick()
        // The login screen finishes once it has started home, so isFinishing signals that the
        // background call has come back and been handled.
        waitUntil("home") { activity.isFinishing }
        assertEquals(HomeActivity::class.java.name, nextStarted(activity).component!!.className)
        assertEquals("""{"userCode":"QC01","userName":"QC Inspector"}""",
            SharedPreferencesManager.getString(Constants.KEY_USER_DETAILS))
        // takeRequest blocks until a request is recorded, and the login call already reached the
        // server, so it returns at once. The credentials travel as query parameters, not in a
        // body.
        val request = server.takeRequest()
        assertEquals("QC01", request.requestUrl!!.queryParameter("pstrUserCode"))
        assertEquals("qc123", request.requestUrl!!.queryParameter("pstrPassword"))
    }

    @Test fun wrongPasswordShowsTheServersMessage() {
        // A 401 whose JSON body has a Message field; that text is what the error sheet must show.
        reply("LogIn/Login", """{"Message":"Invalid user code or password."}""", 401)
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.etUserCode).setText("QC01")
        activity.findViewById<EditText>(R.id.etPassword).setText("bad")
        activity.findViewById<View>(R.id.btnLogin).performClick()
        waitUntil("error") { errorSheetText(activity) != null }
        assertEquals("Invalid user code or password.", errorSheetText(activity))
        // After a refused login, no user details may be stored.
        assertNull(SharedPreferencesManager.getString(Constants.KEY_USER_DETAILS))
    }

    @Test fun homeOpensBothScreens() {
        loginAs("QC01")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<View>(R.id.btnQcProductionEntry).performClick()
        assertEquals(SearchQcProductionEntryActivity::class.java.name, nextStarted(home).component!!.className)
        home.findViewById<View>(R.id.btnViewRecords).performClick()
        assertEquals(ViewRecordsActivity::class.java.name, nextStarted(home).component!!.className)
    }

    @Test fun headerButtons() {
        loginAs("QC01")
        // Offline while the entry screen opens, so no server reply is needed for any of the header
        // checks that follow.
        setDeviceOnline(false)
        val entry = Robolectric.buildActivity(SearchQcProductionEntryActivity::class.java).setup().get()
        // On this screen the printer icon is hidden.
        assertEquals(View.GONE, entry.findViewById<View>(R.id.imgPrinter).visibility)
        entry.findViewById<View>(R.id.imgHome).performClick()
        assertEquals(HomeActivity::class.java.name, nextStarted(entry).component!!.className)

        entry.findViewById<View>(R.id.imgSettings).performClick()
        val settings = nextStarted(entry)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings intent names this app's own package through a package: Uri.
        assertEquals("package:com.cyrobex.qcproduction", settings.dataString)

        // API settings: a URL without its closing slash is kept with one, a bad one is refused
        entry.findViewById<View>(R.id.imgApiSettings).performClick()
        val dialog = latestDialog() as AlertDialog
        val input = dialog.findViewById<EditText>(android.R.id.edit)!!
        // Input that does not parse as a URL is refused: the dialog stays open and the field gets
        // error_invalid_base_url.
        input.setText("not a url")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(entry.getString(R.string.error_invalid_base_url), input.error)
        input.setText("http://127.0.0.1:9000/Erpwebapi")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("http://127.0.0.1:9000/Erpwebapi/", SharedPreferencesManager.getBaseUrl())
    }

    @Test fun logoutClearsTheUserAndEndsOnLogin() {
        loginAs("Master")
        reply("LogIn/LogOut", "{}")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<View>(R.id.imgLogout).performClick()
        // Idling lets the confirmation alert show before latestDialog looks for it.
        idle()
        (latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("login screen") { home.isFinishing }
        val login = nextStarted(home)
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // Masking with CLEAR_TASK checks that this flag is set whatever other flags are. With it,
        // the login screen starts in a fresh task with home gone from the back stack.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
        assertNull(SharedPreferencesManager.getString(Constants.KEY_USER_DETAILS))
        // The path keeps the /Erpwebapi/ prefix of the base URL that ApiTest stores, so the
        // endpoint is resolved relative to it rather than from the host root.
        assertEquals("/Erpwebapi/api/LogIn/LogOut", server.takeRequest().path)
    }
}
