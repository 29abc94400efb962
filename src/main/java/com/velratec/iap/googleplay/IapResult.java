/*
 * Carries the outcome of an IAP operation: an integer code, a message and an extras Bundle that
 * callers fill with result data. Non-negative codes mirror billing service responses, negative
 * codes mark failures raised locally, and any code other than IAP_OK counts as failure.
 */
package com.velratec.iap.googleplay;

import android.os.Bundle;

public class IapResult
{
    // Successful responses
	public static final int IAP_OK = 0;

	// Errors reported by billing service
    public static final int IAP_USER_CANCELED = 1;
    public static final int IAP_BILLING_UNAVAILABLE = 3;
    public static final int IAP_ITEM_UNAVAILABLE = 4;
    public static final int IAP_DEVELOPER_ERROR = 5;
    public static final int IAP_ERROR = 6;
    public static final int IAP_ITEM_ALREADY_OWNED = 7;
    public static final int IAP_ITEM_NOT_OWNED = 8;

	
    // Run-time exceptions
    public static final int IAP_UNKNOWN_EXCEPTION = -1000;
    public static final int IAP_REMOTE_EXCEPTION = -1001;
    public static final int IAP_INVALID_OPERATION_EXCEPTION = -1002;
    public static final int IAP_OBJECT_DISPOSED_EXCEPTION = -1003;
    public static final int IAP_BAD_RESPONSE_EXCEPTION = -1004;
    public static final int IAP_NOT_SUPPORTED_EXCEPTION = -1005;
    public static final int IAP_BUSY = -1100;
    public static final int IAP_VERIFICATION_FAILED = -1101; // Security verification failure
	
	private int code;
	private String message;
	/**
	 * Created empty with every result, so getExtras never returns null and callers can add keys to
	 * it directly.
	 */
	private Bundle extras = new Bundle();
	
	public IapResult(int code)
	{
		this(code, null);
	}
	
	/**
	 * A message is trimmed, and one that is null or blank after trimming is replaced by the code's
	 * default text; for example, new IapResult(7, "  ") gets "Item already owned".
	 */
	public IapResult(int code, String message)
	{
		this.code = code;
		if (message != null)
		{
			this.message = message.trim();
		}
		if (this.message != null && this.message.length() == 0)
		{
			this.message = null;
		}
		if (this.message == null)
		{
			// May still leave message null when the code has no default text, such as 2.
			this.message = getDefaultMessage(code);
		}
	}
	
	public int getCode() { return code; }
	public String getMessage() { return message; }

	/**
	 * Only IAP_OK is success; IAP_ITEM_ALREADY_OWNED, for instance, counts as failure.
	 */
	public boolean isSuccess() { return this.code == IAP_OK; }
	public boolean isFailure() { return !this.isSuccess(); }
	/**
	 * For code 4 with no message this gives "IapResult: (4) Item unavailable".
	 */
	public String toString() { return String.format("IapResult: (%d) %s", getCode(), getMessage()); }
	public Bundle getExtras() { return this.extras; }

    /**
     * Returns null for any code without a case here, including 2 and codes outside the defined
     * constants.
     */
    public static String getDefaultMessage(int code)
    {
        String message = null;
        switch(code)
        {
        case IAP_OK:
            message = "Ok";
            break;
        case IAP_USER_CANCELED:
            message = "User canceled";
            break;
        case IAP_UNKNOWN_EXCEPTION:
            message = "Unknown exception occurred";
            break;
        case IAP_REMOTE_EXCEPTION:
            message = "Remote exception occurred";
            break;
        case IAP_INVALID_OPERATION_EXCEPTION:
            message = "An operation is invalid for the object's current state";
            break;
        case IAP_OBJECT_DISPOSED_EXCEPTION:
            message = "An operation is performed on a disposed object";
            break;
        case IAP_BAD_RESPONSE_EXCEPTION:
            message = "Bad response received";
            break;
        case IAP_NOT_SUPPORTED_EXCEPTION:
            message = "An operation is not supported";
            break;
        case IAP_BUSY:
            message = "Service is busy";
            break;
        case IAP_BILLING_UNAVAILABLE:
            message = "Billing is unavailable";
            break;
        case IAP_ITEM_UNAVAILABLE:
            message = "Item unavailable";
            break;
        case IAP_DEVELOPER_ERROR:
            message = "Developer error";
            break;
        case IAP_ERROR:
            message = "Error";
            break;
        case IAP_ITEM_ALREADY_OWNED:
            message = "Item already owned";
            break;
        case IAP_ITEM_NOT_OWNED:
            message = "Item not owned";
            break;
        case IAP_VERIFICATION_FAILED:
            message = "Verification failed";
            break;
        }
        return message;
    }
}
