package com.cyrobex.qcproduction

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper.getMainLooper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.cyrobex.qcproduction.constants.Constants
import com.cyrobex.qcproduction.utlis.SharedPreferencesManager
import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.RuntimeEnvironment

/** Online: the device's active network has internet; offline: there is no active network. */
fun setDeviceOnline(online: Boolean) {
    val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    val shadow = shadowOf(manager)
    if (online) {
        shadow.setNetworkCapabilities(manager.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
    } else {
        shadow.setDefaultNetworkActive(false)
        shadow.setActiveNetworkInfo(null)
    }
}

/** MockWebServer on 127.0.0.1 plays the ERP web API; the base URL setting points the app at it. */
abstract class ApiTest {
    val server = MockWebServer()
    /** Replies by the path's "Controller/Action"; anything else answers 404. */
    val replies = mutableMapOf<String, MockResponse>()

    @Before fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                replies[request.requestUrl!!.encodedPath.substringAfter("/api/")]
                    ?: MockResponse().setResponseCode(404).setBody("""{"Message":"no reply set"}""")
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        SharedPreferencesManager.putString(Constants.KEY_BASE_URL, server.url("/Erpwebapi/").toString())
        setDeviceOnline(true)
    }

    @After fun stopServer() = server.shutdown()

    /** Every request the server took, oldest first; taken once, kept for later questions. */
    private val taken = mutableListOf<RecordedRequest>()
    private fun takenRequests(): List<RecordedRequest> {
        while (true) taken += server.takeRequest(0, java.util.concurrent.TimeUnit.SECONDS) ?: return taken
    }
    fun MockWebServer.requestUrlsFor(action: String) =
        takenRequests().filter { it.path!!.contains("/$action") }.map { it.requestUrl!! }
    fun MockWebServer.bodiesFor(action: String) =
        takenRequests().filter { it.path!!.contains("/$action") }.map { it.body.clone().readUtf8() }

    /** The text of the ErrorBottomSheet that BaseActivity.showErrorDialog shows, if one shows. */
    fun errorSheetText(activity: androidx.fragment.app.FragmentActivity): String? {
        idle()
        val sheet = activity.supportFragmentManager.findFragmentByTag("error") as? androidx.fragment.app.DialogFragment
        return sheet?.dialog?.findViewById<android.widget.TextView>(R.id.textViewErrorDescription)?.text?.toString()
    }

    fun reply(action: String, body: String, code: Int = 200) {
        replies[action] = MockResponse().setResponseCode(code).setBody(body)
    }

    fun loginAs(userCode: String) = SharedPreferencesManager.putString(
        Constants.KEY_USER_DETAILS, """{"userCode":"$userCode","userName":"Test"}"""
    )

    /** Runs the main looper until cond holds; the IO thread that Retrofit runs on is real. */
    fun waitUntil(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** Clicks an alert's positive button (framework or AppCompat) and lets its handler run. */
    fun clickPositive(dialog: Dialog?) {
        val button = (dialog as? android.app.AlertDialog)?.getButton(Dialog.BUTTON_POSITIVE)
            ?: (dialog as androidx.appcompat.app.AlertDialog).getButton(Dialog.BUTTON_POSITIVE)
        button.performClick()
        idle()
    }

    fun idle() = shadowOf(getMainLooper()).idle()

    /** The last dialog shown that is still showing, whatever its kind. */
    fun latestDialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    fun dialogText(dialog: Dialog?, id: Int): String =
        dialog!!.findViewById<android.widget.TextView>(id).text.toString()

    fun nextStarted(activity: Activity) = shadowOf(activity).nextStartedActivity

    /** The colour that [view] draws at its left eighth, half way down: a button's own fill, clear of its text. */
    fun fillColour(view: View): Int = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        .also { view.draw(Canvas(it)) }.getPixel(view.width / 8, view.height / 2)

    /** Lays out a RecyclerView so that its rows exist, and returns row [position]. */
    fun row(rv: RecyclerView, position: Int): View {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, 1080, rv.measuredHeight)
        return rv.findViewHolderForAdapterPosition(position)!!.itemView
    }
}
