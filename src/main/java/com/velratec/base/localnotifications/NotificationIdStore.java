package com.velratec.base.localnotifications;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * Keeps the scheduled ids, one per line, in a private app file, with a static in-memory copy. The
 * same list object is returned to callers and changed in place.
 */
final class NotificationIdStore
{

    // runtime cache
    private static ArrayList<String> cachedIds = null;

    public static ArrayList<String> loadIds( @NonNull Context context )
    {
        // After the first load the cache is the only source; the file is only written to, never
        // read again.
        if( cachedIds != null )
        {
            // take from cache, fastest
            return cachedIds;
        }
        else
        {
            // init runtime cache
            cachedIds = new ArrayList<>();

            // load from file to runtime cache, slowest
            try
            {
                FileInputStream fstream = context.getApplicationContext().openFileInput( "uxLocalNotifications" );
                BufferedReader dstream = new BufferedReader( new InputStreamReader( fstream ) );
                for( String line = dstream.readLine(); line != null; line = dstream.readLine() )
                {
                    cachedIds.add( line );
                }
                // On a read error the cache keeps whatever lines were read so far, and the streams
                // are not closed.
                dstream.close();
                fstream.close();
            }
            catch( Throwable err )
            {
                // assume file is not found or permission error
            }

            // final result
            return cachedIds;
        }
    }

    /**
     * Writes the current cache. An empty list deletes the file instead of leaving an empty one.
     */
    private static void saveIds( @NonNull Context context )
    {
        // takes loaded runtime cache or empty array list
        ArrayList<String> uids = loadIds( context );

        // if it is empty, file 'uxLocalNotifications' must be deleted
        if( uids.size() == 0 )
        {
            // clearIds resets the cache to a new empty list, which is harmless here since it was
            // already empty.
            clearIds( context );
        }
        else
        {
            // write runtime cache to the file
            try
            {
                // MODE_PRIVATE overwrites the file, so the file always mirrors the whole list.
                FileOutputStream fstream = context.getApplicationContext().openFileOutput( "uxLocalNotifications", Context.MODE_PRIVATE );
                BufferedWriter dstream = new BufferedWriter( new OutputStreamWriter( fstream ) );
                for( String uid : uids )
                {
                    dstream.write( uid );
                    dstream.newLine();
                }
                dstream.close();
                fstream.close();
            }
            catch( Throwable err ) {}
        }
    }

    /**
     * Resets the cache rather than clearing it, so lists returned earlier keep their old contents.
     */
    public static void clearIds( @NonNull Context context )
    {
        // reset runtime cache
        cachedIds = new ArrayList<>();

        // delete 'uxLocalNotifications' file
        try
        {
            context.getApplicationContext().deleteFile( "uxLocalNotifications" );
        }
        catch( Throwable err ) {}
    }

    /**
     * Duplicate ids are ignored, so the file is rewritten only when the list changes.
     */
    public static void addId( @NonNull Context context, String uid )
    {
        // load cached id list
        ArrayList<String> uids = loadIds( context );

        // add if new
        if( !uids.contains( uid ) )
        {
            // resave file
            uids.add( uid );
            saveIds( context );
        }
    }

    /**
     * Returns false and skips the write when the id was not stored.
     */
    public static boolean removeId( @NonNull Context context, String uid )
    {
        // load cached id list
        ArrayList<String> uids = loadIds( context );

        // remove
        if( uids.remove( uid ) )
        {
            saveIds( context );
            return true;
        }
        else
        {
            // it is already unregistred
            return false;
        }
    }

}
