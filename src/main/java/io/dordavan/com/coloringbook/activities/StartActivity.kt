/*
 * Main menu screen. It shows the coin balance, routes buttons to the picture picker, shop,
 * settings and store rating, and queues six reminder notifications when it is created. Starting a
 * game needs storage permission: when the check fails, permission is requested, and
 * onRequestPermissionsResult calls startGame again once it is granted. A BillingManager is created
 * with this activity as listener; its only active callback hides the banner once ads are off, and
 * the SKU and consume callbacks do nothing. Each notification is built up front and handed to an
 * alarm that delivers it days later through MyNotificationPublisher.
 */
package io.dordavan.com.coloringbook.activities

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.BitmapDrawable
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.app.NotificationCompat
import android.view.View
import com.android.billingclient.api.Purchase
import io.dordavan.com.coloringbook.R
import io.dordavan.com.coloringbook.app.BookApp
import io.dordavan.com.coloringbook.app.MyNotificationPublisher
import io.dordavan.com.coloringbook.billing.BillingManager
import io.dordavan.com.coloringbook.helpers.PermissionUtils
import io.dordavan.com.coloringbook.helpers.SoundManager
import kotlinx.android.synthetic.main.activity_start.*
import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivity

class StartActivity : BannerActivity(), BillingManager.BillingListener {

    private val billingManager by lazy { BillingManager(this, this) }

    override fun getLayoutId(): Int {
        return R.layout.activity_start
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Starts the shop icon animation. The cast works only because the background was just set
        // to the animation resource.
        ib_shop.setBackgroundResource(R.drawable.shop_icon_animation)
        (ib_shop.background as AnimationDrawable).start()

        // Schedule notifications
        scheduleNotification(this, 1, 1)
        scheduleNotification(this, 2, 2)
        scheduleNotification(this, 3, 3)
        scheduleNotification(this, 7, 7)
        scheduleNotification(this, 14, 14)
        scheduleNotification(this, 21, 21)

        // Reading the lazy property forces the manager to be built during onCreate.
        billingManager
    }

    override fun onResume() {
        super.onResume()
        // Refreshed on every resume so that coins credited in the shop appear when the user comes
        // back.
        tvCoins.text = getString(R.string.coin_price, BookApp.getPrefs().coins)
    }

    /**
     * Public and taking a View, which is the form a layout-declared onClick handler needs. It
     * plays the click sound, then dispatches by view id.
     */
    fun onButtonClick(v: View) {
        BookApp.getInstance().soundManager.playSound(SoundManager.SoundType.CLICK)
        when (v.id) {
            R.id.ib_play -> startGame()
            // The painted-pictures picker opens without the storage check that startGame makes.
            // Each picker type is passed as the PICKER_TYPE_KEY extra.
            R.id.ib_painted_pics -> openPicturePicker(1002)
            R.id.ib_shop -> openShop()
            R.id.ib_settings -> openSettings()
            R.id.ib_rate -> showRateDialog()
        }
    }

    private fun startGame() {
        if (PermissionUtils.hasStoragePermission(this)) {
            openPicturePicker(1001)
        } else {
            PermissionUtils.requestStoragePermission(this)
        }
    }

    private fun openSettings() {
        startActivity<SettingsActivity>()
    }

    private fun showRateDialog() {
        alert(R.string.like_app, R.string.rate_us) {
            positiveButton(R.string.rate_app) {
                BookApp.getInstance().soundManager.playSound(SoundManager.SoundType.CLICK)
                openStorePage()
            }
            negativeButton(R.string.cancel) {
                BookApp.getInstance().soundManager.playSound(SoundManager.SoundType.CLICK)
            }
        }.show()
    }

    private fun openStorePage() {
        val appPackageName = packageName // getPackageName() from Context or Activity object
        try {
            // Tries the Play Store app's market scheme first. If no activity handles it, the same
            // listing opens through the web URL.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
        } catch (anfe: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
        }

    }

    private fun openShop() {
        startActivity<ShopActivity>()
    }

    private fun openPicturePicker(pickerType: Int) {
        startActivity<PicturePickerActivity>("PICKER_TYPE_KEY" to pickerType)
    }


    /**
     * Only request code 1 is handled. When permission is granted, startGame runs again and now
     * opens the picker; a denial does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        when (requestCode) {
            1 -> {
                if (PermissionUtils.wasStorageGranted(grantResults)) {
                    startGame()
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }

    }


    override fun querySkuDetails() {
        // no need for this here
    }

    override fun onConsumeFinished(token: String, responseCode: Int) {
        // no need for this here
    }

    /**
     * ShopActivity turns isAdsEnabled off on a premium purchase, so an update arriving here hides
     * the banner.
     */
    override fun onPurchasesUpdated(purchases: List<Purchase>) {
        // hide the banner once ads are disabled
        if (!BookApp.getPrefs().isAdsEnabled) {
            bannerView?.visibility = View.GONE
        }
    }


    /**
     * Converts days to milliseconds: delay 7 gives 7 × 86,400,000 = 604,800,000 ms. The product is
     * computed as Long because delay is a Long.
     */
    private fun scheduleNotification(context: Context, delay: Long, id: Int) {
        // delay is given in days
        val timeInMillis: Long = delay * 24 * 60 * 60 * 1000

        val builder = NotificationCompat.Builder(context)
                .setContentTitle(context.getString(R.string.app_notification_title))
                .setContentText(context.getString(R.string.app_notification_msg))
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon((context.resources.getDrawable(R.mipmap.ic_launcher) as BitmapDrawable).bitmap)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))

        //pending intent to launch activity when notification is clicked
        val pendingIntent = PendingIntent.getActivity(context, id, Intent(context, StartActivity::class.java), PendingIntent.FLAG_CANCEL_CURRENT)
        builder.setContentIntent(pendingIntent)

        val notification = builder.build()

        // The built Notification and its id travel as extras to MyNotificationPublisher, which is
        // where the alarm's broadcast is sent.
        val notificationIntent = Intent(context, MyNotificationPublisher::class.java)
        notificationIntent.putExtra("notification_id", id)
        notificationIntent.putExtra("notification", notification)
        val pendingIntentPublisher = PendingIntent.getBroadcast(context, id, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT)
        // The trigger time counts elapsed time since boot, which keeps running in deep sleep, and
        // ELAPSED_REALTIME_WAKEUP wakes the device to deliver it. Setting an alarm for a matching
        // PendingIntent replaces the earlier alarm.
        val futureInMillis = SystemClock.elapsedRealtime() + timeInMillis
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntentPublisher)
    }

}
