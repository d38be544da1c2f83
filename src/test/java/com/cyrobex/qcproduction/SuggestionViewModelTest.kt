/*
 * Calls SuggestionViewModel's fetch and submit methods, and one ApiService method, directly, with
 * a service that RetrofitInstance builds against the mock server. Each view-model case registers a
 * reply, calls the method, then waits on the matching LiveData, since the call completes on a
 * background thread. A later reply for the same action replaces the earlier one in ApiTest's map,
 * so one view model is checked first for success and then for failure. Failures are read from
 * errorMessage.
 */
package com.cyrobex.qcproduction

import com.cyrobex.qcproduction.apiService.ApiService
import com.cyrobex.qcproduction.modal.SuggestionFormRequest
import com.cyrobex.qcproduction.retrofit.RetrofitInstance
import com.cyrobex.qcproduction.screen.suggestion_form.SuggestionViewModel
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The calls that no screen makes yet, each through the helper that it runs, where it has one. */
@RunWith(RobolectricTestRunner::class)
class SuggestionViewModelTest : ApiTest() {

    /**
     * Each call builds a new view model over a service that uses the base URL pointing at this
     * test's server.
     */
    private fun viewModel() = SuggestionViewModel(RetrofitInstance.create(ApiService::class.java))

    @Test fun productionListAndItsEmptyCase() {
        reply("QCProduction/GetQCPendingProductionList", """[{"invId":"101","invNo":"PRD/0001"}]""")
        val vm = viewModel()
        vm.fetchProductionList()
        waitUntil("list") { vm.productionList.value != null }
        assertEquals("PRD/0001", vm.productionList.value!!.single().invNo)

        // An empty list is a 200 reply, yet the view model turns it into a message and publishes
        // an empty list.
        reply("QCProduction/GetQCPendingProductionList", "[]")
        vm.fetchProductionList()
        waitUntil("message") { vm.errorMessage.value != null }
        assertEquals("No Production Records Found.", vm.errorMessage.value)
        assertEquals(0, vm.productionList.value!!.size)
    }

    @Test fun userRightsForTheSuggestionModule() {
        reply("SelectDate/GetUserRights", """[{"rightCode":"ADD"},{"rightCode":"VERIFY"}]""")
        val vm = viewModel()
        vm.fetchUserRights()
        waitUntil("rights") { vm.userRights.value != null }
        assertEquals(2, vm.userRights.value!!.size)
        // The module code comes from the view model itself; fetchUserRights takes no argument.
        assertEquals("SUGGESTIONFORM", server.requestUrlsFor("GetUserRights").single().queryParameter("pstrModuleCode"))
    }

    @Test fun concernsFollowTheEnvelopesOwnFlag() {
        // The envelope's success flag decides the outcome. When true, its data is published; when
        // false, its message goes to errorMessage, even on HTTP 200.
        reply("SuggestionForm/FetchSuggestionConcerns", """{"success":true,"message":"","data":[{"concernId":1},{"concernId":2}]}""")
        val vm = viewModel()
        vm.fetchSuggestionConcerns()
        waitUntil("concerns") { vm.suggestionConcerns.value != null }
        assertEquals(2, vm.suggestionConcerns.value!!.size)

        reply("SuggestionForm/FetchSuggestionConcerns", """{"success":false,"message":"Site closed","data":[]}""")
        vm.fetchSuggestionConcerns()
        waitUntil("message") { vm.errorMessage.value != null }
        assertEquals("Site closed", vm.errorMessage.value)
    }

    @Test fun submitSuggestionPostsAndGivesTheReplyText() {
        // The reply is plain text, not JSON, and comes back unchanged as the submit result.
        reply("SuggestionForm/InsertSuggestion", "Suggestion 1 saved.")
        val vm = viewModel()
        vm.submitSuggestionForm(SuggestionFormRequest(2, "Mark the walkways"))
        waitUntil("result") { vm.submitSuggestionResult.value != null }
        assertEquals("Suggestion 1 saved.", vm.submitSuggestionResult.value)
        val body = JsonParser.parseString(server.bodiesFor("InsertSuggestion").single()).asJsonObject
        assertEquals("Mark the walkways", body["suggestion"].asString)

        // On a 400, the Message field of the JSON error body becomes errorMessage.
        reply("SuggestionForm/InsertSuggestion", """{"Message":"The suggestion text is required."}""", 400)
        vm.submitSuggestionForm(SuggestionFormRequest(2, ""))
        waitUntil("message") { vm.errorMessage.value != null }
        assertEquals("The suggestion text is required.", vm.errorMessage.value)
    }

    @Test fun endPieceSubmitKeepsTheBaseUrlsPath() {
        // execute runs the call synchronously on this thread, so no waiting is needed. No reply is
        // registered, so the server answers 404, and only the request path is checked.
        RetrofitInstance.create(ApiService::class.java).BoxEndPieceDetailSubmit(1, 7, "PO-1", 0, 1, "12/17/2026").execute()
        // The path keeps the base URL's /Erpwebapi/ prefix, so this endpoint is resolved relative
        // to it.
        assertEquals("/Erpwebapi/api/RMDelivery/BoxEndPieceDetailSubmit",
            server.requestUrlsFor("BoxEndPieceDetailSubmit").single().encodedPath)
    }
}
