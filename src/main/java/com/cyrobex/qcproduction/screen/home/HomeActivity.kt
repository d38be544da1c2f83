/*
 * Shows the home screen's two entry buttons under a header set for a logged-in user: API settings,
 * app settings and logout are shown, home and printer are hidden. Here it uses SuggestionViewModel
 * only for what BaseViewModel provides, its error stream and logout. That view model is built
 * through SuggestionViewModelFactory with a service made from the current base URL.
 */
package com.cyrobex.qcproduction.screen.home

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.cyrobex.qcproduction.R
import com.cyrobex.qcproduction.databinding.ActivityHomeBinding
import com.cyrobex.qcproduction.retrofit.RetrofitInstance
import com.cyrobex.qcproduction.apiService.ApiService
import com.cyrobex.qcproduction.screen.base_activity.BaseActivity
import com.cyrobex.qcproduction.screen.base_activity.BaseViewModel
import com.cyrobex.qcproduction.screen.qc_production.SearchQcProductionEntryActivity
import com.cyrobex.qcproduction.screen.suggestion_form.SuggestionViewModel
import com.cyrobex.qcproduction.screen.suggestion_form.SuggestionViewModelFactory
import com.cyrobex.qcproduction.screen.view_records.ViewRecordsActivity

class HomeActivity : BaseActivity() {

    private lateinit var binding: ActivityHomeBinding

    /**
     * Lazy, so the service is built on first use, which happens within onCreate when setupHeader
     * calls getLogoutViewModel.
     */
    private val viewModel: SuggestionViewModel by lazy {
        ViewModelProvider(
            this, SuggestionViewModelFactory(RetrofitInstance.create(ApiService::class.java))
        )[SuggestionViewModel::class.java]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupHeader(binding.includeHeader.root)
        setHeaderTitle(getString(R.string.title_home))
        showHomeButton(false)
        showPrinterButton(false)
        showApiSettingsButton(true)
        showSettingsButton(true)
        showLogoutButton(true)

        // Every error, including a failed logout, closes the loader first; a blank message only
        // closes it.
        viewModel.errorMessage.observe(this) { message ->
            hideLoader()
            if (!message.isNullOrBlank()) showErrorDialog(message)
        }

        binding.btnQcProductionEntry.setOnClickListener {
            startActivity(Intent(this, SearchQcProductionEntryActivity::class.java))
        }
        binding.btnViewRecords.setOnClickListener {
            startActivity(Intent(this, ViewRecordsActivity::class.java))
        }
    }

    override fun getLogoutViewModel(): BaseViewModel = viewModel
}
