package com.velratec.base;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.velratec.base.sharing.ShareUtil;

import java.util.ArrayList;
import java.util.List;

/*
    Возможности:

    1. Доступ к активити юнити

 */

/** Фабрика, интегрированая в активити юнити */
public final class UnityHost extends Fragment
{

	// singleton
	private static UnityHost instance;

    // тэг для отладки
    private static String TAG = "uxUnityHost";

	// состояния
	public static int ACTIVITY_STATE_NONE      = 0;
	/**
	 * States rise in lifecycle order, so the listener code compares them with >= and <.
	 */
	public static int ACTIVITY_STATE_CREATED   = 1;
	public static int ACTIVITY_STATE_STARTED   = 2;
	public static int ACTIVITY_STATE_RESUMED   = 3;
	public static int ACTIVITY_STATE_PAUSED    = 4;
	public static int ACTIVITY_STATE_STOPPED   = 5;
	public static int ACTIVITY_STATE_DESTROYED = 6;

    /**
     * Game Object для переопределения
     */
    public String gameObjectName = null;

	private Activity rootActivity;

	// синхронизация

	private final String syncRoot = "syncRoot";

	// слушатели событий версии апк
	private List<UnityHostListener> listeners;
	/**
	 * Listeners added or removed while a callback loop runs are queued here, so the loop never
	 * changes the list it iterates.
	 */
	private List<UnityHostListener> pendingAdds;
	private List<UnityHostListener> pendingRemoves;
	private boolean dispatching;

    // состояние
    private boolean unityAvailable; // true, if UnityPlayer.currentActivity is available
    /**
     * Request codes start at 1024 and only grow.
     */
    private int requestCodeCounter; // first code in range
    private int state;              // see ACTIVITY_STATE_XXXX

    private String applicationPublicKeyData;

    /** CTOR */
    public UnityHost()
	{
		listeners = new ArrayList<UnityHostListener>();
		pendingAdds = new ArrayList<UnityHostListener>();
		pendingRemoves = new ArrayList<UnityHostListener>();
		dispatching = false;
        unityAvailable = false;
        requestCodeCounter = 1024;
        state = ACTIVITY_STATE_NONE;
	}
	
	/**
	 * Возвращает синглтон фабрики со всеми нужными зависимостями
	 * @return - синглтон фабрики
	 */
	public static UnityHost getInstance()
	{
		// создание экземпляра
		if (instance == null)
		{
			// Retaining the instance keeps it, and its listener list, across activity re-creation.
			instance = new UnityHost();
			instance.setRetainInstance(true);
			
			// присоединение к активити юнити
			Activity activity = instance.getRootActivity();
			// Outside Unity, or before Unity sets its activity, the instance stays unbound until
			// bindToActivity is called.
			if( activity != null )
			{
				instance.bindToActivity( activity );
			}
		}
		
		return instance;
	}

	/*
		Привязка к активити юнити
	 */

	/**
	 * Привязывает фабрику к заданной активити
	 * @param activity - активити для присоединения
	 */
	public void bindToActivity( final @Nullable Activity activity )
	{
		// Fragment transactions must run on the main thread, so other threads hand the work over
		// and block until it is done.
		if( MainThreadHandler.isMainThread() )
		{
			attachToActivity( activity );            // выполняем сразу, не запрашивая у хендлера ничего
		}
		else
        {
            // создаём задание для мейн тред хендлера, который присоединит фабрику к активити и разбудит поток
            final boolean[] done = { false };
            Runnable proc = new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        attachToActivity( activity );
                    }
                    finally
                    {
                        // The main thread wakes the waiting caller only after the attach has
                        // finished, or failed; done covers a wake-up that comes before the wait.
                        synchronized( syncRoot )
                        {
                            done[ 0 ] = true;
                            syncRoot.notify();
                        }
                    }
                }
            };

            // дадим это задание мейн тред хендлеру
            new MainThreadHandler().execute( proc );

            // заставим текущий поток ожидать выполнения задания
            try
            {
                synchronized ( syncRoot )
                {
                    // If interrupted, the caller resumes with its interrupt flag set, and without
                    // knowing whether the attach has finished.
                    while( !done[ 0 ] ) syncRoot.wait();
                }
            }
            catch( InterruptedException e )
            {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }
	}

    /**
     * Moves this fragment from its current activity to newActivity. Passing null only detaches it,
     * and nothing happens when the activity is unchanged.
     */
    private void attachToActivity( Activity newActivity )
    {
        Activity prevActivity = getActivity();
        if( prevActivity != newActivity )
        {
            // отцепление от старой
            if( prevActivity != null )
            {
                FragmentManager fm = prevActivity.getFragmentManager();
                fm.beginTransaction().remove( instance ).commit();
                // Running pending transactions right away means the fragment is detached before it
                // is added elsewhere, and isBinded reflects the change at once.
                fm.executePendingTransactions();
            }

            // присоединение к новой
            if( newActivity != null )
            {
                FragmentManager fm = newActivity.getFragmentManager();
                fm.beginTransaction().add( instance, TAG ).commit();
                fm.executePendingTransactions();
            }

            // запоминание новой текущей активити
            rootActivity = newActivity;
        }
    }
	
	/*
		Доступ к активити юнити
	 */

	/**
	 * Возвращает главную активити юнити
	 * @return - главная активити юнити
	 */
	public Activity getRootActivity()
	{
        // Once set, rootActivity is kept; a later Unity activity is picked up only through
        // bindToActivity.
        if( rootActivity == null )
        {
            try
            {
                rootActivity = UnityPlayer.currentActivity;
                // The catch also covers a missing UnityPlayer class, which marks Unity as
                // unavailable instead of crashing.
                unityAvailable = rootActivity != null;
            }
            catch( Throwable err )
            {
                rootActivity = null;
                unityAvailable = false;
            }
        }

		return rootActivity;
	}

    /**
     * Возвращает имя пакета. Например, "com.microsoft.word",
     * @return - имя пакета
     */
	public String getPackageName()
	{
		// These accessors need a bound or looked-up rootActivity, or they throw
		// NullPointerException.
		return rootActivity.getPackageName();
	}

    /**
     * Возвращает экземпляр приложения (app instance).
     * @return - экземпляр приложения
     */
	public Application getApplication()
	{
		return rootActivity.getApplication();
	}

	/**
	 * Возвращает контекст приложения (application context).
	 * @return - контекст приложения
	 */
	public Context getApplicationContext()
	{
		return rootActivity.getApplicationContext();
	}

    /**
     * Возвращает следующий уникальный код запроса для startActivityForResult()
     * @return - следующий уникальный код запроса на основе 1024
     */
    public int getNextRequestCode()
    {
        // Each call returns a fresh code: 1024, then 1025, and so on. There is no wraparound check
        // and no locking.
        return requestCodeCounter++;
    }

    /**
     * Проверяет, присоединена ли фабрика к игровой активити
     * @return - True - присоединена, False - не присоединена
     */
    public boolean isBinded()
    {
        return isAdded();
    }

    /**
     * Возвращает текущее состояние активити
     * @return - одно из значений ACTIVITY_STATE_XXXX
     */
    public int activityState()
    {
        return this.state;
    }

    /**
     * Возвращает значение, показывающее относится-ли фабрика к юнити
     * @return True - если фабрика была создана фабрика для использвания в юнити
     */
    public boolean isUnityPlayer()
    {
        return this.unityAvailable;
    }

	/*
		Interaction with application
 	 */

	public void setApplicationPublicKeyData(String s)
    {
        applicationPublicKeyData = s;
    }

	/**
	 * Rebuilds a string stored as numbered pieces. The first two digits give the piece count N.
	 * Then come N four-digit records, each a two-digit piece index and a two-digit length. The
	 * piece text follows in record order and is joined by index. For example, "02" "0103" "0002"
	 * followed by "abc" "de" gives piece 1 = "abc" and piece 0 = "de", so the result is "deabc".
	 * Any parse or range error returns null.
	 */
	public final String getApplicationPublicKey()
    {
        String key = null;

        if( (applicationPublicKeyData != null) && !applicationPublicKeyData.isEmpty() )
        {
			try
            {
                // process initial string
                int parts = Integer.parseInt( applicationPublicKeyData.substring( 0, 2 ) );
                int[] indices = new int[ parts + 1 ];
                String[] pieces = new String[ parts ];

				// Piece text starts right after the header, which is 2 + N * 4 characters long.
				int offset = 2 + parts * 4;

				for( int i = 0; i < parts; i++ )
                {
                    int pos = 2 + i * 4;
                    int index = Integer.parseInt( applicationPublicKeyData.substring( pos, pos + 2 ) );
                    int length = Integer.parseInt( applicationPublicKeyData.substring( pos + 2, pos + 4 ) );

                    indices[ i ] = index;
                    pieces[ index ] = applicationPublicKeyData.substring( offset, offset + length );

                    offset += length;
                }

                // join key
                key = "";
                for( int i = 0; i < parts; i++ )
                {
                    key += pieces[ i ];
                }
            }
			catch( Throwable err )
            {
                Log.e( TAG, "failed to get the application public key" );
                key = null;
            }
        }
        else
        {
            Log.d( TAG,"application public key is not specified" );
        }

        return key;
    }

    /**
     * Returns null when there is no activity or the lookup fails.
     */
    public final String getInternalStoragePath()
    {
        // internal storage
        String path = null;
        Activity activity = getRootActivity();
        if( activity != null )
        {
            try
            {
                path = activity.getApplicationContext().getFilesDir().getAbsolutePath();
            }
            catch( Throwable err )
            {
                Log.e( TAG, "Failed to get path to internal storage" );
            }
        }

        return path;
    }

    /**
     * Returns null unless external storage is mounted and reports a non-empty path.
     */
    public final String getExternalStoragePath()
    {
        String path = null;

        try
        {
            String externalStorageState = Environment.getExternalStorageState();
            if( externalStorageState.equals( Environment.MEDIA_MOUNTED ) )
            {
                path = Environment.getExternalStorageDirectory().getAbsolutePath();
                if( path.length() == 0 )
                {
                    path = null;
                    Log.e( TAG, "Failed to get path to external storage" );
                }
            }
        }
        catch( Throwable err )
        {
            Log.e( TAG, "Failed to get path to external storage" );
        }

        return path;
    }

    /**
     * Устанавливает authority, используемый фабрикой. Используется ShareUtils.
     * @param authority стока авторизации
     */
    public void setShareUtilFileProviderAuthorities( String authority )
    {
        ShareUtil.FileProviderAuthorities = authority;
    }

	/*
	    Взаимодействие с юнити (UnitySendMessage)
  	 */

    /**
     * Связывает игровой объект с дерева сцены с Java кодом
     * @param gameObjectName имя игрового объекта
     * @param methodName имя метода сцены, принимающего в качестве аргумента строку
     */
    public void sendMessage( String gameObjectName, String methodName )
    {
        sendMessage( gameObjectName, methodName, null );
    }

	/**
	 * A null message is sent as "". A null methodName always throws. A null gameObjectName throws
	 * only when Unity is available, and without Unity the call only logs.
	 */
	public void sendMessage( String gameObjectName, String methodName, String message )
	{
		// параметры по умолчанию
        message = message != null ? message : "";

        // предупреждение в случае пустых параметров
        if( methodName == null )
        {
            Log.d( TAG, "ERR: method name can't be null" );
            throw new NullPointerException("method name can't be null");
        }

		// отладочный вывод
        Log.d( TAG, String.format( "Call '%s.%s( \"%s\" )'", gameObjectName, methodName, message ) );

		// отправка только при наличии юнити
		if( unityAvailable )
        {
            if( gameObjectName == null )
            {
                Log.d( TAG, "ERR: game object name can't be null" );
                throw new NullPointerException("game object name can't be null");
            }

            UnityPlayer.UnitySendMessage( gameObjectName, methodName, message );
		}
	}

	/*
		Слушатели событий версии апк
	 */

    /**
     * Добавляет нового слушателя событий активити из универсальной библиотеки. Рекомендуется добавлять только
     * слушателя, нуждающегося в создании собственного графического представления.
 	 * @param listener - новый слушатель событий версии апк
     */
	public void addListener( UnityHostListener listener )
	{
		// Locks this instance, as the lifecycle callbacks that set dispatching do.
		synchronized( this )
		{
			// While a callback loop runs, the add is deferred, and the listener receives its
			// catch-up events when the queue is flushed.
			if( dispatching )
			{
				pendingAdds.add( listener );
			}
			else
			{
				listeners.add( listener );

                // выствляем уже минмнувшие к нему события
                if( state >= ACTIVITY_STATE_CREATED   ) listener.onCreate();
				// A late listener receives the events it missed, in order, so its state matches
				// the activity's.
				if( state >= ACTIVITY_STATE_STARTED   ) listener.onStart();
				if( state >= ACTIVITY_STATE_RESUMED   ) listener.onResume();
				if( state >= ACTIVITY_STATE_PAUSED    ) listener.onPause();
				if( state >= ACTIVITY_STATE_STOPPED   ) listener.onStop();
				if( state >= ACTIVITY_STATE_DESTROYED ) listener.onDestroy();
			}
		}
	}

    /**
     * Удаляет слушателя событий активити из универсальной библиотеки.
     * @param listener - существующий слушатель событий версии апк
     */
	public void removeListener( UnityHostListener listener )
	{
		// Removal is deferred during dispatch for the same reason as addition.
		synchronized( this )
		{
			if( dispatching )
			{
				pendingRemoves.add( listener );
			}
			else
			{
				listeners.remove( listener );

                // выставляем ему ещё не наступившие события
                if( state < ACTIVITY_STATE_PAUSED    ) listener.onPause();
                if( state < ACTIVITY_STATE_STOPPED   ) listener.onStop();
                if( state < ACTIVITY_STATE_DESTROYED ) listener.onDestroy();
			}
		}
	}

	/*
		Обновление слушателей
     */

	private void flushPendingListeners()
	{
		// Removals are flushed before adds, so a listener both added and removed during one
		// dispatch is removed first and then added. The flush runs while dispatching is false, so
		// these calls change the list directly.
		if( pendingRemoves.size() > 0 )
		{
			for( UnityHostListener listener : pendingRemoves )
			{
				removeListener( listener );
			}
			pendingRemoves.clear();
		}

		if( pendingAdds.size() > 0 )
		{
			for( UnityHostListener listener : pendingAdds )
			{
				addListener( listener );
			}
			pendingAdds.clear();
		}
	}

	/*
	    Переопределения
	 */

	@Override
	public synchronized void onCreate(Bundle savedInstanceState)
	{
		// стандартное поведение (важно для корректной привязки фабрики к активити)
		Log.d(TAG, "onCreateView");
		// The super call must come first in the lifecycle methods, or the platform throws
		// SuperNotCalledException.
		super.onCreate(savedInstanceState);

		// обновление состояния
		state = ACTIVITY_STATE_CREATED;

		// оповещение слушателей
		dispatching = true;
		Log.d( TAG, String.format( "send 'onCreate' to %d listeners", listeners.size() ) );
        for( UnityHostListener listener: listeners ) listener.onCreate();
		dispatching = false;
		// Queued listeners are applied after the state update, so they catch up to the new state.
		flushPendingListeners();
	}

	@Override
	public synchronized void onStart()
	{
		super.onStart();

		state = ACTIVITY_STATE_STARTED;

		dispatching = true;
		Log.d( TAG, String.format( "send 'onStart' to %d listeners", listeners.size() ) );
		for( UnityHostListener listener: listeners ) listener.onStart();
		dispatching = false;
		flushPendingListeners();
	}
	
	@Override
	public synchronized void onResume()
	{
		super.onResume();

		state = ACTIVITY_STATE_RESUMED;

		dispatching = true;
		Log.d( TAG, String.format( "send 'onResume' to %d listeners", listeners.size() ) );
		for( UnityHostListener listener: listeners ) listener.onResume();
		dispatching = false;
		flushPendingListeners();
	}

	@Override
	public synchronized void onPause()
	{
		super.onPause();

		state = ACTIVITY_STATE_PAUSED;

		dispatching = true;
		Log.d( TAG, String.format( "send 'onPause' to %d listeners", listeners.size() ) );
		for( UnityHostListener listener: listeners ) listener.onPause();
		dispatching = false;
		flushPendingListeners();
	}

	@Override
	public synchronized void onStop()
	{
		super.onStop();

		state = ACTIVITY_STATE_STOPPED;

		dispatching = true;
		Log.d( TAG, String.format( "send 'onStop' to %d listeners", listeners.size() ) );
		for( UnityHostListener listener: listeners ) listener.onStop();
		dispatching = false;
		flushPendingListeners();
	}

	@Override
	public synchronized void onDestroy()
	{
		// The state and the listeners are updated before super.onDestroy, while the fragment is
		// still attached.
		state = ACTIVITY_STATE_DESTROYED;

		dispatching = true;
		Log.d( TAG, String.format( "send 'onDestroy' to %d listeners", listeners.size() ) );
		for( UnityHostListener listener: listeners ) listener.onDestroy();
		dispatching = false;
		flushPendingListeners();

		super.onDestroy();
	}

    @Override
    public synchronized void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );

        dispatching = true;
        Log.d( TAG, String.format( "send 'onActivityResult' to %d listeners", listeners.size() ) );
        // Request codes are not filtered; every listener gets every result and must check for its
        // own code.
        for( UnityHostListener listener: listeners ) listener.onActivityResult( requestCode, resultCode, data );
        dispatching = false;
        flushPendingListeners();
    }
}
