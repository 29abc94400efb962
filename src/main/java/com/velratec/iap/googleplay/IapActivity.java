/*
 * Runs one purchase flow. onCreate reads a request code and a PendingIntent from the launching
 * intent, and onStart fires that PendingIntent for a result. onActivityResult passes the outcome
 * to the active IapService and finishes only when the service accepts it. A send failure is
 * reported to the service as IAP_UNKNOWN_EXCEPTION.
 */
package com.velratec.iap.googleplay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

public class IapActivity extends Activity
{
	private int requestCode;
	private PendingIntent pendingIntent;
	/**
	 * Set once the flow is started, so onStart, which runs again after each stop, does not launch
	 * it a second time.
	 */
	private boolean flowLaunched;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		requestCode = extras.getInt("requestCode");
		pendingIntent = extras.getParcelable("pendingIntent");
		// A re-created activity launched the purchase flow before, and its result still comes here.
		flowLaunched = savedInstanceState != null;
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// The purchase flow is launched once; a restart waits for its result.
		if (flowLaunched) return;
		flowLaunched = true;
		
		IapDebug.logDebug("uxIapActivity", "Starting IAP Activity");
		try {
			startIntentSenderForResult(
					pendingIntent.getIntentSender(),
					requestCode,
					new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			IapDebug.logError("uxIapActivity", "failed to send intent: " + e.getLocalizedMessage());
			e.printStackTrace();
			// Reports the failure under the request code the flow would have used, so the waiting
			// caller still gets a result.
			IapService.getActiveService().handleActivityResult(requestCode, IapResult.IAP_UNKNOWN_EXCEPTION, null);
			finish();
		}
	}
	
	@Override
	protected void onStop()
	{
		IapDebug.logDebug("uxIapActivity", "Stopping IAP Activity");
		super.onStop();
	}

	@Override
	public void onBackPressed()
	{
		// Prevent user from canceling
		return;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		IapService service = IapService.getActiveService();
		if(service != null && service.handleActivityResult(requestCode, resultCode, data))
		{
			finish();
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
