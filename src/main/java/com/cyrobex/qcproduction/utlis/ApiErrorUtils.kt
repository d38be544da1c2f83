package com.cyrobex.qcproduction.utlis

import com.google.gson.JsonParser
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Response

object ApiErrorUtils {

    /**
     * The server's message from the error body ({"message": ..} or {"Message": ..}, a JSON string
     * or plain text), else the HTTP status. The body is peeked, not consumed, so a later reader
     * still finds it.
     */
    fun extractErrorMessage(response: Response<*>): String {
        val text = try {
            response.errorBody()?.source()?.peek()?.readUtf8()?.trim()
        } catch (e: Exception) {
            null
        }
        val message = try {
            val json = JsonParser.parseString(text.orEmpty())
            when {
                json.isJsonObject -> json.asJsonObject.let { it["message"] ?: it["Message"] }?.asString
                json.isJsonPrimitive -> json.asString
                else -> null
            }
        } catch (e: Exception) {
            text
        }
        return message?.takeIf { it.isNotBlank() } ?: "HTTP ${response.code()} ${response.message()}".trim()
    }

    /** Readable text for no connection and time-outs; any other failure gives the fallback. */
    fun handleException(e: Exception, fallback: String): String = when (e) {
        is SocketTimeoutException -> "The server did not answer in time. Please try again."
        is UnknownHostException, is ConnectException ->
            "Unable to reach the server. Check the connection and the API settings."
        else -> fallback
    }
}
