/*
 * Drives the app under Robolectric from its launcher screen to an optional login, capturing each
 * screen as it goes. start stores the base URL before any activity exists, so every service the
 * screens build points at the given API. Login runs on a real background thread, so the test keeps
 * pumping the main looper until that work lands.
 */
package com.cyrobex.qcproduction

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper.getMainLooper
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.cyrobex.qcproduction.constants.Constants
import com.cyrobex.qcproduction.utlis.SharedPreferencesManager
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test (the test command leaves it out): the host's part of starting the app under
 * Robolectric. Points the API setting at -Dqc.api, launches the launcher activity and writes
 * target/screens/launcher.png; with -Dqc.user and -Dqc.password it types them, taps Login and
 * writes the screen that follows to target/screens/after-login.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppRunner {

    /**
     * Idling the main looper first runs posted work, such as LiveData postValue deliveries, so the
     * drawn screen is current; the bitmap takes the decor view's laid-out size.
     */
    private fun png(activity: AppCompatActivity, name: String) {
        shadowOf(getMainLooper()).idle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path has a parent directory, so parentFile is non-null; mkdirs creates
        // target/screens if it is missing.
        val file = File("target/screens/$name.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${activity.javaClass.simpleName} -> ${file.absolutePath}")
    }

    private fun launch(className: String, intent: android.content.Intent? = null): AppCompatActivity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(className) as Class<AppCompatActivity>
        // setup() takes the activity through create, start, postCreate and resume, and visible()
        // attaches its window so the decor view has a size to draw.
        return Robolectric.buildActivity(type, intent).setup().visible().get()
    }

    @Test fun start() {
        // Must come before any launch, because each screen builds its service from the stored URL;
        // without -Dqc.api the run stops with an error.
        SharedPreferencesManager.putString(Constants.KEY_BASE_URL, System.getProperty("qc.api") ?: error("give -Dqc.api"))
        setDeviceOnline(true)
        val app = RuntimeEnvironment.getApplication()
        // The launcher activity is read from the package's launch intent rather than named here,
        // so it follows whatever the app declares.
        val launcher = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!.className)
        png(launcher, "launcher")

        // Without -Dqc.user, only the launcher screen is written.
        val user = System.getProperty("qc.user") ?: return
        launcher.findViewById<EditText>(R.id.etUserCode).setText(user)
        launcher.findViewById<EditText>(R.id.etPassword).setText(System.getProperty("qc.password").orEmpty())
        launcher.findViewById<android.view.View>(R.id.btnLogin).performClick()
        // The login call finishes on an IO thread, so the loop keeps idling the main looper, where
        // its postValue lands, until login finishes the activity or 15 000 ms pass.
        val end = System.currentTimeMillis() + 15_000
        while (!launcher.isFinishing && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle()
            Thread.sleep(50)
        }
        // nextStartedActivity is the Intent the login screen started, if any; when there is none,
        // the still-open login screen is captured instead.
        val next = shadowOf(launcher).nextStartedActivity
        // The next activity is launched anew from that Intent, because Robolectric does not start
        // it by itself.
        png(if (next == null) launcher else launch(next.component!!.className, next), "after-login")
    }
}
