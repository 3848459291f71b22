/*
 * Plays three short bundled sounds through one SoundPool of up to three streams, and skips
 * playback whenever the sound preference is off at the time of the call.
 */
package io.dordavan.com.coloringbook.helpers;

import android.content.Context;
import android.media.SoundPool;

import io.dordavan.com.coloringbook.R;
import io.dordavan.com.coloringbook.app.BookApp;

public class SoundManager {

    public enum SoundType {CLICK, CLEAR_IMAGE, COIN}

    private final SoundPool soundPool = new SoundPool.Builder().setMaxStreams(3).build();
    private final int[] soundIds;

    public SoundManager(Context context) {
        // Array order must match the SoundType order, since playSound indexes it by ordinal: CLICK
        // 0, CLEAR_IMAGE 1, COIN 2.
        soundIds = new int[]{
                soundPool.load(context, R.raw.click, 1),
                soundPool.load(context, R.raw.clear_image, 1),
                soundPool.load(context, R.raw.coin, 1)};
    }

    public void playSound(SoundType type) {
        if (BookApp.getPrefs().isSoundEnabled()) {
            soundPool.play(soundIds[type.ordinal()], 1f, 1f, 0, 0, 1f);
        }
    }
}
