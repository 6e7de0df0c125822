package com.brarenor.verbwheels.billing

import android.app.Activity
import android.app.Application
import android.util.Log
import androidx.lifecycle.LifecycleObserver
import com.android.billingclient.api.*
import com.android.billingclient.api.BillingClient.SkuType
import com.brarenor.verbwheels.db.AugmentedSkuDetails
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*

// Keeps the store's product details and reports new purchases
class BillingDataSource(
    application: Application,
    private val defaultScope: CoroutineScope,
) : LifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener {

    private val logTag = BillingDataSource::class.simpleName
    private val productIds = mutableListOf<String>()
    private val subscriptionIds = mutableListOf<String>()
    private val skuDetailsMap = mutableMapOf<String, AugmentedSkuDetails>()
    private val newPurchaseFlow = MutableSharedFlow<List<String>>(extraBufferCapacity = 8)

    private val billingClient = BillingClient.newBuilder(application).setListener(this).enablePendingPurchases().build()

    init {
        billingClient.startConnection(this)
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        Log.i(logTag, "onBillingSetupFinished: ${billingResult.responseCode}")
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            newPurchaseFlow.tryEmit(purchases.flatMap { it.skus })
        } else {
            Log.i(logTag, "onPurchasesUpdated: ${billingResult.responseCode} ${billingResult.debugMessage}")
        }
    }

    fun y(): MutableList<String>? = productIds

    fun z(): MutableList<String>? = subscriptionIds

    // Reconnects when the client is not ready
    fun F() {
        if (!billingClient.isReady) billingClient.startConnection(this)
    }

    // Asks the store for the details of every ID
    suspend fun L() = coroutineScope {
        mapOf(SkuType.INAPP to productIds, SkuType.SUBS to subscriptionIds).map { (type, ids) ->
            async {
                billingClient.querySkuDetails(SkuDetailsParams(ids.toList(), type)).forEach {
                    skuDetailsMap[it.sku] = AugmentedSkuDetails(it)
                }
            }
        }.awaitAll()
    }

    fun B(productId: String, subscription: Boolean): AugmentedSkuDetails? =
        skuDetailsMap[productId]?.takeIf { it.skuDetails.type == typeOf(subscription) }

    fun C(productId: String) = B(productId, false)

    private fun typeOf(subscription: Boolean) = if (subscription) SkuType.SUBS else SkuType.INAPP

    // The user's purchases of this type, by product ID
    suspend fun D(skuType: String): Map<String, Purchase> =
        billingClient.queryPurchasesAsync(skuType).associateBy { it.skus[0] }

    // Starts the purchase flow, replacing the old product when one is given
    fun H(activity: Activity, productId: String, vararg oldProductIds: String) {
        val details = skuDetailsMap[productId]
        if (details == null) {
            Log.i(logTag, "No details for $productId")
            return
        }
        val params = BillingFlowParams(details.skuDetails, oldProductIds.firstOrNull())
        val result = billingClient.launchBillingFlow(activity, params)
        Log.i(logTag, "launchBillingFlow: ${result.responseCode} ${result.debugMessage}")
    }

    suspend fun K(productId: String, subscription: Boolean) =
        D(typeOf(subscription)).containsKey(productId).also { Log.i(logTag, "$productId purchased: $it") }

    // Consumes the user's in-app purchase of this product
    suspend fun w(productId: String) {
        val purchase = D(SkuType.INAPP)[productId]
        if (purchase == null) {
            Log.i(logTag, "No purchase of $productId to consume")
            return
        }
        val result = billingClient.consumePurchase(ConsumeParams(purchase.purchaseToken))
        Log.i(logTag, "consumePurchase $productId: ${result.responseCode}")
    }

    fun A(): Flow<List<String>> = newPurchaseFlow

    // Acknowledges what the store holds unacknowledged
    fun M() {
        defaultScope.launch {
            for (type in listOf(SkuType.INAPP, SkuType.SUBS)) {
                for (purchase in billingClient.queryPurchasesAsync(type).filter { !it.isAcknowledged }) {
                    val result = billingClient.acknowledgePurchase(AcknowledgePurchaseParams(purchase.purchaseToken))
                    Log.i(logTag, "acknowledgePurchase ${purchase.skus}: ${result.responseCode}")
                }
            }
        }
    }
}
