/*
 * Stores signed feature licences in the default shared preferences and answers whether this device
 * may use a feature. A stored licence is split into lines, and its first two lines give a JSON
 * payload and a Base64 signature, each taken after its first colon. A payload counts only if its
 * SHA1withRSA signature verifies against the embedded public key, its deviceId matches
 * Info.deviceId ignoring case, and its features array lists the feature. Info.fetch must run
 * first: while deviceId is null, equalsIgnoreCase returns false and every licence is rejected.
 */
package co.uk.synedex.android.phonetrack;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import co.uk.synedex.android.phonetrack.InAppBilling.util.Base64;
import co.uk.synedex.android.phonetrack.InAppBilling.util.Base64DecoderException;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeatureSet {
	/**
	 * Base64 of an X.509-encoded RSA public key; signatureIsCorrect decodes it again on every
	 * check.
	 */
	private static String encodedPublicKey =
	"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC1EYGcKTdyDLLnKxB8HFmZA3KzR0qnEba6" +
	"VyXZLk3t1cyq7gj0fhnYjPZB6aSpLjtawlmbN/RHuLVMtfoPrpNkf25SN/jYV0+UrWICylXc" +
	"Lw+C4jhZukcfwFyxXcy9VrOgOHleWqPDLOIpuf8eaGlzDR+9jENn/YKQZlTTafuylQIDAQAB";
	
	public static void saveLicence(String key, String licence, Context context) {
		SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		// Add to shared preferences
		prefsEditor.putString(key, licence);
		// commit writes synchronously, so a hasFeature call straight after this sees the new
		// licence.
		prefsEditor.commit();

		Log.i("PhoneTrack", "Feature licence key: " + key);
		Log.i("PhoneTrack", "Feature licence: " + licence);
	}
	
	/**
	 * Check if we have a licence from the named source.
	 */
	
	public static boolean hasLicence(String key, Context context) {
		PreferencesAccessor prefs = new PreferencesAccessor(context);
		return prefs.hasKey(key);
	}
	
	/**
	 * Check if we have any licence.
	 */
	public static boolean hasLicence(Context context) {
		// True if either fixed key exists, whether or not the licence stored under it parses or
		// verifies.
		return hasLicence("subscriberLicence", context)
			|| hasLicence("inAppBillingLicence", context);
	}
	
	/**
	 * Check for a feature in any licence source.
	 */

	public static boolean hasFeature(String feature, Context context) {
		return hasFeatureInLicence(feature, "subscriberLicence", context)
			|| hasFeatureInLicence(feature, "inAppBillingLicence", context);
	}
	
	/**
	 * Check for a set of features in any single licence source.
	 */
	public static boolean hasFeatures(String[] features, Context context) {
		// Each source is tested on its own, so all the features must appear in one licence; two
		// licences that each hold half of them do not pass.
		return hasFeaturesInLicence(features, "subscriberLicence", context)
			|| hasFeaturesInLicence(features, "inAppBillingLicence", context);
	}
	
	/**
	 * Returns true when the feature is licensed; otherwise starts UpgradePage for a result with
	 * action Prompted and returns false, and the caller gets the outcome in onActivityResult under
	 * requestCode.
	 */
	public static boolean checkRightToAccess(String feature, int requestCode, Activity activity) {
		if(!hasFeature(feature, activity)) {
			// Show the upgrade page
			Intent intent = new Intent().setClass(activity, UpgradePage.class);
			intent.setAction("Prompted");
			activity.startActivityForResult(intent, requestCode);
			return false;
		}
		else return true;		
	}
	
	/*******************************************************************
	 * Protected methods
	 *******************************************************************/
	
	protected static String valuePart(String colonDelimitedVariable) {
		// Takes everything after the first colon, so colons inside the JSON survive: a line like
		// Licence: {"a":1} gives {"a":1}. With no colon, indexOf gives -1 and the whole line comes
		// back trimmed; trim also drops a trailing carriage return from CRLF text.
		return colonDelimitedVariable.substring(1 + colonDelimitedVariable.indexOf(':')).trim();
	}
	
	protected static String[] licenceComponents(String key, Context context) {
		PreferencesAccessor prefs = new PreferencesAccessor(context);
		String licenceText = prefs.getString(key);
		if(licenceText == null) return null;
		
		// Parse license details
		String[] lines = licenceText.split("\\n");
		// Null means absent or malformed; lines past the second are returned but never read by
		// callers.
		if(lines.length < 2) {
			return null; // Ill formed licence	
		}

		return lines;
	}
	
	protected static boolean signatureIsCorrect(String licenceJSONString, String licenceSignature) {
		// Should catch and not throw an exception
		try {
		    byte[] data = Base64.decode(encodedPublicKey);
		    X509EncodedKeySpec spec = new X509EncodedKeySpec(data);
		    KeyFactory fact = KeyFactory.getInstance("RSA");
		    PublicKey pubkey = fact.generatePublic(spec);
	
		    // The signature covers the exact bytes of the trimmed payload text, so any change to
		    // that text fails verification.
		    Signature sign = Signature.getInstance("SHA1withRSA");
		    sign.initVerify(pubkey);
		    
		    byte[] inputBytes = licenceJSONString.getBytes();
		    sign.update(inputBytes);
		    
		    if (sign.verify(Base64.decode(licenceSignature)) == false) { 
		    	Log.e("PhoneTrack", "Signature verification failed");
		    	return false;
		    }
		    else return true;
		} 
		catch (NoSuchAlgorithmException e) { 
			Log.e("PhoneTrack", "NoSuchAlgorithmException");
		} 
		catch (InvalidKeySpecException e) {
			Log.e("PhoneTrack", "Invalid key specification exception");
		} 
		catch (InvalidKeyException e) {
			Log.e("PhoneTrack", "Invalid key exception");
		}
		catch (SignatureException e) {
			Log.e("PhoneTrack", "Signature exception");
		} catch (Base64DecoderException e) {
			Log.e("PhoneTrack", "Base64 decoding failed");			
		}
		return false;
	}
	
	protected static boolean hasFeatureInLicence(String feature, String licenceJSONString) {
		try {
			JSONObject obj = new JSONObject(licenceJSONString);
			// A licence issued for another device ID counts as lacking every feature.
			if(!obj.getString("deviceId").equalsIgnoreCase(Info.deviceId)) return false;
			
			JSONArray featuresJsonArray = obj.getJSONArray("features");
			
			for(int i = 0; i < featuresJsonArray.length(); i++) {
				String validFeature = featuresJsonArray.getString(i);
				// Entries are trimmed and compared ignoring case; the requested name itself is not
				// trimmed.
				if(validFeature.trim().equalsIgnoreCase(feature)) return true;
			}
			
			return false; // No valid feature
		}
		catch(JSONException e) {
			// Malformed JSON, or a missing deviceId or features field, escapes as an unchecked
			// exception rather than returning false.
			throw new RuntimeException(e);
		}
	}
	
	protected static boolean hasFeaturesInLicence(String[] features, String licenceJSONString) {
		try {
			JSONObject obj = new JSONObject(licenceJSONString);		
			if(!obj.getString("deviceId").equalsIgnoreCase(Info.deviceId)) return false;
			
			JSONArray featuresJsonArray = obj.getJSONArray("features");
			
			// Every requested feature must match some entry; an empty request array passes once
			// the device check does.
			for(int i = 0; i < features.length; i++) {
				boolean found = false;
				for(int j = 0; j < featuresJsonArray.length(); j++) {
					String validFeature = featuresJsonArray.getString(j);
					if(validFeature.trim().equalsIgnoreCase(features[i])) {
						found = true;
						break;
					}
				}
				
				if(!found) return false;
			}
			
			return true; // All features found
		}
		catch(JSONException e) {
			throw new RuntimeException(e);
		}
	}
	
	
	/**
	 * Verification comes before parsing, so a payload whose signature fails never reaches the JSON
	 * checks.
	 */
	protected static boolean hasFeatureInLicence(String feature, String key, Context context) {		
		String[] lines = licenceComponents(key, context);
		if(lines == null) return false;
		
		String licenceText = valuePart(lines[0]);
		String licenceSignature = valuePart(lines[1]);
		
		if(!signatureIsCorrect(licenceText, licenceSignature)) return false;		
		return hasFeatureInLicence(feature, licenceText);
	}
	
	protected static boolean hasFeaturesInLicence(String[] features, String key, Context context) {		
		String[] lines = licenceComponents(key, context);
		if(lines == null) return false;
		
		String licenceText = valuePart(lines[0]);
		String licenceSignature = valuePart(lines[1]);
		
		if(!signatureIsCorrect(licenceText, licenceSignature)) return false;
		return hasFeaturesInLicence(features, licenceText);
	}
}
