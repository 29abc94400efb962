package com.velratec.base.sharing;

/**
 * Sharing helpers.
 */
public class ShareUtil
{

    /**
     * Authority of the FileProvider used to share files; set through UnityHost.
     */
    public static String FileProviderAuthorities = null;

}
