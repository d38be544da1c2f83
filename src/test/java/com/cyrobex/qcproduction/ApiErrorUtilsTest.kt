/*
 * Checks ApiErrorUtils against error replies built with Response.error, whose status text is
 * "Response.error()"; that is why the expected fallbacks end with it.
 */
package com.cyrobex.qcproduction

import com.cyrobex.qcproduction.utlis.ApiErrorUtils
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import retrofit2.Response

class ApiErrorUtilsTest {

    /**
     * Wraps a raw body and a status code (400 by default) in an error Response and returns the
     * extracted message.
     */
    private fun errorFor(body: String, code: Int = 400) =
        ApiErrorUtils.extractErrorMessage(Response.error<Any>(code, body.toResponseBody()))

    @Test fun extractsTheServersMessageElseTheStatus() {
        assertEquals("Invalid user code or password.", errorFor("""{"Message":"Invalid user code or password."}"""))
        assertEquals("Note No is required.", errorFor("""{"message":"Note No is required."}"""))
        assertEquals("Busy", errorFor("\"Busy\""))
        assertEquals("Gateway said no", errorFor("Gateway said no"))
        // An empty body parses to JSON null, which is neither an object nor a primitive, so the
        // status is used: HTTP 500 plus the status text.
        assertEquals("HTTP 500 Response.error()", errorFor("", 500))
        // An object with neither message key yields null, so the status is used here as well.
        assertEquals("HTTP 404 Response.error()", errorFor("""{"other":1}""", 404))
    }

    /**
     * Extracting twice gives the same text because the first call only peeks at the body.
     */
    @Test fun theBodyIsStillThereForALaterReader() {
        val response = Response.error<Any>(409, """{"Message":"Already used."}""".toResponseBody())
        ApiErrorUtils.extractErrorMessage(response)
        assertEquals("Already used.", ApiErrorUtils.extractErrorMessage(response))
    }

    @Test fun exceptionsGiveReadableTextOrTheFallback() {
        assertEquals("The server did not answer in time. Please try again.",
            ApiErrorUtils.handleException(SocketTimeoutException(), "x"))
        assertEquals("Unable to reach the server. Check the connection and the API settings.",
            ApiErrorUtils.handleException(ConnectException(), "x"))
        // IOException is neither a timeout nor a connect failure, so the caller's fallback comes
        // back unchanged.
        assertEquals("Failed to fetch stores.", ApiErrorUtils.handleException(IOException("eof"), "Failed to fetch stores."))
    }
}
