/*
 * Hands the settings store the application context at startup, before any screen reads a setting.
 */
package com.cyrobex.qcproduction

import android.app.Application
import com.cyrobex.qcproduction.utlis.SharedPreferencesManager

class QcProductionApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        SharedPreferencesManager.init(this)
    }
}
