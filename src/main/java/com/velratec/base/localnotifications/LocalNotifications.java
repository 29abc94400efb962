package com.velratec.base.localnotifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import com.velratec.base.UnityHost;

import java.util.ArrayList;

public final class LocalNotifications
{

    /**
     * Schedules new local notification via Alarms subsystem. Replaces the alarm of a notification with the same id.
     * @param uid notification id
     * @param title title or application label if title is null
     * @param body text at the created notification
     * @param timeMs timestamp when to deliver
     */
    public static void schedule( String uid, String title, String body, long timeMs )
    {
        // current activity
        Activity activity = UnityHost.getInstance().getRootActivity();

        // fix parameters
        if( title == null )
        {
            // With no title given, the application label resource is used; any exception leaves
            // title null.
            try
            {
                Resources resources = activity.getResources();
                Context appContext = activity.getApplicationContext();
                title = resources.getString( appContext.getApplicationInfo().labelRes );
            }
            catch( Throwable err ) {}
        }

        // save notification id for 'unscheduleAll'
        NotificationIdStore.addId( activity, uid );

        // notification receiver
        Intent alarmIntent = new Intent( activity, LocalNotificationAlarmReceiver.class );
        // The data URI, not the request code (always 0), makes intents for different ids distinct,
        // since PendingIntent matching compares data but ignores extras.
        alarmIntent.setData( Uri.parse( "notificationAlarm://" + uid ) );
        alarmIntent.putExtra( "Id",    uid );
        alarmIntent.putExtra( "Title", title );
        alarmIntent.putExtra( "Text",  body );
        // The receiver loads this class by name to open when the notification is tapped.
        alarmIntent.putExtra( "ActivityClassName", activity.getClass().getName() );

        // create alarm system
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast( activity, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT );
        AlarmManager alarmManager = (AlarmManager)activity.getSystemService( Context.ALARM_SERVICE );
        // Cancelling first clears any alarm already set for this id, so scheduling the same id
        // again moves it rather than adding a second alarm.
        alarmManager.cancel( alarmPendingIntent );
        // RTC_WAKEUP treats timeMs as wall-clock epoch milliseconds and wakes the device when the
        // alarm fires.
        alarmManager.set( AlarmManager.RTC_WAKEUP, timeMs, alarmPendingIntent );
    }

    /**
     * Rebuilds the intent that schedule used, without the extras that matching ignores, to cancel
     * the alarm for uid; cancelFromStore decides whether the stored id is dropped too.
     */
    private static void cancelAlarm( String uid, boolean cancelFromStore )
    {
        Activity activity = UnityHost.getInstance().getRootActivity();

        // from alarm
        Intent alarmIntent = new Intent( activity, LocalNotificationAlarmReceiver.class );
        alarmIntent.setData( Uri.parse( "notificationAlarm://" + uid ) );
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast( activity, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT );
        if( alarmPendingIntent != null )
        {
            AlarmManager alarmManager = (AlarmManager)activity.getSystemService( Context.ALARM_SERVICE );
            alarmManager.cancel( alarmPendingIntent );

            if( cancelFromStore )
            {
                NotificationIdStore.removeId( activity, uid );
            }
        }
    }

    public static void unschedule( String uid )
    {
        cancelAlarm( uid, true );
    }

    public static void unscheduleAll()
    {
        // current activity
        Activity activity = UnityHost.getInstance().getRootActivity();

        // every notification
        ArrayList<String> uids = NotificationIdStore.loadIds( activity );
        for( String uid : uids )
        {
            // The store is left alone per id here because clearIds below wipes the list at once;
            // removing inside the loop would also change the cached list being iterated.
            cancelAlarm( uid, false );
        }

        // clear from storage
        NotificationIdStore.clearIds( activity );
    }

    /**
     * Counts ids still in the store, that is, scheduled and neither fired nor unscheduled.
     */
    public static int count()
    {
        Activity activity = UnityHost.getInstance().getRootActivity();
        ArrayList<String> uids = NotificationIdStore.loadIds( activity );
        return uids.size();
    }

    /**
     * Logs each stored id, then a separator line.
     */
    public static void logStoredNotificationIds()
    {
        Activity activity = UnityHost.getInstance().getRootActivity();
        ArrayList<String> ids = NotificationIdStore.loadIds( activity );

        for( String id : ids )
        {
            Log.d( "uxLocalNotifications", id );
        }
        Log.d( "uxLocalNotifications", "-------" );
    }

}
