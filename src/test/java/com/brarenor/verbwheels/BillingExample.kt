/*
 * Runs each billing repository call once under Robolectric and prints the results, with the log
 * sent to standard output by ShadowLog.
 */
package com.brarenor.verbwheels

import android.app.Activity
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowLog

// Plays the game: calls each of the repository's functions once and prints what comes back
@RunWith(RobolectricTestRunner::class)
class BillingExample {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        // IDs come from the comma-separated system properties products and subscriptions, falling
        // back to these defaults; an empty property gives one empty ID.
        val products = System.getProperty("products", "extra_wheel,hint_pack").split(",")
        val subscriptions = System.getProperty("subscriptions", "premium_monthly,premium_yearly").split(",")
        val repository = (RuntimeEnvironment.getApplication() as GameApplication).billingRepository
        for ((ids, subscription) in listOf(products to false, subscriptions to true)) {
            // Prints the store's raw JSON for each ID, or not offered when the lookup gives null.
            ids.forEach { println("$it: " + (repository.getProductInfo(it, subscription)?.skuDetails?.originalJson ?: "not offered")) }
            println("All: " + repository.getProductInfo(ids.toTypedArray(), subscription).map { it?.sku })
            println("Purchases: " + repository.getPurchasesInfo(subscription).keys)
        }
        repository.addProductId(products[0])
        repository.updateProductInfo()
        println("Saved IDs: " + repository.addProductIds().toList())
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        repository.getProductInfo(products[0])?.let { repository.makePurchase(activity, it) }
        // Buys the last subscription as a replacement for the first.
        repository.getProductInfo(subscriptions.last(), true)?.let { repository.makePurchase(activity, it, subscriptions[0]) }
        repository.queryPurchasesTest(subscriptions[0], true)
        // join keeps the test alive until the consume job ends.
        runBlocking { repository.consumeProduct(products[0]).join() }
    }
}
