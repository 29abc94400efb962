// Stand-in for Google Play's billing service (outside code, not rebuilt). It answers IapService from
// a catalogue of product details, which whoever installs it adds, and from a list of owned
// purchases, which starts empty and which only a test's own call fills. It never makes a purchase
// paid on its own: the Play purchase screen is absent, and its answer comes from whoever plays the
// user.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers the billing calls from an in-memory product list and an owned-purchase list, and finds
 * owned purchases by fields parsed from each purchase's JSON when listing or consuming them.
 */
public class InAppBillingService extends IInAppBillingService.Stub
{

    private final Context context;

    /** Product details (productId, type, price, title and description), parsed from JSON. */
    private final List<JSONObject> catalogue = new ArrayList<JSONObject>();

    /** Owned purchases: purchase data (JSON) and its signature. */
    private final List<String[]> owned = new ArrayList<String[]>();

    public InAppBillingService( Context context )
    {
        this.context = context;
    }

    public void addProduct( String detailsJson ) throws JSONException
    {
        catalogue.add( new JSONObject( detailsJson ) );
    }

    public void addOwnedPurchase( String purchaseData, String signature )
    {
        owned.add( new String[]{ purchaseData, signature } );
    }

    private JSONObject product( String productId )
    {
        for( JSONObject details : catalogue )
        {
            if( details.optString( "productId" ).equals( productId ) ) return details;
        }
        return null;
    }

    private static String field( String purchaseData, String name )
    {
        try
        {
            return new JSONObject( purchaseData ).optString( name );
        }
        catch( JSONException e )
        {
            return null;
        }
    }

    private static Bundle response( int code )
    {
        Bundle bundle = new Bundle();
        bundle.putInt( "RESPONSE_CODE", code );
        return bundle;
    }

    @Override
    public int isBillingSupported( int apiVersion, String packageName, String type )
    {
        return apiVersion == 3 && ( "inapp".equals( type ) || "subs".equals( type ) ) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails( int apiVersion, String packageName, String type, Bundle skusBundle )
    {
        List<String> ids = skusBundle.getStringArrayList( "ITEM_ID_LIST" );
        ArrayList<String> details = new ArrayList<String>();
        for( JSONObject entry : catalogue )
        {
            if( entry.optString( "type" ).equals( type ) && ids != null && ids.contains( entry.optString( "productId" ) ) )
            {
                details.add( entry.toString() );
            }
        }
        Bundle bundle = response( 0 );
        bundle.putStringArrayList( "DETAILS_LIST", details );
        return bundle;
    }

    @Override
    public Bundle getBuyIntent( int apiVersion, String packageName, String sku, String type, String developerPayload )
    {
        // The caller's package name and API version are not checked here, though Play's own
        // service checks both.
        if( product( sku ) == null ) return response( 4 );
        for( String[] purchase : owned )
        {
            if( sku.equals( field( purchase[ 0 ], "productId" ) ) ) return response( 7 );
        }

        Intent screen = new Intent( "com.android.vending.billing.PURCHASE" );
        screen.setPackage( "com.android.vending" );
        screen.putExtra( "productId", sku );
        screen.putExtra( "type", type );
        screen.putExtra( "developerPayload", developerPayload );
        Bundle bundle = response( 0 );
        bundle.putParcelable( "BUY_INTENT", PendingIntent.getActivity( context, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT ) );
        return bundle;
    }

    @Override
    public Bundle getPurchases( int apiVersion, String packageName, String type, String continuationToken )
    {
        // The continuation token is ignored and none is returned, so every match comes back in one
        // bundle, whereas Play splits long lists into pages linked by that token.
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> datas = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for( String[] purchase : owned )
        {
            String productId = field( purchase[ 0 ], "productId" );
            JSONObject details = product( productId );
            if( details != null && details.optString( "type" ).equals( type ) )
            {
                items.add( productId );
                datas.add( purchase[ 0 ] );
                signatures.add( purchase[ 1 ] );
            }
        }
        Bundle bundle = response( 0 );
        bundle.putStringArrayList( "INAPP_PURCHASE_ITEM_LIST", items );
        bundle.putStringArrayList( "INAPP_PURCHASE_DATA_LIST", datas );
        bundle.putStringArrayList( "INAPP_DATA_SIGNATURE_LIST", signatures );
        return bundle;
    }

    @Override
    public int consumePurchase( int apiVersion, String packageName, String purchaseToken )
    {
        for( String[] purchase : owned )
        {
            if( purchaseToken != null && purchaseToken.equals( field( purchase[ 0 ], "purchaseToken" ) ) )
            {
                owned.remove( purchase );
                return 0;
            }
        }
        return 8;
    }

}
