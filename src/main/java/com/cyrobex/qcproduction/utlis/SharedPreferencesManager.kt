package com.cyrobex.qcproduction.utlis

import android.content.Context
import android.content.SharedPreferences
import com.cyrobex.qcproduction.R
import com.cyrobex.qcproduction.constants.Constants

/** The app's settings, initialised once with the application context. */
object SharedPreferencesManager {

    private lateinit var appContext: Context

    private val preferences: SharedPreferences
        get() = appContext.getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    fun getString(key: String): String? = preferences.getString(key, null)

    fun putString(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    fun remove(key: String) {
        preferences.edit().remove(key).apply()
    }

    /** The ERP web API's base URL: the one set in API settings, else the default in resources. */
    fun getBaseUrl(): String =
        getString(Constants.KEY_BASE_URL) ?: appContext.getString(R.string.default_base_url)
}
