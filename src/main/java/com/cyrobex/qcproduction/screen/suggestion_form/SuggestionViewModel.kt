/*
 * Loads stores, production lists, user rights and suggestion concerns, and submits or deletes QC
 * production entries, publishing each outcome through LiveData for the screen to observe. Most
 * methods launch a coroutine in viewModelScope, run the blocking request inside
 * withContext(Dispatchers.IO), log the HTTP code and body under the "API" Timber tag, and then
 * post either the data to that call's own LiveData or a message to errorMessageInternal from
 * BaseViewModel. Several calls are delegated to request or fetcher objects that are built with
 * this view model. The two production-list fetches share one LiveData, so whichever finishes last
 * sets its value.
 */
package com.cyrobex.qcproduction.screen.suggestion_form

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.cyrobex.qcproduction.apiService.ApiService
import com.cyrobex.qcproduction.modal.CompanyConnectionResponse
import com.cyrobex.qcproduction.modal.Concern
import com.cyrobex.qcproduction.modal.InvoiceNumberResponse
import com.cyrobex.qcproduction.modal.ProductionDetailsResponse
import com.cyrobex.qcproduction.modal.ProductionItem
import com.cyrobex.qcproduction.modal.QcEntryResponse
import com.cyrobex.qcproduction.modal.Store
import com.cyrobex.qcproduction.modal.SuggestionConcernsResponse
import com.cyrobex.qcproduction.modal.SuggestionFormRequest
import com.cyrobex.qcproduction.screen.base_activity.BaseViewModel
import com.cyrobex.qcproduction.utlis.ApiErrorUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import retrofit2.Response
import timber.log.Timber
import java.io.IOException

/**
 * The ApiService is handed straight to BaseViewModel; this class reaches the network only through
 * the request objects and base-class helpers it calls.
 */
class SuggestionViewModel(apiService: ApiService) : BaseViewModel(apiService) {

    /**
     * Used only to format logged request and response objects; the parsing in
     * fetchSuggestionConcerns uses a plain Gson instead.
     */
    internal val gsonPretty = GsonBuilder().setPrettyPrinting().create()

    private val _stores = MutableLiveData<List<Store>>()
    /**
     * These backing fields are internal rather than private, so other code in the same module can
     * post to them; the private ones are set only inside this class.
     */
    internal val _invoiceByDate = MutableLiveData<InvoiceNumberResponse>()
    private val _productionList = MutableLiveData<List<ProductionItem>>()
    internal val _productionDetails = MutableLiveData<ProductionDetailsResponse>()
    /**
     * Holds the whole Retrofit Response rather than only its body, so an observer can check
     * isSuccessful and code() itself.
     */
    private val _qcProductionSubmitResult = MutableLiveData<Response<QcEntryResponse>>()
    internal val _deleteQcProductionResult = MutableLiveData<Response<ResponseBody>>()
    private val _userRights = MutableLiveData<List<CompanyConnectionResponse>>()
    private val _suggestionConcerns = MutableLiveData<List<Concern>>()
    internal val _submitSuggestionResult = MutableLiveData<String>()


    private val _error = MutableLiveData<String>()

    /**
     * Each public property is a read-only view of the matching mutable field, so observers cannot
     * post values themselves.
     */
    val stores: LiveData<List<Store>> = _stores
    val invoiceByDate: LiveData<InvoiceNumberResponse> = _invoiceByDate
    val productionList: LiveData<List<ProductionItem>> = _productionList
    val productionDetails: LiveData<ProductionDetailsResponse> = _productionDetails
    val qcProductionSubmitResult: LiveData<Response<QcEntryResponse>> = _qcProductionSubmitResult
    val deleteQcProductionResult: LiveData<Response<ResponseBody>> = _deleteQcProductionResult
    val userRights: LiveData<List<CompanyConnectionResponse>> = _userRights
    val suggestionConcerns: LiveData<List<Concern>> = _suggestionConcerns
    val submitSuggestionResult: LiveData<String> = _submitSuggestionResult

    val error: LiveData<String> = _error

    fun fetchUserRights() {
        viewModelScope.launch {
            try {
                // The blocking execute() runs on the IO dispatcher, and the coroutine resumes on
                // its launching dispatcher with the Response before any value is posted.
                val response = withContext(Dispatchers.IO) {
                    UserRightsRequest(this@SuggestionViewModel).execute()
                }

                Timber.tag("API").d("Response Code → ${response.code()}")

                when {
                    // A successful status with a null body is treated as an error and reported
                    // through extractErrorMessage.
                    response.isSuccessful && response.body() != null -> {
                        _userRights.postValue(response.body())
                    }

                    else -> {
                        val msg = ApiErrorUtils.extractErrorMessage(response)
                        errorMessageInternal.postValue(msg)
                    }
                }

            } catch (e: IOException) {
                // IOException is caught before the general Exception branch, so network failures
                // get the "Network error" fallback and every other failure gets "Unexpected
                // error".
                errorMessageInternal.postValue(ApiErrorUtils.handleException(e, "Network error"))

            } catch (e: Exception) {
                errorMessageInternal.postValue(ApiErrorUtils.handleException(e, "Unexpected error"))
            }
        }
    }

    fun fetchSuggestionConcerns() {
        viewModelScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    SuggestionConcernsRequest(this@SuggestionViewModel).execute()
                }

                if (response.isSuccessful && response.body() != null) {

                    val responseBody = response.body()!!
                    // The raw body text is read once and reused for both the log line and the Gson
                    // parse.
                    val rawJson = responseBody.string()

                    Timber.tag("API").d("Response Body → $rawJson")

                    val parsed = Gson().fromJson(rawJson, SuggestionConcernsResponse::class.java)

                    // HTTP success is not enough here: the parsed success flag decides between
                    // posting the concern list and posting the server's message.
                    if (parsed.success) {
                        _suggestionConcerns.postValue(parsed.data)
                    } else {
                        errorMessageInternal.postValue(parsed.message)
                    }

                } else {

                    val msg = ApiErrorUtils.extractErrorMessage(response)
                    errorMessageInternal.postValue(msg)
                }

            } catch (e: Exception) {

                // This single catch also covers failures in reading the body and JSON parse
                // errors, all under the "Unexpected error" fallback.
                errorMessageInternal.postValue(ApiErrorUtils.handleException(e, "Unexpected error"))
            }
        }
    }

    fun submitSuggestionForm(request: SuggestionFormRequest) {
        // Runs entirely on the IO dispatcher with no try/catch here, so the handling of the result
        // and of any failure depends on submitSuggestion.
        viewModelScope.launch(Dispatchers.IO) {
            submitSuggestion(request)
        }
    }

    fun fetchProductionList() {
        viewModelScope.launch {
            try {
                Timber.tag("API").d("Request -> GET Production List")

                val response = withContext(Dispatchers.IO) {
                    fetchProductionListResponse()
                }

                Timber.tag("API").d("HTTP Code -> ${response.code()}")

                if (response.isSuccessful) {
                    val list = response.body()

                    if (list != null) {
                        // An empty list and a null body are handled the same way: the LiveData is
                        // set to an empty list, which clears any earlier rows, and a "No
                        // Production Records Found." message is posted. For example, a 200
                        // response with [] leaves productionList empty and raises that message.
                        if (list.isNotEmpty()) {
                            Timber.tag("API").d("Response JSON ->\n${gsonPretty.toJson(list)}")
                            _productionList.postValue(list)
                        } else {
                            Timber.tag("API").e("Production list is empty.")
                            _productionList.postValue(emptyList())
                            errorMessageInternal.postValue("No Production Records Found.")
                        }
                    } else {
                        Timber.tag("API").e("Response body is null.")
                        _productionList.postValue(emptyList())
                        errorMessageInternal.postValue("No Production Records Found.")
                    }

                } else {
                    val errorMsg = ApiErrorUtils.extractErrorMessage(response)
                    Timber.tag("API").e("HTTP ${response.code()} : $errorMsg")

                    // Every failure path also posts an empty list, so observers never keep a list
                    // from an earlier successful call after a failure.
                    _productionList.postValue(emptyList())
                    errorMessageInternal.postValue(errorMsg)
                }

            } catch (e: Exception) {
                Timber.tag("API").e(e, "fetchProductionList() failed")

                _productionList.postValue(emptyList())
                errorMessageInternal.postValue(
                    ApiErrorUtils.handleException(e, "Failed to fetch production list.")
                )
            }
        }
    }

    /**
     * Uses the same flow, log text and messages as fetchProductionList, differing only in the
     * request, which is filtered by storeId. Both post to _productionList, so the last call to
     * complete decides what is shown.
     */
    fun fetchQcPendingProductionListByStore(storeId: Int) {
        viewModelScope.launch {
            try {
                Timber.tag("API").d("Request -> GET Production List")

                val response = withContext(Dispatchers.IO) {
                    fetchQcPendingProductionListByStoreResponse(storeId)
                }

                Timber.tag("API").d("HTTP Code -> ${response.code()}")

                if (response.isSuccessful) {
                    val list = response.body()

                    if (list != null) {
                        if (list.isNotEmpty()) {
                            Timber.tag("API").d("Response JSON ->\n${gsonPretty.toJson(list)}")
                            _productionList.postValue(list)
                        } else {
                            Timber.tag("API").e("Production list is empty.")
                            _productionList.postValue(emptyList())
                            errorMessageInternal.postValue("No Production Records Found.")
                        }
                    } else {
                        Timber.tag("API").e("Response body is null.")
                        _productionList.postValue(emptyList())
                        errorMessageInternal.postValue("No Production Records Found.")
                    }

                } else {
                    val errorMsg = ApiErrorUtils.extractErrorMessage(response)
                    Timber.tag("API").e("HTTP ${response.code()} : $errorMsg")

                    _productionList.postValue(emptyList())
                    errorMessageInternal.postValue(errorMsg)
                }

            } catch (e: Exception) {
                Timber.tag("API").e(e, "fetchProductionList() failed")

                _productionList.postValue(emptyList())
                errorMessageInternal.postValue(
                    ApiErrorUtils.handleException(e, "Failed to fetch production list.")
                )
            }
        }
    }

    /**
     * Delegates to requestProductionDetails, whose results are expected in _productionDetails or
     * errorMessageInternal; this method adds no error handling of its own.
     */
    fun fetchProductionDetails(prodNo: String) {
        viewModelScope.launch {
            requestProductionDetails(prodNo)
        }
    }

    fun generateQcProductionEntry(request: ProductionDetailsResponse) {
        viewModelScope.launch {
            try {
                Timber.tag("API").d("Request -> POST GenerateQCProdnEntry")
                Timber.tag("API").d(gsonPretty.toJson(request))

                // The request object carries both this view model and the full
                // ProductionDetailsResponse as the body to send.
                val response = withContext(Dispatchers.IO) {
                    GenerateQcEntryRequest(this@SuggestionViewModel, request).execute()
                }

                Timber.tag("API").d("HTTP Code -> ${response.code()}")

                if (response.isSuccessful) {
                    response.body()?.let {
                        Timber.tag("API").d(gsonPretty.toJson(it))
                    }
                } else {
                    val errorMsg = ApiErrorUtils.extractErrorMessage(response)
                    Timber.tag("API").e("HTTP ${response.code()} : $errorMsg")
                    errorMessageInternal.postValue(errorMsg)
                }

                // The Response is posted whether the HTTP call succeeded or failed, so on a failed
                // status observers receive both this value and the error message. Only a thrown
                // exception skips this post.
                _qcProductionSubmitResult.postValue(response)

            } catch (e: Exception) {
                Timber.tag("API").e(e)
                errorMessageInternal.postValue(
                    ApiErrorUtils.handleException(e, "Failed to submit QC Production.")
                )
            }
        }
    }

    fun fetchQcProductionEntryDetails(prodNo: String) {
        viewModelScope.launch {
            // Builds the fetcher with the product number and this view model, then invokes it as a
            // function inside the coroutine.
            FetchQcProductionEntryDetails(prodNo, this@SuggestionViewModel)()
        }
    }

    /**
     * Passes the QC number and remark to requestDeleteQcProductionEntry; any result is expected in
     * _deleteQcProductionResult.
     */
    fun deleteQcProductionEntry(qcNo: String, remark: String) {
        viewModelScope.launch {
            requestDeleteQcProductionEntry(qcNo, remark)
        }
    }

    fun getInvoiceNumbersByDate(invoiceDate: String) {
        viewModelScope.launch {
            // Invoked in the same way as the QC entry fetcher; _invoiceByDate is internal and can
            // be set from outside this class within the module.
            InvoiceNumbersByDateFetcher(invoiceDate, this@SuggestionViewModel)()
        }
    }

    fun fetchStores() {
        viewModelScope.launch {
            try {
                Timber.tag("API").d("Request -> GET Stores")

                val response = withContext(Dispatchers.IO) {
                    StoreListRequest(this@SuggestionViewModel).execute()
                }

                Timber.tag("API").d("HTTP Code -> ${response.code()}")

                if (response.isSuccessful) {
                    val storeList = response.body()

                    if (storeList != null) {
                        // Same empty, null and error handling as the production lists: the store
                        // list is cleared and "No Stores Found." is posted when the server returns
                        // nothing.
                        if (storeList.isNotEmpty()) {
                            Timber.tag("API").d("Response JSON ->\n${gsonPretty.toJson(storeList)}")
                            _stores.postValue(storeList)
                        } else {
                            Timber.tag("API").e("Store list is empty.")
                            _stores.postValue(emptyList())
                            errorMessageInternal.postValue("No Stores Found.")
                        }
                    } else {
                        Timber.tag("API").e("Response body is null.")
                        _stores.postValue(emptyList())
                        errorMessageInternal.postValue("No Stores Found.")
                    }

                } else {
                    val errorMsg = ApiErrorUtils.extractErrorMessage(response)
                    Timber.tag("API").e("HTTP ${response.code()} : $errorMsg")

                    _stores.postValue(emptyList())
                    errorMessageInternal.postValue(errorMsg)
                }

            } catch (e: Exception) {
                Timber.tag("API").e(e, "fetchStores() failed")

                // The exception is logged with its stack trace before the store list is cleared
                // and a readable message built by handleException is posted.
                _stores.postValue(emptyList())
                errorMessageInternal.postValue(ApiErrorUtils.handleException(e, "Failed to fetch stores."))
            }
        }
    }
}
