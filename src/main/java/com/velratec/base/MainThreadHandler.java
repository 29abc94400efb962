/*
 * Runs a Runnable on the main thread: directly when the caller is already there, otherwise posted
 * through a Handler on the main looper that is created on first use.
 */
package com.velratec.base;

import android.os.Handler;
import android.os.Looper;

public class MainThreadHandler
{

    private Handler mainHandler;

    public static boolean isMainThread()
    {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private Handler getHandler()
    {
        if(mainHandler == null)
        {
            mainHandler = new Handler(Looper.getMainLooper());
        }

        return mainHandler;
    }

    public void execute(Runnable proc)
    {
        if(isMainThread())
        {
            proc.run();
        }
        else
        {
            // Posted tasks run later, after execute has returned.
            getHandler().post(proc);
        }
    }

}
