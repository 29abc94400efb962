package com.velratec.iap.googleplay;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 *
 * Google Play In-App Purchase Service<br>
 * version: IAP v3
 */
public class IapService
{
	// region Constant Value
	public static final String TAG = "IAPService-v3";

	/** Supported IAB Version */
	public static final int API_VERSION = 3;

	/**
	 * Item type strings sent to the billing service. purchaseProduct compares against
	 * ITEM_TYPE_SUBS ignoring case.
	 */
	public static final String ITEM_TYPE_SUBS  = "subs";
	public static final String ITEM_TYPE_INAPP = "inapp";

	// region Keys for data exchanging with google billing service.
	public static final String KEY_RESPONSE_CODE                 = "RESPONSE_CODE";
	public static final String KEY_BUY_INTENT                    = "BUY_INTENT";
	public static final String KEY_INAPP_PURCHASE_DATA           = "INAPP_PURCHASE_DATA";
	public static final String KEY_INAPP_DATA_SIGNATURE          = "INAPP_DATA_SIGNATURE";
	public static final String KEY_ITEM_TYPE_LIST                = "ITEM_TYPE_LIST";
	public static final String KEY_DETAILS_LIST                  = "DETAILS_LIST";
	public static final String KEY_INAPP_PURCHASE_ITEM_LIST      = "INAPP_PURCHASE_ITEM_LIST";
	public static final String KEY_INAPP_PURCHASE_DATA_LIST      = "INAPP_PURCHASE_DATA_LIST";
	public static final String KEY_INAPP_DATA_SIGNATURE_LIST     = "INAPP_DATA_SIGNATURE_LIST";
	public static final String KEY_INAPP_CONTINUATION_TOKEN      = "INAPP_CONTINUATION_TOKEN";
	public static final String KEY_ITEM_ID_LIST                  = "ITEM_ID_LIST";
	// endregion
	// endregion

	// region Variables
	// Current state of the service.
	public static final int STATE_NOT_STARTED = 0, STATE_STARTING = 1, STATE_READY = 2, STATE_DISPOSED = 3;
	/**
	 * The state moves NOT_STARTED to STARTING in start(), then STARTING to READY when the
	 * connection callback finishes or no billing service resolves or binds. dispose() sets
	 * DISPOSED from any state, and nothing leaves DISPOSED.
	 */
	private int setupState = STATE_NOT_STARTED;

	private Context appContext;
	private boolean billingSupported = false;
	private boolean subscriptionsSupported = false;
	// Service connection
	private ServiceConnection serviceConnection;

	// The connection between the service and the application
	private IInAppBillingService billingService;

	// Request code for starting a purchase activity.
	private int purchaseRequestCode = 0;

	// Callback for timely transactions.
	private PurchaseProductCallback purchaseCallback;

	/**
	 * Holds the one instance with a purchase in progress. It is static, so only one purchase runs
	 * at a time across all instances. Every path that registers must unregister before reporting,
	 * or every later purchase is refused as busy (-1100).
	 */
	private static IapService activeService = null;
	// endregion

	/**
	 * Gets the application context.
	 * @return the application context used in service transactions.
	 */
	public Context getApplicationContext() {
		return appContext;
	}
	/**
	 * Sets the application context.
	 * @param context the application context used in service transactions.
	 */
	public void setApplicationContext(Context context) {
		// An Application is already the application context. Anything else, such as an Activity,
		// is replaced by its application context so the stored reference does not hold that
		// component.
		if (context instanceof Application) {
			appContext = context;
		}
		else {
			appContext = context.getApplicationContext();
		}
	}
	
	/**
	 * Parses the purchase activity response code from the result intent or IInAppBillingService.
	 * @param bundle The result intent from the in-app billing purchase activity or IInAppBillingService.
	 * @return code The response code from the in-app billing purchase activity.
	 */
	private int parseResponseCode(Bundle bundle) {
		// A null bundle or a code of unexpected type maps to -1004. A missing code counts as 0
		// (OK). Integer and Long codes are both accepted.
		int responseCode;
		if (bundle == null) {
			responseCode = IapResult.IAP_BAD_RESPONSE_EXCEPTION;
		}
		else {
			Object code = bundle.get(KEY_RESPONSE_CODE);
			if (code == null) {
				// Assume OK.
				IapDebug.logWarning(TAG, "Bundle with null response code, assuming OK (known issue)");
				responseCode = IapResult.IAP_OK;
			}
			else if (code instanceof Integer) {
				responseCode = (int) code;
			}
			else if (code instanceof Long) {
				// Long codes are narrowed to int, so values outside the int range would wrap.
				responseCode = (int) (long) code;
			}
			else {
				IapDebug.logError(TAG, "Unexpected type for bundle response code: " + code.getClass().getName());
				responseCode = IapResult.IAP_BAD_RESPONSE_EXCEPTION;
			}
		}
		return responseCode;
	}

	/**
	 * Parses the purchase activity response code from the intent.
	 * @param intent The result intent from the in-app billing purchase activity.
	 * @return code The response code from the in-app billing purchase activity.
	 */
	private int parseResponseCode(Intent intent) {
		int responseCode;
		// Same mapping as the Bundle overload, but without the null-bundle branch. The intent must
		// carry extras.
		Bundle bundle = intent.getExtras();
		Object code = bundle.get(KEY_RESPONSE_CODE);
		if (code == null) {
			// Assume OK.
			IapDebug.logWarning(TAG, "Intent with no response code, assuming OK (known issue)");
			responseCode = IapResult.IAP_OK;
		}
		else if (code instanceof Integer) {
			responseCode = (int) code;
		}
		else if (code instanceof Long) {
			responseCode = (int) (long) code;
		}
		else {
			IapDebug.logError(TAG, "Unexpected type for bundle response code: " + code.getClass().getName());
			responseCode = IapResult.IAP_BAD_RESPONSE_EXCEPTION;
		}
		return responseCode;
	}
	
	/**
	 * Starts the procedure which checks the billing service.
	 */
	public void start(final ActionCallback callback) {
		// Check the object's state.
		if (!checkNotDisposed()) {
			// A disposed object reports -1003. start() cannot revive it.
			if (callback != null) {
				callback.onResult(new IapResult(IapResult.IAP_OBJECT_DISPOSED_EXCEPTION));
			}
			return;
		}

		// Check the service state.
		if (setupState == STATE_READY) {
			if (callback != null) {
				// If already initialized.
				callback.onResult(new IapResult(IapResult.IAP_OK, "service already initialized"));
			}
			return;
		}
		else if (setupState != STATE_NOT_STARTED) {
			// It is not first start or object has been destroyed.
			IapDebug.logError(TAG, "start() method call is invalid for the object's current state");
			// Only STARTING reaches here, because DISPOSED was handled above. A second start()
			// during binding gets -1002, and the first call's callback still fires later.
			if (callback != null) {
				callback.onResult(new IapResult(IapResult.IAP_INVALID_OPERATION_EXCEPTION));
			}
			return;
		}

		final Context context = getApplicationContext();
		serviceConnection = new ServiceConnection() {

			// Called when the service is disconnected.
			public void onServiceDisconnected(ComponentName name) {
				IapDebug.logDebug(TAG, "Billing service disconnected.");
				// The binding stays registered, so the system may reconnect and call
				// onServiceConnected again.
				billingService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				// Service is disposed of.
				if (setupState == STATE_DISPOSED) {
					// A connection that completes after dispose() must neither change state nor
					// call back.
					return;
				}
				// Connecting to service succeeded.
				IapDebug.logDebug(TAG, "Billing service connected.");

				// Saves a connection between the service and the application.
				billingService = IInAppBillingService.Stub.asInterface(service);

				IapResult result;
				String packageName = context.getPackageName();
				try {
					IapDebug.logDebug(TAG, String.format("Checking for in-app billing v%d support.", API_VERSION));

					// Checks if the billing service supports in-app billing v3.
					int response = billingService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
					if (response != IapResult.IAP_OK) {
						String msg = String.format("Error checking for billing v%d support.", API_VERSION);
						IapDebug.logError(TAG, msg);
						result = new IapResult(response, msg);
					}
					else {
						// In-app billing v3 is supported.
						billingSupported = true;
						IapDebug.logDebug(TAG, String.format("In-app billing v%d supported for %s", API_VERSION, packageName));

						// Checks if the billing service supports subscription.
						response = billingService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS);
						if (response == IapResult.IAP_OK) {
							IapDebug.logDebug(TAG, "Subscriptions AVAILABLE.");
							subscriptionsSupported = true;
						}
						else {
							IapDebug.logWarning(TAG, "Subscriptions is NOT AVAILABLE. Response code: " + response);
						}
						IapDebug.logDebug(TAG, "Setup successful");
						result = new IapResult(IapResult.IAP_OK, "Setup successful.");
					}
				}
				catch (RemoteException remoteEx) {
					String msg = "RemoteException while setting up in-app billing: " + remoteEx.getLocalizedMessage();
					result = new IapResult(IapResult.IAP_REMOTE_EXCEPTION, msg);
					IapDebug.logError(TAG, msg);
					remoteEx.printStackTrace();
				}
				// Changes object's state.
				if (setupState == STATE_STARTING) {
					// Only STARTING is promoted, so a reconnect while READY keeps READY. The
					// callback below runs on every onServiceConnected call, so it can fire more
					// than once.
					setupState = STATE_READY;
				}
				
				// Returns the setup procedure's result.
				if (callback != null) {
					callback.onResult(result);
				}
			}
		};

		IapDebug.logDebug(TAG, "Starting in-app billing setup.");
		// STARTING must be set before binding, because onServiceConnected only promotes STARTING
		// to READY. Both support flags are cleared here so only the new check sets them.
		setupState = STATE_STARTING;
		billingSupported = false;
		subscriptionsSupported = false;
		IapResult result;

		// Checks the availability of in-app billing service.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// bindService rejects implicit intents on newer Android versions, so the package is pinned
		// explicitly.
		intent.setPackage("com.android.vending");
		List<ResolveInfo> infos = context.getPackageManager().queryIntentServices(intent, 0);
		// Binds the service we need; onServiceConnected reports the result. A service that refuses
		// the binding counts as unavailable.
		if (infos.isEmpty() || !context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
			IapDebug.logError(TAG, "Billing service unavailable on the device.");
			// Nothing was bound, so dispose() has nothing to unbind. A refused binding is still
			// released there.
			if (infos.isEmpty()) {
				serviceConnection = null;
			}
			// With no billing service the object still becomes READY with billingSupported false.
			// Later calls then fail with 3 from checkSupported instead of -1002.
			setupState = STATE_READY;
			
			// Returns result of the setup procedure.
			result = new IapResult(IapResult.IAP_BILLING_UNAVAILABLE, "Billing service unavailable on the device.");
			if (callback != null) {
				callback.onResult(result);
			}
		}
	}

	/**
	 * Cleanup (only if set up).
	 */
	public void dispose() {
		// It's already disposed or not set up yet.
		if (setupState == STATE_DISPOSED) return;

		// Update the setup state.
		setupState = STATE_DISPOSED;

		// DISPOSED is set before unbinding so an onServiceConnected that still runs returns early.
		IapDebug.logDebug(TAG, "Disposing.");

		// Destroys the service connection.
		if (serviceConnection != null) {
			IapDebug.logDebug(TAG, "Unbinding from service.");

			// Unbinds the service.
			Context context = getApplicationContext();
			// Unbinding happens only when start() asked to bind. Disposing a never-started object,
			// or one that found no billing service, just marks it DISPOSED.
			if (context != null) {
				context.unbindService(serviceConnection);
			}
		}

		// Dispose fields
		billingService = null;
		serviceConnection = null;
		billingSupported = false;
		subscriptionsSupported = false;
	}
	
	// region property states
	/**
	 * Returns the value that indicates whether the service has been disposed of.
	 * @return true if service has been disposed of.
	 */
	public boolean isDisposed() {
		return (setupState == STATE_DISPOSED);
	}
	
	/**
	 * Returns the value that indicates whether service's HelperService object is ready to use.
	 * @return true if HelperService object is initialized and ready to use.
	 */
	public boolean isReady() {
		return (setupState == STATE_READY);
	}
	
	/**
	 * Returns the value that indicates whether in-app products related functionalities are available.
	 * @return true if in-app products related functionalities are available
	 */
	public boolean isSupported() {
		return billingSupported;
	}
	
	/**
	 * Returns the value that indicates whether subscription related functionalities are available.
	 * @return true if subscription related functionalities are available
	 */
	public boolean isSubscriptionsSupported() {
		return subscriptionsSupported;
	}
	// endregion

	// check functions
	private boolean checkNotDisposed() {
		// Each check logs and returns false. Callers map failures to -1003 (disposed), -1002 (not
		// ready), 3 (unsupported) and -1005 (no subscriptions).
		boolean flag = true;
		if (isDisposed()) {
			IapDebug.logError(TAG, "Object was disposed of, so it cannot be used.");
			flag = false;
		}
		return flag;
	}
	
	private boolean checkReady() {
		boolean flag = true;
		if (!isReady()) {
			IapDebug.logError(TAG, "Object is not ready.");
			flag = false;
		}
		return flag;
	}
	
	private boolean checkSupported() {
		boolean flag = true;
		if (!isSupported()) {
			IapDebug.logError(TAG, String.format("In-app billing v%d is NOT supported on the device", IapService.API_VERSION));
			flag = false;
		}
		return flag;
	}
	
	private boolean checkSubscriptionsSupported() {
		boolean flag = true;
		if (!isSubscriptionsSupported()) {
			IapDebug.logError(TAG, "Subscriptions is NOT supported on the device");
			flag = false;
		}
		return flag;
	}
	
	// region Billing Service API
	/**
	 * A service method for requesting product information(s) from google play service.
	 * @param productIds A list of requesting products
	 * @return It returns IapResult object that represents returns result.<br>
	 * the result.getExtras gives the product details data as an ArrayList<String> object that is listed as<br>
	 * [JSON string]<br>
	 * e.g. "{\"productID\": \"test_productID\", \"price\": \"1,100원\", ... }".
	 */
	public IapResult requestProductsDetails(final ArrayList<String> productIds) {
		// Synchronous binder call on the calling thread. Only the inapp item type is queried.
		IapResult result;
		
		// Pre-condition check.
		if (!checkNotDisposed()) {
			return new IapResult(IapResult.IAP_OBJECT_DISPOSED_EXCEPTION);
		}
		if (!checkReady()) {
			return new IapResult(IapResult.IAP_INVALID_OPERATION_EXCEPTION);
		}
		if (!checkSupported()) {
			return new IapResult(IapResult.IAP_BILLING_UNAVAILABLE);
		}

		final String packageName = getApplicationContext().getPackageName();

		// Bundle the needed parameters.
		Bundle params = new Bundle();
		// The ids are passed to the service as given, under ITEM_ID_LIST.
		params.putStringArrayList(KEY_ITEM_ID_LIST, productIds);

		try {
			Bundle skuDetails = billingService.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, params);
			int responseCode = parseResponseCode(skuDetails);
			result = new IapResult(responseCode);
			// success
			if (responseCode == IapResult.IAP_OK && skuDetails != null) {
				// A 0 code without a details list is treated as a bad response (-1004). Otherwise
				// the list is returned in the result extras under KEY_DETAILS_LIST.
				ArrayList<String> detailsList = skuDetails.getStringArrayList(KEY_DETAILS_LIST);
				if (detailsList == null) {
					result = new IapResult(IapResult.IAP_BAD_RESPONSE_EXCEPTION);
					IapDebug.logError(TAG, "product requesting failed. Bad response");
				}
				else {
					result.getExtras().putStringArrayList(KEY_DETAILS_LIST, detailsList);
					IapDebug.logDebug(TAG, "product requesting was succeeded");
				}
			}
			else {
				// Something went wrong.
				IapDebug.logError(TAG, "product requesting failed. " + result.toString());
			}
		}
		catch (RemoteException remoteEx) {
			result = new IapResult(IapResult.IAP_REMOTE_EXCEPTION, remoteEx.getLocalizedMessage());
			IapDebug.logError(TAG, result.toString());
		}
		return result;
	}

	/**
	 * Gets the purchase informations of the purchased items.<br>
	 * [result]<br>
	 *    - result.getExtras(): Bundle contains ArrayList<String>.<br>
	 *      Bundle consists of keys "INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST", and "INAPP_DATA_SIGNATURE_LIST".
	 */
	public IapResult requestPurchasedItems() {
		// Collects both item types into three parallel lists, where index i of each list describes
		// the same purchase.
		IapResult result;

		if (!checkNotDisposed()) return new IapResult(IapResult.IAP_OBJECT_DISPOSED_EXCEPTION);
		if (!checkReady()) return new IapResult(IapResult.IAP_INVALID_OPERATION_EXCEPTION);
		if (checkSupported()) {
			ArrayList<String> itemIds      = new ArrayList<String>();
			ArrayList<String> purchaseDatas = new ArrayList<String>();
			ArrayList<String> signatures   = new ArrayList<String>();
			
			result = null;
			
			// Queries the purchased inapp items and subscriptions.
			String[] itemTypes = new String[]{ ITEM_TYPE_INAPP, ITEM_TYPE_SUBS };
			for (String itemType : itemTypes) {
				result = collectPurchases(itemType, itemIds, purchaseDatas, signatures);
				if (result != null) {
					break;
				}
			}
			// null means every item type succeeded.
			if (result == null) {
				result = new IapResult(IapResult.IAP_OK);
			}
			
			Bundle extras = result.getExtras();
			extras.putStringArrayList(KEY_INAPP_PURCHASE_ITEM_LIST, itemIds);
			extras.putStringArrayList(KEY_INAPP_PURCHASE_DATA_LIST, purchaseDatas);
			extras.putStringArrayList(KEY_INAPP_DATA_SIGNATURE_LIST, signatures);
		}
		else {
			result = new IapResult(IapResult.IAP_BILLING_UNAVAILABLE);
		}
		return result;
	}
	
	/**
	 * Returns null on success and an IapResult on the first failure. Kept entries of every page
	 * are appended to the three output lists.
	 */
	private IapResult collectPurchases(String itemType, ArrayList<String> itemIds, ArrayList<String> purchaseDatas, ArrayList<String> signatures) {
		String packageName = getApplicationContext().getPackageName();
		IapResult result;
		// A null token asks for the first page. Each response's token requests the next page, and
		// the loop ends when none is returned.
		String continuationToken = null;
		do {
			Bundle ownedItems;
			try {
				ownedItems = billingService.getPurchases(API_VERSION, packageName, itemType, continuationToken);
			}
			catch (RemoteException remoteEx) {
				String msg = String.format(Locale.ENGLISH, "requestPurchasedItems(): failed to get %s purchases. %s", itemType, remoteEx.getLocalizedMessage());
				result = new IapResult(IapResult.IAP_REMOTE_EXCEPTION, msg);
				IapDebug.logError(TAG, result.toString());
				remoteEx.printStackTrace();
				return result;
			}

			int responseCode = parseResponseCode(ownedItems);
			// Something went wrong.
			if (responseCode != IapResult.IAP_OK) {
				result = new IapResult(responseCode);
				IapDebug.logError(TAG, "requestPurchasedItems(): failed to get " + itemType + " response. " + result.toString());
				return result;
			}

			// Parses the data.
			ArrayList<String> pageItemIds      = ownedItems.getStringArrayList(KEY_INAPP_PURCHASE_ITEM_LIST);
			ArrayList<String> pageDatas = ownedItems.getStringArrayList(KEY_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> pageSignatures   = ownedItems.getStringArrayList(KEY_INAPP_DATA_SIGNATURE_LIST);
			continuationToken = ownedItems.getString(KEY_INAPP_CONTINUATION_TOKEN);

			// null parameter check.
			if (pageItemIds == null || pageDatas == null || pageSignatures == null) {
				result = new IapResult(IapResult.IAP_BAD_RESPONSE_EXCEPTION);
				IapDebug.logError(TAG, String.format(Locale.ENGLISH, "requestPurchasedItems(): failed to get %s purchases. Bad response.", itemType));
				return result;
			}

			// Verify the items whether it is purchased or not.
			// If hacking was detected, item will be removed from the list.
			int index = 0;
			while (index < pageDatas.size()) {
				PurchaseData purchaseData = new PurchaseData(pageDatas.get(index), pageSignatures.get(index));
				if (purchaseData.getPurchaseState() != PurchaseData.STATE_PURCHASED ||
						!IapSecurity.verifyPurchase(purchaseData.getProductId(), purchaseData.getProductData(), purchaseData.getSignature())) {
					IapDebug.logDebug(TAG, String.format(Locale.ENGLISH, "requestPurchasedItems(): %s removed from result.", itemType));
					pageItemIds.remove(index);
					pageDatas.remove(index);
					pageSignatures.remove(index);
				}
				else {
					index += 1;
				}
			}
			itemIds.addAll(pageItemIds);
			purchaseDatas.addAll(pageDatas);
			signatures.addAll(pageSignatures);
		}
		while (continuationToken != null);
		
		IapDebug.logDebug(TAG, String.format("requestPurchasedItems(): succeeded to get %s purchases.", itemType));
		// null tells requestPurchasedItems that this item type succeeded.
		return null;
	}
	
	/**
	 * Consumes previously bought product.
	 * @param purchaseToken generated/issued by Google when product was bought, refers to the product.
	 * @return {@link IapResult} 
	 */
	public IapResult consumePurchase(String purchaseToken) {
		IapResult result;
		
		// Precondition check for general operations.
		if (!checkNotDisposed()) return new IapResult(IapResult.IAP_OBJECT_DISPOSED_EXCEPTION);
		if (!checkReady()) return new IapResult(IapResult.IAP_INVALID_OPERATION_EXCEPTION);
		if (!checkSupported()) return new IapResult(IapResult.IAP_BILLING_UNAVAILABLE);

		String packageName = getApplicationContext().getPackageName();
		IapDebug.logDebug(TAG, "consumePurchase(): consuming the purchase with token: " + purchaseToken);
		
		// Sends request for consuming.
		int response;
		try {
			// The service's code is returned unchanged, and 0 means consumed.
			response = billingService.consumePurchase(API_VERSION, packageName, purchaseToken);
			result = new IapResult(response);
			if (response == IapResult.IAP_OK) {
				IapDebug.logDebug(TAG, "consumePurchase(): succeeded");
			}
			else {
				IapDebug.logError(TAG, "consumePurchase(): consuming the purchase (" + purchaseToken + ") was failed. " + result.toString());
			}
		}
		catch (RemoteException e) {
			// Exception occurred.
			result = new IapResult(IapResult.IAP_REMOTE_EXCEPTION);
			IapDebug.logError(TAG, "consumePurchase: consuming the purchase (" + purchaseToken + ") was failed. " + result.toString());
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Gets the active service object.
	 * @return active IapService object.
	 */
	public static IapService getActiveService() {
		return activeService;
	}
	
	/**
	 * Fails if any instance, including this one, already holds the slot. A purchase started before
	 * the previous one reported is therefore refused.
	 */
	private boolean registerActiveService() {
		if (activeService != null) {
			return false;
		}
		activeService = this;
		return true;
	}
	
	private boolean unregisterActiveService() {
		// Only the holder can clear the slot, so calls from another instance change nothing.
		if (activeService != this) {
			return false;
		}
		activeService = null;
		return true;
	}

	/**
	 * Purchases the product with the specified product Id, developer payload.
	 * @param itemType type of the item, "inapp" indicates in-app product, "subs indicates a subscription product.
	 * @param productId ID of the product to be purchased.
	 * @param developerPayload token which could be used to protect from hacking.
	 * @param callback that receives the purchasing transaction's result.
	 */
	public void purchaseProduct(final String itemType, final String productId, final String developerPayload, final Activity activity, final int requestCode, final PurchaseProductCallback callback) {
		// Without a callback there is nowhere to report, so the call only logs.
		if (callback == null) {
			IapDebug.logWarning(TAG, "quit from purchaseProduct because operation callback is not present");
			return;
		}

		// Precondition check
		if (!checkNotDisposed()) {
			callback.onResult(new IapResult(IapResult.IAP_OBJECT_DISPOSED_EXCEPTION));
			return;
		}
		if (!checkReady()) {
			callback.onResult(new IapResult(IapResult.IAP_INVALID_OPERATION_EXCEPTION));
			return;
		}
		if (!checkSupported()) {
			callback.onResult(new IapResult(IapResult.IAP_BILLING_UNAVAILABLE));
			return;
		}

		// itemType validation.
		if ((itemType.equalsIgnoreCase(IapService.ITEM_TYPE_SUBS) && !checkSubscriptionsSupported())) {
			callback.onResult(new IapResult(IapResult.IAP_NOT_SUPPORTED_EXCEPTION, "Subscriptions is NOT available"));
			return;
		}

		// Registered after all precondition checks so their early returns need no unregister.
		// Every failure below must unregister before calling back.
		if (!registerActiveService()) {
			callback.onResult(new IapResult(IapResult.IAP_BUSY, "Billing service is busy"));
			return;
		}

		// Gets the packageName.
		Context context = getApplicationContext();
		String packageName = context.getPackageName();
		Bundle buyIntentBundle;
		try {
			// Requests to google play for intent that can start a intent for handling in-app purchase.
			buyIntentBundle = billingService.getBuyIntent(API_VERSION, packageName, productId, itemType, developerPayload);
		}
		catch (RemoteException remoteEx) {
			unregisterActiveService();
			IapDebug.logError(TAG, "Remote exception while getting buy intent: " + remoteEx.getLocalizedMessage());
			remoteEx.printStackTrace();
			callback.onResult(new IapResult(IapResult.IAP_REMOTE_EXCEPTION, "Remote exception while getting buy intent"));
			return;
		}

		// Makes the IapResult for response.
		if (buyIntentBundle == null) {
			unregisterActiveService();
			IapDebug.logError(TAG, "Failed fo make intent bundle");
			callback.onResult(new IapResult(IapResult.IAP_UNKNOWN_EXCEPTION, "Failed fo make intent bundle"));
			return;
		}
		
		int responseCode = parseResponseCode(buyIntentBundle);
		if (responseCode != IapResult.IAP_OK) {
			unregisterActiveService();
			IapResult result = new IapResult(responseCode);
			IapDebug.logDebug(TAG, "Purchasing aborted. " + result.toString());
			callback.onResult(result);
			return;
		}

		// Invokes purchase activity.
		PendingIntent purchaseIntent = buyIntentBundle.getParcelable(KEY_BUY_INTENT);
		if (purchaseIntent == null) {
			unregisterActiveService();
			IapDebug.logError(TAG, "failed to create Intent for buying");
			callback.onResult(new IapResult(IapResult.IAP_UNKNOWN_EXCEPTION, "failed to create Intent for buying"));
			return;
		}

		// Starts the purchase activity.
		purchaseRequestCode = requestCode;
		purchaseCallback = callback;
		
		Intent purchaseActivityIntent = new Intent(context, IapActivity.class);
		// These extra names must match what IapActivity reads.
		purchaseActivityIntent.putExtra("requestCode", requestCode);
		purchaseActivityIntent.putExtra("pendingIntent", purchaseIntent);
		
		// Returns at once; the outcome arrives later through handleActivityResult.
		activity.startActivity(purchaseActivityIntent);
	}

	/**
	 * Handles the activity's result of IapActivity.
	 * @param requestCode requestCode set when activity has started.
	 * @param resultCode result code of the activity.
	 * @param data result data.
	 * @return true when this service handled the activity result otherwise false.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes return false so the caller can route them elsewhere. Every branch
		// below unregisters before calling back, so the callback may start another purchase.
		if (requestCode == purchaseRequestCode) {
			if (data == null) {
				unregisterActiveService();
				IapDebug.logError(TAG, "Null data in IAB activity result.");
				purchaseCallback.onResult(new IapResult(IapResult.IAP_BAD_RESPONSE_EXCEPTION, "Null data in IAB result"));
				return true;
			}

			int responseCode = parseResponseCode(data);
			String purchaseData = data.getStringExtra(KEY_INAPP_PURCHASE_DATA);
			String dataSignature = data.getStringExtra(KEY_INAPP_DATA_SIGNATURE);

			if (resultCode == Activity.RESULT_OK && responseCode == IapResult.IAP_OK) {
				IapDebug.logDebug(TAG, "Successful result code from purchase activity.");
				IapDebug.logDebug(TAG, "Purchase data: " + purchaseData);
				IapDebug.logDebug(TAG, "Data signature: " + dataSignature);

				if (purchaseData == null || dataSignature == null) {
					unregisterActiveService();
					IapDebug.logError(TAG, "BUG: either purchaseData or dataSignature is null.");
					purchaseCallback.onResult(new IapResult(IapResult.IAP_UNKNOWN_EXCEPTION, "IAB returned null purchaseData or dataSignature"));
					return true;
				}

				PurchaseData purchase = new PurchaseData(purchaseData, dataSignature);
				String sku = purchase.getProductId();

				// Verifies the purchase data
				boolean verified = IapSecurity.verifyPurchase(sku, purchaseData, dataSignature);
				if (!verified) {
					unregisterActiveService();
					IapDebug.logError(TAG, "Purchase signature verification FAILED for sku " + sku);
					purchaseCallback.onResult(new IapResult(-1101, "Signature verification failed for sku " + sku));
					return true;
				}

				unregisterActiveService();
				IapResult result = new IapResult(IapResult.IAP_OK, "Purchase successfully completed");
				// The success result carries every extra of the returned intent, including
				// INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE.
				result.getExtras().putAll(data.getExtras());
				purchaseCallback.onResult(result);
			}
			else if (resultCode == Activity.RESULT_OK) {
				// Result code was OK, but in-app billing response was not OK.
				unregisterActiveService();
				IapDebug.logDebug(TAG, "Result code was OK but in-app billing response was not OK: " + IapResult.getDefaultMessage(responseCode));
				purchaseCallback.onResult(new IapResult(responseCode));
			}
			else if (resultCode == Activity.RESULT_CANCELED) {
				unregisterActiveService();
				IapDebug.logDebug(TAG, "Purchase canceled - Response: " + IapResult.getDefaultMessage(responseCode));
				// A cancel is always reported as 1, whatever response code the intent held.
				purchaseCallback.onResult(new IapResult(IapResult.IAP_USER_CANCELED, "User canceled."));
			}
			else {
				unregisterActiveService();
				IapDebug.logError(TAG, "Purchase failed. Response: " + IapResult.getDefaultMessage(responseCode));
				// Any other activity result code is reported as -1000.
				purchaseCallback.onResult(new IapResult(IapResult.IAP_UNKNOWN_EXCEPTION, "Unknown purchase response."));
			}
			return true;
		}
		return false;
	}
	
	// region interfaces
	/**
	 * Interface that action result callback has to implement.
	 */
	public interface ActionCallback
	{
		/**
		 * Callback method called when action finishes
		 * @param result The result of the action
		 */
		void onResult(IapResult result);
	}
	
	/**
	 * Interface that purchasing process is called back from IapService
	 */
	public interface PurchaseProductCallback
	{
		/**
		 * Callback method called form IapService when purchasing ends
		 * @param result Purchase result
		 */
		void onResult(IapResult result);
	}
	// endregion
}
