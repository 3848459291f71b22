/*
 * Broadcast receiver that posts the Notification carried in the notification extra, using the
 * notification_id extra as its id, or 0 when that extra is absent.
 */
package io.dordavan.com.coloringbook.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyNotificationPublisher extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(intent.getIntExtra("notification_id", 0), intent.getParcelableExtra("notification"));
    }
}
