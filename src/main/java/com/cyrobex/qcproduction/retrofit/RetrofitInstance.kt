package com.cyrobex.qcproduction.retrofit

import com.cyrobex.qcproduction.utlis.SharedPreferencesManager
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitInstance {

    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /** Built against the base URL setting as it is now, so a changed setting serves the next screen. */
    fun <T> create(service: Class<T>): T = Retrofit.Builder()
        .baseUrl(SharedPreferencesManager.getBaseUrl())
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(service)
}
