/*
 * Turns Parse push broadcasts into local notifications. onPushReceive stores the incoming intent
 * and parses the JSON held under "com.parse.Data". handlePushJson reads its "alert" text, and
 * sendNotification builds an intent for NotifyThemeListActivity that carries that text plus all
 * the push extras, then passes it to NotificationHelper. The stored pushIntent must be set before
 * sendNotification runs, because that method copies its extras.
 */
package top.app.moviemaker.anniversaryvideomaker.view;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

import top.app.moviemaker.anniversaryvideomaker.notify.NotifyThemeListActivity;

public class CustomParsePushReceiver extends ParsePushBroadcastReceiver {
    private final String TAG;
    private NotificationHelper notificationHelper;
    private Intent pushIntent;

    public CustomParsePushReceiver() {
        this.TAG = CustomParsePushReceiver.class.getSimpleName();
    }

    private void handlePushJson(final Context context, final JSONObject jsonObject) {
        try {
            // A push without an "alert" key throws here, so the error is logged and no
            // notification is shown.
            this.sendNotification(context, "Video Maker", jsonObject.getString("alert"), new Intent(context, NotifyThemeListActivity.class));
        } catch (JSONException ex) {
            Log.e(this.TAG, "Push message json exception: " + ex.getMessage());
        }
    }

    private void sendNotification(final Context context, final String title, final String message, final Intent intent) {
        // A new helper is created for each push instead of being kept between calls.
        this.notificationHelper = new NotificationHelper(context);
        intent.putExtra("message", message);
        // Copies every extra from the push intent saved in onPushReceive, so the opened activity
        // also receives "com.parse.Data".
        intent.putExtras(this.pushIntent.getExtras());
        // NEW_TASK is needed to start an activity from a receiver context, and CLEAR_TASK replaces
        // any task the app already has open.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.notificationHelper.showNotification(title, message, intent);
    }

    @Override
    protected void onPushDismiss(final Context context, final Intent intent) {
        super.onPushDismiss(context, intent);
    }

    @Override
    protected void onPushOpen(final Context context, final Intent intent) {
        super.onPushOpen(context, intent);
    }

    @Override
    protected void onPushReceive(final Context context, final Intent pushIntent) {
        if (pushIntent != null) {
            this.pushIntent = pushIntent;
            try {
                // If the payload is not valid JSON, the catch below logs it and nothing is shown.
                final JSONObject json = new JSONObject(pushIntent.getExtras().getString("com.parse.Data"));
                Log.e(this.TAG, "Push received: " + json);
                this.handlePushJson(context, json);
            } catch (JSONException ex) {
                Log.e(this.TAG, "Push message json exception: " + ex.getMessage());
            }
        }
    }
}
