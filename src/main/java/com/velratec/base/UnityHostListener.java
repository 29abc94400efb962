package com.velratec.base;

import android.content.Intent;

/**
 * Receives the lifecycle events of the activity that UnityHost is bound to.
 */
public interface UnityHostListener
{

    void onCreate();

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    /**
     * Every listener receives each result, whatever request code it carries.
     */
    void onActivityResult( int requestCode, int resultCode, Intent data );

}
