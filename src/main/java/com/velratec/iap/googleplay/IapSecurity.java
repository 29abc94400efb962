package com.velratec.iap.googleplay;

import android.text.TextUtils;
import android.util.Base64;

import com.velratec.base.UnityHost;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks purchase signatures against the application's Base64-encoded RSA public key.
 */
public class IapSecurity
{
	/**
	 * Verifies that data was signed with the given signature, and returns the
	 * verification result. If this method returns false, the data is not
	 * properly signed by Google Play Store.
	 * @param productId product identifier
	 * @param signedData signed purchase data (contains purchase orderId, packageName, productId, purchaseTime,
	 *                    purchaseState, developerPayload, purchaseToken)
	 * @param signature signature of the purchase data, signed with the private key
	 * @return true if signature verified or security check skipped, false if verification failed
	 */
	public static boolean verifyPurchase(String productId,
			String signedData, String signature)
	{
		boolean verified = false;
		
		String base64PublicKey = UnityHost.getInstance().getApplicationPublicKey();
		// With no key configured every purchase passes, and only a warning is logged.
		if(TextUtils.isEmpty(base64PublicKey))
		{
			IapDebug.logWarning("uxIapSecurity", "Purchase verification skipped because application public key is not present");
			verified = true;
		}
		else if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature))
		{
			IapDebug.logError("uxIapSecurity", "Purchase verification failed: missing data.");
		}
		else
		{
			// The key is decoded on every call. A key that fails to decode rejects the purchase.
			PublicKey publicKey = decodePublicKey(base64PublicKey);
			if(publicKey == null)
			{
				IapDebug.logError("uxIapSecurity", "Purchase verification failed: public key is missing.");
			}
			else
			{
				verified = verifySignature(publicKey, signedData, signature);
			}
		}
		return verified;
	}
	/**
	 * Generates a PublicKey instance from a string containing the
	 * Base64-encoded public key.
	 * 
	 * @param base64PublicKey the Base64-encoded public key
	 * @return the public key, or null if Base64 decoding fails, key specification is invalid,
	 * 	or an algorithm is not available
	 */
	private static PublicKey decodePublicKey(String base64PublicKey)
	{
		PublicKey key = null;
		try
		{
			// Expects X.509-encoded key bytes. Bad Base64 surfaces as IllegalArgumentException and
			// yields null.
			byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			key = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
		}
		catch (NoSuchAlgorithmException e)
		{
			IapDebug.logError("uxIapSecurity", e.getLocalizedMessage());
		}
		catch (InvalidKeySpecException e)
		{
			IapDebug.logError("uxIapSecurity", "Invalid key specification.");
		} 
		catch (IllegalArgumentException e) 
		{
			IapDebug.logError("uxIapSecurity", "Base64 decoding failed.");
		}
		return key;
	}
	/**
	 * Verifies that the signature from the server matches the computed signature on the
	 * data.  Returns true if the data is correctly signed.
	 * 
	 * @param publicKey public key associated with the developer account
	 * @param signedData signed data from server
	 * @param signature server signature
	 * @return true if the data and signature match
	 */
	private static boolean verifySignature(PublicKey publicKey, String signedData, String signature)
	{
		// Every failure, exceptions included, returns false. Nothing is thrown to the caller.
		boolean verified = false;
		
		try
		{
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(publicKey);
			// Uses the default charset, UTF-8 on Android. The bytes must match exactly what was
			// signed.
			sig.update(signedData.getBytes());
			// The signature is Base64 as well. A malformed one lands in the
			// IllegalArgumentException branch and gives false.
			if (!sig.verify(Base64.decode(signature, Base64.DEFAULT)))
			{
				IapDebug.logError("uxIapSecurity", "Signature verification failed.");
			}
			else
			{
				IapDebug.logDebug("uxIapSecurity", "Signature successfully verified.");
				verified = true;
			}
		}
		catch (NoSuchAlgorithmException e)
		{
			IapDebug.logError("uxIapSecurity", "NoSuchAlgorithmException.");
		}
		catch (InvalidKeyException e)
		{
			IapDebug.logError("uxIapSecurity", "Invalid key specification.");
		}
		catch (SignatureException e)
		{
			IapDebug.logError("uxIapSecurity", "Signature exception.");
		} 
		catch (IllegalArgumentException e) 
		{
			IapDebug.logError("uxIapSecurity", "Base64 decoding failed.");
		}
		return verified;
	}
}
