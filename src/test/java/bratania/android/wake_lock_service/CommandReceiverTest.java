/*
 * Checks that CommandReceiver.scheduleCommand sets a wake-up alarm at the given time and that
 * handing the alarm's broadcast to a CommandReceiver sends the scheduled PendingIntent while a
 * wake lock is held. Robolectric's shadow alarm manager exposes the alarm, and its shadow
 * application records the broadcasts.
 */
package bratania.android.wake_lock_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class CommandReceiverTest {

    @Test
    public void scheduledCommandIsSentUnderATimedWakeLockWhenTheAlarmFires() {
        final Application app = RuntimeEnvironment.getApplication();
        // Granted first because the receiver takes a wake lock when the alarm fires, and taking
        // one needs this permission.
        shadowOf(app).grantPermissions(Manifest.permission.WAKE_LOCK);
        final PendingIntent command = PendingIntent.getBroadcast(app, 0, new Intent("COMMAND"), 0);

        CommandReceiver.scheduleCommand(app, command, "sig", 12345L, 1000L);

        final ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(12345L, alarm.getTriggerAtMs());
        // Robolectric does not fire alarms, so the test hands the alarm's saved intent to a fresh
        // receiver, as the alarm manager would.
        new CommandReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());

        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // get(0) relies on the scheduled command being the first broadcast recorded.
        assertEquals("COMMAND", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }
}
