/*
 * Drives the prayer-reminder screen under Robolectric and checks what it leaves in the alarm and
 * notification services. setUp signs a user in and keeps the shadow AlarmManager in alarms, which
 * the tests read through onlyAlarm and message. setReminder walks the screen's three submit steps
 * on an activity built by open, idling the main looper after each click so the next step's views
 * are ready. The tests cover the zero-time alert, the tab switch, the alarm's type, start and
 * interval, the posted notification, replacement by each new reminder, and the two cancel buttons.
 */
package io.cynotix.prayer;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;

import io.cynotix.prayer.reminder.PrayerReminderActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    /**
     * Shadow of the application's AlarmManager; it records every alarm the activity schedules so
     * tests can count, inspect and fire them.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        // The shown FirebaseAuth sets its current user synchronously, so activities built after
        // this already see a signed-in user.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ann@example.com", "secret");
        alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Runs every task queued on the main looper, so work posted by a click has finished before the
     * next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the activity through create, start and resume with no intent, then idles so its first
     * step is showing.
     */
    private static PrayerReminderActivity open() {
        PrayerReminderActivity activity = Robolectric.buildActivity(PrayerReminderActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Goes through the three steps: pray-for time, start on 15 Jan 2030 at 08:45, then a frequency. */
    private static PrayerReminderActivity setReminder(PrayerReminderActivity activity, int hours, int minutes, int seconds, int frequency) {
        ((NumberPicker) activity.findViewById(R.id.hoursNumberPicker)).setValue(hours);
        ((NumberPicker) activity.findViewById(R.id.minutesNumberPicker)).setValue(minutes);
        ((NumberPicker) activity.findViewById(R.id.secondsNumberPicker)).setValue(seconds);
        // The first submit checks the pray-for time; with all three pickers at zero it stops at an
        // alert instead, so callers pass a non-zero time.
        activity.findViewById(R.id.buttonSubmit).performClick();
        idle();
        ((DatePicker) activity.findViewById(R.id.datePickerView)).updateDate(2030, Calendar.JANUARY, 15);
        ((TimePicker) activity.findViewById(R.id.timePickerView)).setHour(8);
        ((TimePicker) activity.findViewById(R.id.timePickerView)).setMinute(45);
        activity.findViewById(R.id.buttonSubmit).performClick();
        idle();
        ((NumberPicker) activity.findViewById(R.id.frequencyPickerView)).setValue(frequency);
        // The third submit schedules the alarm and finishes the screen; frequency 0 to 4 gives
        // hourly, daily, weekly, 30-day and 365-day intervals, as the interval test checks.
        activity.findViewById(R.id.buttonSubmit).performClick();
        idle();
        return activity;
    }

    /**
     * Fails unless exactly one alarm is scheduled, so a reminder that added an alarm instead of
     * replacing one fails here.
     */
    private ShadowAlarmManager.ScheduledAlarm onlyAlarm() {
        assertEquals(1, alarms.getScheduledAlarms().size());
        return alarms.peekNextScheduledAlarm();
    }

    private static String message(ShadowAlarmManager.ScheduledAlarm alarm) {
        // The reminder text travels as the "PrayerReminder" string extra of the alarm's
        // PendingIntent.
        return shadowOf(alarm.operation).getSavedIntent().getStringExtra("PrayerReminder");
    }

    @Test
    public void theStepsSetARepeatingAlarmThatPostsTheReminder() {
        // Starts from the main screen so the menu item's own intent is the one that opens the
        // reminder screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_reminder);
        Intent intent = shadowOf(main).getNextStartedActivity();
        PrayerReminderActivity activity = Robolectric.buildActivity(PrayerReminderActivity.class, intent).setup().get();
        idle();
        // No picker has been changed yet, so the all-zero pray-for time is rejected with an alert.
        activity.findViewById(R.id.buttonSubmit).performClick();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) alert.findViewById(android.R.id.message)).getText().toString().contains("cannot be zero"));

        alert.dismiss();
        ((NumberPicker) activity.findViewById(R.id.hoursNumberPicker)).setValue(1);
        activity.findViewById(R.id.buttonSubmit).performClick();
        idle();
        TabLayout tabs = activity.findViewById(R.id.tabLayoutView);
        // Tab 1 is the time tab: selecting it shows the time picker and hides the date picker with
        // INVISIBLE, not GONE.
        tabs.selectTab(tabs.getTabAt(1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.timePickerView).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.datePickerView).getVisibility());

        // A fresh activity runs all steps with 1 h 30 min and frequency 1, giving one daily alarm
        // of 24 * 60 * 60 * 1000 = 86,400,000 ms.
        setReminder(open(), 1, 30, 0, 1);
        ShadowAlarmManager.ScheduledAlarm alarm = onlyAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(24L * 60 * 60 * 1000, alarm.getIntervalMs());
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(2030, start.get(Calendar.YEAR));
        assertEquals(15, start.get(Calendar.DAY_OF_MONTH));
        assertEquals(8, start.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, start.get(Calendar.MINUTE));
        // Zero parts are dropped and each unit follows its count: 1, 30, 0 gives "1 hour and 30
        // minutes".
        assertTrue(message(alarm).endsWith(" is reminding you to pray for 1 hour and 30 minutes"));

        // Firing sends the alarm's PendingIntent; after idling, a notification has been posted.
        alarms.fireAlarm(alarm);
        idle();
        NotificationManager notifications = (NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Prayer Reminder", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(message(alarm), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(SignInActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void eachNewReminderReplacesTheAlarmWithItsOwnMessageAndInterval() {
        long hour = 60L * 60 * 1000;
        long[] intervals = {hour, 24 * hour, 7 * 24 * hour, 30 * 24 * hour, 365 * 24 * hour};
        String[] pray = {"2 hours and 1 second", "5 minutes", "3 seconds", "1 hour and 2 minutes and 3 seconds", "1 minute"};
        // Each row is {hours, minutes, seconds} for pray[i]: {2, 0, 1} gives "2 hours and 1
        // second", with the zero minutes left out.
        int[][] times = {{2, 0, 1}, {0, 5, 0}, {0, 0, 3}, {1, 2, 3}, {0, 1, 0}};
        for (int i = 0; i < intervals.length; i++) {
            // Each round opens a new activity and passes i as the frequency; onlyAlarm passing
            // after every round shows the new reminder replaced the previous alarm.
            assertTrue(setReminder(open(), times[i][0], times[i][1], times[i][2], i).isFinishing());
            ShadowAlarmManager.ScheduledAlarm alarm = onlyAlarm();
            assertEquals(intervals[i], alarm.getIntervalMs());
            // The message doubles as the assertion text, so a failure shows the full reminder.
            assertTrue(message(alarm), message(alarm).endsWith(" pray for " + pray[i]));
        }
    }

    @Test
    public void cancelClosesAndCancelAllAlertsRemovesTheAlarm() {
        setReminder(open(), 0, 10, 0, 0);
        PrayerReminderActivity cancelled = open();
        // Cancel only closes the screen; the alarm set above stays scheduled.
        cancelled.findViewById(R.id.buttonCancel).performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals(1, alarms.getScheduledAlarms().size());

        PrayerReminderActivity cancelAll = open();
        // Cancel all alerts closes the screen and also removes the scheduled alarm.
        cancelAll.findViewById(R.id.buttonCancelAllAlerts).performClick();
        assertTrue(cancelAll.isFinishing());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
