/*
 * Gives every screen a shared header, a blocking loader, an error sheet and the logout flow. A
 * subclass inflates its layout, passes the included header's root to setupHeader and then toggles
 * the buttons it wants. setupHeader must run before setHeaderTitle or any show*Button call,
 * because they all use the lateinit header. Logout runs through the view model that
 * getLogoutViewModel returns: confirmation, network check, loader, logoutUser, and then the
 * reaction to logoutResult. API settings edits the stored base URL, which RetrofitInstance reads
 * whenever a service is next created.
 */
package com.cyrobex.qcproduction.screen.base_activity

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.cyrobex.qcproduction.R
import com.cyrobex.qcproduction.bottomsheet.ErrorBottomSheet
import com.cyrobex.qcproduction.constants.Constants
import com.cyrobex.qcproduction.databinding.LayoutHeaderBinding
import com.cyrobex.qcproduction.screen.home.HomeActivity
import com.cyrobex.qcproduction.screen.login.LoginActivity
import com.cyrobex.qcproduction.utils.NetworkUtils
import com.cyrobex.qcproduction.utlis.SharedPreferencesManager
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Every screen's base: the shared header and its buttons, the loader and the error dialog. */
abstract class BaseActivity : AppCompatActivity() {

    /**
     * Bound in setupHeader; reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var header: LayoutHeaderBinding
    /**
     * At most one loader is open at a time: showLoader closes the old one first, and hideLoader
     * clears the reference.
     */
    private var loader: AlertDialog? = null

    /** The view model whose logoutUser() the header's logout runs. */
    abstract fun getLogoutViewModel(): BaseViewModel

    /** Called once the user has confirmed logout: offline, the message instead of the call. */
    open fun onLogoutConfirmed() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showErrorDialog(getString(R.string.msg_no_internet))
        } else {
            showLoader(getString(R.string.logging_out))
            getLogoutViewModel().logoutUser()
        }
    }

    fun setupHeader(view: View) {
        header = LayoutHeaderBinding.bind(view)
        header.imgHome.setOnClickListener { startActivity(Intent(this, HomeActivity::class.java)) }
        header.imgApiSettings.setOnClickListener { showApiSettingsDialog() }
        // This app's page in the system settings, where a denied camera permission is granted.
        header.imgSettings.setOnClickListener {
            startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
            )
        }
        header.imgLogout.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle(R.string.logout)
                .setMessage(R.string.msg_confirm_logout)
                .setPositiveButton(R.string.yes) { _, _ -> onLogoutConfirmed() }
                .setNegativeButton(R.string.no, null)
                .show()
        }
        // Any post of logoutResult (BaseViewModel posts only true) drops the stored user details
        // and starts login with NEW_TASK and CLEAR_TASK, so no logged-in screen stays on the back
        // stack.
        getLogoutViewModel().logoutResult.observe(this) {
            hideLoader()
            SharedPreferencesManager.remove(Constants.KEY_USER_DETAILS)
            startActivity(
                Intent(this, LoginActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
            finish()
        }
    }

    fun setHeaderTitle(title: String) {
        header.tvHeaderTitle.text = title
    }

    fun showHomeButton(show: Boolean) = header.imgHome.showIf(show)

    fun showPrinterButton(show: Boolean) = header.imgPrinter.showIf(show)

    fun showApiSettingsButton(show: Boolean) = header.imgApiSettings.showIf(show)

    fun showSettingsButton(show: Boolean) = header.imgSettings.showIf(show)

    fun showLogoutButton(show: Boolean) = header.imgLogout.showIf(show)

    /**
     * GONE rather than INVISIBLE, so a hidden button gives up its space in the header.
     */
    private fun View.showIf(show: Boolean) {
        visibility = if (show) View.VISIBLE else View.GONE
    }

    /** Edits the ERP web API's base URL; the next screen that creates its service uses it. */
    private fun showApiSettingsDialog() {
        // Prefilled with the current URL, which is the stored one or, failing that, the resource
        // default.
        val input = EditText(this).apply {
            id = android.R.id.edit
            setHint(R.string.hint_base_url)
            setText(SharedPreferencesManager.getBaseUrl())
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.api_settings)
            .setView(input)
            .setPositiveButton(R.string.save, null)
            .setNegativeButton(R.string.cancel, null)
            .show()
        // The listener is attached after show() because a builder's button always dismisses the
        // dialog; this way an invalid URL keeps the dialog open with an error on the field.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // Retrofit takes only a base URL that ends in "/".
            val url = input.text.toString().trim().let { if (it.endsWith("/")) it else "$it/" }
            // toHttpUrlOrNull returns null for anything that is not an http or https URL, such as
            // "example.com/" with no scheme; a blank field becomes "/" and is refused too.
            if (url.toHttpUrlOrNull() == null) {
                input.error = getString(R.string.error_invalid_base_url)
                return@setOnClickListener
            }
            // Saved with its trailing slash; services that already exist keep the URL they were
            // built with.
            SharedPreferencesManager.putString(Constants.KEY_BASE_URL, url)
            dialog.dismiss()
        }
    }

    fun showLoader(message: String) {
        hideLoader()
        // Not cancelable, so neither back nor an outside tap closes it; only hideLoader does.
        loader = AlertDialog.Builder(this)
            .setMessage(message)
            .setView(ProgressBar(this))
            .setCancelable(false)
            .show()
    }

    fun hideLoader() {
        loader?.dismiss()
        loader = null
    }

    /**
     * Screens may override this; the base shows an ErrorBottomSheet.
     */
    open fun showErrorDialog(message: String) {
        ErrorBottomSheet.newInstance(message).show(supportFragmentManager, "error")
    }
}
