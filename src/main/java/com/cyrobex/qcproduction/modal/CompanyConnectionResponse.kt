package com.cyrobex.qcproduction.modal

/** LogIn/LogOut's reply and one user right; no caller reads a field of it. */
class CompanyConnectionResponse
