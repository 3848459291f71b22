/*
 * Typed getters and setters over one private SharedPreferences file named prefs, with one key per
 * value. Each setter saves with apply, so readers see the new value at once while the disk write
 * happens in the background.
 */
package io.dordavan.com.coloringbook.app;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {

    private final SharedPreferences preferences;

    public Prefs(Context context) {
        preferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    /**
     * Callers change the balance by reading and then writing, e.g. reading 25 and then calling
     * setCoins(35); there is no atomic add.
     */
    public int getCoins() {
        return preferences.getInt("coins", 0);
    }

    public void setCoins(int coins) {
        preferences.edit().putInt("coins", coins).apply();
    }

    public boolean isBrushPurchased() {
        return preferences.getBoolean("brush_purchased", false);
    }

    public void setBrushPurchased(boolean purchased) {
        preferences.edit().putBoolean("brush_purchased", purchased).apply();
    }

    public boolean isHintShown() {
        return preferences.getBoolean("hint_shown", false);
    }

    public void setHintShown(boolean shown) {
        preferences.edit().putBoolean("hint_shown", shown).apply();
    }

    public boolean isAdsEnabled() {
        // Ads and sound both default to on until set, so a fresh install shows banners and plays
        // sounds.
        return preferences.getBoolean("ads_enabled", true);
    }

    public void setAdsEnabled(boolean enabled) {
        preferences.edit().putBoolean("ads_enabled", enabled).apply();
    }

    public boolean isSoundEnabled() {
        return preferences.getBoolean("sound_enabled", true);
    }

    public void setSoundEnabled(boolean enabled) {
        preferences.edit().putBoolean("sound_enabled", enabled).apply();
    }

    public long getLastRewardedTime() {
        // 0 means no reward has been recorded yet.
        return preferences.getLong("last_rewarded_time", 0);
    }

    public void setLastRewardedTime(long time) {
        preferences.edit().putLong("last_rewarded_time", time).apply();
    }
}
