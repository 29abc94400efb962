package com.velratec.example;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.velratec.base.PluginTestBase;
import com.velratec.base.UnityHost;
import com.velratec.base.localnotifications.LocalNotifications;
import com.velratec.iap.googleplay.IapHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example: plays the host's part (Unity's activity, the game's calls, the user on the Play
 * screen, the alarm firing) and prints, line by line, what Unity receives. Not a test: it asserts
 * nothing, and its name keeps it out of the test command; start it with `mvn -q test -Dtest=UnityGameExample`.
 */
public class UnityGameExample extends PluginTestBase
{

    @Test
    public void playTheHost() throws Exception
    {
        // 1. Unity's activity is built and set as UnityPlayer.currentActivity (PluginTestBase).
        // 2. Google Play's billing service (the stand-in) with two products.
        InAppBillingService billing = new InAppBillingService( activity.getApplicationContext() );
        // Only these two are stocked. "gems", asked for below, is not, so the details response
        // leaves it out.
        billing.addProduct( "{\"productId\":\"gold\",\"type\":\"inapp\",\"price\":\"$0.99\",\"title\":\"Gold\",\"description\":\"100 gold\"}" );
        billing.addProduct( "{\"productId\":\"no_ads\",\"type\":\"inapp\",\"price\":\"$2.99\",\"title\":\"No ads\",\"description\":\"Removes ads\"}" );
        installBillingService( activity, billing );

        // 3. The game's scripts.
        UnityHost.getInstance();
        IapHelper store = IapHelper.getInstance();
        store.gameObjectName = "Store";
        store.start();
        // Each answer arrives asynchronously. Waiting keeps the printed lines in call order.
        awaitMessage( "Store.OnStarted" );
        store.requestProductsDetails( new String[]{ "gold", "gems" } );
        awaitMessage( "Store.OnProductsDetailsResponse" );
        store.requestPurchasedItems();
        awaitMessage( "Store.OnPurchasedItemsResponse" );
        store.purchaseConsumable( "gold", "example" );
        System.out.println( "The user backs out of the Play purchase screen." );
        // RESULT_CANCELED with RESPONSE_CODE 1 is reported to the store as the user backing out.
        answerPlayScreen( Activity.RESULT_CANCELED, new Intent().putExtra( "RESPONSE_CODE", 1 ) );
        awaitMessage( "Store.OnPurchasingResponse" );

        // 4. Local notifications.
        long now = System.currentTimeMillis();
        // These are one and two minutes from now. The count printed next is 2.
        LocalNotifications.schedule( "daily", "Daily reward", "Your chest is ready", now + 60000 );
        LocalNotifications.schedule( "energy", null, "Energy is full", now + 120000 );
        System.out.println( "Scheduled notifications: " + LocalNotifications.count() );
        LocalNotifications.unschedule( "daily" );
        ShadowAlarmManager alarms = shadowOf( (AlarmManager)activity.getSystemService( Context.ALARM_SERVICE ) );
        System.out.println( "The alarm of 'energy' fires." );
        // With 'daily' unscheduled, the next alarm is 'energy'. After it fires the count is 0.
        alarms.fireAlarm( alarms.peekNextScheduledAlarm() );
        shadowOf( Looper.getMainLooper() ).idle();
        System.out.println( "Scheduled notifications: " + LocalNotifications.count() );
        NotificationManager manager = (NotificationManager)activity.getSystemService( Context.NOTIFICATION_SERVICE );
        Notification shown = shadowOf( manager ).getNotification( "energy", 0 );
        System.out.println( "Notification shown: tag 'energy', title '" + shown.extras.getString( Notification.EXTRA_TITLE )
                + "', text '" + shown.extras.getString( Notification.EXTRA_TEXT ) + "'" );

        // 5. Unity's activity is destroyed, which disposes the billing service.
        unity.pause().stop().destroy();
        // The store was disposed with the activity, so its billing connection shows among the
        // unbound ones.
        System.out.println( "Billing service unbound: "
                + !shadowOf( activity.getApplication() ).getUnboundServiceConnections().isEmpty() );
    }

}
