package com.cyrobex.qcproduction.retrofit

import com.cyrobex.qcproduction.utlis.SharedPreferencesManager
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitInstance {

    /** Built against the base URL setting as it is now, so a changed setting serves the next screen. */
    fun <T> create(service: Class<T>): T = Retrofit.Builder()
        .baseUrl(SharedPreferencesManager.getBaseUrl())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(service)
}
