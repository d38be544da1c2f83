/*
 * Holds what every screen's view model shares: the API service, one error stream and the logout
 * call. Failures are posted to errorMessageInternal, and screens read them through the read-only
 * errorMessage. logoutUser runs the blocking call on the IO dispatcher and posts to either
 * logoutResult or the error stream.
 */
package com.cyrobex.qcproduction.screen.base_activity

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cyrobex.qcproduction.apiService.ApiService
import com.cyrobex.qcproduction.utlis.ApiErrorUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/** What every screen's view model shares: the API, the error messages and logout. */
open class BaseViewModel(internal val apiService: ApiService) : ViewModel() {

    /**
     * internal rather than protected, so extension functions such as submitSuggestion in other
     * files can post to it.
     */
    internal val errorMessageInternal = MutableLiveData<String>()
    val errorMessage: LiveData<String> = errorMessageInternal

    private val _logoutResult = MutableLiveData<Boolean>()
    /** Posts true once the server has logged the user out; a failure goes to errorMessage. */
    val logoutResult: LiveData<Boolean> = _logoutResult

    fun logoutUser() {
        viewModelScope.launch {
            try {
                // execute() blocks, so it runs on Dispatchers.IO, while the coroutine itself
                // resumes on the main thread.
                val response = withContext(Dispatchers.IO) { apiService.logoutUser().execute() }
                Timber.tag("API").d("Logout HTTP Code -> ${response.code()}")
                if (response.isSuccessful) {
                    _logoutResult.postValue(true)
                } else {
                    errorMessageInternal.postValue(ApiErrorUtils.extractErrorMessage(response))
                }
            } catch (e: Exception) {
                Timber.tag("API").e(e, "logoutUser() failed")
                // Timeouts and unreachable hosts get their own text; any other exception gives
                // "Failed to log out.".
                errorMessageInternal.postValue(ApiErrorUtils.handleException(e, "Failed to log out."))
            }
        }
    }
}
