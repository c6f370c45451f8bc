/*
 * Hosts the three-step reminder wizard and schedules the resulting alarm. Each step calls back
 * into this activity, which swaps in the next fragment in R.id.contentView until completedReminder
 * receives the finished PrayerReminder. It then builds a notification message from the duration,
 * and sets a repeating RTC_WAKEUP alarm that broadcasts to ReminderAlarmReceiver at the chosen
 * date and time. Every alarm uses the same broadcast PendingIntent (request code 0), so only one
 * reminder exists at a time and cancelAllAlerts can remove it.
 */
package io.cynotix.prayer.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import io.cynotix.prayer.BaseActivity;
import io.cynotix.prayer.R;

import java.util.ArrayList;
import java.util.Calendar;

public class PrayerReminderActivity extends BaseActivity
        implements AlarmStep1Fragment.OnAlarmStep1Listener, AlarmStep2Fragment.OnAlarmStep2Listener,
        AlarmStep3Fragment.OnAlarmStep3Listener{

    AlarmManager alarmManager;
    private PendingIntent pendingIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prayer_reminder);

        // Each step replaces the last one without adding to the back stack, so only the current
        // step's fragment stays in the container.
        getSupportFragmentManager().beginTransaction().replace(R.id.contentView, new AlarmStep1Fragment()).commit();

        // Taken once here and used by both completedReminder and cancelAllAlerts.
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    }

    @Override
    public void gotoReminderStep2(ReminderAlarmReceiver.PrayerReminder reminder) {
        getSupportFragmentManager().beginTransaction().replace(R.id.contentView, AlarmStep2Fragment.newInstance(reminder)).commit();
    }

    @Override
    public void canceledReminderStep() {
        finish();
    }

    @Override
    public void completedReminder(ReminderAlarmReceiver.PrayerReminder reminder) {

        Calendar calendar = Calendar.getInstance();
        // Calendar.getInstance starts at the current moment, so the seconds and milliseconds that
        // are not overwritten keep their current values. If the result is already in the past,
        // AlarmManager fires the alarm right away.
        calendar.set(Calendar.HOUR_OF_DAY, reminder.hour);
        calendar.set(Calendar.MINUTE, reminder.minute);
        calendar.set(Calendar.YEAR, reminder.year);
        calendar.set(Calendar.MONTH, reminder.month);
        calendar.set(Calendar.DAY_OF_MONTH, reminder.day);

        // Zero parts are dropped and plurals added; for example 1 hour, 0 minutes and 30 seconds
        // gives "pray for 1 hour and 30 seconds".
        String hours = getContentString(reminder.prayForHours, "hour");
        String minutes = getContentString(reminder.prayForMinutes, "minute");
        String seconds = getContentString(reminder.prayForSeconds, "second");

        ArrayList<String> valueArray = new ArrayList<>();
        if (hours != null)
        {
            valueArray.add(hours);
        }
        if (minutes != null)
        {
            valueArray.add(minutes);
        }
        if (seconds != null)
        {
            valueArray.add(seconds);
        }

        String content = valueArray.size() > 0 ?
                "GodTalk is reminding you to pray for " + TextUtils.join(" and ", valueArray) :
                "GodTalk is reminding you to pray";

        Intent intent = new Intent(this, ReminderAlarmReceiver.class);
        intent.putExtra("PrayerReminder", content);
        // FLAG_UPDATE_CURRENT puts this reminder's message into the shared PendingIntent; without it
        // the alarm kept the first reminder's extras.
        pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Cancelling first removes any alarm scheduled with a matching PendingIntent, so saving a
        // new reminder replaces the old one instead of adding a second.
        alarmManager.cancel(pendingIntent);

        // weekly unless another known frequency matches
        long repeat = 60 * 60 * 24 * 7 * 1000;
        // Values below 2^31 ms fit in int arithmetic: a week is 604,800,000 ms.
        if (reminder.frequency.equals("Hourly"))
        {
            repeat = 60 * 60 * 1000;
        }
        else if (reminder.frequency.equals("Daily"))
        {
            repeat = 60 * 60 * 24 * 1000;
        }
        else if (reminder.frequency.equals("Weekly"))
        {
            repeat = 60 * 60 * 24 * 7 * 1000;
        }
        else if (reminder.frequency.equals("Monthly"))
        {
            // 30 days is 2,592,000,000 ms, which is more than an int can hold, so the long literal
            // 60L makes the whole product long; Yearly does the same.
            repeat = 60L * 60 * 24 * 30 * 1000;
        }
        else if (reminder.frequency.equals("Yearly"))
        {
            repeat = 60L * 60 * 24 * 365 * 1000;
        }
        // The first alarm fires at the chosen date and time, then again every repeat milliseconds
        // after it.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), repeat, pendingIntent);

        finish();
    }

    @Override
    public void gotoReminderStep3(ReminderAlarmReceiver.PrayerReminder reminder) {
        getSupportFragmentManager().beginTransaction().replace(R.id.contentView, AlarmStep3Fragment.newInstance(reminder)).commit();
    }

    @Override
    public void cancelAllAlerts() {
        Intent intent = new Intent(this, ReminderAlarmReceiver.class);
        intent.putExtra("PrayerReminder", "Test");
        // PendingIntent matching ignores extras, so this intent, with the same receiver and
        // request code 0, matches the alarm that completedReminder scheduled whatever text is
        // stored in it.
        PendingIntent broadcast = PendingIntent.getBroadcast(this, 0, intent, 0);
        alarmManager.cancel(broadcast);

        finish();
    }

    /**
     * Returns null for zero so the caller can leave that part out; 1 gives "1 hour", and 3 gives
     * "3 hours".
     */
    private String getContentString(int value, String label)
    {
        if (value == 0)
        {
            return null;
        }
        else if (value == 1)
        {
            return "1 " + label;
        }
        else
        {
            return value + " " + label + "s";
        }
    }
}
