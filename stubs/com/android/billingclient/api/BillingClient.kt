// Stand-in for the Play Billing Library 1.x (com.android.billingclient:billing), which no registry here serves.
// No store: on the main thread's next turn it answers unpaid, with no SKU details, unless a test adds them.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor() {

    object SkuType {
        const val INAPP = "inapp"
    }

    object BillingResponse {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_NOT_OWNED = 8
    }

    companion object {
        @JvmField
        val purchases = mutableListOf<Purchase>()

        @JvmField
        val skuDetails = mutableListOf<SkuDetails>()

        @JvmStatic
        fun newBuilder(context: Context) = BillingClient()
    }

    private val handler = Handler(Looper.getMainLooper())
    private lateinit var listener: PurchasesUpdatedListener

    fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

    fun build() = this

    fun startConnection(stateListener: BillingClientStateListener) {
        handler.post { stateListener.onBillingSetupFinished(BillingResponse.OK) }
    }

    /**
     * Unlike the Play Billing Library, which shows the store's purchase screen, this stub opens no
     * UI and always returns OK. On the next turn it reports either USER_CANCELED or every
     * test-added purchase with that SKU, and it leaves those purchases in the list.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Int {
        val bought = purchases.filter { it.sku == params.sku }
        val responseCode = if (bought.isEmpty()) BillingResponse.USER_CANCELED else BillingResponse.OK
        handler.post { listener.onPurchasesUpdated(responseCode, bought) }
        return BillingResponse.OK
    }

    fun queryPurchases(skuType: String) = Purchase.PurchasesResult(purchases.toList())

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        val found = skuDetails.filter { it.sku in params.skusList }
        handler.post { listener.onSkuDetailsResponse(BillingResponse.OK, found) }
    }

    fun consumeAsync(purchaseToken: String, listener: ConsumeResponseListener) {
        val owned = purchases.removeAll { it.purchaseToken == purchaseToken }
        handler.post { listener.onConsumeResponse(if (owned) BillingResponse.OK else BillingResponse.ITEM_NOT_OWNED, purchaseToken) }
    }
}

class Purchase(val sku: String, val purchaseToken: String) {
    class PurchasesResult(val purchasesList: List<Purchase>)
}

class SkuDetails(val sku: String, val price: String)

class BillingFlowParams {
    var sku = ""
        private set

    fun setSku(sku: String) = apply { this.sku = sku }

    /**
     * This stub ignores the type, unlike the library's builder, which stores it.
     */
    fun setType(type: String) = this

    fun build() = this

    companion object {
        @JvmStatic
        fun newBuilder() = BillingFlowParams()
    }
}

class SkuDetailsParams {
    var skusList = listOf<String>()
        private set

    fun setSkusList(skusList: List<String>) = apply { this.skusList = skusList }

    fun setType(type: String) = this

    fun build() = this

    companion object {
        @JvmStatic
        fun newBuilder() = SkuDetailsParams()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(responseCode: Int)
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?)
}

interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(responseCode: Int, skuDetailsList: List<SkuDetails>?)
}

interface ConsumeResponseListener {
    fun onConsumeResponse(responseCode: Int, purchaseToken: String)
}
