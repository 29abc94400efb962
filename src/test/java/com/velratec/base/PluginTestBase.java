/*
 * Sets up each Robolectric test of the plug-in. Before a test it nulls four plug-in statics by
 * reflection, tees System.out into a buffer, and builds a fully set-up Activity that becomes
 * UnityPlayer.currentActivity. After the test it restores standard output and the current
 * activity. Tests read Unity's messages back from the buffer through unityMessages; awaitMessage
 * runs the main looper and polls that list, handing out each matching message once through the
 * shared taken set. installBillingService and answerPlayScreen play the device side of a billing
 * flow: the bound service and the user's answer on the purchase screen.
 */
package com.velratec.base;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.velratec.iap.googleplay.IapActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test as the plug-in runs: Unity's activity built by Robolectric and set as
 * UnityPlayer.currentActivity, with the plug-in's statics reset and Unity's messages captured as
 * they are printed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestBase
{

    /**
     * Controller of the activity set as UnityPlayer.currentActivity; tests drive its lifecycle
     * (pause, stop, destroy) through it, and a subclass may replace both it and activity with a
     * differently built one.
     */
    protected ActivityController<Activity> unity;
    protected Activity activity;
    /**
     * Every byte printed during the test, kept as well as being written to the real output;
     * unityMessages reads it as text.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;
    /**
     * Indexes into unityMessages() already returned by awaitMessage, so two waits for the same
     * method get two different messages; an index keeps pointing at the same message because the
     * buffer only grows during a test.
     */
    private final Set<Integer> taken = new HashSet<Integer>();

    @Before
    public void startUnity() throws Exception
    {
        // Statics survive between tests in the same JVM, so the singletons and the notification-id
        // cache are nulled first; otherwise a test would see the objects the previous test
        // created.
        resetStatic( "com.velratec.base.UnityHost", "instance" );
        resetStatic( "com.velratec.base.localnotifications.NotificationIdStore", "cachedIds" );
        resetStatic( "com.velratec.iap.googleplay.IapHelper", "instance" );
        resetStatic( "com.velratec.iap.googleplay.IapService", "activeService" );
        stdout = System.out;
        // Tees standard output: each byte goes to the buffer and to the saved stream, with
        // autoflush on, so messages stay visible in the console while tests can also read them.
        System.setOut( new PrintStream( new OutputStream()
        {
            @Override
            public void write( int b ) throws IOException
            {
                out.write( b );
                stdout.write( b );
            }
        }, true ) );
        // setup() runs create, start, resume and visible, so the activity is already resumed when
        // the test body begins.
        unity = Robolectric.buildActivity( Activity.class ).setup();
        activity = unity.get();
        UnityPlayer.currentActivity = activity;
    }

    @After
    public void stopUnity()
    {
        // Restores the saved stream so the next test's tee wraps the real output, not this test's
        // tee.
        System.setOut( stdout );
        UnityPlayer.currentActivity = null;
    }

    /**
     * Sets a static field to null whatever its access modifier; a class or field that is not found
     * throws, which fails the test's setup.
     */
    protected static void resetStatic( String className, String fieldName ) throws Exception
    {
        Field field = Class.forName( className ).getDeclaredField( fieldName );
        field.setAccessible( true );
        field.set( null, null );
    }

    /** The messages Unity received, as the UnityPlayer stand-in prints them. */
    protected List<String> unityMessages()
    {
        List<String> messages = new ArrayList<String>();
        // Whole lines only: another thread may be printing the last one.
        String text = out.toString();
        // Keeps text only up to its last newline; with no newline lastIndexOf gives -1, the
        // substring is empty, and no message is returned.
        for( String line : text.substring( 0, text.lastIndexOf( '\n' ) + 1 ).split( "\n" ) )
        {
            // 17 is the length of the "UnitySendMessage " prefix, so each entry keeps only what
            // follows it, e.g. "Game.OnText(hello)".
            if( line.startsWith( "UnitySendMessage " ) ) messages.add( line.substring( 17 ) );
        }
        return messages;
    }

    /** Puts a billing service on the device, where IapService finds and binds it. */
    public static void installBillingService( Activity activity, IBinder service )
    {
        // Registers the service component and a BIND intent filter so a lookup by that action
        // resolves to it, then tells the shadow application to hand the given binder to a
        // bindService for that component.
        ComponentName name = new ComponentName( "com.android.vending", "com.android.vending.billing.InAppBillingService" );
        ShadowPackageManager packages = shadowOf( activity.getPackageManager() );
        packages.addServiceIfNotPresent( name );
        packages.addIntentFilterForService( name, new IntentFilter( "com.android.vending.billing.InAppBillingService.BIND" ) );
        shadowOf( activity.getApplication() ).setComponentNameAndServiceForBindService( name, service );
    }

    /** Plays the user on the Play purchase screen that IapActivity opened. */
    protected void answerPlayScreen( int resultCode, Intent data )
    {
        // Takes the intent that started IapActivity, builds that activity from it, and answers the
        // activity-for-result it launched with the given code and data, as if the user had
        // finished on that screen.
        Intent started = shadowOf( activity ).getNextStartedActivity();
        IapActivity iap = Robolectric.buildActivity( IapActivity.class, started ).setup().get();
        Intent screen = shadowOf( iap ).getNextStartedActivityForResult().intent;
        shadowOf( iap ).receiveResult( screen, resultCode, data );
    }

    /** Waits for the next message that Unity receives with this method, and returns its text. */
    protected String awaitMessage( String method ) throws InterruptedException
    {
        // Up to 500 rounds of idle plus a 10 ms sleep, about five seconds, before failing with
        // every message seen so far.
        for( int tries = 0; tries < 500; tries++ )
        {
            // Runs tasks queued on the main looper so work posted there can print its message
            // before the list is read.
            shadowOf( Looper.getMainLooper() ).idle();
            List<String> messages = unityMessages();
            for( int i = 0; i < messages.size(); i++ )
            {
                String message = messages.get( i );
                // Matching on the method plus "(" keeps "Store.OnStarted" from matching a longer
                // name with the same start; taken.add is false for an index already handed out, so
                // the loop moves on to a later message.
                if( message.startsWith( method + "(" ) && taken.add( i ) )
                {
                    // Strips the method name and the surrounding parentheses: "Store.OnStarted(0)"
                    // gives "0".
                    return message.substring( method.length() + 1, message.length() - 1 );
                }
            }
            Thread.sleep( 10 );
        }
        throw new AssertionError( "Unity got no " + method + ": " + unityMessages() );
    }

}
