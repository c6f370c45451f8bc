/*
 * Turns an incoming broadcast into a "Prayer Reminder" notification that opens SignInActivity when
 * tapped. onReceive takes the message text from the "PrayerReminder" string extra, or uses a fixed
 * fallback. It then builds the tap intent and, on Android O and later, makes sure the
 * "PrayerReminders" channel exists before posting. Both branches post under id 1, so a new
 * reminder replaces one that is still showing. PrayerReminder is a Serializable holder of reminder
 * timing fields with a readable toString.
 */
package io.cynotix.prayer.reminder;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import io.cynotix.prayer.R;
import io.cynotix.prayer.SignInActivity;

import java.io.Serializable;

public class ReminderAlarmReceiver extends BroadcastReceiver {

    PrayerReminder prayerReminder;
    public ReminderAlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String message = "GodTalk is reminding you to pray";
        // The fixed fallback message above is shown only when the intent carries no such extra.
        if(intent.hasExtra("PrayerReminder")) {
            message = intent.getStringExtra("PrayerReminder");
        }
        Intent i = new Intent(context, SignInActivity.class);
        // CLEAR_TOP together with SINGLE_TOP brings an existing SignInActivity to the front and
        // removes the activities above it, instead of stacking a new copy on each tap.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every reminder reuse one PendingIntent and
        // update it in place, rather than creating a new one each time.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "PrayerReminders";
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
            // The channel is created only on first use. Once a channel exists the system keeps its
            // settings, so changing the light, vibration or importance below affects only a
            // channel that has not been created yet.
            if(notificationChannel == null) {
                notificationChannel = new NotificationChannel(channelId, "Prayer Reminders Channel", NotificationManager.IMPORTANCE_DEFAULT);
                // Configure the notification channel.
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.enableVibration(true);
                // Durations in milliseconds that alternate between waiting and vibrating, starting
                // with a 100 ms wait.
                notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notificationManager.createNotificationChannel(notificationChannel);
            }

            // Create a notification and set the notification channel.
            NotificationCompat.Builder notification = new NotificationCompat.Builder(context, channelId);
            notification
                    .setContentTitle("Prayer Reminder")
                    .setContentText(message)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setSmallIcon(R.drawable.flame_icon_orange)
                    .setContentIntent(pendingIntent);

            // Fixed id 1: posting again replaces the earlier reminder instead of adding a second
            // one.
            notificationManager.notify(1,notification.build());

        } else {
            // This takes care of devices running below Android O
            NotificationCompat.Builder notification = new NotificationCompat.Builder(context);
            notification
                    .setContentTitle("Prayer Reminder")
                    .setContentText(message)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setSmallIcon(R.drawable.flame_icon_orange)
                    .setContentIntent(pendingIntent);

            notificationManager.notify(1,notification.build());
        }

    }

    /**
     * Plain holder of reminder fields. With the empty constructor the ints start at 0 and
     * frequency at null. Being Serializable lets it travel whole inside an Intent or a Bundle.
     */
    public static class PrayerReminder implements Serializable{
        public int prayForSeconds;
        public int prayForMinutes;
        public int prayForHours;
        public int day;
        public int month;
        public int year;
        public int minute;
        public int hour;
        public String frequency;

        public PrayerReminder() {

        }

        @Override
        public String toString() {
            return "PrayerReminder{" +
                    "prayForSeconds=" + prayForSeconds +
                    ", prayForMinutes=" + prayForMinutes +
                    ", prayForHours=" + prayForHours +
                    ", day=" + day +
                    ", month=" + month +
                    ", year=" + year +
                    ", minute=" + minute +
                    ", hour=" + hour +
                    ", frequency='" + frequency + '\'' +
                    '}';
        }
    }
}
