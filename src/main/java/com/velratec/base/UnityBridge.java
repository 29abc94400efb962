package com.velratec.base;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

/**
 * Методы для использования в интерфейсе моста Java-C#
 */
public class UnityBridge
{

    /**
     * Game Object для событий версии апк
     */
    public String gameObjectName = null;

    /**
     * Отправляет сообщение с null в качестве параметра
     * @param methodName
     */
    public void sendUnityMessage(@NonNull String methodName)
    {
        // gameObjectName may still be null here; UnityHost throws only when Unity is available.
        UnityHost.getInstance().sendMessage(gameObjectName, methodName, null);
    }

    /**
     * Отправляет сообщение с строкой в качестве параметра
     * @param methodName
     * @param message
     */
    public void sendUnityMessage(@NonNull String methodName, @Nullable String message)
    {
        UnityHost.getInstance().sendMessage(gameObjectName, methodName, message);
    }


    /**
     * Отправляет сообщение со строкой, полученной из объекта для параметра
     * @param methodName
     * @param json
     */
    public void sendUnityMessage(@NonNull String methodName, @Nullable JSONObject json)
    {
        // A null json is sent as null, which UnityHost turns into an empty string.
        UnityHost.getInstance().sendMessage(gameObjectName, methodName, json != null ? json.toString() : null);
    }

}
