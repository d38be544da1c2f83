package com.cyrobex.qcproduction.screen.qc_production

import com.cyrobex.qcproduction.apiService.ApiService
import com.cyrobex.qcproduction.retrofit.RetrofitInstance

// Creates the API service through the shared Retrofit instance
internal object ApiServiceInitializer : () -> ApiService {
    /**
     * As a function object, this can be passed wherever a () -> ApiService factory is expected,
     * such as lazy.
     */
    override fun invoke(): ApiService = RetrofitInstance.create(ApiService::class.java)
}
