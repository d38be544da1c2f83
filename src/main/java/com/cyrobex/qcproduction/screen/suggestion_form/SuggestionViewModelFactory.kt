/*
 * Ignores modelClass and always returns a SuggestionViewModel built with the given service.
 */
package com.cyrobex.qcproduction.screen.suggestion_form

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.cyrobex.qcproduction.apiService.ApiService

class SuggestionViewModelFactory(private val apiService: ApiService) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = SuggestionViewModel(apiService) as T
}
