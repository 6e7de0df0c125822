package com.brarenor.verbwheels

import android.app.Activity
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.brarenor.verbwheels.billing.BillingDataSource
import com.brarenor.verbwheels.db.AugmentedSkuDetails
import com.brarenor.verbwheels.db.GameStateModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collect

/**
 * The Billing Repository is used to start and manage all await functions for Google Billing.
 **/
class BillingRepository(
    val billingDataSource: BillingDataSource,
    gameStateModel: GameStateModel,
    private val defaultScope: CoroutineScope,
) {

    companion object {
        // Tag for logging
        val logTag = BillingRepository::class.simpleName

        // Public variables. Used to store the product IDs which have already been called.
        var productIds: MutableList<String> = mutableListOf()
            /**
             * Only this class can replace the list, but the list itself is still mutable, and
             * being in the companion it is shared by every repository instance.
             */
            private set
        var subscriptionIds: MutableList<String> = mutableListOf()
            private set
        val placeholderIds: List<String> = mutableListOf()
    }

    // Flow with relevant messages
    private val billingMessageFlow = MutableSharedFlow<Int>()

    val messageFlow: Flow<Int>
        get() = billingMessageFlow

    init {
        // Starts collecting as soon as the repository is built, so no message from the data source
        // is missed after construction.
        postMessagesFromBillingFlow()
    }

    // Returns the billing data source as a lifecycle component
    fun getBillingDataSourceLiveData(): androidx.lifecycle.LifecycleObserver = billingDataSource

    /**
     * Returns the IDs of all the saved (non-subscription) products
     **/
    fun addProductIds(): Array<String> {
        Log.i(logTag, "addProductIds called")
        // Returns a copy of the non-subscription IDs; later additions do not change the array.
        return productIds.toTypedArray()
    }

    fun addProductId(product_id: String, subscription: Boolean = false) {
        Log.i(logTag, "addProductId called")
        Log.i(logTag, "product_id: $product_id")
        Log.i(logTag, "isSubscription: $subscription")

        val message = StringBuilder()
        if (subscription) {
            if (subscriptionIds.contains(product_id)) {
                message.append("Subscription ")
                    .append(product_id)
                    .append(" already present")
            } else {
                // save product in the list
                subscriptionIds.add(product_id)
                // Update the billing data source with new list of ids
                if (billingDataSource.subscriptionIds() != null) {
                    billingDataSource.subscriptionIds()!!.add(product_id)
                }
                message.append("Added subscription ")
                    .append(product_id)
            }
        } else {
            // first, check whether a query for this product exists
            if (productIds.contains(product_id)) {
                message.append("Product ")
                    .append(product_id)
                    .append(" already present")
            } else {
                // save product in the list
                productIds.add(product_id)
                // Update the billing data source with new list of ids
                if (billingDataSource.productIds() != null) {
                    billingDataSource.productIds()!!.add(product_id)
                }
                message.append("Added product ")
                    .append(product_id)
            }
        }
        // The refresh below runs even when the ID was already present.
        Log.i(logTag, message.toString())
        // Update data from the data source
        updateProductInfo()
    }

    fun consumeProduct(product_id: String): Job {
        Log.i(logTag, "consumeProduct called")
        // Runs in its own new scope rather than defaultScope, so the work is not cancelled with
        // the repository's scope; callers can join the returned Job.
        return CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
            billingDataSource.consumePurchase(product_id)
        }
    }

    // Returns information about the product
    // Query if necessary
    fun getProductInfo(product_id: String, subscription: Boolean = false): AugmentedSkuDetails? {
        Log.i(logTag, "getProductInfo called")

        // add product Id to our list of IDs
        if (subscription) {
            if (subscriptionIds.contains(product_id)) {
                return billingDataSource.skuDetails(product_id, true)
            } else {
                Log.i(logTag, "Product ID $product_id is not in the table. Fetching info from Google Play...")
                runBlocking {
                    addProductId(product_id, true)
                }
                Log.i(logTag, "Information fetched.")
                return billingDataSource.skuDetails(product_id, true)
            }
        } else {
            if (productIds.contains(product_id)) {
                return billingDataSource.inAppSkuDetails(product_id)
            } else {
                Log.i(logTag, "Product ID $product_id is not in the table. Fetching info from Google Play...")
                runBlocking {
                    addProductId(product_id)
                }
                Log.i(logTag, "Information fetched.")
                return billingDataSource.inAppSkuDetails(product_id)
            }
        }
    }

    // Returns information about multiple products in an array
    // Queries if necessary
    fun getProductInfo(products_id_list: Array<String>, subscription: Boolean = false): Array<AugmentedSkuDetails?>  {
        Log.i(logTag, "getProductInfo (array) called")
        // first send a query with the new product
        if (subscription) {
            products_id_list.map { productId ->
                addProductId(productId, true)
            }
        } else {
            products_id_list.map { productId ->
                addProductId(productId)
            }
        }
        updateProductInfo()
        // Then send the information about all the saved products
        var productInfoList = mutableListOf<AugmentedSkuDetails?>()
        // Null results are dropped, so the returned array can be shorter than the input and
        // positions need not line up with products_id_list.
        products_id_list.map { productId ->
            val productInfo = runBlocking {
                getProductInfo(productId, subscription)
            }
            if (productInfo != null) {
                productInfoList.add(productInfo)
            }
        }
        return productInfoList.toTypedArray()
    }

    // get Purchase information
    fun getPurchasesInfo(subscription: Boolean = false): Map<String, Purchase> {
        Log.i(logTag, "getPurchasesInfo called")
        // Blocks the calling thread until the data source returns the purchases of the chosen
        // type.
        return runBlocking {
            if (subscription) {
                billingDataSource.purchases(BillingClient.SkuType.SUBS)
            } else {
                billingDataSource.purchases(BillingClient.SkuType.INAPP)
            }
        }
    }

    fun makePurchase(activity: Activity,
                     augmentedSkuDetails: AugmentedSkuDetails,
                     productIdOfOldSku: String? = null) {
        Log.i(logTag, "makePurchase called")
        // Consume the product first
        runBlocking {
            consumeProduct(augmentedSkuDetails.sku)
                .join()
        }

        // With no old product ID the purchase starts fresh; otherwise the old ID goes to the data
        // source along with the new one.
        if (productIdOfOldSku == null) {
            billingDataSource.launchBillingFlow(activity, augmentedSkuDetails.sku)
        } else {
            billingDataSource.launchBillingFlow(activity, augmentedSkuDetails.sku, productIdOfOldSku)
        }

    }

    // Send a query to Google Play
    fun queryPurchasesTest(product_id: String, subscription: Boolean = false) {
        runBlocking {
            billingDataSource.isPurchased(product_id, subscription)
        }
    }

    // Send a query to Google Play
    fun updateProductInfo() {
        Log.i(logTag, "updateProductInfo called")
        // reconnect runs first, then the caller blocks until querySkuDetails completes.
        billingDataSource.reconnect()
        runBlocking {
            billingDataSource.querySkuDetails()
        }
    }

    // Collects the messages from Google Play
    private fun postMessagesFromBillingFlow() {
        // Collection lives as long as defaultScope. Any Throwable, cancellation included, ends it
        // and is logged rather than rethrown.
        defaultScope.launch {
            try {
                billingDataSource.newPurchases().collect { send ->
                    for (billingMessage: String in send) {
                        billingDataSource.acknowledgePurchases()
                    }
                }
            } catch (e: Throwable) {
                Log.i(logTag, "Collection complete")
            }
            Log.i(logTag, "Collection Coroutine Scope Exited")
        }
    }
}
