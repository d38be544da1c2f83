/*
 * Ignores modelClass and always returns a RecordsViewModel built with the given service.
 */
package com.cyrobex.qcproduction.screen.view_records

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.cyrobex.qcproduction.apiService.ApiService

class RecordsViewModelFactory(private val apiService: ApiService) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = RecordsViewModel(apiService) as T
}
