/*
 * Checks UnityHost against a Robolectric activity. The tests cover binding as a tagged fragment
 * and moving between activities, binds made from other threads, relaying lifecycle events and
 * activity results to listeners, sending messages to Unity, the application public key, storage
 * paths and request codes. Recorder collects the events a listener gets as strings, so each test
 * compares whole event lists. Most tests use the activity PluginTestBase already resumed;
 * startWithCreatedActivity replaces it with one that is only created, so the test drives the
 * remaining lifecycle steps one at a time.
 */
package com.velratec.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class UnityHostTest extends PluginTestBase
{

    /** Records the events it receives. */
    static class Recorder implements UnityHostListener
    {
        /**
         * Events in arrival order; compared as whole lists, so a missing, repeated or reordered
         * event fails the test.
         */
        final List<String> events = new ArrayList<String>();

        public void onCreate() { events.add( "create" ); }
        public void onStart() { events.add( "start" ); }
        public void onResume() { events.add( "resume" ); }
        public void onPause() { events.add( "pause" ); }
        public void onStop() { events.add( "stop" ); }
        public void onDestroy() { events.add( "destroy" ); }
        public void onActivityResult( int requestCode, int resultCode, Intent data )
        {
            // Reads the action of data, so a result delivered with null data would throw here.
            events.add( "result " + requestCode + " " + resultCode + " " + data.getAction() );
        }
    }

    /**
     * Fragment tag under which the tests look the host up in an activity's fragment manager.
     */
    private static final String TAG = "uxUnityHost";

    private void startWithCreatedActivity()
    {
        // create() only, unlike setup(): the activity has not started, so the test itself drives
        // start, resume and the rest.
        unity = Robolectric.buildActivity( Activity.class ).create();
        activity = unity.get();
        UnityPlayer.currentActivity = activity;
    }

    @Test
    public void bindsToUnityActivityAndMovesToAnother()
    {
        // The activity from PluginTestBase is already resumed when getInstance is first called, so
        // the host must report RESUMED at once.
        UnityHost host = UnityHost.getInstance();
        assertTrue( host.isBinded() );
        assertTrue( host.isUnityPlayer() );
        assertEquals( UnityHost.ACTIVITY_STATE_RESUMED, host.activityState() );
        assertSame( host, activity.getFragmentManager().findFragmentByTag( TAG ) );
        assertEquals( "com.velratec.base", host.getPackageName() );
        assertSame( activity.getApplication(), host.getApplication() );
        assertSame( activity.getApplicationContext(), host.getApplicationContext() );

        Activity other = Robolectric.buildActivity( Activity.class ).setup().get();
        // Binding to a second activity moves the fragment: the new activity has it under the tag
        // and the first no longer does.
        host.bindToActivity( other );
        assertSame( host, other.getFragmentManager().findFragmentByTag( TAG ) );
        assertNull( activity.getFragmentManager().findFragmentByTag( TAG ) );

        // Null unbinds and removes the fragment from the last activity.
        host.bindToActivity( null );
        assertFalse( host.isBinded() );
        assertNull( other.getFragmentManager().findFragmentByTag( TAG ) );
    }

    @Test
    public void bindsFromAnotherThread() throws Exception
    {
        final UnityHost host = UnityHost.getInstance();
        final Activity other = Robolectric.buildActivity( Activity.class ).setup().get();
        // The binder thread first reaches WAITING, then idling the main looper runs the posted
        // attach and lets the bind call return.
        Thread binder = new Thread( () -> host.bindToActivity( other ) );
        binder.start();
        while( binder.getState() != Thread.State.WAITING ) Thread.sleep( 5 );

        shadowOf( Looper.getMainLooper() ).idle();
        // A bounded join makes a bind that never returns fail the isAlive check instead of hanging
        // the run.
        binder.join( 5000 );

        assertFalse( binder.isAlive() );
        assertSame( host, other.getFragmentManager().findFragmentByTag( TAG ) );
        assertSame( other, host.getRootActivity() );
    }

    @Test
    public void bindFromAnotherThreadEndsWhenMainThreadRunsFirst() throws Exception
    {
        final UnityHost host = UnityHost.getInstance();
        final Activity other = Robolectric.buildActivity( Activity.class ).setup().get();
        // syncRoot is read by reflection so the test can hold the host's lock itself.
        Field field = UnityHost.class.getDeclaredField( "syncRoot" );
        field.setAccessible( true );
        Thread binder = new Thread( () -> host.bindToActivity( other ) );
        // Holding the lock keeps the binder thread BLOCKED; the loop waits for that state and for
        // a queued task on the main looper.
        synchronized( field.get( host ) )
        {
            binder.start();
            while( binder.getState() != Thread.State.BLOCKED || shadowOf( Looper.getMainLooper() ).isIdle() ) Thread.sleep( 5 );
            // The attach is posted and the caller has not started waiting: the main thread runs first.
            shadowOf( Looper.getMainLooper() ).idle();
        }
        binder.join( 5000 );

        assertFalse( binder.isAlive() );
        // The bind must still return and the fragment must be attached even though the attach ran
        // before the caller waited.
        assertSame( host, other.getFragmentManager().findFragmentByTag( TAG ) );
    }

    @Test
    public void relaysLifecycleToListeners()
    {
        startWithCreatedActivity();
        UnityHost host = UnityHost.getInstance();
        // Added after create has already happened, yet expected to receive create: a listener that
        // joins late is caught up on the events it missed.
        Recorder early = new Recorder();
        Recorder removed = new Recorder();
        host.addListener( early );
        host.addListener( removed );
        // start().resume() drives the steps left after create.
        unity.start().resume();

        Recorder late = new Recorder();
        // late and paused join after some events have passed and are expected to replay them in
        // order before later ones, so each of their lists is the full sequence.
        host.addListener( late );
        host.removeListener( removed );
        unity.pause();
        Recorder paused = new Recorder();
        host.addListener( paused );
        unity.stop().destroy();

        List<String> all = Arrays.asList( "create", "start", "resume", "pause", "stop", "destroy" );
        assertEquals( all, early.events );
        assertEquals( all, late.events );
        assertEquals( all, paused.events );
        assertEquals( all, removed.events );
        assertEquals( UnityHost.ACTIVITY_STATE_DESTROYED, host.activityState() );
    }

    @Test
    public void listenersChangedDuringCallbackWaitUntilItEnds()
    {
        startWithCreatedActivity();
        final UnityHost host = UnityHost.getInstance();
        final Recorder added = new Recorder();
        final Recorder removed = new Recorder();
        // Changes the listener set from inside onStart, while the host is relaying start.
        Recorder changer = new Recorder()
        {
            @Override
            public void onStart()
            {
                super.onStart();
                host.addListener( added );
                host.removeListener( removed );
            }
        };
        host.addListener( changer );
        host.addListener( removed );
        unity.start().resume();

        // Changes made inside a callback take effect once it returns: added is caught up to
        // create, start and resume.
        assertEquals( Arrays.asList( "create", "start", "resume" ), changer.events );
        assertEquals( Arrays.asList( "create", "start", "pause", "stop", "destroy" ), removed.events );
        assertEquals( Arrays.asList( "create", "start", "resume" ), added.events );
    }

    @Test
    public void listenerAddedFromAnotherThreadCatchesUpBeforeTheNextEvent() throws Exception
    {
        final UnityHost host = UnityHost.getInstance();
        // Counted down from inside slow's catch-up onCreate, so the main thread pauses the
        // activity while the adding thread is still replaying events.
        final CountDownLatch catchingUp = new CountDownLatch( 1 );
        final Recorder slow = new Recorder()
        {
            @Override
            public void onCreate()
            {
                super.onCreate();
                catchingUp.countDown();
                // Keeps the catch-up busy for 300 ms, long enough for pause to arrive in the
                // meantime.
                try { Thread.sleep( 300 ); } catch( InterruptedException e ) { throw new RuntimeException( e ); }
            }
        };
        Thread adder = new Thread( () -> host.addListener( slow ) );
        adder.start();
        catchingUp.await();
        // pause must reach slow only after its catch-up of create, start and resume, never in
        // between.
        unity.pause();
        adder.join( 5000 );

        assertEquals( Arrays.asList( "create", "start", "resume", "pause" ), slow.events );
    }

    @Test
    public void relaysActivityResultToEveryListener()
    {
        UnityHost host = UnityHost.getInstance();
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        host.addListener( first );
        host.addListener( second );

        // The request is started for result; the shadow then delivers RESULT_OK (-1) with the
        // "picked" intent for it.
        Intent request = new Intent( "pick" );
        host.startActivityForResult( request, 1024 );
        shadowOf( activity ).receiveResult( request, Activity.RESULT_OK, new Intent( "picked" ) );

        // Index 3 comes after the three caught-up events create, start and resume, giving "result
        // 1024 -1 picked".
        assertEquals( "result 1024 -1 picked", first.events.get( 3 ) );
        assertEquals( first.events, second.events );
    }

    @Test
    public void sendsMessagesToUnity() throws Exception
    {
        UnityHost host = UnityHost.getInstance();
        host.sendMessage( "Game", "OnText", "hello" );
        host.sendMessage( "Game", "OnEmpty" );
        // UnityBridge sends under its gameObjectName; a missing argument shows as empty
        // parentheses and a JSONObject as its JSON text.
        UnityBridge bridge = new UnityBridge();
        bridge.gameObjectName = "Store";
        bridge.sendUnityMessage( "OnNull" );
        bridge.sendUnityMessage( "OnText", "hi" );
        bridge.sendUnityMessage( "OnJson", new JSONObject().put( "a", 1 ) );

        assertEquals( Arrays.asList( "Game.OnText(hello)", "Game.OnEmpty()", "Store.OnNull()",
                "Store.OnText(hi)", "Store.OnJson({\"a\":1})" ), unityMessages() );
    }

    @Test
    public void nullMethodNameThrows()
    {
        try
        {
            // A null method name must throw NullPointerException before anything is printed.
            UnityHost.getInstance().sendMessage( "Game", null, "hello" );
            fail();
        }
        catch( NullPointerException expected )
        {
            assertTrue( unityMessages().isEmpty() );
        }
    }

    @Test
    public void withoutUnityMessagesAreOnlyLogged()
    {
        // With no current Unity activity the host is neither bound nor a Unity player, and a sent
        // message is not printed.
        UnityPlayer.currentActivity = null;
        UnityHost host = UnityHost.getInstance();
        assertFalse( host.isUnityPlayer() );
        assertFalse( host.isBinded() );

        host.sendMessage( null, "OnText", "hello" );
        assertTrue( unityMessages().isEmpty() );
    }

    @Test
    public void joinsApplicationPublicKeyPieces()
    {
        UnityHost host = UnityHost.getInstance();
        // The test expects the two trailing pieces to come back in reverse order, as "deabc".
        host.setApplicationPublicKeyData( "02" + "0103" + "0002" + "abc" + "de" );
        assertEquals( "deabc", host.getApplicationPublicKey() );
    }

    @Test
    public void malformedKeyGivesNull()
    {
        UnityHost host = UnityHost.getInstance();
        // Same header, but the data ends early; the key is then null rather than an exception.
        host.setApplicationPublicKeyData( "02" + "0103" + "0002" + "ab" );
        assertNull( host.getApplicationPublicKey() );
    }

    @Test
    public void reportsStoragePaths()
    {
        UnityHost host = UnityHost.getInstance();
        // Internal storage is the activity's files directory.
        assertEquals( activity.getFilesDir().getAbsolutePath(), host.getInternalStoragePath() );

        // The external path is returned while the state is MEDIA_MOUNTED; the next test shows an
        // unmounted state gives null.
        ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
        assertEquals( Environment.getExternalStorageDirectory().getAbsolutePath(), host.getExternalStoragePath() );
    }

    @Test
    public void externalStorageNotMountedGivesNull()
    {
        ShadowEnvironment.setExternalStorageState( Environment.MEDIA_UNMOUNTED );
        assertNull( UnityHost.getInstance().getExternalStoragePath() );
    }

    @Test
    public void givesRequestCodesFrom1024()
    {
        UnityHost host = UnityHost.getInstance();
        // Codes start at 1024 and go up by one per call.
        assertEquals( 1024, host.getNextRequestCode() );
        assertEquals( 1025, host.getNextRequestCode() );
    }

}
