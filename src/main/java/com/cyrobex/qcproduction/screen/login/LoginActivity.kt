/*
 * Signs the user in: it checks both fields and the network, shows a loader, and passes the user
 * code, password and the device's ANDROID_ID to LoginViewModel. On success the reply JSON is
 * stored under KEY_USER_DETAILS and HomeActivity replaces this screen. On failure the loader
 * closes and the message is shown.
 */
package com.cyrobex.qcproduction.screen.login

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.cyrobex.qcproduction.R
import com.cyrobex.qcproduction.apiService.ApiService
import com.cyrobex.qcproduction.constants.Constants
import com.cyrobex.qcproduction.databinding.ActivityLoginBinding
import com.cyrobex.qcproduction.retrofit.RetrofitInstance
import com.cyrobex.qcproduction.screen.base_activity.BaseActivity
import com.cyrobex.qcproduction.screen.base_activity.BaseViewModel
import com.cyrobex.qcproduction.screen.home.HomeActivity
import com.cyrobex.qcproduction.utils.NetworkUtils
import com.cyrobex.qcproduction.utlis.SharedPreferencesManager

/** The start: user code and password; the header offers API settings before logging in. */
class LoginActivity : BaseActivity() {

    private lateinit var binding: ActivityLoginBinding

    /**
     * Built with an inline factory because LoginViewModel needs a service; the service is created
     * when the view model is first asked for, which setupHeader does.
     */
    private val viewModel: LoginViewModel by lazy {
        ViewModelProvider(this, viewModelFactory {
            initializer { LoginViewModel(RetrofitInstance.create(ApiService::class.java)) }
        })[LoginViewModel::class.java]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupHeader(binding.includeHeader.root)
        setHeaderTitle(getString(R.string.title_login))
        showHomeButton(false)
        showPrinterButton(false)
        showApiSettingsButton(true)
        showSettingsButton(false)
        showLogoutButton(false)

        // finish() takes login off the back stack, so pressing back on home does not return here.
        viewModel.loginResult.observe(this) { userDetailsJson ->
            hideLoader()
            // An empty reply body is stored as "" as well, since loginResult posts an empty string
            // for it.
            SharedPreferencesManager.putString(Constants.KEY_USER_DETAILS, userDetailsJson)
            startActivity(Intent(this, HomeActivity::class.java))
            finish()
        }
        viewModel.errorMessage.observe(this) { message ->
            hideLoader()
            if (!message.isNullOrBlank()) showErrorDialog(message)
        }

        binding.btnLogin.setOnClickListener { onLoginClicked() }
    }

    private fun onLoginClicked() {
        // Only the user code is trimmed; the password is sent exactly as typed, spaces included.
        val userCode = binding.etUserCode.text.toString().trim()
        val password = binding.etPassword.text.toString()
        if (userCode.isEmpty() || password.isEmpty()) {
            showErrorDialog(getString(R.string.error_login_required))
            return
        }
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showErrorDialog(getString(R.string.msg_no_internet))
            return
        }
        showLoader(getString(R.string.logging_in))
        // orEmpty sends "" when no ANDROID_ID is available.
        val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        viewModel.loginUser(userCode, password, deviceId)
    }

    /**
     * Logout is hidden on this screen, but setupHeader still needs a view model to observe.
     */
    override fun getLogoutViewModel(): BaseViewModel = viewModel
}
