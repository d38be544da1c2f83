package com.cyrobex.qcproduction.modal

/** The logged-in user, as LogIn/Login answers; stored whole under "user_details". */
data class LoginResponse(
    val userCode: String? = null
)
