/*
 * Posts the app's notification with a fixed id of 100, so each new one replaces the one shown
 * before. A null or empty message posts nothing.
 */
package top.app.moviemaker.anniversaryvideomaker.view;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import top.app.moviemaker.anniversaryvideomaker.R;

public class NotificationHelper {
    private Context context;

    public NotificationHelper(final Context context) {
        this.context = context;
    }

    /**
     * The PendingIntent uses request code 0 with FLAG_CANCEL_CURRENT, so any earlier pending
     * intent is cancelled and tapping opens the newest intent with its current extras. The
     * notification clears itself when tapped, plays the default notification sound, and decodes
     * the app icon again on every call to use as the large icon.
     */
    public void showNotification(final String title, final String message, final Intent intent) {
        if (!TextUtils.isEmpty(message)) {
            ((NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(100, new NotificationCompat.Builder(this.context).setSmallIcon(R.drawable.appicon).setTicker(title).setWhen(0L).setAutoCancel(true).setContentTitle(title).setStyle(new NotificationCompat.InboxStyle()).setContentIntent(PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).setLargeIcon(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.appicon)).setContentText(message).build());
        }
    }
}
