// Stand-in for Unity's UnityPlayer (the host engine, which cannot run here): the activity that
// Unity sets and the message call, which prints each message instead of sending it to a scene.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{

    /** Set by Unity's activity when it is created. */
    public static Activity currentActivity;

    public static void UnitySendMessage( String gameObject, String method, String message )
    {
        System.out.println( "UnitySendMessage " + gameObject + "." + method + "(" + message + ")" );
    }

}
