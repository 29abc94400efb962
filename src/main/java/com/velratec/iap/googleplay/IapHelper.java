/*
 * Bridges Unity to IapService. Each public request takes an id from a shared counter and runs the
 * service call on a worker thread or through a purchase callback. It reports back with a Unity
 * message whose JSON holds that id, the result code and message, plus data on success. The single
 * instance is created lazily and registers a host listener whose onDestroy disposes the service.
 * Consumable purchases chain into a consume step before the response is sent.
 */
package com.velratec.iap.googleplay;

import android.content.Intent;
import android.os.Bundle;

import com.velratec.base.MainThreadHandler;
import com.velratec.base.UnityBridge;
import com.velratec.base.UnityHost;
import com.velratec.base.UnityHostListener;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IapHelper extends UnityBridge
{
	public static final String TAG = "uxIapHelper";
	
	// Messages sent to Unity
	
	public static final String ON_STARTED = "OnStarted";
	public static final String ON_PRODUCTS_DETAILS_RESPONSE = "OnProductsDetailsResponse";
	public static final String ON_PURCHASED_ITEMS_RESPONSE = "OnPurchasedItemsResponse";
	public static final String ON_PURCHASING_RESPONSE = "OnPurchasingResponse";
	
	public static final String JSON_KEY_REQUEST_ID = "requestId";
	public static final String JSON_KEY_RESULT_CODE = "resultCode";
	public static final String JSON_KEY_RESULT_MESSAGE = "resultMessage";
	
	/**
	 * Lazily created by getInstance and cleared by dispose, after which getInstance builds a fresh
	 * helper with a new service.
	 */
	private static IapHelper instance;
	
	private IapService service;
	private static int requestCounter = 0;
	
	/**
	 * Private so callers go through getInstance; it gives the new service the host's application
	 * context and registers hostListener so the service is disposed with the host.
	 */
	private IapHelper()
	{
		UnityHost host = UnityHost.getInstance();
		service = new IapService();
		service.setApplicationContext(host.getApplicationContext());
		host.addListener(hostListener);
	}
	public static IapHelper getInstance()
	{
		if(instance == null)
		{
			instance = new IapHelper();
		}
		return instance;
	}
	
	public void start()
	{
		service.start(new IapService.ActionCallback() 
		{	
			@Override
			public void onResult(IapResult result)
			{
				sendUnityMessage(ON_STARTED, String.valueOf(result.getCode()));
			}
		});
	}
	public void dispose()
	{
		// The null check on instance keeps a second call from removing the listener or disposing
		// the service again.
		if(instance != null)
		{
			instance = null;
			UnityHost.getInstance().removeListener(hostListener);
			hostListener = null;
			service.dispose();
		}
	}
	
	private int nextRequestId()
	{
		return requestCounter++;
	}
	
	/**
	 * Base object shared by every response: requestId, resultCode and resultMessage; callers add a
	 * "data" entry on success.
	 */
	private JSONObject buildResultJson(final int requestId, final IapResult result) throws JSONException
	{
	    JSONObject json = new JSONObject();
	    json.put(JSON_KEY_REQUEST_ID, requestId);
	    json.put(JSON_KEY_RESULT_CODE, result.getCode());
	    json.put(JSON_KEY_RESULT_MESSAGE, result.getMessage());
	    return json;
	}
	
	public int requestProductsDetails(String[] skus)
	{
		// The id is returned to Unity at once and repeated in the later message, so the caller can
		// match a response to its request.
		final int requestId = nextRequestId();
		
		final ArrayList<String> skuList = new ArrayList<String>();
		Collections.addAll(skuList, skus);
		
		// The service call and sendUnityMessage both run on a new thread, so this method returns
		// before the details arrive.
		new Thread(new Runnable() 
		{
			public void run()
			{
				final IapResult result = service.requestProductsDetails(skuList);
				JSONObject json = null;
				try
				{
					json = buildProductsDetailsJson(requestId, result);
					sendUnityMessage(ON_PRODUCTS_DETAILS_RESPONSE, json.toString());
				}
				catch(JSONException e)
				{
					// This should never happen
					e.printStackTrace();
					// Falls back to the one-argument overload, which takes no JSON, so the request
					// id is not passed here.
					sendUnityMessage(ON_PRODUCTS_DETAILS_RESPONSE);
				}
			}
		}).start();
		
		return requestId;
	}
	private JSONObject buildProductsDetailsJson(final int requestId, final IapResult result) throws JSONException
	{
		JSONObject json = buildResultJson(requestId, result);
		// On failure only the three base fields are sent; on success "data" is always present,
		// even as an empty array when the bundle has no details list.
		if(result.isSuccess())
		{
			Bundle extras = result.getExtras();
			ArrayList<String> detailsList = extras.getStringArrayList(IapService.KEY_DETAILS_LIST);
			
			JSONArray jsonArray = new JSONArray();
			json.put("data", jsonArray);
			
			if(detailsList != null)
			{
				for(String entry : detailsList)
				{
					// Each entry is a raw details string parsed by ProductData and shortened
					// before it goes into the array.
					jsonArray.put(new ProductData(entry).toShortJson());
				}
			}
		}
		return json;
	}
	
	public int requestPurchasedItems()
	{
		final int requestId = nextRequestId();
		
		new Thread(new Runnable() 
		{
			public void run()
			{
				final IapResult result = service.requestPurchasedItems();
				JSONObject json = null;
				try
				{
					json = buildPurchasedItemsJson(requestId, result);
					sendUnityMessage(ON_PURCHASED_ITEMS_RESPONSE, json.toString());
				}
				catch(JSONException e)
				{
					// This should never happen
					e.printStackTrace();
					sendUnityMessage(ON_PURCHASED_ITEMS_RESPONSE);
				}
			}
		}).start();
		return requestId;
	}
	private JSONObject buildPurchasedItemsJson(final int requestId, final IapResult result) throws JSONException
	{
		JSONObject json = buildResultJson(requestId, result);
		if(result.isSuccess())
		{
			Bundle extras = result.getExtras();
			ArrayList<String> itemsList = extras.getStringArrayList(IapService.KEY_INAPP_PURCHASE_ITEM_LIST);
			
		    JSONArray jsonArray = new JSONArray();
			json.put("data", jsonArray);
			
			// Entries are copied as plain strings, not parsed, so Unity receives the item list as
			// the service returned it.
			for(int i = 0; i < itemsList.size(); i++)
			{
				jsonArray.put(itemsList.get(i));
			}
		}
		return json;
	}
	
	private void consumePurchaseAsync(final String purchaseToken, final IapService.ActionCallback callback)
	{
		// Built before the worker thread starts, so it is made on the caller's thread; the
		// callback runs through it rather than on the worker.
		final MainThreadHandler handler = new MainThreadHandler();
		new Thread(new Runnable()
		{
			public void run()
			{
				final IapResult result = service.consumePurchase(purchaseToken);
				// A null callback is allowed: the purchase is still consumed but no result is
				// delivered.
				if(callback != null)
				{
					handler.execute(new Runnable()
					{
						@Override
						public void run()
						{
							callback.onResult(result);
						}
					});
				}
			}
		}).start();
	}
	
	private void consumePurchaseBySku(final String sku, final IapService.ActionCallback callback)
	{
		final MainThreadHandler handler = new MainThreadHandler();
		new Thread(new Runnable()
		{
			public void run()
			{
				String purchaseToken = null;
				IapResult result;
                // The sku list and purchase data list are read as parallel lists: the first sku
                // matching case-insensitively gives index i, and purchaseDataList at i supplies
                // the token.
                Bundle products = service.requestPurchasedItems().getExtras();
                ArrayList<String> skuList = products.getStringArrayList(IapService.KEY_INAPP_PURCHASE_ITEM_LIST);
                ArrayList<String> purchaseDataList = products.getStringArrayList(IapService.KEY_INAPP_PURCHASE_DATA_LIST);
                if(skuList != null && purchaseDataList != null)
                {
	                for(int i = 0; i < skuList.size(); i++)
	                {
	                	if(sku.equalsIgnoreCase(skuList.get(i)))
	                	{
	                		String purchaseData = purchaseDataList.get(i);
	                		PurchaseData data = new PurchaseData(purchaseData);
	                		purchaseToken = data.getPurchaseToken();
	                		break;
	                	}
	                }
                }
                
                // If either list is missing or no sku matches, no consume call is made and the
                // callback gets IAP_ITEM_NOT_OWNED.
                if(purchaseToken != null)
                {
                	result = service.consumePurchase(purchaseToken);
                }
                else
                {
                	// Unable to find the purchase
                	result = new IapResult(IapResult.IAP_ITEM_NOT_OWNED);
                }
				if(callback != null)
				{
					final IapResult finalResult = result;
					handler.execute(new Runnable()
					{
						@Override
						public void run()
						{
							callback.onResult(finalResult);
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * Starts the purchase with the host's root activity and a fresh request code from the host;
	 * the response carries the purchase data on success.
	 */
	public int purchaseNonConsumable(String productId, String developerPayLoad)
	{
		final int requestId = nextRequestId();
		
		final UnityHost host = UnityHost.getInstance();
		service.purchaseProduct(IapService.ITEM_TYPE_INAPP, productId, developerPayLoad, host.getRootActivity(), host.getNextRequestCode(),
				new IapService.PurchaseProductCallback()
				{	
					@Override
					public void onResult(IapResult result)
					{
						JSONObject json = null;
						try
						{
							json = buildResultJson(requestId, result);
							
							if(result.isSuccess())
							{
								PurchaseData data = new PurchaseData(result.getExtras());
								json.put("data", data.toJson());
							}
						} 
						catch (JSONException e)
						{
							e.printStackTrace();
						}
						// If building the JSON failed, Unity still gets ON_PURCHASING_RESPONSE,
						// but with a null payload.
						sendUnityMessage(ON_PURCHASING_RESPONSE, json == null ? null : json.toString());
					}
				});
		return requestId;
	}
	
	public int purchaseConsumable(final String productId, final String developerPayLoad)
	{
		final int requestId = nextRequestId();
		
		final UnityHost host = UnityHost.getInstance();
		service.purchaseProduct(IapService.ITEM_TYPE_INAPP, productId, developerPayLoad, host.getRootActivity(), host.getNextRequestCode(),
				new IapService.PurchaseProductCallback()
				{	
					@Override
					public void onResult(final IapResult result)
					{
						int resultCode = result.getCode();
						if(resultCode == IapResult.IAP_OK)
						{
							// Purchase succeeded, we need to try to consume it
							final PurchaseData data = new PurchaseData(result.getExtras());
							// The Unity response waits for consumption to finish; the message
							// carries the purchase result and data, while consumeResult itself is
							// not put into the JSON.
							consumePurchaseAsync(data.getPurchaseToken(), new IapService.ActionCallback()
							{
								@Override
								public void onResult(IapResult consumeResult)
								{
									JSONObject json = null;
									try
									{
										json = buildResultJson(requestId, result);
										json.put("data", data.toJson());
									}
									catch (JSONException e)
									{
										e.printStackTrace();
									}
									sendUnityMessage(ON_PURCHASING_RESPONSE, json == null ? null : json.toString());
								}
							});
						}
						else if(resultCode == IapResult.IAP_ITEM_ALREADY_OWNED)
						{
							// Indicates that product is already purchased
							// We can try to consume it assuming it's consumable
							consumePurchaseBySku(productId, new IapService.ActionCallback()
							{
								@Override
								public void onResult(IapResult consumeResult)
								{
									JSONObject json = null;
									try
									{
										// Reports the original IAP_ITEM_ALREADY_OWNED result with
										// no data once the consume attempt by sku has ended,
										// whatever its outcome.
										json = buildResultJson(requestId, result);
									}
									catch (JSONException e)
									{
										e.printStackTrace();
									}
									sendUnityMessage(ON_PURCHASING_RESPONSE, json != null ? json.toString() : null);
								}
							});

						}
						else
						{
							// Return information about error otherwise
							JSONObject json = null;
							try
							{
								json = buildResultJson(requestId, result);
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
							// Any other code, such as a user cancel, is sent straight back without
							// a consume step.
							sendUnityMessage(ON_PURCHASING_RESPONSE, json != null ? json.toString() : null);
						}
					}
				});
		return requestId;
	}
	
	/**
	 * Only onDestroy acts, disposing the service when the host is destroyed; every other lifecycle
	 * hook is empty.
	 */
	private UnityHostListener hostListener = new UnityHostListener()
	{
		@Override
		public void onCreate(){}

		@Override
		public void onStart(){}

		@Override
		public void onResume(){}

		@Override
		public void onPause(){}

		@Override
		public void onStop(){}

		@Override
		public void onDestroy()
		{
			if(service != null)
			{
				service.dispose();
			}
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data){}
	};
}
