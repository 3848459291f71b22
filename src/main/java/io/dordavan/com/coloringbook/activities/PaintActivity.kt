/*
 * Runs a coloring screen: it loads one picture either from a bundled drawable or from a saved PNG
 * path, keeps that bitmap untouched, and paints a mutable copy with the native floodFill whenever
 * a finger lifts on a region. Tapping a brush raises it and opens a palette, and a palette tap
 * sets the working color. The super brush must first be bought for 200 coins. A one-minute
 * cooldown gates the rewarded-video button. Saving writes the view to a file, then shows an
 * interstitial or opens sharing, and the native constructor() is called on create and after every
 * clear.
 */
package io.dordavan.com.coloringbook.activities

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.BitmapDrawable
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.widget.Toast
import com.squareup.picasso.Picasso
import io.dordavan.com.coloringbook.ImageResources
import io.dordavan.com.coloringbook.R
import io.dordavan.com.coloringbook.app.BookApp
import io.dordavan.com.coloringbook.helpers.BitmapLoader
import io.dordavan.com.coloringbook.helpers.FileStorage
import io.dordavan.com.coloringbook.helpers.PaintAdManager
import io.dordavan.com.coloringbook.helpers.SoundManager.SoundType
import io.dordavan.com.coloringbook.widgets.TouchImageView
import kotlinx.android.synthetic.main.activity_paint.*
import org.jetbrains.anko.imageBitmap
import org.jetbrains.anko.startActivity
import java.io.File
import java.io.IOException
import java.util.Timer
import java.util.TimerTask

/**
 * Acts as its own click and touch listener, so every button and the image route through onClick
 * and onTouch below.
 */
class PaintActivity : BannerActivity(), View.OnClickListener, View.OnTouchListener {

    /**
     * Holds the view id of the raised brush, with 0 meaning no brush is selected.
     */
    private var selectedBrushId = 0
    /**
     * A value of 0 means no color is active, and onTouch then ignores finger lifts.
     */
    private var brushColor = 0
    private var touchEnabled = false
    private var touchX = 0
    private var touchY = 0
    private var touchRawX = 0f
    private var touchRawY = 0f
    /**
     * Resting and raised coordinates are filled in once layout has run, inside the post block in
     * onCreate, and are reused to snap or animate brushes back into place.
     */
    private var brushBaseY = 0f
    private var brushRaisedY = 0f
    private var superBrushBaseX = 0f
    private var superBrushRaisedX = 0f
    /**
     * Only one countdown timer is kept, so startRewardTimer cancels any previous one before it
     * creates another.
     */
    private var rewardTimer: Timer? = null

    private var backgroundMusic: MediaPlayer? = null
    private var initialScale = 1.0

    private val handler = Handler()

    /**
     * This bitmap stays unmodified and is the source for every clear, while currentBitmap is the
     * copy that fills paint into.
     */
    private lateinit var originalBitmap: Bitmap
    private lateinit var currentBitmap: Bitmap
    /**
     * An empty value means the picture came from resources, so saving creates a new file instead
     * of overwriting this path.
     */
    private var filePath: String = ""
    private var savedFilePath: String = ""
    /**
     * The lazy delegate defers creation until first use, which onCreate forces right away.
     */
    private val admobManager by lazy { PaintAdManager(this) }

    companion object {

        /**
         * The native library loads when the class is initialised, before any external function
         * below can be called.
         */
        init {
            System.loadLibrary("jnibitmap")
        }
    }

    override fun getLayoutId() = R.layout.activity_paint

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        admobManager
        constructor()
        // The extra holds either a PNG file path or a numeric drawable id written as text, and the
        // ".png" check chooses between them.
        val drawableId = intent.getStringExtra("IMAGE_DRAWABLE_ID_KEY")

        if (drawableId.contains(".png", true)) {
            filePath = drawableId
            loadBitmapFromFile(filePath)
        } else {
            loadDrawableById(drawableId.toInt())
        }
        // The working copy is made mutable so floodFill can write into it, and the original stays
        // available for resetImage.
        currentBitmap = originalBitmap.copy(originalBitmap.config, true)

        ivImage.setImageBitmap(currentBitmap)
        ivImage.setOnTouchListener(this)

        ib_back.setOnClickListener(this)
        ib_clear.setOnClickListener(this)
        ib_save.setOnClickListener(this)

        brush_blue.setOnClickListener(this)
        brush_green.setOnClickListener(this)
        brush_grey.setOnClickListener(this)
        brush_red.setOnClickListener(this)
        brush_yellow.setOnClickListener(this)
        brush_brown.setOnClickListener(this)
        brush_purple.setOnClickListener(this)
        superBrush.setOnClickListener(this)

        // Posting defers this block until after layout, so the measured x and y positions of the
        // brushes are real values.
        brush_purple.post {
            val jumpHeight = resources.getDimension(R.dimen.brush_jump_height)
            brushBaseY = brush_purple.y
            brushRaisedY = brushBaseY - jumpHeight
            superBrushBaseX = superBrush.x
            if (BookApp.prefs.isBrushPurchased) {
                superBrush.setImageResource(R.drawable.brush_activ)
                superBrushBaseX += jumpHeight
                superBrush.x = superBrushBaseX
            } else {
                superBrush.setImageResource(R.drawable.brush_noactiv)
                ivProduct.setImageResource(R.drawable.brush_full)
                ibCloseDialog.setOnClickListener {
                    buyDialog.visibility = View.GONE
                }
                // Dimming is only visual, and the click handler checks the balance again before it
                // charges.
                if (BookApp.prefs.coins >= 200)
                    bBuy.alpha = 1f
                else
                    bBuy.alpha = 0.5f
                bBuy.setOnClickListener {
                    if (BookApp.prefs.coins >= 200) {
                        BookApp.prefs.coins -= 200
                        BookApp.prefs.isBrushPurchased = true
                        superBrushRaisedX = superBrushBaseX
                        superBrushBaseX += jumpHeight
                        superBrush.setImageResource(R.drawable.brush_activ)
                        buyDialog.visibility = View.GONE
                        onClick(superBrush)
                    } else
                        Toast.makeText(this, R.string.not_enough_coins, Toast.LENGTH_SHORT).show()
                }
                buyDialog.setOnClickListener {
                    buyDialog.visibility = View.GONE
                }
            }
            // The raised x is always one jump less than the base, whether or not the brush is
            // owned.
            superBrushRaisedX = superBrushBaseX - jumpHeight
        }

        startRewardTimer()

        vRewardedCoin.setBackgroundResource(R.drawable.rewarded_coin_animation)
        (vRewardedCoin.background as AnimationDrawable).start()
        bOpenRewardedDialog.setOnClickListener {
            // The dialog text shows a fixed 10-coin reward.
            tvRewardedValue.text = getString(R.string.coin_reward, 10)
            bWatchRewarded.setText(R.string.watch_video)
            rewardedDialog.visibility = View.VISIBLE
        }
        rewardedDialog.setOnClickListener {
            hideRewardedDialog()
        }
        ibCloseRewardedDialog.setOnClickListener {
            hideRewardedDialog()
        }
        bWatchRewarded.setOnClickListener {
            bWatchRewarded.setText(R.string.loading)
            admobManager.showRewardedVideo()
        }

        palette_0.setOnClickListener(this)
        palette_1.setOnClickListener(this)
        palette_2.setOnClickListener(this)
        palette_3.setOnClickListener(this)
        palette_4.setOnClickListener(this)

        // The palette starts hidden until a colored brush is chosen.
        hidePalette()

        // The hint fades in only once per install, because the preference is set the first time it
        // appears.
        if (BookApp.prefs.isHintShown)
            hint.visibility = View.GONE
        else {
            hint.visibility = View.VISIBLE
            hint.alpha = 0f
            hint.animate().alpha(1f)
            BookApp.prefs.isHintShown = true
        }
        ibCloseHint.setOnClickListener {
            hint.visibility = View.GONE
        }
    }

    fun hideRewardedDialog() {
        rewardedDialog.visibility = View.GONE
    }

    fun showRewardNotLoaded() {
        Toast.makeText(this, R.string.rewarded_not_loaded, Toast.LENGTH_SHORT).show()
        bWatchRewarded.setText(R.string.watch_video)
    }

    /**
     * The rewarded button stays disabled for 60000 ms after lastRewardedTime. A daemon timer ticks
     * every 500 ms with no delay and does its UI work on the main thread.
     */
    fun startRewardTimer() {
        if (System.currentTimeMillis() - BookApp.prefs.lastRewardedTime < 60000L) {
            bOpenRewardedDialog.isEnabled = false
            tvRewardTimer.visibility = View.VISIBLE
            tvRewardTimer.text = ""
            rewardTimer?.cancel()
            val timer = Timer("rewarded", true)
            timer.schedule(object : TimerTask() {
                override fun run() {
                    runOnUiThread {
                        // Long division truncates toward zero. With 59400 ms left it shows 59, and
                        // at -400 ms it still gives 0, so the button returns only once a full
                        // second has passed.
                        val secondsLeft = (60000L - System.currentTimeMillis() + BookApp.prefs.lastRewardedTime) / 1000
                        if (secondsLeft < 0) {
                            rewardTimer?.cancel()
                            rewardTimer = null
                            bOpenRewardedDialog.isEnabled = true
                            tvRewardTimer.visibility = View.GONE
                        } else {
                            tvRewardTimer.text = getString(R.string.seconds_left, secondsLeft)
                        }
                    }
                }
            }, 0, 500)
            rewardTimer = timer
        } else {
            bOpenRewardedDialog.isEnabled = true
            tvRewardTimer.visibility = View.GONE
        }
    }

    /**
     * Preview and picture lists are matched by index, and an id missing from the preview list
     * falls back to the first picture.
     */
    private fun loadDrawableById(drawableId: Int) {
        val position = ImageResources.getPreviewIds().indexOf(drawableId)
        val index = if (position == -1) 0 else position
        val bitmapId = ImageResources.getPictureIds()[index]
        val options = BitmapFactory.Options()
        // Turning off density scaling keeps the decoded width equal to the real pixel width, which
        // updateTouchPosition divides by.
        options.inScaled = false
        originalBitmap = BitmapFactory.decodeResource(resources, bitmapId, options)
    }

    private fun loadBitmapFromFile(filePath: String) {
        originalBitmap = BitmapLoader.loadBitmap(filePath)
    }

    external fun constructor()

    /**
     * Writes fillColor into bitmap in place, starting at x,y and stopping at borderColor within
     * the given tolerance.
     */
    external fun floodFill(bitmap: Bitmap, x: Int, y: Int, fillColor: Int, borderColor: Int, tolerance: Int)

    /**
     * The old copy is recycled and the view is given a fresh copy of the original, which discards
     * every fill.
     */
    private fun resetImage() {
        currentBitmap.recycle()
        currentBitmap = originalBitmap.copy(originalBitmap.config, true)

        ivImage.imageBitmap = null
        ivImage.setImageBitmap(currentBitmap)
        constructor()
    }

    /**
     * Tapping the selected brush again lowers it, hides the palette and clears the color. Tapping
     * a different brush resets the others first.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.superBrush -> {
                BookApp.instance.soundManager.playSound(SoundType.CLICK)
                if (BookApp.prefs.isBrushPurchased) {
                    if (selectedBrushId == v.id) {
                        v.animate().x(superBrushBaseX)
                        hidePalette()
                        brushColor = 0
                        selectedBrushId = 0
                    } else {
                        // The super brush sets its color directly without a palette, and it snaps
                        // every colored brush back to base without animation.
                        brushColor = resources.getColor(R.color.super_color)
                        selectedBrushId = v.id
                        v.animate().x(superBrushRaisedX)
                        brush_blue.y = brushBaseY
                        brush_green.y = brushBaseY
                        brush_grey.y = brushBaseY
                        brush_red.y = brushBaseY
                        brush_purple.y = brushBaseY
                        brush_yellow.y = brushBaseY
                        brush_brown.y = brushBaseY
                        hidePalette()
                    }
                } else
                    buyDialog.visibility = View.VISIBLE
            }
            R.id.brush_blue, R.id.brush_green, R.id.brush_grey, R.id.brush_red,
            R.id.brush_purple, R.id.brush_yellow, R.id.brush_brown -> {
                BookApp.instance.soundManager.playSound(SoundType.CLICK)
                if (selectedBrushId == v.id) {
                    v.animate().y(brushBaseY)
                    hidePalette()
                    brushColor = 0
                    selectedBrushId = 0
                } else {
                    brush_blue.y = brushBaseY
                    brush_green.y = brushBaseY
                    brush_grey.y = brushBaseY
                    brush_red.y = brushBaseY
                    brush_purple.y = brushBaseY
                    brush_yellow.y = brushBaseY
                    brush_brown.y = brushBaseY
                    // A colored brush returns the super brush instantly to its resting x, and its
                    // color is picked later from the palette.
                    superBrush.x = superBrushBaseX
                    v.animate().y(brushRaisedY)
                    showPalette(v.id)
                }
            }
            R.id.ib_back -> onBackClick()
            R.id.ib_clear -> {
                BookApp.instance.soundManager.playSound(SoundType.CLEAR_IMAGE)
                resetImage()
            }
            // Save and back share one path, so leaving the screen always saves.
            R.id.ib_save -> onBackClick()
            R.id.palette_0, R.id.palette_1, R.id.palette_2, R.id.palette_3, R.id.palette_4 -> {
                BookApp.instance.soundManager.playSound(SoundType.CLICK)
                // Palette entries map view ids to color resources, and an unmapped id falls back
                // to a gray tint.
                val colorId = palette.colorIds[v.id] ?: R.color.gray_tint_1
                brushColor = resources.getColor(colorId)
                hidePalette()
            }
        }
    }

    /**
     * When the image is zoomed, the zoom is reset first and saving waits 400 ms, so the file is
     * written from the unzoomed view.
     */
    private fun onBackClick() {
        BookApp.instance.soundManager.playSound(SoundType.CLICK)
        if (resetZoomIfNeeded()) {
            handler.postDelayed({
                saveImage()
            }, 400)
        } else {
            saveImage()
        }
    }

    private fun showPalette(brushId: Int) {
        palette.setPalette(brushId)
        palette.visibility = View.VISIBLE
        selectedBrushId = brushId
    }

    private fun hidePalette() {
        palette.visibility = View.GONE
    }

    /**
     * Reports true only if the view was zoomed in beyond 1, so callers know whether to wait.
     */
    private fun resetZoomIfNeeded(): Boolean {
        return if (ivImage.normalizedScale > 1f) {
            ivImage.setZoom(1f)
            true
        } else
            false
    }

    /**
     * A null file or a failed save returns without a message, and only an IOException reaches the
     * error toast.
     */
    private fun saveImage(isShowReward: Boolean = false) {
        try {
            val file = if (filePath.isEmpty())
                FileStorage.instance.createImageFile(getString(R.string.app_name), Bitmap.CompressFormat.PNG)
            else File(filePath)

            if (file == null || !ivImage.saveToFile(file, Bitmap.CompressFormat.PNG))
                return

            // Invalidating the file in Picasso's cache makes later loads of this path show the new
            // colors instead of a cached image.
            Picasso.get().invalidate(file)
            savedFilePath = file.absolutePath

            // When ads are on, the interstitial is shown here and shareImage is not called
            // directly.
            if (BookApp.prefs.isAdsEnabled) {
                admobManager.showInterstitial()
            } else {
                shareImage()
            }

            return
        } catch (e: IOException) {
            e.printStackTrace()
        }
        Toast.makeText(this, R.string.toast_file_saving_error_message, Toast.LENGTH_SHORT).show()
    }

    fun shareImage() {
        startActivity<ShareActivity>("SHARE_FILE_KEY" to savedFilePath)
    }

    /**
     * Every event is consumed by returning true, and painting happens on ACTION_UP.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (touchEnabled) {
                    updateTouchPosition(event)
                    ivImage.zoomTo(2, event.x, event.y, true)
                    handler.postDelayed({
                        touchEnabled = false
                    }, 300)
                    touchEnabled = false
                }
            }
            MotionEvent.ACTION_UP -> {
                if (brushColor != 0) {
                    updateTouchPosition(event)
                    val bitmap = (ivImage.drawable as BitmapDrawable).bitmap

                    // Taps mapped beyond the right or bottom edge of the bitmap are dropped.
                    if (touchX >= bitmap.width || touchY >= bitmap.height)
                        return true

                    val pixel = bitmap.getPixel(touchX, touchY)
                    val red = Color.red(pixel)
                    val blue = Color.blue(pixel)
                    val green = Color.green(pixel)

                    // Near-black pixels count as outline and are not filled. For example,
                    // (30,30,30) is skipped, while (30,30,40) still fills because blue is not
                    // below 35.
                    if (red < 35 && green < 35 && blue < 35)
                        return true

                    // Black is passed as the border color with a tolerance of 40. Setting the
                    // bitmap again makes the view redraw the changed pixels.
                    floodFill(currentBitmap, touchX, touchY, brushColor, Color.BLACK, 40)
                    ivImage.setImageBitmap(currentBitmap)
                    BookApp.instance.soundManager.playSound(SoundType.CLICK)
                }
            }
        }
        return true
    }

    private fun updateTouchPosition(event: MotionEvent) {
        // Maps the touch point to pixel coordinates of the original bitmap
        touchRawX = event.x
        touchRawY = event.y
        // Converts the view's bitmap point back to the original's pixel grid. For example, with
        // baseWidth 2000 and a 1000-pixel-wide original, scale is 2, so a point at 600 becomes
        // pixel 300.
        val scale = TouchImageView.baseWidth / originalBitmap.width
        val pt = ivImage.touchToBitmapPoint(touchRawX, touchRawY, true)
        touchX = (pt.x / scale).toInt()
        touchY = (pt.y / scale).toInt()
    }

    /**
     * Music is created fresh on each resume and released in onPause, so no player outlives the
     * visible screen. The coin labels are refreshed because the balance may have changed while
     * paused.
     */
    override fun onResume() {
        super.onResume()
        if (BookApp.prefs.isSoundEnabled) {
            backgroundMusic = MediaPlayer.create(this, R.raw.bg_mus)
            backgroundMusic?.start()
        }
        tvCoins.text = getString(R.string.coin_price, BookApp.prefs.coins)
        tvPrice.text = getString(R.string.coin_price, 200)
        admobManager.resumeAds()
    }

    override fun onPause() {
        super.onPause()
        if (backgroundMusic != null) {
            backgroundMusic!!.stop()
            backgroundMusic!!.release()
            backgroundMusic = null
        }
        admobManager.pauseAds()
    }

    override fun onDestroy() {
        super.onDestroy()
        admobManager.destroyAds()
    }

    /**
     * Back first closes an open buy dialog. Otherwise it saves, the same as the back button.
     */
    override fun onBackPressed() {
        if (buyDialog.visibility == View.VISIBLE) {
            buyDialog.visibility = View.GONE
        } else
            onBackClick()
    }

    /**
     * Shows the reward overlay with its coin animation and sound. The coin balance is not changed
     * here.
     */
    fun showCoinReward() {
        hideRewardedDialog()
        BookApp.instance.soundManager.playSound(SoundType.COIN)
        rewardLayout.visibility = View.VISIBLE
        v_reward_value_coin_bg.setBackgroundResource(R.drawable.coin_animation)
        (v_reward_value_coin_bg.background as AnimationDrawable).start()
        tvReward.text = getString(R.string.coin_reward, 10)
        ibCloseRewardValueDialog.setOnClickListener {
            rewardLayout.visibility = View.GONE
        }
        rewardLayout.setOnClickListener {
            rewardLayout.visibility = View.GONE
        }
    }
}
