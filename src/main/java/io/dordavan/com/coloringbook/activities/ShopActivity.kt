/*
 * Sells coin packs and a premium upgrade through BillingManager and shows the results on this
 * screen. Each buy button starts a purchase flow for a fixed SKU string, and the price labels are
 * filled in when the listener's querySkuDetails runs. Coin purchases that reach onPurchasesUpdated
 * are recorded in tokenToSku and consumed. onConsumeFinished then looks the token up again to
 * credit the coins and show the animated reward overlay. Premium is not consumed: it sets
 * preference flags and hides its button and the banner right away.
 */
package io.dordavan.com.coloringbook.activities

import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener
import io.dordavan.com.coloringbook.R
import io.dordavan.com.coloringbook.app.BookApp
import io.dordavan.com.coloringbook.billing.BillingManager
import io.dordavan.com.coloringbook.helpers.SoundManager
import kotlinx.android.synthetic.main.activity_shop.*
import org.jetbrains.anko.alert

class ShopActivity : BannerActivity(), View.OnClickListener, BillingManager.BillingListener {

    /**
     * Built lazily with this activity as both constructor arguments. The SKU strings used in the
     * click handler, the price query and both purchase callbacks must stay in step, so renaming a
     * product means changing all of them.
     */
    private val billingManager by lazy { BillingManager(this, this) }

    // maps purchase tokens to their skus, so the consumed product can be identified
    private val tokenToSku = mutableMapOf<String, String>()

    override fun getLayoutId(): Int {
        return R.layout.activity_shop
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // setup click listeners
        ib_back.setOnClickListener(this)
        bBuyPremium.setOnClickListener(this)
        bBuy30.setOnClickListener(this)
        bBuy90.setOnClickListener(this)
        bBuy300.setOnClickListener(this)
        bBuy1000.setOnClickListener(this)
        // Both the close button and a tap anywhere on the overlay dismiss the reward view.
        ibCloseRewardValueDialog.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                rewardLayout.visibility = View.GONE
            }
        })
        rewardLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                rewardLayout.visibility = View.GONE
            }
        })

        // touching the lazy property creates the billing manager
        billingManager
    }

    /**
     * Every click plays the click sound first, back included. All five buy buttons, premium among
     * them, request the in-app SKU type.
     */
    override fun onClick(v: View) {
        BookApp.getInstance().soundManager.playSound(SoundManager.SoundType.CLICK)
        when (v.id) {
            R.id.ib_back -> onBackPressed()
            R.id.bBuy30 -> billingManager.initiatePurchaseFlow("coin30", BillingClient.SkuType.INAPP)
            R.id.bBuy90 -> billingManager.initiatePurchaseFlow("coin90", BillingClient.SkuType.INAPP)
            R.id.bBuy300 -> billingManager.initiatePurchaseFlow("coin300", BillingClient.SkuType.INAPP)
            R.id.bBuy1000 -> billingManager.initiatePurchaseFlow("coin1000", BillingClient.SkuType.INAPP)
            R.id.bBuyPremium -> billingManager.initiatePurchaseFlow("premium", BillingClient.SkuType.INAPP)
        }
    }

    override fun querySkuDetails() {
        billingManager.querySkuDetailsAsync(
                object : SkuDetailsResponseListener {
                    override fun onSkuDetailsResponse(responseCode: Int,
                                                      skuDetailsList: List<SkuDetails>?) {
                        // A null list counts as empty, so a failed query leaves the labels as they
                        // were, and SKUs not named here are ignored. The premium price is
                        // formatted into the today_only string instead of being set directly.
                        for (skuDetails in skuDetailsList.orEmpty()) {
                            when (skuDetails.sku) {
                                "coin30" -> bBuy30.text = skuDetails.price
                                "coin90" -> bBuy90.text = skuDetails.price
                                "coin300" -> bBuy300.text = skuDetails.price
                                "coin1000" -> bBuy1000.text = skuDetails.price
                                "premium" -> tvPremiumPrice.text = getString(R.string.today_only, skuDetails.price)
                            }
                        }
                    }
                })
    }

    override fun onConsumeFinished(token: String, responseCode: Int) {
        if (responseCode == BillingClient.BillingResponse.OK) {
            // The map belongs to this activity instance, so a token that was not recorded by this
            // instance's onPurchasesUpdated is not found. In that case the user gets the consume
            // error alert and no coins.
            val sku = tokenToSku[token] ?: ""
            if (sku.isEmpty()) {
                alert(R.string.error, R.string.alert_error_consuming) {
                    positiveButton(R.string.ok) { }
                }.show()
                return
            }
            // Only the four coin SKUs are credited. Any other mapped SKU falls through with no
            // reward and no alert.
            when(sku){
                "coin30" -> showCoinReward(30)
                "coin90" -> showCoinReward(90)
                "coin300" -> showCoinReward(300)
                "coin1000" -> showCoinReward(1000)
            }
        } else {
            alert(R.string.error, R.string.alert_error_consuming) {
                positiveButton(R.string.ok) { }
            }.show()
        }
    }


    /**
     * Adds to the stored balance before showing the overlay: 300 coins on a balance of 50 leaves
     * 350.
     */
    private fun showCoinReward(amount: Int) {
        BookApp.getInstance().soundManager.playSound(SoundManager.SoundType.COIN)
        BookApp.getPrefs().coins += amount
        tvReward.text = getString(R.string.coin_reward, amount)
        rewardLayout.visibility = View.VISIBLE
        // The background has to be the animation resource before the cast below, because the cast
        // to AnimationDrawable depends on that drawable type.
        v_reward_value_coin_bg.setBackgroundResource(R.drawable.coin_animation)
        (v_reward_value_coin_bg.background as AnimationDrawable).start()
    }

    /**
     * A coin pack's token is remembered before consumeAsync so that onConsumeFinished can tell
     * which pack to credit.
     */
    override fun onPurchasesUpdated(purchaseList: List<Purchase>) {
        for (purchase in purchaseList) {
            when (purchase.sku) {
                "coin30", "coin90", "coin300", "coin1000" -> {
                    tokenToSku[purchase.purchaseToken] = purchase.sku
                    billingManager.consumeAsync(purchase.purchaseToken)
                }
                "premium" -> {
                    // Premium refreshes the prices container, unlocks the brush and turns ads off
                    // in preferences. The banner may be null here, so it is hidden through a safe
                    // call.
                    BookApp.getPricesContainer().updatePrices()

                    BookApp.getPrefs().isBrushPurchased = true
                    // also let's disable ads
                    BookApp.getPrefs().isAdsEnabled = false
                    bannerView?.visibility = View.GONE
                    Toast.makeText(this, R.string.premium_purchased, Toast.LENGTH_SHORT).show()
                    bBuyPremium.visibility = View.GONE
                }
            }
        }
    }

}
