/*
 * Schedules and handles a repeating daily broadcast that posts a notification. enable arms
 * AlarmManager with a broadcast aimed back at this same receiver. Each delivery to onReceive picks
 * one idea key and its text, puts the key into an intent for NotificationIdeasActivity and hands
 * both to NotificationHelper. IDEAS and TEXTS are parallel arrays read with one shared index.
 */
package top.app.moviemaker.anniversaryvideomaker.schedular;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import top.app.moviemaker.anniversaryvideomaker.R;
import top.app.moviemaker.anniversaryvideomaker.activity.NotificationIdeasActivity;
import top.app.moviemaker.anniversaryvideomaker.view.NotificationHelper;

/**
 * Once a day posts a story idea that opens NotificationIdeasActivity. The idea rotates by day:
 * the weekend story, the Facebook story, then the Instagram story.
 */
public class SAlarmReceiver extends BroadcastReceiver {
    /**
     * Must stay the same length and order as TEXTS, because onReceive indexes both arrays with one
     * value taken modulo IDEAS.length.
     */
    private static final String[] IDEAS = {"weekend", "fbmovie", "instagram"};
    private static final String[] TEXTS = {"Tell this week video story to the world!",
            "Create a video story from your Facebook photos!", "Create a video story from your Instagram photos!"};

    /**
     * Sets the daily alarm; the first one goes off a day from now.
     */
    public void enable(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 and an explicit intent to this class identify the alarm, so calling
        // enable again replaces the earlier alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, SAlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC_WAKEUP fires on wall-clock time and wakes the device; after the first delivery it
        // repeats every INTERVAL_DAY.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The index comes from the calendar, not from stored state: day 45 gives 45 % 3 = 0
        // (weekend) and day 46 gives 1 (fbmovie). It restarts with the year, so day 365 (2) is
        // followed by day 1 (1).
        int idea = Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % IDEAS.length;
        Intent ideaIntent = new Intent(context, NotificationIdeasActivity.class);
        ideaIntent.putExtra("msg", IDEAS[idea]);
        // NEW_TASK together with CLEAR_TASK makes the ideas screen start in a fresh task, dropping
        // any screens already in that task.
        ideaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        new NotificationHelper(context).showNotification(context.getString(R.string.app_name), TEXTS[idea], ideaIntent);
    }
}
