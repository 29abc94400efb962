/*
 * Checks IapHelper's flows against the InAppBillingService object installed on the device. The
 * tests cover start, product details, owned items, consumable and non-consumable purchases,
 * dispose, activity destruction, missing or unsupported billing, unknown products, cancelled and
 * overlapping purchases, and signature checks. Each test starts the store with startStore, calls
 * IapHelper, answers the Play purchase screen where a purchase runs, and reads the JSON Unity
 * receives through awaitJson. Before every test the service is stocked with gold and sword as
 * inapp and vip as subs; tests add owned purchases as needed.
 */
package com.velratec.iap.googleplay;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;
import com.velratec.base.PluginTestBase;
import com.velratec.base.UnityHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IapHelperTest extends PluginTestBase
{

    /**
     * Built fresh for each test and shared with the helpers; tests add owned purchases to it
     * before or after starting the store.
     */
    private InAppBillingService billing;
    private IapHelper store;

    @Before
    public void stockBilling() throws Exception
    {
        billing = new InAppBillingService( activity.getApplicationContext() );
        billing.addProduct( product( "gold", "inapp", "$0.99" ) );
        billing.addProduct( product( "sword", "inapp", "$1.99" ) );
        billing.addProduct( product( "vip", "subs", "$4.99" ) );
    }

    private static String product( String id, String type, String price ) throws Exception
    {
        // Product JSON as the service returns it; title is the id and the description is "A " plus
        // the id.
        return new JSONObject().put( "productId", id ).put( "type", type ).put( "price", price )
                .put( "title", id ).put( "description", "A " + id ).toString();
    }

    private static String purchaseData( String id, String token, int state ) throws Exception
    {
        // Purchase JSON whose orderId is built from the token, e.g. token t1 gives order-t1; state
        // is one of the PurchaseData constants.
        return new JSONObject().put( "orderId", "order-" + token ).put( "packageName", "com.velratec.base" )
                .put( "productId", id ).put( "purchaseState", state ).put( "purchaseToken", token ).toString();
    }

    /** Starts the store as a game's script does, with the given billing service on the device. */
    private String startStore( InAppBillingService service ) throws Exception
    {
        // A null service skips the install, so binding finds no billing service.
        if( service != null ) installBillingService( activity, service );
        store = IapHelper.getInstance();
        store.gameObjectName = "Store";
        store.start();
        // Returns the text of the OnStarted message: "0" once billing is bound and supported, "3"
        // in both cases billingUnavailable covers.
        return awaitMessage( "Store.OnStarted" );
    }

    private static Intent paid( String purchaseData )
    {
        // A successful Play screen result: response code 0, the purchase JSON and a signature
        // string.
        return new Intent().putExtra( "RESPONSE_CODE", 0 ).putExtra( "INAPP_PURCHASE_DATA", purchaseData )
                .putExtra( "INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl" );
    }

    private JSONObject awaitJson( String method ) throws Exception
    {
        return new JSONObject( awaitMessage( "Store." + method ) );
    }

    @Test
    public void startBindsBillingService() throws Exception
    {
        assertEquals( "0", startStore( billing ) );
    }

    @Test
    public void requestsProductsDetails() throws Exception
    {
        startStore( billing );
        // nope is not stocked, so data holds only gold and sword, in request order.
        int requestId = store.requestProductsDetails( new String[]{ "gold", "sword", "nope" } );

        JSONObject response = awaitJson( "OnProductsDetailsResponse" );
        assertEquals( requestId, response.getInt( "requestId" ) );
        assertEquals( 0, response.getInt( "resultCode" ) );
        JSONArray data = response.getJSONArray( "data" );
        assertEquals( 2, data.length() );
        assertEquals( "gold", data.getJSONObject( 0 ).getString( "productId" ) );
        assertEquals( "$1.99", data.getJSONObject( 1 ).getString( "price" ) );
        assertEquals( "inapp", data.getJSONObject( 1 ).getString( "type" ) );
    }

    @Test
    public void requestsPurchasedItemsOfBothTypes() throws Exception
    {
        // The refunded sword is left out, while owned inapp and subs purchases are both listed,
        // giving ["gold","vip"].
        billing.addOwnedPurchase( purchaseData( "gold", "t1", PurchaseData.STATE_PURCHASED ), "c2ln" );
        billing.addOwnedPurchase( purchaseData( "vip", "t2", PurchaseData.STATE_PURCHASED ), "c2ln" );
        billing.addOwnedPurchase( purchaseData( "sword", "t3", PurchaseData.STATE_REFUNDED ), "c2ln" );
        startStore( billing );
        store.requestPurchasedItems();

        JSONObject response = awaitJson( "OnPurchasedItemsResponse" );
        assertEquals( 0, response.getInt( "resultCode" ) );
        assertEquals( "[\"gold\",\"vip\"]", response.getJSONArray( "data" ).toString() );
    }

    @Test
    public void purchasesNonConsumable() throws Exception
    {
        startStore( billing );
        int requestId = store.purchaseNonConsumable( "sword", "payload" );
        answerPlayScreen( Activity.RESULT_OK, paid( purchaseData( "sword", "t1", PurchaseData.STATE_PURCHASED ) ) );

        JSONObject response = awaitJson( "OnPurchasingResponse" );
        assertEquals( requestId, response.getInt( "requestId" ) );
        assertEquals( 0, response.getInt( "resultCode" ) );
        assertEquals( "sword", response.getJSONObject( "data" ).getString( "productId" ) );
        assertEquals( "c2lnbmF0dXJl", response.getJSONObject( "data" ).getString( "signature" ) );
    }

    @Test
    public void purchasesConsumableThenConsumesIt() throws Exception
    {
        startStore( billing );
        store.purchaseConsumable( "gold", "payload" );
        String bought = purchaseData( "gold", "t1", PurchaseData.STATE_PURCHASED );
        // The bought gold is added to the owned list before the screen answers, so the consume
        // that follows has something to remove; afterwards the inapp list is empty.
        billing.addOwnedPurchase( bought, "c2ln" );
        answerPlayScreen( Activity.RESULT_OK, paid( bought ) );

        JSONObject response = awaitJson( "OnPurchasingResponse" );
        assertEquals( 0, response.getInt( "resultCode" ) );
        assertEquals( "t1", response.getJSONObject( "data" ).getString( "purchaseToken" ) );
        // getPurchases is called directly on the service, with API version 3, to see what is still
        // owned.
        assertTrue( billing.getPurchases( 3, "com.velratec.base", "inapp", null ).getStringArrayList( "INAPP_PURCHASE_ITEM_LIST" ).isEmpty() );
    }

    @Test
    public void buyingOwnedConsumableConsumesTheOwnedOne() throws Exception
    {
        billing.addOwnedPurchase( purchaseData( "gold", "t1", PurchaseData.STATE_PURCHASED ), "c2ln" );
        billing.addOwnedPurchase( purchaseData( "sword", "t2", PurchaseData.STATE_PURCHASED ), "c2ln" );
        startStore( billing );
        // gold is already owned, so the response is ALREADY_OWNED and the owned gold is consumed,
        // leaving only sword.
        store.purchaseConsumable( "gold", "payload" );

        assertEquals( IapResult.IAP_ITEM_ALREADY_OWNED, awaitJson( "OnPurchasingResponse" ).getInt( "resultCode" ) );
        assertEquals( "[sword]", billing.getPurchases( 3, "com.velratec.base", "inapp", null ).getStringArrayList( "INAPP_PURCHASE_ITEM_LIST" ).toString() );
    }

    @Test
    public void disposeUnbindsAndLaterCallsAnswerDisposed() throws Exception
    {
        startStore( billing );
        // dispose unbinds once; later requests are answered with OBJECT_DISPOSED instead of
        // reaching the service.
        store.dispose();
        assertEquals( 1, shadowOf( activity.getApplication() ).getUnboundServiceConnections().size() );

        store.requestProductsDetails( new String[]{ "gold" } );
        assertEquals( IapResult.IAP_OBJECT_DISPOSED_EXCEPTION, awaitJson( "OnProductsDetailsResponse" ).getInt( "resultCode" ) );
    }

    @Test
    public void activityDestructionDisposesService() throws Exception
    {
        startStore( billing );
        // Destroying the activity must have the same effect as dispose.
        unity.pause().stop().destroy();
        assertEquals( 1, shadowOf( activity.getApplication() ).getUnboundServiceConnections().size() );

        store.purchaseNonConsumable( "gold", "payload" );
        assertEquals( IapResult.IAP_OBJECT_DISPOSED_EXCEPTION, awaitJson( "OnPurchasingResponse" ).getInt( "resultCode" ) );
    }

    @Test
    public void billingUnavailable() throws Exception
    {
        // With no service installed, start reports 3 and dispose has nothing to unbind.
        assertEquals( "3", startStore( null ) );
        store.dispose();
        assertEquals( 0, shadowOf( activity.getApplication() ).getUnboundServiceConnections().size() );

        InAppBillingService unsupported = new InAppBillingService( activity.getApplicationContext() )
        {
            @Override
            public int isBillingSupported( int apiVersion, String packageName, String type )
            {
                return 3;
            }
        };
        // The singleton is cleared so the second start gets a new helper, which binds the
        // unsupported service.
        resetStatic( "com.velratec.iap.googleplay.IapHelper", "instance" );
        assertEquals( "3", startStore( unsupported ) );
        store.requestPurchasedItems();
        // The unsupported result code 3 is passed on to requests made later.
        assertEquals( 3, awaitJson( "OnPurchasedItemsResponse" ).getInt( "resultCode" ) );
    }

    @Test
    public void unknownProductIsLeftOutAndCannotBeBought() throws Exception
    {
        startStore( billing );
        store.requestProductsDetails( new String[]{ "nope" } );
        assertEquals( 0, awaitJson( "OnProductsDetailsResponse" ).getJSONArray( "data" ).length() );

        store.purchaseNonConsumable( "nope", "payload" );
        // Buying a product the service does not stock is answered ITEM_UNAVAILABLE.
        assertEquals( IapResult.IAP_ITEM_UNAVAILABLE, awaitJson( "OnPurchasingResponse" ).getInt( "resultCode" ) );
    }

    @Test
    public void userBacksOutOfPlayScreen() throws Exception
    {
        startStore( billing );
        store.purchaseConsumable( "gold", "payload" );
        // The Play screen returns RESULT_CANCELED with response code 1, which must be reported as
        // USER_CANCELED.
        answerPlayScreen( Activity.RESULT_CANCELED, new Intent().putExtra( "RESPONSE_CODE", 1 ) );

        assertEquals( IapResult.IAP_USER_CANCELED, awaitJson( "OnPurchasingResponse" ).getInt( "resultCode" ) );
    }

    @Test
    public void secondPurchaseWhileOneRunsIsBusy() throws Exception
    {
        startStore( billing );
        store.purchaseNonConsumable( "gold", "payload" );
        // The second call arrives while the first is still waiting on the Play screen, so it is
        // answered BUSY; the first gets no answer in this test.
        store.purchaseNonConsumable( "sword", "payload" );

        assertEquals( IapResult.IAP_BUSY, awaitJson( "OnPurchasingResponse" ).getInt( "resultCode" ) );
    }

    @Test
    public void signatureCheckRefusesWithKeySet() throws Exception
    {
        billing.addOwnedPurchase( purchaseData( "gold", "t1", PurchaseData.STATE_PURCHASED ), "c2ln" );
        startStore( billing );
        // A key set after start makes purchases checked against it; these signatures do not
        // verify, so the new purchase fails verification and the owned gold is left out of the
        // list.
        UnityHost.getInstance().setApplicationPublicKeyData( "01" + "0012" + "bm90YWtleQ==" );

        store.purchaseNonConsumable( "sword", "payload" );
        answerPlayScreen( Activity.RESULT_OK, paid( purchaseData( "sword", "t2", PurchaseData.STATE_PURCHASED ) ) );
        assertEquals( IapResult.IAP_VERIFICATION_FAILED, awaitJson( "OnPurchasingResponse" ).getInt( "resultCode" ) );

        store.requestPurchasedItems();
        assertEquals( 0, awaitJson( "OnPurchasedItemsResponse" ).getJSONArray( "data" ).length() );
    }

}
