/*
 * Checks the billing repository against the stubbed billing client under Robolectric. Each test
 * starts with cleared static ID lists and owned purchases, marks products owned with own, calls
 * one repository function and asserts on its result, on the data source's state, on the owned list
 * or on exact messages in ShadowLog.
 */
package com.brarenor.verbwheels

import android.app.Activity
import com.android.billingclient.api.*
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BillingRepositoryTest {
    private lateinit var repository: BillingRepository
    /**
     * A getter, so it always reads the repository taken in setUp for the current test.
     */
    private val source get() = repository.billingDataSource

    @Before
    fun setUp() {
        // These lists and owned are static and outlive a test, so clearing them keeps one test's
        // IDs and purchases out of the next.
        BillingRepository.productIds.clear()
        BillingRepository.subscriptionIds.clear()
        BillingClient.owned.clear()
        repository = (RuntimeEnvironment.getApplication() as GameApplication).billingRepository
    }

    // Sets the stand-in paid: the user owns the product
    private fun own(id: String) = JSONObject("{productId:$id,purchaseToken:t$id}").also { BillingClient.owned.add(it) }

    /**
     * Matches whole log messages exactly, so an asserted text must equal what the code logs.
     */
    private fun logged(message: String) = ShadowLog.getLogs().any { it.msg == message }

    @Test
    fun addProductIdSavesEachIdOnceAndRefreshes() {
        repository.addProductId("extra_wheel")
        repository.addProductId("premium_monthly", true)
        repository.addProductId("extra_wheel")
        // Expects the repeated in-app ID to appear once and the subscription ID to sit in the
        // other list.
        assertEquals(listOf("extra_wheel", "premium_monthly"), source.productIds()!! + source.subscriptionIds()!!)
        assertTrue(logged("Product extra_wheel already present"))
        // Expects addProductId to fetch details itself, with no explicit update call.
        assertEquals("premium_monthly", source.skuDetails("premium_monthly", true)?.sku)
    }

    @Test
    fun addProductIdsReturnsACopy() {
        repository.addProductId("extra_wheel")
        val ids = repository.addProductIds()
        repository.addProductId("hint_pack")
        assertArrayEquals(arrayOf("extra_wheel"), ids)
    }

    @Test
    fun getProductInfoIsNullWhereTheStoreOffersNone() {
        assertEquals("premium_yearly", repository.getProductInfo("premium_yearly", true)?.sku)
        assertNull(repository.getProductInfo("no_such_product"))
        // Expects null when an ID that the test treats as a subscription is asked for as in-app.
        assertNull(repository.getProductInfo("premium_monthly"))
    }

    @Test
    fun getProductInfoOfSeveralDropsWhatTheStoreOffersNot() {
        val details = repository.getProductInfo(arrayOf("premium_monthly", "no_such_sub", "premium_yearly"), true)
        assertEquals(listOf("premium_monthly", "premium_yearly"), details.map { it?.sku })
        assertEquals(listOf<String>(), BillingRepository.productIds)
    }

    @Test
    fun updateProductInfoAsksForEveryId() {
        // Adds straight into the data source's live list, so only updateProductInfo can have
        // fetched its details.
        source.productIds()!!.add("remove_ads")
        repository.updateProductInfo()
        assertEquals("remove_ads", source.inAppSkuDetails("remove_ads")?.sku)
    }

    @Test
    fun getPurchasesInfoGivesOneType() {
        own("extra_wheel")
        own("premium_monthly")
        assertEquals(setOf("premium_monthly"), repository.getPurchasesInfo(true).keys)
    }

    @Test
    fun makePurchaseConsumesFirstAndTheUnpaidStoreCancels() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        own("extra_wheel")
        repository.makePurchase(activity, repository.getProductInfo("extra_wheel")!!, "hint_pack")
        // Expects the owned extra_wheel to be consumed; code 1 is USER_CANCELED.
        assertTrue(BillingClient.owned.isEmpty() && logged("launchBillingFlow: 1 Purchase of extra_wheel, replacing hint_pack canceled"))
    }

    @Test
    fun consumeProductTakesOnlyWhatTheUserOwns() {
        own("hint_pack")
        runBlocking { repository.consumeProduct("remove_ads").join() }
        runBlocking { repository.consumeProduct("hint_pack").join() }
        assertTrue(logged("No purchase of remove_ads to consume") && BillingClient.owned.isEmpty())
    }

    @Test
    fun queryPurchasesTestLogsTheAnswer() {
        own("remove_ads")
        repository.queryPurchasesTest("remove_ads")
        repository.queryPurchasesTest("remove_ads", true)
        assertTrue(logged("remove_ads purchased: true") && logged("remove_ads purchased: false"))
    }

    @Test
    fun aPaidUpdateIsAcknowledged() {
        val purchase = own("extra_wheel")
        // Waits for a subscriber on newPurchases, since an update emitted before one exists is
        // lost.
        runBlocking { (source.newPurchases() as MutableSharedFlow).subscriptionCount.first { it > 0 } }
        source.onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.OK), mutableListOf(Purchase(purchase.toString())))
        // Acknowledgement runs on another coroutine, so this polls up to 50 times at 100 ms, about
        // 5 seconds.
        repeat(50) { if (!purchase.has("acknowledged")) Thread.sleep(100) }
        assertTrue(purchase.optBoolean("acknowledged"))
    }
}
