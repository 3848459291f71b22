/*
 * Drives the paint screen's two ads: an interstitial shown before sharing and a rewarded video
 * that grants coins. Both are loaded at construction and reloaded after each close with one shared
 * request. Each show call falls back to an activity method when its ad is not ready.
 */
package io.dordavan.com.coloringbook.helpers;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.RewardedVideoAd;
import com.google.android.gms.ads.RewardedVideoAdListener;

import io.dordavan.com.coloringbook.activities.PaintActivity;
import io.dordavan.com.coloringbook.app.BookApp;
import io.dordavan.com.coloringbook.app.Prefs;

public class PaintAdManager implements RewardedVideoAdListener {

    private final AdRequest request = new AdRequest.Builder().build();
    private final PaintActivity activity;
    private final InterstitialAd interstitialAd;
    private final RewardedVideoAd rewardedVideoAd;

    public PaintAdManager(PaintActivity activity) {
        this.activity = activity;
        interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Sharing runs only after the ad is dismissed, and then a new ad loads for the
                // next share.
                activity.shareImage();
                interstitialAd.loadAd(request);
            }
        });
        interstitialAd.loadAd(request);
        rewardedVideoAd = new RewardedVideoAd(activity);
        rewardedVideoAd.setRewardedVideoAdListener(this);
        rewardedVideoAd.loadAd(request);
    }

    public void showInterstitial() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            // Without a loaded ad, the share goes ahead at once instead of waiting.
            activity.shareImage();
        }
    }

    public void showRewardedVideo() {
        if (rewardedVideoAd.isLoaded()) {
            rewardedVideoAd.show();
        } else {
            activity.showRewardNotLoaded();
        }
    }

    /**
     * Only the rewarded ad gets lifecycle calls; the activity must forward its own resume, pause
     * and destroy here.
     */
    public void resumeAds() {
        rewardedVideoAd.resume(activity);
    }

    public void pauseAds() {
        rewardedVideoAd.pause(activity);
    }

    public void destroyAds() {
        rewardedVideoAd.destroy(activity);
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewarded() {
        Prefs prefs = BookApp.getPrefs();
        // Adds 10 to the stored balance, so 25 becomes 35, and stamps the time for the reward
        // timer.
        prefs.setCoins(prefs.getCoins() + 10);
        prefs.setLastRewardedTime(System.currentTimeMillis());
        activity.showCoinReward();
        activity.startRewardTimer();
    }

    @Override
    public void onRewardedVideoAdClosed() {
        rewardedVideoAd.loadAd(request);
    }
}
