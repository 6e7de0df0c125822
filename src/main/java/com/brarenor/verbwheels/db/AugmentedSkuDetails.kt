package com.brarenor.verbwheels.db

import com.android.billingclient.api.SkuDetails

// A product's details from the store
class AugmentedSkuDetails(val skuDetails: SkuDetails) {
    val sku: String get() = skuDetails.sku
}
