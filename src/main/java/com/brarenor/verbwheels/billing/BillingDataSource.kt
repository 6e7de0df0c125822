/*
 * Wraps one billing client connection for the game. Callers fill the in-app and subscription ID
 * lists through the live lists it returns, and querySkuDetails then fetches the store's details
 * for those IDs into a shared map that the lookup and purchase-flow methods read. The connection
 * starts at construction, and reconnect restarts it when the client is not ready. Purchases the
 * client reports go out as lists of product IDs through newPurchases.
 */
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
    // Keyed by product ID for both types, so skuDetails has to check the type; an entry stays
    // until the same ID is fetched again.
    private val skuDetailsMap = mutableMapOf<String, AugmentedSkuDetails>()
    // With no replay, an update that arrives while nothing is subscribed is dropped; the 8-slot
    // buffer lets tryEmit succeed while subscribers lag, and once the buffer is full the list is
    // dropped.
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
            // One emission per update: the product IDs of all purchases, flattened into a single
            // list.
            newPurchaseFlow.tryEmit(purchases.flatMap { it.skus })
        } else {
            Log.i(logTag, "onPurchasesUpdated: ${billingResult.responseCode} ${billingResult.debugMessage}")
        }
    }

    // Returns the live list, never null, so callers add IDs in place for the next querySkuDetails.
    fun productIds(): MutableList<String>? = productIds

    fun subscriptionIds(): MutableList<String>? = subscriptionIds

    fun reconnect() {
        if (!billingClient.isReady) billingClient.startConnection(this)
    }

    // Waits for the store's details of every ID
    suspend fun querySkuDetails() = coroutineScope {
        mapOf(SkuType.INAPP to productIds, SkuType.SUBS to subscriptionIds).map { (type, ids) ->
            async {
                // toList copies the IDs at query time, and IDs with no returned details get no
                // entry.
                billingClient.querySkuDetails(SkuDetailsParams(ids.toList(), type)).forEach {
                    skuDetailsMap[it.sku] = AugmentedSkuDetails(it)
                }
            }
        }.awaitAll()
    }

    // Null when no details were fetched or the type differs, e.g. skuDetails(id, false) for an ID
    // fetched as a subscription.
    fun skuDetails(productId: String, subscription: Boolean): AugmentedSkuDetails? =
        skuDetailsMap[productId]?.takeIf { it.skuDetails.type == typeOf(subscription) }

    fun inAppSkuDetails(productId: String) = skuDetails(productId, false)

    private fun typeOf(subscription: Boolean) = if (subscription) SkuType.SUBS else SkuType.INAPP

    // By product ID
    suspend fun purchases(skuType: String): Map<String, Purchase> =
        billingClient.queryPurchasesAsync(skuType).associateBy { it.skus[0] }

    // Replaces the old product when one is given
    fun launchBillingFlow(activity: Activity, productId: String, vararg oldProductIds: String) {
        val details = skuDetailsMap[productId]
        if (details == null) {
            Log.i(logTag, "No details for $productId")
            return
        }
        // Only the first old ID is passed on, and the details are used whatever their type.
        val params = BillingFlowParams(details.skuDetails, oldProductIds.firstOrNull())
        val result = billingClient.launchBillingFlow(activity, params)
        Log.i(logTag, "launchBillingFlow: ${result.responseCode} ${result.debugMessage}")
    }

    // Purchases are keyed by their first product ID, so a purchase of several products counts only
    // for the first.
    suspend fun isPurchased(productId: String, subscription: Boolean) =
        purchases(typeOf(subscription)).containsKey(productId).also { Log.i(logTag, "$productId purchased: $it") }

    // In-app only
    suspend fun consumePurchase(productId: String) {
        val purchase = purchases(SkuType.INAPP)[productId]
        if (purchase == null) {
            Log.i(logTag, "No purchase of $productId to consume")
            return
        }
        val result = billingClient.consumePurchase(ConsumeParams(purchase.purchaseToken))
        Log.i(logTag, "consumePurchase $productId: ${result.responseCode}")
    }

    fun newPurchases(): Flow<List<String>> = newPurchaseFlow

    // Of both types
    fun acknowledgePurchases() {
        // Runs detached in the shared scope, so callers cannot wait for it; each type is queried
        // and each unacknowledged purchase is acknowledged in turn.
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
