/*
 * Checks LocalNotifications against Robolectric's alarm and notification shadows. Scheduling sets
 * one RTC_WAKEUP alarm per uid and writes the uids, one per line, to the uxLocalNotifications file
 * in the activity's files directory. A fired alarm shows a notification tagged with its uid and
 * drops that uid; unscheduling cancels alarms and forgets ids. The helpers read the scheduled
 * alarms and the intent saved in the next alarm's PendingIntent, so each test can check both the
 * device state and the stored ids.
 */
package com.velratec.base.localnotifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.velratec.base.PluginTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class LocalNotificationsTest extends PluginTestBase
{

    private ShadowAlarmManager alarms()
    {
        return shadowOf( (AlarmManager)activity.getSystemService( Context.ALARM_SERVICE ) );
    }

    private List<Long> alarmTimes()
    {
        List<Long> times = new ArrayList<Long>();
        for( ScheduledAlarm alarm : alarms().getScheduledAlarms() )
        {
            // Every alarm must be RTC_WAKEUP; trigger times are collected in the order the shadow
            // lists them.
            assertEquals( AlarmManager.RTC_WAKEUP, alarm.getType() );
            times.add( alarm.getTriggerAtMs() );
        }
        return times;
    }

    private File idFile()
    {
        return new File( activity.getFilesDir(), "uxLocalNotifications" );
    }

    private Intent alarmIntent()
    {
        // The intent inside the next alarm's PendingIntent carries the notification's extras, such
        // as Title.
        return shadowOf( alarms().peekNextScheduledAlarm().operation ).getSavedIntent();
    }

    @Test
    public void schedulesAlarmsAndKeepsIds() throws Exception
    {
        LocalNotifications.schedule( "a", "Title A", "Body A", 1000L );
        LocalNotifications.schedule( "b", "Title B", "Body B", 2000L );

        assertEquals( Arrays.asList( 1000L, 2000L ), alarmTimes() );
        // The id file lists the uids in scheduling order, one per line.
        assertEquals( Arrays.asList( "a", "b" ), Files.readAllLines( idFile().toPath() ) );
    }

    @Test
    public void firedAlarmShowsNotificationAndForgetsId()
    {
        LocalNotifications.schedule( "a", "Title A", "Body A", 1000L );
        LocalNotifications.schedule( "b", "Title B", "Body B", 2000L );

        // Fires the earliest alarm, uid a, then idles the main looper so work posted by the
        // alarm's handling finishes before the checks.
        alarms().fireAlarm( alarms().peekNextScheduledAlarm() );
        shadowOf( Looper.getMainLooper() ).idle();

        NotificationManager manager = (NotificationManager)activity.getSystemService( Context.NOTIFICATION_SERVICE );
        // The uid becomes the notification tag with id 0; b's alarm has not fired, so there is no
        // b notification and one id is left.
        Notification shown = shadowOf( manager ).getNotification( "a", 0 );
        assertEquals( "Title A", shown.extras.getString( Notification.EXTRA_TITLE ) );
        assertEquals( "Body A", shown.extras.getString( Notification.EXTRA_TEXT ) );
        // The small icon is looked up by name among the app's mipmap resources, and tapping opens
        // the activity's own class.
        int icon = activity.getResources().getIdentifier( "ic_stat_notify", "mipmap", activity.getPackageName() );
        assertEquals( icon, shown.getSmallIcon().getResId() );
        Intent tap = shadowOf( shown.contentIntent ).getSavedIntent();
        assertEquals( activity.getClass().getName(), tap.getComponent().getClassName() );
        assertNull( shadowOf( manager ).getNotification( "b", 0 ) );
        assertEquals( 1, LocalNotifications.count() );
    }

    @Test
    public void unscheduleCancelsAlarmsAndForgetsIds()
    {
        LocalNotifications.schedule( "a", "Title A", "Body A", 1000L );
        LocalNotifications.schedule( "b", "Title B", "Body B", 2000L );
        LocalNotifications.schedule( "c", "Title C", "Body C", 3000L );

        // Cancels only b: the alarms of a and c remain.
        LocalNotifications.unschedule( "b" );
        assertEquals( Arrays.asList( 1000L, 3000L ), alarmTimes() );
        assertEquals( 2, LocalNotifications.count() );

        LocalNotifications.unscheduleAll();
        assertEquals( 0, alarmTimes().size() );
        assertEquals( 0, LocalNotifications.count() );
        // Removing every id deletes the file rather than leaving it empty.
        assertFalse( idFile().exists() );
    }

    @Test
    public void countsPendingIdsAfterRestart() throws Exception
    {
        LocalNotifications.schedule( "a", "Title A", "Body A", 1000L );
        LocalNotifications.schedule( "b", "Title B", "Body B", 2000L );
        // Clearing the cache forces the ids to be read back from the file, as after a process
        // restart.
        resetStatic( "com.velratec.base.localnotifications.NotificationIdStore", "cachedIds" );

        assertEquals( 2, LocalNotifications.count() );
        LocalNotifications.logStoredNotificationIds();
        List<String> logged = new ArrayList<String>();
        for( ShadowLog.LogItem item : ShadowLog.getLogsForTag( "uxLocalNotifications" ) ) logged.add( item.msg );
        // The log lists each stored id and then a separator line.
        assertEquals( Arrays.asList( "a", "b", "-------" ), logged );
    }

    @Test
    public void nullTitleBecomesAppLabel()
    {
        LocalNotifications.schedule( "a", null, "Body A", 1000L );
        // A null title is replaced by the app label, "Velratec Game" in this test.
        assertEquals( "Velratec Game", alarmIntent().getStringExtra( "Title" ) );
    }

    @Test
    public void sameUidReplacesItsAlarm()
    {
        LocalNotifications.schedule( "a", "Title A", "Body A", 1000L );
        // Scheduling an existing uid replaces its alarm and extras, and the uid is kept once, not
        // twice.
        LocalNotifications.schedule( "a", "Title A2", "Body A2", 5000L );

        assertEquals( Arrays.asList( 5000L ), alarmTimes() );
        assertEquals( "Title A2", alarmIntent().getStringExtra( "Title" ) );
        assertEquals( 1, LocalNotifications.count() );
    }

}
