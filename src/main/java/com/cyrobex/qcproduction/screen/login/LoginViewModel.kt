/*
 * Logs the user in off the main thread and posts the raw reply body on success, or a readable
 * message on the shared error stream after an HTTP error or an exception.
 */
package com.cyrobex.qcproduction.screen.login

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.cyrobex.qcproduction.apiService.ApiService
import com.cyrobex.qcproduction.retrofit.RetrofitInstance
import com.cyrobex.qcproduction.screen.base_activity.BaseViewModel
import com.cyrobex.qcproduction.utlis.ApiErrorUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class LoginViewModel(apiService: ApiService) : BaseViewModel(apiService) {

    /**
     * A String rather than a parsed object, because LoginActivity stores the text exactly as it
     * came.
     */
    private val _loginResult = MutableLiveData<String>()
    /** The reply body of a successful login: the user's LoginResponse JSON. */
    val loginResult: LiveData<String> = _loginResult

    /** A new service each time, so a base URL just set in API settings is the one used. */
    fun loginUser(userCode: String, password: String, deviceId: String) {
        viewModelScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    RetrofitInstance.create(ApiService::class.java).loginUser(userCode, password, deviceId).execute()
                }
                Timber.tag("API").d("Login HTTP Code -> ${response.code()}")
                if (response.isSuccessful) {
                    // string() reads the whole body once; a null body posts "" and still counts as
                    // success, so login goes ahead.
                    _loginResult.postValue(response.body()?.string().orEmpty())
                } else {
                    errorMessageInternal.postValue(ApiErrorUtils.extractErrorMessage(response))
                }
            } catch (e: Exception) {
                Timber.tag("API").e(e, "loginUser() failed")
                // Timeouts and unreachable hosts get their own text; anything else gives "Login
                // failed.".
                errorMessageInternal.postValue(ApiErrorUtils.handleException(e, "Login failed."))
            }
        }
    }
}
