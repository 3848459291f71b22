/*
 * Base for screens that show a banner ad: the subclass names its layout, and this class finds the
 * bannerView in it, then loads an ad or hides the view depending on the ads preference. It also
 * forwards resume, pause and destroy to the view.
 */
package io.dordavan.com.coloringbook.activities

import android.app.Activity
import android.os.Bundle
import android.view.View
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import io.dordavan.com.coloringbook.R
import io.dordavan.com.coloringbook.app.BookApp

abstract class BannerActivity : Activity() {

    protected var bannerView: AdView? = null

    abstract fun getLayoutId(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before the lookup below, or findViewById has nothing to search
        // and the banner stays null.
        setContentView(getLayoutId())
        bannerView = findViewById(R.id.bannerView)
        if (BookApp.prefs.isAdsEnabled)
            bannerView?.loadAd(AdRequest.Builder().build())
        else
            bannerView?.visibility = View.GONE
    }

    override fun onResume() {
        super.onResume()
        bannerView?.resume()
    }

    override fun onPause() {
        bannerView?.pause()
        super.onPause()
    }

    override fun onDestroy() {
        bannerView?.destroy()
        super.onDestroy()
    }
}
