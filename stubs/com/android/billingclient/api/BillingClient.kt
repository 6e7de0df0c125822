// Stand-in for Google Play Billing, which no registry here serves: only the members that this project
// calls. Its store offers play-store.properties and answers unpaid; the user owns only what is in `owned`.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import java.io.File
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
}

class BillingResult(val responseCode: Int, val debugMessage: String = "")

class SkuDetails(val originalJson: String) {
    private val json = JSONObject(originalJson)
    val sku = json.getString("productId")
    val type = json.getString("type")
}

class Purchase(originalJson: String) {
    private val json = JSONObject(originalJson)
    /**
     * Holds one product ID, whereas the real Purchase.getSkus can list several.
     */
    val skus = arrayListOf(json.getString("productId"))
    val purchaseToken = json.getString("purchaseToken")
    val isAcknowledged = json.optBoolean("acknowledged")
}

class SkuDetailsParams(val skusList: List<String>, val type: String)

class ConsumeParams(val purchaseToken: String)

class AcknowledgePurchaseParams(val purchaseToken: String)

class BillingFlowParams(val skuDetails: SkuDetails, val oldSku: String?)

class BillingClient {
    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_NOT_OWNED = 8
    }

    companion object {
        // product ID = the product's details as JSON
        private val offered = Properties().apply { File("stubs/play-store.properties").reader().use { load(it) } }

        // The user's purchases as JSON: productId, purchaseToken, acknowledged
        val owned = CopyOnWriteArrayList<JSONObject>()

        fun newBuilder(context: Context) = BillingClient()
    }

    private lateinit var listener: PurchasesUpdatedListener
    var isReady = false

    fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
    fun enablePendingPurchases() = this
    fun build() = this

    /**
     * The real client binds to the Play service and reports setup later; here it is ready at once
     * and calls back synchronously with OK.
     */
    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    suspend fun querySkuDetails(params: SkuDetailsParams) =
        params.skusList.mapNotNull { offered.getProperty(it) }.map { SkuDetails(it) }.filter { it.type == params.type }

    suspend fun queryPurchasesAsync(skuType: String) =
        owned.map { Purchase(it.toString()) }.filter { SkuDetails(offered.getProperty(it.skus[0])).type == skuType }

    suspend fun consumePurchase(params: ConsumeParams) = answer(find(params.purchaseToken)?.also { owned.remove(it) })

    suspend fun acknowledgePurchase(params: AcknowledgePurchaseParams) =
        answer(find(params.purchaseToken)?.put("acknowledged", true))

    private fun find(purchaseToken: String) = owned.find { it.getString("purchaseToken") == purchaseToken }

    private fun answer(purchase: JSONObject?) = BillingResult(
        if (purchase != null) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED)

    /**
     * The real call opens the purchase screen; this one shows nothing and always reports
     * USER_CANCELED.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val replacing = params.oldSku?.let { ", replacing $it" } ?: ""
        val result = BillingResult(BillingResponseCode.USER_CANCELED, "Purchase of ${params.skuDetails.sku}$replacing canceled")
        listener.onPurchasesUpdated(result, null)
        return result
    }
}
