/*
 * Turns a fired alarm broadcast into a status-bar notification. The intent extras written by
 * LocalNotifications.schedule supply the id, title, text and the activity class to open. The id is
 * first dropped from the stored list of pending ids. A notification is then built with a small
 * icon, the application icon as large icon and a tap intent for that activity, and posted with the
 * id as its tag.
 */
package com.velratec.base.localnotifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import java.util.Locale;

public class LocalNotificationAlarmReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive( Context context, Intent intent )
    {
        // parameters
        String uid   = intent.getStringExtra( "Id" );
        String title = intent.getStringExtra( "Title" );
        String text  = intent.getStringExtra( "Text" );
        String activityClassName  = intent.getStringExtra( "ActivityClassName" );

        // remove from active identifiers list
        NotificationIdStore.removeId( context, uid );

        // get class to run on click
        Class activity = null;
        try
        {
            // Class.forName needs the fully qualified name, which the scheduling side takes from
            // the activity's getClass().getName(); on failure activity stays null.
            activity = Class.forName( activityClassName );
        }
        catch( ClassNotFoundException e )
        {
            String fmt = "class '%s' is not found";
            Log.e( "LocalNotifications", String.format( Locale.US, fmt, activityClassName ) );
            e.printStackTrace();
        }


        // access to the icon if exists on lollipop devices

        int notifIcon = 0;
        // The ic_stat_notify mipmap is looked up only on Lollipop and later; getIdentifier returns
        // 0 when no such resource exists.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
        {
            String fileName = "ic_stat_notify";
            String folderId = "mipmap";
            notifIcon = context.getResources().getIdentifier( fileName, folderId, context.getPackageName() );
        }

        // Zero means no lookup was made or nothing matched, so the application icon serves as the
        // small icon.
        if( notifIcon <= 0 )
        {
            notifIcon = context.getApplicationInfo().icon;
        }

        // get icon
        Bitmap largeIcon = BitmapFactory.decodeResource( context.getResources(), context.getApplicationInfo().icon );

        // create notification
        Intent notificationIntent;
        notificationIntent = new Intent( context, activity );
        // A distinct data URI per id keeps each content PendingIntent separate, so
        // FLAG_CANCEL_CURRENT for one id does not replace the tap intent of another id's
        // notification.
        notificationIntent.setData( Uri.parse( "notification://" + uid ) );

        PendingIntent notifContent = PendingIntent.getActivity( context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT );

        NotificationCompat.Builder builder = new NotificationCompat.Builder( context );
        builder.setContentIntent( notifContent );
        if( notifIcon > 0 ) builder.setSmallIcon( notifIcon );
        if( largeIcon != null ) builder.setLargeIcon( largeIcon );
        builder.setTicker( title );
        builder.setWhen( System.currentTimeMillis() );
        // Auto-cancel removes the notification once it is tapped.
        builder.setAutoCancel( true );
        builder.setContentTitle( title );
        builder.setContentText( text );

        Notification notification = builder.build();

        // show final notification
        NotificationManager notificationManager = (NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE );
        // Tag uid with id 0: a second alarm for the same uid replaces its notification rather than
        // adding another.
        notificationManager.notify( uid, 0, notification );
    }

}
