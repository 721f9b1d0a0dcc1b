/*
 * Builds a JSON snapshot of the device and host app for reporting, computes a Base64 HMAC-SHA1
 * over strings, hands stored objects to local broadcast receivers, and offers reflection and
 * URL-decoding helpers. buildDeviceInfo reads identifiers that are looked up once and kept in
 * static fields (advertising ID, Android ID, country), then adds package details through
 * addPackageInfo. storeObject and registerEventReceiver share three static maps: a stored object
 * gets a random key and a pending count equal to the receivers registered for its event at that
 * moment, and each receiver that gets an intent naming the key lowers that count until the object
 * is dropped. Most text used as JSON keys, log messages, patterns and charset names is rebuilt at
 * run time by decodeString and decodeReceiverString from the two byte tables at the end.
 */
package com.dralatec.traceback.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.dralatec.keeva.Base64;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Final and made of static members only; its caches and maps live in static fields for the life of
 * the process.
 */
final public class DeviceInfo {


	/**
	 * Registers a receiver for the action name and raises that name's registration count, which
	 * storeObject copies as a new object's pending count. Example: two registrations of the same
	 * name make the count 2, so an object stored afterwards survives the first delivery and is
	 * removed on the second. Objects stored earlier keep the count that held when they were
	 * stored.
	 */
	public static void registerEventReceiver(Context context, final String name, final LocalEvent callback) {
		BroadcastReceiver receiver = new BroadcastReceiver() {

			@Override
			public final void onReceive(Context context, Intent intent) {
				// Starts empty so the callback still gets a JSON object when the extra is absent
				// or fails to parse.
				JSONObject localUserInfo = new JSONObject();
			
				List<String> objects_uuids = new ArrayList<String>();	
				List<Object> local_objects = new ArrayList<Object>();

				// A JSONException from the parse skips the whole key loop, so on bad user info the
				// callback gets an empty object array and no pending count changes.
				try {
					String stringExtra = intent.getStringExtra(LocalEventConsts.EVENT_KEY_USER_INFO);
					if ( (stringExtra != null) ) {
						localUserInfo = new JSONObject(stringExtra);
					}
				
					int i = 0;
					// Keys are read as the key constant with 0, 1, 2 and so on appended, stopping
					// at the first missing index, so a gap ends the scan: extras for 0 and 2 yield
					// only the object for 0. An unknown key adds null rather than being skipped,
					// keeping array positions equal to the indexes.
					while (true){
						String stored_object_uuid = intent.getStringExtra(LocalEventConsts.EVENT_KEY_OBJECT_UUID+i);
						if (stored_object_uuid!=null){
							objects_uuids.add(stored_object_uuid);
							local_objects.add(storedObjectOrNull(stored_object_uuid));
							i++;
						}
						else {
							break;
						}
					}
				
					// Each stored object has its own count. The last receiver to run removes the
					// object and its count. A null count, from an object stored before any
					// registration, removes it on the first delivery.
					for (String uuid : objects_uuids) {
						Integer count = activeCounts.get(uuid);
						if (count == null || count == 1) {
							DeviceInfo.objectsByUuid.remove(uuid);
							activeCounts.remove(uuid);
						}
						else {
							activeCounts.put(uuid, count - 1);
						}
					}
				} catch (JSONException e) {
					LogUtils.LogError(decodeReceiverString(44, (byte) receiverEncodedData[23], (byte) receiverEncodedData[30]).intern(), decodeReceiverString((byte) receiverEncodedData[14], (byte) receiverEncodedData[54], (byte) (receiverEncodedData[54] & 0x70)).intern() + name);
					LogUtils.LogError(decodeReceiverString(44, (byte) receiverEncodedData[23], (byte) receiverEncodedData[30]).intern(), decodeReceiverString((byte) receiverEncodedData[8], (byte) receiverEncodedData[30], (byte) receiverEncodedData[60]).intern() + e.getLocalizedMessage());
				}
				
				// toArray fills the pre-sized array in key order, so objects[i] is the object sent
				// under index i.
				Object[] objects = new Object[local_objects.size()];
				objects = local_objects.toArray(objects);

				// Sits outside the try, so the callback runs once per delivery even after a parse
				// error.
				callback.onEvent(localUserInfo, objects);
			}
		};

		// The filter matches only intents whose action equals name.
		LocalBroadcaster.getInstance(context).registerReceiver(receiver, new IntentFilter(name));

		// The first registration stores 1; nothing in this class lowers this count.
		Integer count = registrationCounts.get(name);
		if (count == null) {
			count = 0;
		}
		registrationCounts.put(name, count + 1);
	}
	
	/**
	 * A null key returns null without touching the map.
	 */
	private static Object storedObjectOrNull(String key) {		
		return key==null?null:objectsByUuid.get(key);
	}
	
	
	/**
	 * Stores under a fresh random key, with the current registration count as its own
	 * pending-receiver count.
	 */
	public static String storeObject(Object object, String event){
		// A fresh random key per call means storing the same object twice gives two independent
		// entries and counts.
		String random_uuid = UUID.randomUUID().toString();
		objectsByUuid.put(random_uuid, object);
		// If no receiver has registered for event yet, get yields null, and a null count makes the
		// first receiver that sees this key remove it.
		activeCounts.put(random_uuid, registrationCounts.get(event));
		return random_uuid;
	}

	
	/**
	 * Logs and returns null when the config is absent or has no advertising ID. With full false
	 * the result holds just two entries, the config's advertising ID and the current epoch
	 * milliseconds; with full true it adds session, time zone, platform, device, OS, country and
	 * package details. org.json's put removes a key whose value is null, so a missing identifier
	 * or installer simply leaves its key out.
	 */
	public static JSONObject buildDeviceInfo(boolean full) throws JSONException {
		
		TracebackConfig config = TracebackConfig.getInstance();
		if (config == null || !config.hasAdvertisingId()){
			LogUtils.LogError(decodeString((byte) -encodedData[19], (byte) encodedData[248], (short) (encodedData[248] | 0x1c9)), decodeString((byte) encodedData[164], (byte) -encodedData[136], (short) encodedData[56]));
			return null;
		}
		
		JSONObject jsonObj  = new JSONObject();
		jsonObj.put(decodeString((byte) -encodedData[698], (byte) encodedData[16], 308), config.getAdvertisingId());
		jsonObj.put(decodeString((byte) 106, (byte) encodedData[37], (short) (encodedData[37] | 0x24)), Calendar.getInstance().getTimeInMillis());
		
		if (!full) {
			return (jsonObj);
		}
			
		jsonObj.put(decodeString((byte) 107, (byte) encodedData[9], (short) encodedData[29]), config.getSessionId());

		// getRawOffset is in milliseconds and ignores daylight saving; dividing by 3600000.0 keeps
		// fractions, so a raw offset of 19800000 gives 5.5.
		jsonObj.put(decodeString((byte) 106, (byte) encodedData[37], 676), Calendar.getInstance().getTimeZone().getRawOffset()/3600000.0);
		jsonObj.put(decodeString((byte) 106, (byte) encodedData[5], (short) encodedData[200]), decodeString((byte) encodedData[247], (byte) encodedData[5], 417));
		jsonObj.put(decodeString((byte) 106, (byte) encodedData[34], (short) (encodedData[34] | 0x2a5)), getPlatform());	
		
		
		// This identifier comes from the library lookup in getAdvertisingId, not from the config;
		// the Android ID is added only when that lookup yields nothing, so normally just one of
		// the two is sent.
		String advertisingId = getAdvertisingId();
		jsonObj.put(decodeString((byte) 90, (byte) encodedData[9], (short) (encodedData[9] | 0xb9)), advertisingId);
		if (advertisingId == null) {
			jsonObj.put(decodeString((byte) 101, (byte) encodedData[9], 421), getAndroidId());
		}
		jsonObj.put(decodeString((byte) 99, (byte) encodedData[5], 313), Build.MODEL);
		jsonObj.put(decodeString((byte) 99, (byte) encodedData[4], 282), Build.MANUFACTURER);
		
		jsonObj.put(decodeString((byte) 102, (byte) encodedData[35], 174), decodeString((byte) -encodedData[698], (byte) encodedData[20], 317));	
		jsonObj.put(decodeString((byte) 101, (byte) encodedData[9], 185), Build.VERSION.RELEASE);
		jsonObj.put(decodeString((byte) (encodedData[406] + 1), (byte) encodedData[37], (short) (encodedData[37] | 0x132)), getCountryCode2());
		
		// Package details go last and cannot throw out of here, since addPackageInfo guards each
		// entry itself.
		addPackageInfo(jsonObj);
		
		return (jsonObj);
		
	}
	
	
	/**
	 * Adds package name, installer, version code and app label, each put in its own try so one
	 * failure is logged and the remaining entries are still added.
	 */
	private static void addPackageInfo(JSONObject jsonObj)
	{
		String packageName = CrashReporter.getInstance().getContext().getPackageName();
		try
		{			
			jsonObj.put(decodeString((byte) 102, (byte) encodedData[37], (short) (encodedData[37] | 0x130)), packageName);
		}
		catch (JSONException e)
		{
			LogUtils.LogError(decodeString((byte) -encodedData[19], (byte) encodedData[248], (short) (encodedData[248] | 0x1c9)), decodeString((byte) encodedData[649], (byte) -encodedData[148], (short) encodedData[100]) + e.getLocalizedMessage());
		}

		Context context = CrashReporter.getInstance().getContext();
		PackageManager packageManager = context.getPackageManager();
		
		try
		{
			// Returns null when the system has no installer recorded for the package, which leaves
			// the key out of the JSON.
			String installer = packageManager.getInstallerPackageName(packageName);
			jsonObj.put(decodeString((byte) (encodedData[406] + 1), (byte) encodedData[37], 306), installer);
		}
		catch (JSONException e)
		{
			LogUtils.LogError(decodeString((byte) -encodedData[19], (byte) encodedData[248], (short) (encodedData[248] | 0x1c9)), decodeString((byte) encodedData[649], (byte) encodedData[200], 584) + e.getLocalizedMessage());
		}
		
		try
		{
			// Flags 0 asks for no extra sections; only versionCode is read from the result.
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
			jsonObj.put(decodeString((byte) 108, (byte) encodedData[37], (short) (encodedData[37] | 0x1ba)), packageInfo.versionCode);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			LogUtils.LogError(decodeString((byte) -encodedData[19], (byte) encodedData[248], (short) (encodedData[248] | 0x1c9)), decodeString((byte) encodedData[649], (byte) encodedData[487], (short) (encodedData[487] | 0x19d)) + packageName + decodeString((byte) encodedData[775], (byte) encodedData[75], 97) + e.getLocalizedMessage());
		}
		catch (JSONException e)
		{
			LogUtils.LogError(decodeString((byte) -encodedData[19], (byte) encodedData[248], (short) (encodedData[248] | 0x1c9)), decodeString((byte) encodedData[649], (byte) -encodedData[60], 677) + e.getLocalizedMessage());
		}
		

		try
		{
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
			// getApplicationLabel returns a CharSequence, so it is turned into a plain String
			// before storing.
			jsonObj.put(decodeString((byte) 90, (byte) encodedData[37], 444), packageManager.getApplicationLabel(applicationInfo).toString());
		}
		catch (PackageManager.NameNotFoundException e)
		{
			LogUtils.LogError(decodeString((byte) -encodedData[19], (byte) encodedData[248], (short) (encodedData[248] | 0x1c9)), decodeString((byte) encodedData[649], (byte) encodedData[487], (short) (encodedData[487] | 0x19d)) + packageName + decodeString((byte) encodedData[775], (byte) encodedData[75], 97) + e.getLocalizedMessage());
		}
		catch (JSONException e)
		{
			LogUtils.LogError(decodeString((byte) -encodedData[19], (byte) encodedData[248], (short) (encodedData[248] | 0x1c9)), decodeString((byte) encodedData[649], (byte) -encodedData[148], 323) + e.getLocalizedMessage());
		}
	}

	
	/**
	 * Reports one of two fixed strings depending on whether Class.forName can load a named class,
	 * so the result reflects which runtime libraries are present; a found class is also
	 * initialized by forName.
	 */
	private static String getPlatform() {
		
		String retVal=null;
		
		try {
			Class.forName(decodeString((byte) (encodedData[406] + 1), (byte) encodedData[208], (short) (encodedData[208] | 0xe0)));
			retVal = decodeString((byte) 107, (byte) encodedData[34], (short) (encodedData[34] | 0x2a4));
		} catch (ClassNotFoundException e) {
			retVal = decodeString((byte) 100, (byte) encodedData[34], (short) (encodedData[34] | 0x27d));
		}
		
		return retVal;
		
	}
	
	/**
	 * Deep copy by serializing and reparsing, so nested objects and arrays are new instances; a
	 * parse failure yields an empty object. A null original throws NullPointerException.
	 */
	public static JSONObject copyJson(JSONObject original) {
		JSONObject copy;
		try {
			copy = new JSONObject(original.toString());
		} catch (JSONException e) {
			copy = new JSONObject();
		}
		return copy;
	}
	
	/**
	 * Copies every key of trg into src, replacing src's value for a shared key, and leaves trg
	 * unchanged. Example: src {a:1,b:2} and trg {b:3} leave src as {a:1,b:3}. A failing put is
	 * logged and the loop goes on with the next key.
	 */
	public static void mergeJson(JSONObject src, JSONObject trg) {
		for (@SuppressWarnings("unchecked")
		Iterator<String> it = trg.keys(); it.hasNext(); ) {
			String key = it.next();
			try {
				src.put(key, trg.get(key));
			} catch (JSONException e) {
				LogUtils.LogError(decodeString((byte) -encodedData[19], (byte) encodedData[248], (short) (encodedData[248] | 0x1c9)), decodeString((byte) 59, (byte) encodedData[248], 423) + e.getLocalizedMessage());
			}
		}
	}

	/**
	 * Queried once and cached; an empty result is replaced by a fixed fallback string that is also
	 * cached, so later calls return it without querying again.
	 */
	private static String getAndroidId() {
		if (androidId == null) {
			androidId = Settings.Secure.getString(
					CrashReporter.getInstance().getContext().getContentResolver(), decodeString((byte) -encodedData[698], (byte) encodedData[75], 108));

			if (TextUtils.isEmpty(androidId)) {
				LogUtils.LogError(decodeString((byte) -encodedData[19], (byte) encodedData[248], (short) (encodedData[248] | 0x1c9)), decodeString((byte) encodedData[649], (byte) encodedData[57], (short) (saltBase | 0x130)));
				androidId = decodeString((byte) 107, (byte) encodedData[20], (short) (encodedData[20] | 0x298));
			}
		}

		return androidId;
	}

	/**
	 * Cached after the first attempt, with "" marking an attempt that found nothing, so a failure
	 * is not retried and the method returns null for it. The library call blocks and throws if run
	 * on the main thread, which sends that case to the fallback.
	 */
	private static String getAdvertisingId() {
		if (advertisingId == null) {
			try {
				AdvertisingIdClient.Info adInfo = AdvertisingIdClient
						.getAdvertisingIdInfo(CrashReporter.getInstance().getContext());
				advertisingId = adInfo.getId();
			} catch (Error e) {
				advertisingId = getFallbackId(CrashReporter.getInstance().getContext(), e);
			} catch (Exception e) {
				advertisingId = getFallbackId(CrashReporter.getInstance().getContext(), e);
			}
			if (advertisingId == null) {
				advertisingId = "";
			}
		}

		return TextUtils.isEmpty(advertisingId) ? null : advertisingId;
	}

	/**
	 * Logs a warning, then asks AdvertisingIdFetcher for the ID; any exception there logs the
	 * original throwable e, not ex, and returns null.
	 */
	private static String getFallbackId(Context context, Throwable e) {
		LogUtils.LogWarning(decodeString((byte) -encodedData[19], (byte) encodedData[248], (short) (encodedData[248] | 0x1c9)), decodeString((byte) encodedData[164], (byte) encodedData[100], 522));
		String advertisingId;
		try {
			advertisingId = AdvertisingIdFetcher.getAdvertisingInfo(context).getAdvertisingId();
		} catch (Exception ex) {
			LogUtils.LogWarning(decodeString((byte) -encodedData[19], (byte) encodedData[248], (short) (encodedData[248] | 0x1c9)), decodeString((byte) encodedData[649], (byte) encodedData[649], 117));
			Log.w(decodeString((byte) -encodedData[19], (byte) encodedData[248], (short) (encodedData[248] | 0x1c9)), e);
			advertisingId = null;
		}
		return advertisingId;
	}
	
	

	/**
	 * Returns the Base64 HMAC-SHA1 of the input after removing every match of two patterns, or
	 * null when the MAC, charset or hashing fails, after logging.
	 */
	public static String computeHmac(String jsonObjectString) {
		
		// Used as a nested index table: for instance offsets[offsets[3]] is offsets[1], which is
		// 3.
		int offsets[] = new int[] {40, 3, 5, 1, 9, 10, 12, 22, 18, 37, 1, 13, 34, 15, 11, 27, 17, 6, 33, 57, 4, 42};
		
		char[] seedChars = {'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_', 'C', 'H', 'A', 'R', 'S', '_', '0', '0', '0'};
		
		decodeString((byte) encodedData[10], (byte) encodedData[16], 577);
		
		for (int i=0; i<seedChars.length; i++) {
			if (seedChars[i] % 2 == 0) {
				decodeString((byte) encodedData[252], (byte) encodedData[20], (short) encodedData[247]);
				break;
			}
		}
		
		// Holds 21 characters, so hashSeed below is 19 plus 21, 40 characters long.
		String seedCharsString = new String(seedChars);

		for (int i=0; i<seedChars.length; i++) {
			if (seedChars[i] % 3 == 0) {
				decodeString((byte) encodedData[93], (byte) encodedData[20], 293);
				break;
			}
		}

		String appName = TracebackConfig.getInstance().getAppName();

		// the HMAC key is assembled from fixed slices of these two strings
		String hashSeed = new String(new char[] {'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_', 'S', 'E', 'E', 'D', '_', '0', '0'}) + seedCharsString;
		// salt is the 7-character keyPrefix followed by appName. The salt slices below reach index
		// 21, so appName needs at least 14 characters; these substring calls sit outside the try,
		// so a shorter name throws StringIndexOutOfBoundsException to the caller instead of
		// returning null.
		String salt = keyPrefix + appName;
		// hashSeed slices, traced through offsets: part1 is [3,8), part2 [13,19) since offsets[11]
		// is 13 and offsets[17] indexes 6, part3 [22,26) from 10 plus offsets[6] of 12, part4
		// [27,32), part5 [37,38); all fall within the 40 characters.
		String keyPart1 = hashSeed.substring(offsets[offsets[3]], offsets[offsets[3]] + offsets[2]);
		String keyPart2 = hashSeed.substring(offsets[offsets[14]], offsets[offsets[14]] + offsets[offsets[16]]);
		String keyPart3 = hashSeed.substring(offsets[5] + offsets[offsets[17]], offsets[5] + offsets[offsets[17]]+4);
		String keyPart4 = hashSeed.substring(offsets[offsets[13]], offsets[offsets[13]] + offsets[2]);
		String keyPart5 = hashSeed.substring(offsets[offsets[4]], offsets[offsets[4]] + offsets[10]);
		String keyPart6 = decodeString((byte) (encodedData[315] - 1), (byte) encodedData[34], (short) (encodedData[34] | 0xfd));
		// salt slices: part7 is [0,2) since 22 minus (10 plus 12) is 0 and 0 plus 5 minus 3 is 2,
		// part8 [4,6), part9 [8,10), part10 [14,15) from 34 minus 20, and part11 [16,21) from 34
		// minus (22 minus 6) minus 2.
		String keyPart7 = salt.substring(offsets[7] - (offsets[5] + offsets[offsets[17]]), offsets[7] - (offsets[offsets[17]] + offsets[5]) + offsets[2] - offsets[1]);
		String keyPart8 = salt.substring(offsets[offsets[7] - 2], offsets[offsets[7] - 2] + offsets[6] - offsets[5]);
		String keyPart9 = salt.substring(offsets[offsets[7] - 2] << 1, (offsets[offsets[7] - 2] << 1) + offsets[16] - offsets[13]);
		String keyPart10 = salt.substring(offsets[12]-(offsets[7] - 2), offsets[12]-(offsets[7] - 2) + 1);
		String keyPart11 = salt.substring(offsets[12]-(offsets[7] - (offsets[6] / 2)) - 2, offsets[12]-(offsets[7] - (offsets[6] / 2)) - 2 + offsets[2]);

		String encoded = null;
	    try {
	    	Mac hmac = Mac.getInstance(new String(new char[] {'H', 'm', 'a', 'c', 'S', 'H', 'A', '1'}));
			    
			// The eleven parts are concatenated in a fixed order before encoding; an unsupported
			// charset name throws here and ends in the catch with a null result.
			byte[] bytes = (keyPart1 + keyPart2 + keyPart3 + keyPart4 + keyPart5 + keyPart6 + keyPart7 + keyPart8 + keyPart9 + keyPart10 + keyPart11).getBytes(decodeString((byte) -encodedData[89], (byte) encodedData[5], (short) (encodedData[5] | 0xb1)));
			hmac.init(new SecretKeySpec(bytes, hmac.getAlgorithm()));
			// replaceAll treats the text as a regex; removal happens before hashing, so inputs
			// that differ only in removed text give the same MAC.
			jsonObjectString = jsonObjectString.replaceAll(decodeString((byte) encodedData[775], (byte) encodedData[34], (short) (encodedData[34] | 0xb9)), "");
			jsonObjectString = jsonObjectString.replaceAll(decodeString((byte) encodedData[34], (byte) encodedData[34], (short) (encodedData[34] | 0x6a)), "");
			
			encoded = Base64.encode(hmac.doFinal(jsonObjectString.getBytes(decodeString((byte) -encodedData[89], (byte) encodedData[5], (short) (encodedData[5] | 0xb1)))));
			
		} catch (Exception e) {
			LogUtils.LogError(decodeString((byte) -encodedData[19], (byte) encodedData[248], (short) (encodedData[248] | 0x1c9)), decodeString((byte) 59, (byte) encodedData[20], 299) + e.getLocalizedMessage());
		}
	    return encoded;
	}

	//
	// Country stuff
	//

	private static synchronized String getCountryCode2() {
		// The locale's country is tried first, then the country of the newest known location. Only
		// a non-empty result is cached; when both are empty the field is reset to null so the next
		// call tries again, and "" is returned.
		if (countryCode == null) {
			countryCode = CrashReporter.getInstance().getContext().getResources().getConfiguration().locale.getCountry();
			if (TextUtils.isEmpty(countryCode)) {
				countryCode = getCountryFromLocation(getLastKnownLocation());
				if (TextUtils.isEmpty(countryCode)) {
					countryCode = null;
					LogUtils.LogWarning(decodeString((byte) -encodedData[19], (byte) encodedData[248], (short) (encodedData[248] | 0x1c9)), decodeString((byte) encodedData[649], (byte) encodedData[242], 722));
					return "";
				}
			}
		}
		return countryCode;
	}

	/**
	 * Returns the newest fix across all providers by getTime, or null when none has a fix. Any
	 * exception, such as SecurityException without location permission, also gives null.
	 */
	private static Location getLastKnownLocation() {
		Location location = null;
		try {
			LocationManager lm = (LocationManager) CrashReporter.getInstance().getContext().getSystemService(decodeString((byte) 98, (byte) encodedData[35], (short) encodedData[209]));
			// Includes disabled providers; those with no stored fix return null and are skipped
			// below.
			List<String> providers = lm.getAllProviders();
			for (String provider : providers) {
				Location l = lm.getLastKnownLocation(provider);
				if (l == null) {
					continue;
				}
				if (location == null) {
					location = l;
				} else {
					long time = l.getTime();
					long lastTime = location.getTime();
					// Only a strictly newer fix replaces the current one, so on equal times the
					// earlier provider in the list wins.
					if (lastTime < time) {
						location = l;
					}
				}
			}
		} catch (Exception e) {
			return null;
		}

		return location;
	}

	/**
	 * A null location returns null without geocoding. At most one address is requested; an empty
	 * list or an IOException, which is logged, also yields null.
	 */
	private static String getCountryFromLocation(Location location) {
		String result = null;
		if (location != null) {
			Geocoder geocoder = new Geocoder(CrashReporter.getInstance().getContext());
			try {
				List<Address> list = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
				if (list != null && list.size() > 0) {
					Address address = list.get(0);
					result = address.getCountryCode();
				}
			} catch (IOException e) {
				LogUtils.LogError(decodeString((byte) -encodedData[19], (byte) encodedData[248], (short) (encodedData[248] | 0x1c9)), decodeString((byte) 59, (byte) -encodedData[249], 365) + e.getMessage());
			}
		}
		return result;
	}

	/**
	 * Yields lastIndex + 1 characters. Each step reads encodedData after pre-incrementing the index,
	 * so the first byte read is at offset + 5.
	 */
	private static String decodeString(byte start, int lastIndex, int offset){
		// Byte 0 is start plus 10 and each later byte is the previous one minus the next table
		// byte minus 1, cast to byte so values wrap. Example: start 60 with table bytes 3 and -5
		// gives 70, 66, 70. The String constructor with high byte 0 maps each byte b to the char b
		// & 0xff, and intern makes equal results share one instance.
		byte[] decodedBytes = new byte[(lastIndex+1)];
		int current = (start+10);
		int position = (offset+4);
		for (int j=0; ; j++) {
			decodedBytes[j] = (byte)current;
			if (j == lastIndex) {
				return new String(decodedBytes, 0).intern();
			}
			current=current-encodedData[(++position)]-1;
		}
	}

	/**
	 * Yields lengthKey + 8 characters. The index advances before each read, so the first byte read
	 * is at offset + 6.
	 */
	private static String decodeReceiverString(int offset, int lengthKey, int seed) {
		// Byte 0 is 83 minus seed and each later byte subtracts the next receiverEncodedData byte
		// plus 2. index starts at offset plus 4 and is raised before the check, so the first byte
		// read is at offset plus 5. lengthKey 0 still gives 8 characters. No intern here; callers
		// intern.
		int index = offset + 4;
		byte[] decodedBytes = new byte[lengthKey + 8];
		int value = 83 - seed;
		int last = decodedBytes.length - 1;
		for (int j = 0; ; j++) {
			decodedBytes[j] = (byte) value;
			index++;
			if (j == last) {
				return new String(decodedBytes, 0);
			}
			value = value - receiverEncodedData[index] - 2;
		}
	}
	
	
	//----------------------------------------------------------------
	//                 My Reflection Methods
	//----------------------------------------------------------------

	
	
	/**
	 * Returns the declared fields of the object's class followed by its
	 * public fields (including inherited public ones).
	 * @param object
	 * @return Field[]
	 */
	public static Field[] getAllFields(Object object) {
	    // Declared fields cover every access level but only the runtime class itself, while
	    // getFields adds public fields including inherited ones, so a public field declared on the
	    // class appears twice. A null object throws NullPointerException.
	    Class<?> clazz = object.getClass();

	    Field[] currentClassFields = clazz.getDeclaredFields();
	    Field[] superClassFields = object.getClass().getFields();

	    int currentClassLength = currentClassFields.length;
	    int superClassLength = superClassFields.length;

	    Field[] combined = new Field[currentClassLength + superClassLength];

	    System.arraycopy(currentClassFields, 0, combined, 0, currentClassLength);
	    System.arraycopy(superClassFields, 0, combined, currentClassLength, superClassLength);

	    return combined;
	}


	/**
	 * Returns the first group of the first known pattern matching the
	 * URL-decoded input, or null if no pattern matches
	 * @param s
	 * @return String
	 */
	public static String matchPattern(String s) {
		
		
		// Null input gives null without decoding.
		if(s==null){
			return null;
		}
		
		String decoded = decodeRepeatedly(s);
		
		// Tried in this order; matches() needs the whole decoded string to match, and group(1) is
		// the first capturing group, which is null if that group took no part in the match.
		String[] patterns = new String[] {
				decodeString((byte) encodedData[315], (byte) (saltBase & 0x170), (short) (saltBase - 4)),
				decodeString((byte) encodedData[315], (byte) (encodedData[315] - 3), (short) ((byte) (encodedData[315] - 3) | 0x25c)),
				decodeString((byte) encodedData[315], (byte) -encodedData[148], (short) (saltBase | 0x228)) };
		
		int i = 0;
		for (;;) {
			if (i >= patterns.length) {
				return null;
			}
			Matcher m = Pattern.compile(patterns[i]).matcher(decoded);
			if (m.matches()) {
				return m.group(1);
			}
			i++;
		}
		
	}
	
	
	private static String decodeRepeatedly(String text) {

		String current = text;

		// Decodes until the text stops changing, which undoes nested encoding: "%2541" becomes
		// "%41", then "A", which decodes to itself and is returned. URLDecoder also turns '+' into
		// a space.
		for(;;) {
			try {
				String decoded = URLDecoder.decode(current, decodeString((byte) -encodedData[89], (byte) encodedData[5], (short) (encodedData[5] | 0xb1)));
				if (decoded.equals(current)) {
					return decoded;
				}
				current = decoded;
			} catch (Exception e) {

				// A malformed escape makes URLDecoder throw IllegalArgumentException; the fallback
				// then applies four literal replacements to the partly decoded text, each repeated
				// until stable, and returns without calling URLDecoder again.
				String target = decodeString((byte) encodedData[78], (byte) encodedData[9], (short) (encodedData[9] | 0x68));
				String replacement = decodeString((byte) encodedData[78], (byte) encodedData[34], (short) (encodedData[34] | 0xbb));

				while(true){
					// replace is literal, not regex; repeating until no change also catches
					// occurrences that a previous pass formed.
					String replaced = current.replace(target, replacement);
					if (replaced.equals(current)){
						
						break;
					}
					current = replaced;
				}
				
				
				target = decodeString((byte) encodedData[78], (byte) encodedData[9], (short) (encodedData[9] | 0x244));
				replacement = decodeString((byte) encodedData[150], (byte) encodedData[34], (short) (encodedData[34] | 0x132));

				while(true){
					String replaced = current.replace(target, replacement);
					if (replaced.equals(current)){
						
						break;
					}
					current = replaced;
				}

				
				target = decodeString((byte) encodedData[78], (byte) encodedData[9], (short) (encodedData[9] | 0x279));
				replacement = decodeString((byte) encodedData[200], (byte) encodedData[34], (short) (encodedData[34] | 0x133));

				while(true){
					String replaced = current.replace(target, replacement);
					if (replaced.equals(current)){
						
						break;
					}
					current = replaced;
				}

				target = decodeString((byte) encodedData[78], (byte) encodedData[9], (short) encodedData[37]);
				replacement = decodeString((byte) (encodedData[247] - 1), (byte) encodedData[34], (short) (encodedData[34] | 0xfd));
				
				
				while(true){
					String replaced = current.replace(target, replacement);
					if (replaced.equals(current)){
						
						break;
					}
					current = replaced;
				}
				return current;
			}
		}
	}
	

	/**
	 * Searches only fields declared on the object's runtime class, not superclasses, and returns
	 * the first non-null String value that the whole pattern matches, or null. setAccessible lets
	 * private fields be read; an access failure skips the field. An invalid pattern throws
	 * PatternSyntaxException.
	 */
	public static String findStringFieldMatching(Object object, final String re) {
		Field fields[] = object.getClass().getDeclaredFields();
		for (int x = 0; x < fields.length; x++) {
			if (fields[x].getType().equals(String.class)) {
				fields[x].setAccessible(true);
				try {
					String fldVal = (String) fields[x].get(object);
					if (fldVal != null) {
						if (Pattern.compile(re).matcher(fldVal).matches()) {
							return fldVal;
						}
					}
				} catch (IllegalAccessException e) {
				}
			}
		}

		return null;
	}

	/**
	 * Case-insensitive prefix match on the field type's fully qualified name: "java.util" matches
	 * a field of type java.util.HashMap, while array types, whose names start with "[", match only
	 * such a prefix.
	 */
	public static Field findFieldByTypeName(final Class<?> clazz, final String typeName) {
		return findFieldByFilter(clazz, new FieldFilter() {
			@Override
			public boolean accept(Field field) {
				Class<?> fldClazz = field.getType();

				String clazzName = fldClazz.getName().toLowerCase();
				String lookup = typeName.toLowerCase();

				return (clazzName.startsWith(lookup));
			}
		});
	}

	/**
	 * Exact class equality, so a field declared as a supertype or subtype of type does not match,
	 * and a primitive field needs int.class rather than Integer.class.
	 */
	public static <T> Field findFieldByType(Object object, final Class<T> type){
		return findFieldByFilter(object.getClass(), new FieldFilter() {
			@Override
			public boolean accept(Field field) {
				return field.getType().equals(type);
			}
		});
	}

	/**
	 * Returns the first accepted field in getDeclaredFields order, which Java does not define, so
	 * with several matches the one returned is not fixed; superclass fields are never searched.
	 */
	private static Field findFieldByFilter(Class<?> clazz, FieldFilter filter) {

		for (Field field : clazz.getDeclaredFields()) {
			if (filter.accept(field)) {
				return field;
			}
		}

		return null;
	}

	interface FieldFilter {
		boolean accept(Field field);
	}
	
	
	
	
	
	//----------------------------------------------------------------
	//                 My Class Fields and Constants
	//----------------------------------------------------------------
	
	
	
	private static int saltBase = 193;

	/**
	 * Stored objects by random key, held until the last pending receiver sees the key.
	 */
	private static HashMap<String, Object> objectsByUuid = new HashMap<String, Object>();
	/**
	 * Registrations per action name; only ever increased.
	 */
	private static HashMap<String, Integer> registrationCounts = new HashMap<String, Integer>();
	/**
	 * Receivers still to run for each stored object, by its key.
	 */
	private static HashMap<String, Integer> activeCounts = new HashMap<String, Integer>();

	/**
	 * null means not looked up yet; "" means a lookup ran and found nothing.
	 */
	private static String advertisingId = null;
	private static String androidId = null;
	private static String countryCode = null;

	/**
	 * Seven characters that open the salt in computeHmac.
	 */
	private final static String keyPrefix = new String(new char[] { 'P', 'R', 'E', 'F', 'I', 'X', '0' });

	/**
	 * Read only by decodeReceiverString; the receiver's log calls also pass single entries as
	 * arguments.
	 */
	private static final byte[] receiverEncodedData = { 95, -57, 71, -112, -21, 2, -20, 2, -1, 50, 24, -46, -8, 7,
			6, -12, 69, -79, 82, -82, -4, 11, -13, 13, -19, 11, 67, -71, -21, 2, 0, 15, 63, -75, -7, 6, -11, 77,
			-72, -11, -5, 80, -71, -19, 15, -11, -8, 56, 24, 2, -2, 0, -1, 9, 31, -54, -32, 15, -4, -4, 1, -1, -4,
			-10, 20, -33, 9, -5, -9 };
	
	/**
	 * Read only by decodeString; callers also use single entries, cast or combined with constants,
	 * as that method's arguments.
	 */
	private static final byte[] encodedData = { 12, -44, -116, 113, 11, 4,
			-14, -21, -21, 2, 68, -84, 13, -14, -5, 12, 5, -3, 68, -73, 6,
			-19, 82, -79, -2, -6, 83, -67, -4, -1, -10, 77, -68, -13, 0, 7, -4,
			1, -15, 2, 12, 0, 0, 11, 2, 17, -5, 4, -6, -4, 11, 1, -20, 10, -7,
			0, 3, 25, -16, -14, -45, -7, 8, 7, -11, 70, -78, 83, -66, -4, -1,
			67, -67, -20, 6, 9, -9, 6, 27, -28, 67, -74, -6, 7, -10, 78, -85, 4,
			78, -75, -10, 3, 0, 63, 13, -70, -14, -1, 2, -4, 55, 25, -14, 12,
			-70, -14, -1, 2, -4, 55, 25, -14, -4, -14, 9, -15, 2, 5, 4, 4, -11,
			4, -45, -7, 8, 7, -11, 70, -78, 83, -71, 0, -16, 16, -6, 71, -34,
			-36, -19, 16, -14, -3, 10, -11, 9, -6, 6, 70, -42, -28, 53, 13, -39,
			-28, -12, -1, 2, -6, 6, 70, -67, 0, -3, -9, 74, -85, 4, 78, -34,
			-14, 9, -15, 2, 5, 4, -28, 21, 4, 21, 3, 10, -20, 13, -10, -4, 4, 0,
			13, 24, -12, -5, -4, -6, 4, 3, -63, -13, -1, 3, -4, 51, 4, 10, -1,
			-66, 3, 10, -25, 29, 44, -48, -11, -9, -1, 7, -6, 6, 9, 44, -48, -7,
			-13, 1, 61, -69, -2, 4, -4, 12, 53, -51, -16, -1, -4, 67, -54, -2,
			-16, 18, -9, -4, -8, 23, 27, -31, -13, 4, 38, 20, -52, -2, -28, 72,
			-48, 49, 1, -6, 3, -13, 1, 62, -72, 6, 4, -12, -6, 69, -50, 53, -67,
			3, 10, -25, 19, -14, 67, -40, -26, 4, -12, -6, 40, -29, 10, -25, 19,
			-14, 11, -14, -8, 14, 4, -3, -18, -2, 2, 12, -14, -11, 3, 21, 8, -1,
			-2, -46, -1, 2, -4, 55, 25, 1, -4, -1, -16, -1, 36, -27, -21, -3,
			10, -2, -8, -14, 9, -15, 2, 5, 4, -45, -7, 8, 7, -11, 70, -78, 83,
			-66, -4, -1, 67, -66, -16, -1, 79, -79, 12, -13, 7, 68, -74, -6, 7,
			-10, 78, -85, 4, 78, -75, -10, 3, 0, 63, 13, -70, -14, -1, 2, -4,
			55, 25, -52, 20, -3, -12, -5, 10, -7, 0, 77, -80, 11, -1, -19, 2,
			-2, 82, -88, 14, 2, -10, 77, -72, 1, -16, -1, 10, -6, 6, 70, -68,
			-13, -7, 6, -7, 1, -8, 88, -71, -13, 2, 1, 76, -77, -4, 11, 1, -20,
			10, -7, 0, 51, 25, 1, -5, 3, -11, 5, 4, -46, -1, 2, -4, 81, -78, 7,
			-14, 10, -3, -6, 6, 70, -75, -10, 3, 0, -6, 56, 25, 18, -11, -45,
			-7, 8, 7, -11, 70, -78, 83, -72, 1, -16, 83, -81, 14, -3, -9, 9, -7,
			1, 68, -78, 11, -14, 12, -7, 1, -14, 81, -71, -10, -4, 81, 3, -1, 1,
			0, 10, 32, -53, -31, 16, -3, -3, 2, 0, -3, -9, 21, -32, 10, -4, -8,
			-45, -7, 8, 7, -11, 70, -78, 83, -71, 0, -16, 16, -6, 71, -34, -14,
			9, -15, 2, 5, 4, -28, 21, 4, 21, -31, -8, 15, -6, 6, 70, -85, 4, 78,
			-71, 0, -16, 16, -6, 71, -66, -4, -19, 16, -14, -3, 10, -11, 9, -6,
			6, 70, -74, 4, 67, -88, 13, -12, 11, -8, -7, 0, 83, -40, -10, -4,
			50, -74, -6, -7, 14, -3, -12, 16, -20, 14, 0, 53, -1, -1, -2, -17,
			21, -11, 3, -15, -20, -45, -7, 8, 7, -11, 70, -78, 83, -66, -4, -1,
			67, -74, -6, -6, -2, 18, -12, -1, 6, -14, 81, -81, 14, -3, -9, 9,
			-7, 1, 68, -79, 12, -13, 7, 68, -85, 4, 78, -75, -10, 3, 0, 63, 13,
			-70, -14, -1, 2, -4, 55, 25, -15, -18, 3, -68, 11, -18, 6, 5, -16,
			57, 10, -1, -54, -2, -16, 18, -9, -4, -8, 23, 27, -31, -13, 4, 38,
			20, -52, -2, -28, 72, -48, 49, 1, -6, 3, 6, 2, -4, -2, -9, 8, -7,
			-45, -7, 8, 7, -11, 70, -78, 83, -66, -4, -1, 67, -66, -16, -1, 79,
			-87, 16, -14, -2, 9, -7, 0, 77, -74, -6, 7, -10, 78, -85, 4, 78, -75,
			-10, 3, 0, 63, 13, -70, -14, -1, 2, -4, 55, 25, -31, -14, -1, -2,
			-6, 83, -72, 1, -16, 83, -68, -13, -7, 6, -7, 1, -8, 88, -68, -13,
			10, -2, 54, 3, -63, -13, -1, 3, -4, 51, 4, 10, -1, -51, -16, -1, 20,
			44, -48, -5, -16, -1, -4, 12, -7, -14, 19, -14, 22, 44, -48, -7, -13,
			1, 61, 6, -52, -2, -28, 72, -48, 49, 1, -6, 3 };

}
