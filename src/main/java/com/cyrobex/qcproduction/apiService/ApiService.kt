/*
 * Declares the HTTP endpoints the app calls for login and site selection, QC production entries,
 * raw-material weighment and delivery, general issues, material inward, suggestions and
 * app-version checks, as a Retrofit interface. Retrofit builds the implementation at run time from
 * the annotations, so each method only describes a request: its verb, its path, its query
 * parameters and an optional body. Most methods return a raw ResponseBody that the caller must
 * parse itself. A few name a model type, which the converter configured on the Retrofit instance
 * decodes.
 */
package com.cyrobex.qcproduction.apiService

import com.cyrobex.qcproduction.modal.AppVersionResponse
import com.cyrobex.qcproduction.modal.CoilData
import com.cyrobex.qcproduction.modal.CompanyConnectionResponse
import com.cyrobex.qcproduction.modal.InvoiceNumberResponse
import com.cyrobex.qcproduction.modal.MasterWeightmentRegister
import com.cyrobex.qcproduction.modal.POCustomItemList
import com.cyrobex.qcproduction.modal.ProductionDetailsResponse
import com.cyrobex.qcproduction.modal.ProductionItem
import com.cyrobex.qcproduction.modal.QcEntryResponse
import com.cyrobex.qcproduction.modal.QcProductionHistoryResponse
import com.cyrobex.qcproduction.modal.RMWeighmentRegister
import com.cyrobex.qcproduction.modal.SendDeliveryBoxes
import com.cyrobex.qcproduction.modal.Store
import com.cyrobex.qcproduction.modal.SuggestionFormRequest
import com.cyrobex.qcproduction.modal.UpdateSuggestion

import java.math.BigDecimal

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Each method returns a Call that sends nothing until execute or enqueue is called; a Call can run
 * only once, so a retry needs clone().
 */
interface ApiService {
    /**
     * Credentials go in the query string of a POST with no body, so they are part of the request
     * URL; the raw reply is left to the caller to read.
     */
    @POST("api/LogIn/Login")
    fun loginUser(
        @Query("pstrUserCode") userCode: String,
        @Query("pstrPassword") password: String,
        @Query("pstrDeviceId") deviceId: String
    ): Call<ResponseBody>

    /**
     * logoutUser and logout hit the same endpoint; this one has the reply decoded into
     * CompanyConnectionResponse, while logout returns it undecoded.
     */
    @POST("api/LogIn/LogOut")
    fun logoutUser(): Call<CompanyConnectionResponse>

    @POST("api/LogIn/LogOut")
    fun logout(): Call<ResponseBody>

    @POST("api/SelectDate/SelectDateOk")
    fun submitCompanyData(
        @Query("pstrCoCode") pstrCoCode: String,
        @Query("pstrSiteCode") pstrSiteCode: String,
        @Query("pintPKId") pintPKId: Int
    ): Call<ResponseBody>

    @GET("api/SelectDate/GetUserRights")
    fun fetchUserRights(@Query("pstrModuleCode") moduleCode: String): Call<List<CompanyConnectionResponse>>

    @GET("api/SelectDate/SelectControl")
    fun getAccountingDetails(@Query("pstrSiteCode") siteCode: String): Call<ResponseBody>

    @GET("api/Indent/GetStores")
    fun getStoreList(): Call<List<Store>>

    /**
     * The V1 path filters pending production by store id, whereas getProductionList below returns
     * the same item type with no store argument.
     */
    @GET("api/QCProduction/GetQCPendingProductionListV1")
    fun getQcPendingProductionListByStore(@Query("pIntStoreId") storeId: Int): Call<List<ProductionItem>>

    @GET("api/QCProduction/GetDataFromProdNo")
    fun getProductionDataByProdNo(@Query("pStrProdNo") productionNo: String): Call<ProductionDetailsResponse>

    @GET("api/QCProduction/GetQCPendingProductionList")
    fun getProductionList(): Call<List<ProductionItem>>

    /**
     * The body type is the one getProductionDataByProdNo and getQcProductionEntryDetails return,
     * so a fetched record can be edited and posted back as is.
     */
    @POST("api/QCProduction/GenerateQCProdnEntry")
    fun generateQcProductionEntry(@Body request: ProductionDetailsResponse): Call<QcEntryResponse>

    /**
     * Dates throughout this interface are plain Strings sent as given after URL encoding, so the
     * caller must format them the way the server expects.
     */
    @GET("api/QCProduction/GetInvNoFromDate")
    fun getInvoiceNumbersByDate(@Query("pdtInvDate") invoiceDate: String): Call<InvoiceNumberResponse>

    @GET("api/QCProduction/GetQCProdList")
    fun getQcProductionList(
        @Query("pDtmFromDate") fromDate: String,
        @Query("pDtmToDate") toDate: String,
        @Query("pStrProdNo") prodNo: String
    ): Call<List<QcProductionHistoryResponse>>

    @GET("api/QCProduction/ViewQCProdEntry")
    fun getQcProductionEntryDetails(
        @Query("pStrProdNo") productionNumber: String
    ): Call<ProductionDetailsResponse>

    /**
     * Query names are sent exactly as written, so case differences between endpoints, such as
     * pstrProdNo here and pStrProdNo above, must be kept.
     */
    @POST("api/QCProduction/DeleteQC")
    fun deleteQcProductionEntry(
        @Query("pstrProdNo") pstrProdNo: String,
        @Query("pstrRemark") remark: String
    ): Call<ResponseBody>

    /**
     * A path starting with a slash resolves against the host root of the base URL and drops any
     * path the base URL carries; paths without one, like those above, are appended to the base
     * URL's path.
     */
    @GET("/Erpwebapi/api/RMWeighment/GetMasterBoxes")
    fun getMasterBoxes(): Call<ResponseBody>

    @GET("/Erpwebapi/api/RMWeighment/GetRMPartRejectionReasons")
    fun getPartRejectionReasons(): Call<ResponseBody>

    @GET("/Erpwebapi/api/RMWeighment/GetRMCoilRejectionReasons")
    fun getCoilRejectionReasons(): Call<ResponseBody>

    @POST("api/RMWeighment/InsertRMWeighmentMasterEntry")
    fun insertMasterWeighmentEntry(@Body masterWeighmentRegister: MasterWeightmentRegister): Call<ResponseBody>

    @POST("api/RMWeighment/InsertRMWeighmentRegisterEntry")
    fun insertCoilWeighmentEntry(@Body coilWeighmentRegister: CoilData): Call<ResponseBody>

    @GET("/Erpwebapi/api/RMDelivery/GetPendingBoxes")
    fun getPendingBoxes(): Call<ResponseBody>


    @POST("api/RMDelivery/InsertWeighmentRegister")
    fun insertWeighmentRegister(@Body rmWeighmentRegister: RMWeighmentRegister): Call<ResponseBody>

    /**
     * Mixes a site id in the query string with the delivery data in the body, which the configured
     * converter serializes.
     */
    @POST("/ERPWEBAPI/api/RMDelivery/DeliverBoxesV1")
    fun deliverBoxes(@Query("pIntSiteId") siteId: Int, @Body sendDeliveryBoxes: SendDeliveryBoxes): Call<ResponseBody>

    @GET("/ERPWEBAPI/api/GeneralIssues/GetIssueStores")
    fun getIssueStores(): Call<ResponseBody>

    @GET("/ERPWEBAPI/api/GeneralIssues/GetRcptStores")
    fun getReceiptStores(): Call<ResponseBody>

    @GET("/ERPWEBAPI/api/GeneralIssues/GetItems")
    fun getItems(
        @Query("pIntIssueStoreId") issueStoreId: Int?,
        @Query("pIntRcptStoreId") receiptStoreId: Int?
    ): Call<ResponseBody>

    /**
     * The Double is sent in its string form, so an issue quantity of 2.5 goes out as
     * pDecIssueQty=2.5 and 2 as pDecIssueQty=2.0.
     */
    @GET("/ERPWEBAPI/api/GeneralIssues/GetBoxes")
    fun getIssueBoxes(
        @Query("pIntItemId") itemId: Int,
        @Query("pDecIssueQty") issueQty: Double,
    ): Call<ResponseBody>

    @GET("api/MaterialInward/MaterialInwardView")
    fun fetchMaterialInwardView(
        @Query("pdtFromDate") fromDate: String,
        @Query("pdtToDate") toDate: String
    ): Call<ResponseBody>

    @GET("api/SelectDate/SelectSiteV1")
    fun getSiteDetails(): Call<ResponseBody>

    @GET("api/RawMaterialWeighTracker/GetMaterialInwardEntries")
    fun fetchGateEntries(@Query("pdtDate") fromDate: String): Call<ResponseBody>

    @GET("api/RawMaterialWeighTracker/GetBillPhotoByGateEntryNumber")
    fun getBillPhoto(@Query("gateEntryNumber") gateEntryNumber: Int?): Call<ResponseBody>

    @POST("api/RawMaterialWeighTracker/InsertRawMaterialEntry")
    fun insertRawMaterialEntry(@Body rawMaterialEntryList:POCustomItemList):Call<ResponseBody>

    @GET("api/RawMaterialWeighTracker/GetItemPhotoById")
    fun getItemPhoto(@Query("PKId") pkId:Int?): Call<ResponseBody>

    @GET("api/RawMaterialWeighTracker/GetPurchaseOrders")
    fun fetchPurchaseOrders(@Query("pIntsupplierId") pIntsupplierId:Int?,
                            @Query("pIntAsnNo") pIntAsnNo :Int?): Call<ResponseBody>

    @GET("api/RawMaterialWeighTracker/GetPurchaseOrderItems")
    fun fetchPurchaseOrderItems(@Query("pStrPONumber") poNumber:String?): Call<ResponseBody>

    @GET("api/RawMaterialWeighTracker/GetRawMaterialEntries")
    fun getRawMaterialEntriesList(
        @Query("fromDate") fromDate:String?,
        @Query("toDate") toDate: String?,
        @Query("pIntGateEntryNo") pIntGateEntryNo: Int?
    ): Call<ResponseBody>

    /**
     * BigDecimal values are sent via toString, which keeps scale, so 12.50 is sent as 12.50 rather
     * than 12.5; a value with a negative scale comes out in exponent form such as 1E+3.
     */
    @POST("api/RawMaterialWeighTracker/UpdateRawMaterialEntry")
    fun updateRawMaterialEntry(
        @Query("pIntGateEntryNo") pIntGateEntryNo:Int?,
        @Query("pIntEntryId") pIntEntryId: Int?,
        @Query("pDecItemQty") pDecItemQty: BigDecimal?,
        @Query("pDecItemWeight") pDecItemWeight: BigDecimal?
    ):Call<ResponseBody>

    @POST("api/RawMaterialWeighTracker/DeleteRawMaterialEntry")
    fun deleteRawMaterialEntry(
        @Query("pIntGateEntryNo") pIntGateEntryNo: Int?,
        @Query("pIntEntryId") pIntEntryId: Int?
    ): Call<ResponseBody>

    /**
     * Shares every query name with BoxEndPieceDetailSubmit except the first, which is the gate
     * entry number here and the site id there.
     */
    @POST("api/RawMaterialWeighTracker/UpdateASNRawMaterialEntry")
    fun updateASNEntry(
        @Query("pIntGateEntryNo") pIntGateEntryNo:Int?,
        @Query("pIntASNNo") pIntASNNo : Int?,
        @Query("pStrPONo") pStrPONo : String?,
        @Query("pIntPOAmendNo") pIntPOAmendNo : Int?,
        @Query("pIntPOSchdNo") pIntPOSchdNo : Int?,
        @Query("pDtPODate") pDtPODate : String?
    ):Call<ResponseBody>

    @POST("api/RMDelivery/BoxEndPieceDetailSubmit")
    fun BoxEndPieceDetailSubmit(
        @Query("pIntSiteId") pIntSiteId:Int?,
        @Query("pIntASNNo") pIntASNNo : Int?,
        @Query("pStrPONo") pStrPONo : String?,
        @Query("pIntPOAmendNo") pIntPOAmendNo : Int?,
        @Query("pIntPOSchdNo") pIntPOSchdNo : Int?,
        @Query("pDtPODate") pDtPODate : String?
    ):Call<ResponseBody>

    @GET("api/ApplicationUsage/CheckAppRights")
    fun CheckAppRights(
        @Query("pIntAppId") pIntAppId:Int?,
        @Query("pStrAppVersion") pStrAppVersion : String?,
        @Query("pStrdeviceId") pStrdeviceId : String?,
    ):Call<ResponseBody>

    @GET("api/SuggestionForm/FetchSuggestionConcerns")
    fun fetchSuggestionConcerns(@Query("siteCode") siteCode: String?): Call<ResponseBody>

    @POST("api/SuggestionForm/InsertSuggestion")
    fun insertSuggestion(@Body suggestion: SuggestionFormRequest): Call<ResponseBody>

    @POST("api/SuggestionForm/VerifySuggestion")
    fun verifySuggestion(@Body suggestion:UpdateSuggestion):Call<ResponseBody>

    @GET("api/SuggestionForm/FetchSuggestionImages")
    fun getSuggestionImages(@Query("suggestionId") suggestionId :Int):Call<ResponseBody>

    @GET("api/SuggestionForm/GetSuggestionEntries")
    fun getSuggestionEntries(
        @Query("fromDate") fromDate: String?,
        @Query("toDate") toDate : String?):Call<ResponseBody>

    @GET("/ERPWEBAPI/api/GeneralIssues/GetItemStock")
    fun getItemStock(
        @Query("pStrStoreCode") storeCode: String?,
        @Query("pStrItemCode") itemCode: String?
    ): Call<ResponseBody>

    /**
     * Unlike most methods here, the reply is decoded into AppVersionResponse, so a body the
     * converter cannot map surfaces as a failure in the callback rather than as raw text.
     */
    @POST("api/ApplicationUsage/AppVersionCheck")
    fun appVersionCheck(
        @Query("pStrAppCode") appCode: String?
    ):Call<AppVersionResponse>
}
