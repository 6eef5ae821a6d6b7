/*
 * Checks DYG_Plugin_Class against Robolectric shadows: scheduled alarms, the notification that an
 * alarm's broadcast posts, the network country and the vibration time. Each test gets a fresh
 * instance, so the plugin is instantiated again with that test's activity.
 */
package com.selvodex.dygame_plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class DYG_Plugin_ClassTest {
    Activity activity = Robolectric.buildActivity(Activity.class).get();
    DYG_Plugin_Class plugin = new DYG_Plugin_Class();

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    {
        // Placed after the field initializers, so activity already exists when this runs.
        DYG_Plugin_Class.Instantiate(activity);
    }

    @Test
    public void oneShotNotificationShowsWhenItsAlarmFires() throws Exception {
        // An interval of 0 schedules a one-shot alarm, checked below by its zero repeat interval.
        plugin.SetLocalNotification(5, 1000, "Title", "Message", "Ticker", 0);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(0, alarm.getIntervalMs());
        assertTrue(shadowOf(alarm.operation).isImmutable());
        // Firing the PendingIntent queues a broadcast; idling the main looper delivers it to the
        // receiver, which posts the notification.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3902);
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Message", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void repeatingNotificationIsScheduledUntilCancelled() {
        plugin.SetLocalNotification(1, 1000, "Title", "Message", "Ticker", 60000);
        assertEquals(60000, alarms().peekNextScheduledAlarm().getIntervalMs());
        // Cancelling with the same id removes the repeating alarm, leaving none scheduled.
        plugin.CancelNotification(1);
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void getCountryReturnsTheNetworkCountry() {
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("kr");
        assertEquals("kr", plugin.Get_Country());
    }

    @Test
    public void vibratorStartVibratesForTheGivenTime() {
        plugin.vibrator_Start(300);
        // The shadow records the last requested duration in milliseconds.
        assertEquals(300, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }
}
