package com.cyrobex.qcproduction.constants

object Constants {
    const val PREFERENCES_NAME = "qc_production_preferences"

    /** The setting that API settings edits: the ERP web API's base URL. */
    const val KEY_BASE_URL = "api_base_url"

    /** The logged-in user's LoginResponse JSON. */
    const val KEY_USER_DETAILS = "user_details"
}
