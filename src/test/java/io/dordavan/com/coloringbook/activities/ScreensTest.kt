/*
 * Drives the app's activities under Robolectric as a user would, with clicks and touch events, and
 * checks the results through shadows: started intents, alarms, notifications, toasts, dialogs and
 * permission requests. State is shared through BookApp.prefs, through the billing stub's static
 * purchase and SKU lists (emptied after each test), and through picture files under the emulated
 * public Pictures folder. Helpers draw a lined test picture, open it in PaintActivity, and tap
 * pixels by mapping bitmap coordinates through the view's image matrix. Many steps call idle()
 * because the billing and ad stubs answer on the main looper's next turn.
 */
package io.dordavan.com.coloringbook.activities

import android.Manifest
import android.app.*
import android.content.*
import android.content.pm.*
import android.graphics.*
import android.graphics.Color.*
import android.graphics.drawable.BitmapDrawable
import android.media.*
import android.net.Uri
import android.os.*
import android.view.MotionEvent
import android.view.View
import android.view.View.*
import com.android.billingclient.api.*
import com.squareup.picasso.PicassoProvider
import io.dordavan.com.coloringbook.*
import io.dordavan.com.coloringbook.app.BookApp
import io.dordavan.com.coloringbook.widgets.TouchImageView
import kotlinx.android.synthetic.main.activity_paint.*
import kotlinx.android.synthetic.main.activity_picture_picker.gvPictures
import kotlinx.android.synthetic.main.activity_settings.cbSound
import kotlinx.android.synthetic.main.activity_share.ib_share
import kotlinx.android.synthetic.main.activity_shop.*
import kotlinx.android.synthetic.main.activity_start.*
import kotlinx.android.synthetic.main.activity_paint.rewardLayout
import kotlinx.android.synthetic.main.activity_start.tvCoins
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.File

/** The app's screens, as a user drives them. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    private val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
    private val picture = File(pictures, "test/lines.png")
    /**
     * This is a getter, so each use reads BookApp.prefs as it is at that moment.
     */
    private val prefs get() = BookApp.prefs
    /**
     * Each test gets a fresh instance, and the activity launches on its first use only, so a test
     * that never touches start or shop never launches it.
     */
    private val start by lazy { launch(StartActivity::class.java) }
    private val shop by lazy { launch(ShopActivity::class.java) }

    /**
     * setup() drives the activity to resumed and visible, so its views exist before a test touches
     * them.
     */
    private fun <T : Activity> launch(type: Class<T>, intent: Intent? = null) = Robolectric.buildActivity(type, intent).setup().get()

    private fun save(bitmap: Bitmap, file: File) {
        // The folder is made first because outputStream throws when it is missing.
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Reading the alarms launches start if it hasn't been launched yet.
     */
    private fun alarms() = shadowOf(start.getSystemService(AlarmManager::class.java)).scheduledAlarms

    /**
     * Each call removes one recorded intent and returns null once none are left.
     */
    private fun next() = shadowOf(start).nextStartedActivity

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun toast(id: Int) = assertEquals(BookApp.instance.getString(id), ShadowToast.getTextOfLatestToast())

    private fun Activity.banner() = findViewById<View>(R.id.bannerView).visibility

    @Before
    fun startPicasso() {
        // Picasso takes its context from PicassoProvider, so the provider is created before any
        // activity loads images.
        Robolectric.buildContentProvider(PicassoProvider::class.java).create()
    }

    @After
    fun emptyStore() {
        // The stub's lists are static, so without this, purchases or prices from one test would
        // leak into the next.
        BillingClient.purchases.clear()
        BillingClient.skuDetails.clear()
    }

    /** Taps the picker's second picture; returns its key and the width of the bitmap painted. */
    private fun pickSecond(picker: Intent) = with(launch(PicturePickerActivity::class.java, picker)) {
        assertEquals(2, gvPictures.count)
        gvPictures.performItemClick(null, 1, 1)
        val paint = shadowOf(this).nextStartedActivity
        paint.getStringExtra("IMAGE_DRAWABLE_ID_KEY") to (launch(PaintActivity::class.java, paint).ivImage.drawable as BitmapDrawable).bitmap.width
    }

    /** Opens, by its path, a white 90 x 60 picture with black lines at x = 30 and x = 60. */
    private fun paint(key: String = picture.path): PaintActivity {
        val bitmap = Bitmap.createBitmap(90, 60, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(WHITE)
        // Two one-pixel black columns split the picture into the regions x 0..29, 31..59 and
        // 61..89.
        for (y in 0 until 60) listOf(30, 60).forEach { bitmap.setPixel(it, y, BLACK) }
        save(bitmap, picture)
        return launch(PaintActivity::class.java, Intent().putExtra("IMAGE_DRAWABLE_ID_KEY", key))
    }

    /** Taps the pixel (x, y); returns the colours at x = 15, 30 (a line), 45 and 75. */
    private fun PaintActivity.tap(x: Int, y: Int): List<Int> {
        // The pixel's centre is scaled by baseWidth / 90 into drawable coordinates, then mapped to
        // view coordinates by imageMatrix. Example: with baseWidth 180, pixel (15, 30) becomes
        // (31, 61) before mapping.
        val point = floatArrayOf(x + 0.5f, y + 0.5f).map { it * TouchImageView.baseWidth / 90 }.toFloatArray()
        ivImage.imageMatrix.mapPoints(point)
        // Only an ACTION_UP is sent, with no ACTION_DOWN before it.
        ivImage.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, point[0], point[1], 0))
        return listOf(15, 30, 45, 75).map { (ivImage.drawable as BitmapDrawable).bitmap.getPixel(it, 30) }
    }

    @Test
    fun launchShowsTheCoinsAndSchedulesSixRemindersThatOpenStart() {
        prefs.coins = 42
        assertEquals("42", start.tvCoins.text)
        // Each alarm's delay is rounded to whole days of 86400000 ms, so 2.99 days counts as 3.
        val days = alarms().map { Math.round((it.triggerAtMs - SystemClock.elapsedRealtime()) / 86400000.0) }
        assertEquals(listOf(1L, 2, 3, 7, 14, 21), days.sorted())
        // Fires the first alarm's PendingIntent, and idle() runs what it triggers, so the
        // notification is posted before it is read.
        alarms()[0].operation!!.send()
        idle()
        val notification = shadowOf(start.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(StartActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun rateOpensTheStorePageOrElseTheWebPage() {
        fun rate(): String? {
            start.ib_rate.performClick()
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
            return next().dataString
        }
        // Robolectric starts activities by default without checking that anything resolves them,
        // so the market: link is recorded as started.
        assertEquals("market://details?id=io.dordavan.com.coloringbook", rate())
        val web = "https://play.google.com/store/apps/details?id=io.dordavan.com.coloringbook"
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "b"; name = "B" } }
        shadowOf(start.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser)
        // From here on, startActivity throws for intents that nothing resolves. The market: link
        // then fails, and only the web link resolves, to the fake browser.
        shadowOf(start.application).checkActivities(true)
        assertEquals(web, rate())
    }

    @Test
    fun shopAndSettingsOpenTheirScreensAndSoundOffIsKept() {
        start.ib_shop.performClick()
        assertEquals(ShopActivity::class.java.name, next().component!!.className)
        start.ib_settings.performClick()
        launch(SettingsActivity::class.java, next()).cbSound.performClick()
        assertFalse(prefs.isSoundEnabled)
    }

    @Test
    fun playAsksForStorageThenPicksAPicture() {
        val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        start.ib_play.performClick()
        assertArrayEquals(permissions, shadowOf(start).lastRequestedPermission.requestedPermissions)
        next() // the system's permission dialog
        // A denial must start nothing.
        start.onRequestPermissionsResult(1, permissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertNull(next())
        shadowOf(start.application).grantPermissions(*permissions)
        start.onRequestPermissionsResult(1, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The second picture's key is the preview_2 resource id as text, and its bitmap is 400
        // pixels wide.
        assertEquals("${R.drawable.preview_2}" to 400, pickSecond(next()))
    }

    @Test
    fun paintedPicturesListsTheSavedFiles() {
        // The two files differ only in width, so the width shows which one the picker listed
        // second.
        for (width in listOf(30, 50)) save(Bitmap.createBitmap(width, 20, Bitmap.Config.ARGB_8888), File(pictures, "Coloring Book/$width.png"))
        start.ib_painted_pics.performClick()
        assertEquals(File(pictures, "Coloring Book/50.png").path to 50, pickSecond(next()))
    }

    @Test
    fun coinPackIsConsumedIntoCoinsAndAFailedConsumeAlerts() = with(shop) {
        // The stub's launchBillingFlow reports only purchases already added with the same SKU.
        BillingClient.purchases.add(Purchase("coin90", "token90"))
        bBuy90.performClick()
        idle()
        assertEquals(90, prefs.coins)
        assertEquals(VISIBLE, rewardLayout.visibility)
        // This token is not in the stub's list, so consumeAsync answers ITEM_NOT_OWNED and the
        // coins stay at 90.
        onPurchasesUpdated(listOf(Purchase("coin30", "not in the store")))
        idle()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertEquals(90, prefs.coins)
    }

    @Test
    fun premiumTurnsAdsOffAndBuysTheSuperBrush() = with(shop) {
        BillingClient.purchases.add(Purchase("premium", "tokenPremium"))
        bBuyPremium.performClick()
        // StartActivity's own BillingManager answers after the purchase
        val start = Robolectric.buildActivity(StartActivity::class.java).create().get()
        // Before idle() the stub's purchase answer hasn't arrived, so this banner still shows.
        assertEquals(VISIBLE, start.banner())
        idle()
        assertTrue(prefs.isBrushPurchased)
        // The first banner() is the shop's own.
        assertEquals(listOf(GONE, GONE, GONE), listOf(banner(), bBuyPremium.visibility, start.banner()))
        toast(R.string.premium_purchased)
    }

    @Test
    fun skuDetailsPriceTheButtons() {
        // The details are added before the first use of shop, which launches it and queries them;
        // bBuy90 has no SKU detail, so its text is unchanged.
        BillingClient.skuDetails.add(SkuDetails("coin30", "$0.99"))
        BillingClient.skuDetails.add(SkuDetails("premium", "$4.99"))
        with(shop) {
            assertEquals(listOf("$0.99", "90"), listOf(bBuy30.text, bBuy90.text))
            assertEquals(getString(R.string.today_only, "$4.99"), tvPremiumPrice.text)
        }
    }

    @Test
    fun paintFillsTheTappedRegionOnlyAndClearRestores() = with(paint()) {
        brush_blue.performClick()
        palette_1.performClick()
        val blue = getColor(R.color.blue_tint_2)
        // The test expects palette_1 to pick the blue_tint_2 shade. Only the region left of the
        // line at x = 30 fills.
        assertEquals(listOf(blue, BLACK, WHITE, WHITE), tap(15, 30))
        // Tapping the line itself changes nothing.
        assertEquals(listOf(blue, BLACK, WHITE, WHITE), tap(30, 10))
        brush_blue.performClick()
        assertEquals(GONE, palette.visibility)
        // Once the second brush click has hidden the palette, a tap at x = 45 leaves that region
        // white.
        assertEquals(listOf(blue, BLACK, WHITE, WHITE), tap(45, 30))
        ib_clear.performClick()
        assertEquals(listOf(WHITE, BLACK, WHITE, WHITE), tap(15, 30))
    }

    @Test
    fun aFingerLiftedFromAPinchMovesNothing() = with(paint()) {
        // At zoom 2 the picture overflows the view, so a pan would really move it; at 1,
        // fixTranslation would recentre it.
        ivImage.setZoom(2f)
        val zoomed = ivImage.imageMatrix.toShortString()
        val fingers = listOf(100f, 150f).map { MotionEvent.PointerCoords().apply { x = it; y = it } }.toTypedArray()
        // ACTION_POINTER_UP with action index 0 lifts the first of two fingers, so the view
        // remembers the second finger at (150, 150). Otherwise it would keep 100 and the next move
        // would pan by 50.
        ivImage.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_UP, 2, intArrayOf(0, 1), fingers, 0, 1f, 1f, 0, 0, 0, 0))
        ivImage.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 150f, 150f, 0))
        assertEquals(zoomed, ivImage.imageMatrix.toShortString())
    }

    @Test
    fun superBrushIsBoughtWith200Coins() = with(paint()) {
        prefs.coins = 150
        superBrush.performClick()
        bBuy.performClick()
        // 150 is short of the 200 price, so buying only shows a toast.
        toast(R.string.not_enough_coins)
        prefs.coins = 250
        bBuy.performClick()
        assertEquals(50, prefs.coins)
        // Paid 250 - 200 = 50, and the super colour fills the region right of x = 60.
        assertEquals(getColor(R.color.super_color), tap(75, 30)[3])
    }

    @Test
    fun hintShowsFirstOnlyAndSoundsFollowTheSetting() {
        // Gives every MediaPlayer source a 1000 ms duration, so the shadow can prepare and play
        // it.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val manager = BookApp.instance.soundManager
        // The private soundPool is read by reflection to see which sounds were played.
        val sounds = shadowOf(manager.javaClass.getDeclaredField("soundPool").apply { isAccessible = true }.get(manager) as SoundPool)
        val music = PaintActivity::class.java.getDeclaredField("backgroundMusic").apply { isAccessible = true }
        prefs.isSoundEnabled = false
        with(paint()) {
            brush_red.performClick()
            assertEquals(VISIBLE, hint.visibility)
            assertFalse(sounds.wasResourcePlayed(R.raw.click))
            assertNull(music.get(this))
        }
        prefs.isSoundEnabled = true
        with(paint()) {
            brush_red.performClick()
            // The hint showed in the first PaintActivity but not in this second one.
            assertEquals(GONE, hint.visibility)
            assertTrue(sounds.wasResourcePlayed(R.raw.click))
            assertTrue((music.get(this) as MediaPlayer).isPlaying)
        }
    }

    @Test
    fun saveShowsTheInterstitialThenSharesTheNewFile() {
        // The key is a preview resource id, not a file path, so saving must write a new file.
        val share = with(paint("${ImageResources.getPreviewIds()[0]}")) {
            ib_save.performClick()
            // Nothing starts until the stub interstitial's closed callback runs in idle().
            assertNull(shadowOf(this).nextStartedActivity)
            idle()
            shadowOf(this).nextStartedActivity
        }
        assertEquals("Coloring Book", File(share.getStringExtra("SHARE_FILE_KEY")).parentFile.name)
        // the host's part: a device keeps its public Pictures folder in external storage
        ShadowEnvironment.setExternalStorageDirectory(pictures.parentFile!!.toPath())
        with(launch(ShareActivity::class.java, share)) {
            ib_share.performClick()
            // The share button starts a chooser, and the intent to send is inside it under
            // EXTRA_INTENT.
            val send = shadowOf(this).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals("content", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.scheme)
        }
    }

    @Test
    fun withoutAdsSaveWritesOverTheOpenedFileAndSharesAtOnceOrToasts() = with(paint()) {
        prefs.isAdsEnabled = false
        ib_save.performClick()
        // With ads off, sharing starts at once with the opened file's own path.
        assertEquals(picture.path, shadowOf(this).nextStartedActivity.getStringExtra("SHARE_FILE_KEY"))
        picture.parentFile!!.deleteRecursively()
        // A plain file now stands where the folder was, so the save that the back press is
        // expected to attempt fails.
        picture.parentFile!!.writeText("")
        onBackPressed()
        toast(R.string.toast_file_saving_error_message)
    }

    @Test
    fun rewardedVideoGives10CoinsThenWaits60Seconds() = with(paint()) {
        bOpenRewardedDialog.performClick()
        bWatchRewarded.performClick()
        // The first click showed the video, which unloads it, so this second click finds nothing
        // loaded; idle() then delivers the reward.
        bWatchRewarded.performClick()
        toast(R.string.rewarded_not_loaded)
        idle()
        assertEquals(10, prefs.coins)
        assertEquals(VISIBLE, rewardLayout.visibility)
        assertFalse(bOpenRewardedDialog.isEnabled)
        // Backdates the last reward by 61 s, past the 60 s wait.
        prefs.lastRewardedTime -= 61000
        Thread.sleep(1100)
        idle()
        assertTrue(bOpenRewardedDialog.isEnabled)
    }
}
