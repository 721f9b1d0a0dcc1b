/*
 * Turns one broadcast action into a local connected or disconnected event sent through
 * LocalBroadcaster. When a boolean extra of that broadcast is set, the disconnected event goes out
 * at once. Otherwise a background thread asks isNetworkAvailable, which checks the active network
 * and then calls canReachServer for a short HTTP request. isNetworkAvailable is public, so it can
 * also be called directly off the main thread. The action name, extra key, service name, URL
 * suffix and every log text are rebuilt by decodeString from the static byte table.
 */
package com.dralatec.traceback.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.activity.CrashReporter;
import com.dralatec.traceback.activity.LocalBroadcaster;
import com.dralatec.traceback.activity.TracebackConfig;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Broadcast receiver that finds out whether there is a network connection and the server can be reached,
 * and reports the result as a local event.
 */
public final class NetworkStateReceiver extends BroadcastReceiver {

	/**
	 * Source bytes for decodeString. Runs of them are read as key differences, and single entries
	 * also serve directly as call arguments, so entries cannot be moved without changing several
	 * strings.
	 */
	private static final byte[] encodedStrings = {67, 119, -117, -104, 11, 5, 6, -12, 19, 16, 3, -2, 2, 0, 1, -9, -31, 48, 25, 17,
            5, -6, 5, -5, -22, 35, -17, 21, -13, -17, 21, 0, 4, 6, 15, -15, 15, 47, 2, -1, 5, -80, 69, 7, -1, 0, 10, 0,
            7, -5, -69, 75, 7, 8, -13, 15, -2, -7, 17, -82, 69, 14, 1, 2, -7, 0, 19, -9, 8, 1, -62, -12, 71, 15, 2, -1,
            5, -54, -24, 32, -12, 15, -67, 22, 40, 0, 11, 8, 46, 1, 2, -7, 0, 19, -9, 15, -11, 13, 7, -87, 69, 7, -1, 0,
            10, -4, 1, -52, -12, 69, 7, -1, 0, 10, 0, 7, -5, -69, 85, 3, -17, 21, 3, 0, -81, 69, 14, -9, 3, -53, 22, -1,
            15, -11, -60, 78, -81, 80, 3, -77, 80, -7, 17, 5, -6, 5, -5, -73, 69, 14, 1, 2, -7, 0, 19, -9, 15, -11, 13,
            7, -6, 25, 17, 5, -6, 5, -5, -73, 69, 14, 1, 2, -7, 0, 19, -9, 15, -11, 13, 7, -87, 69, 7, -5, 15, -5, 0,
            71, -13, 16, 3, 46, 1, 2, -7, 0, 19, -9, 8, 1, 3, -42, 46, 1, 2, -7, 0, 19, -9, 15, -11, 13, 7, 46, 1, 2,
            -7, 0, 19, -9, 15, -11, 13, 7, -87, 85, 4, -16, 2, 4, 16, 2, -81, 10, 14, 1, 2, -7, 0, 19, -9, 15, -11, 13,
            7, 15, -8, 16, -1, -4, -3, -52, 66, -7, 17, -68, 55, 14, 1, 2, -62, 23, 14, 1, 2, -7, 0, 19, -9, 15, -11,
            13, 7, 8, -26, 7, -5, 15, -5, 0, 32, -7, -2, 1, -66, 86, -3, -77, 69, 7, -1, 0, 10, -73, 72, 11, 5, -80, 75,
            7, 8, -13, 15, -2, -7, 17, -82, 69, 14, 1, 2, -7, 0, 19, -9, 8, 1, -76, 81, 1, -76, 79, 10, -7, 10, -9, 9,
            -2, -5, -67, 85, -8, 13, -13, 16, -67, -12, 40, 29, 10, 5, -1, 7, -5, -68, 25, 17, 5, -6, 5, -5, -73, 69,
            14, 1, 2, -7, 0, 19, -13, 1, -52, -12, 37, 39, -1, 0, 10, 0, 7, -5, -69, 67, 4, 19, 3, -18, 13, -74, 75, 7,
            8, -13, 15, -2, -7, 17, -82, 69, 14, 1, 2, -7, 0, 19, -9, 15, -11, 13, 7, -73};
	private static int keySeed = 72;
	/**
	 * Initialized at class load, after encodedStrings because it is declared below it. Placing it
	 * above the table would make decodeString read a null array.
	 */
	private static String logTag = decodeString((byte) 27, (short) encodedStrings[43], (byte) encodedStrings[364]);

    /**
     * Callback for a received broadcast. In this method we decide if we have a new connection, or the old connection was lost.
     * @param context Existing context
     * @param intent Intent which was received
     */
	@Override
	public final void onReceive(Context context, Intent intent) {
		String intentAction= intent.getAction();
		// Any other action is ignored, and nothing is broadcast for it.
		if (intentAction.equals(decodeString((byte) encodedStrings[97], (short) 241, (byte) (encodedStrings[338] + 1)))) {
			LogUtils.LogDebug(logTag, decodeString((byte) encodedStrings[79], (short) 157, (byte) encodedStrings[364]));
			// A missing extra counts as false. When the extra is true, the disconnected event is
			// sent with no reachability check.
			if (intent.getBooleanExtra(decodeString((byte) encodedStrings[13], (short) (encodedStrings[13] | 0xc4), (byte) -encodedStrings[107]), false)) {
				LogUtils.LogDebug(logTag, decodeString((byte) -encodedStrings[274], (short) ((byte) -encodedStrings[274] | 0x64), (byte) encodedStrings[25]));

				Intent event = new Intent(LocalEventConsts.EVENT_NETWORK_DISCONNECTED);
				LocalBroadcaster.getInstance(context.getApplicationContext()).sendBroadcast(event);
            } else {
			    // isNetworkAvailable opens an HTTP connection, which Android does not allow on the
			    // main thread where onReceive runs, so the check runs on a new thread. The event
			    // is broadcast from that thread once the request ends, whether it succeeds, fails
			    // or times out.
			    new Thread() {
                    @Override
                    public void run() {
                        if (isNetworkAvailable()) {
                            Intent event = new Intent(LocalEventConsts.EVENT_NETWORK_CONNECTED);
                            LocalBroadcaster.getInstance(context.getApplicationContext()).sendBroadcast(event);
                        } else {
                            Intent event = new Intent(LocalEventConsts.EVENT_NETWORK_DISCONNECTED);
                            LocalBroadcaster.getInstance(context.getApplicationContext()).sendBroadcast(event);
                        }
                    }
                }.start();
            }
		}
	}

    /**
     * Returns true only when there is an active network, it reports itself connected, and the
     * server answers with HTTP 200. It blocks for the whole network request. It needs
     * CrashReporter to already hold a context.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) CrashReporter.getInstance().getContext().getSystemService(
                        decodeString((byte) encodedStrings[4], (short) 230, (byte) -encodedStrings[77]));
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null) {
            return false;
        }

        if (!activeNetworkInfo.isConnected()) {
            return false;
        }

        LogUtils.LogDebug(logTag, decodeString((byte) encodedStrings[79], (short) 341, (short) 58) + activeNetworkInfo.getTypeName()
                + decodeString((byte) encodedStrings[135], (short) (keySeed | 0x114), (byte) encodedStrings[9]));
        return canReachServer();
    }

    /**
     * The URL is the configured device id followed by a decoded suffix, and two request properties
     * are set before connecting. Any IOException, such as a malformed URL or a connect timeout, is
     * logged and gives false. Any status other than 200 also gives false.
     */
    private static boolean canReachServer() {
        boolean result = false;
        try {
            final String pingURLString = TracebackConfig.getInstance().getDeviceId() + decodeString((byte) 63, (short) 183, (short) 61);
            final URL pingURL = new URL(pingURLString);
            HttpURLConnection urlc = (HttpURLConnection) pingURL.openConnection();
            urlc.setRequestProperty(decodeString((byte) encodedStrings[18], (short) encodedStrings[51], (byte) (encodedStrings[256] + 1)),
                    decodeString((byte) -encodedStrings[274], (short) encodedStrings[32], (byte) -encodedStrings[70]));
            urlc.setRequestProperty(decodeString((byte) 43, (short) 187, (short) 56),
                    decodeString((byte) encodedStrings[4], (short) encodedStrings[13], (byte) (encodedStrings[13] | 0x3d)));
            urlc.setConnectTimeout(1500); // Timeout 1.5 seconds
            urlc.connect();

            LogUtils.LogDebug(logTag, decodeString((byte) 43, (short) (encodedStrings[118] - 1), (byte) encodedStrings[261]));

            // getResponseCode waits for the server's reply. The 1.5 second limit above bounds only
            // the connect step.
            if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                LogUtils.LogDebug(logTag, decodeString((byte) 43, (short) 209, (short) 44) + pingURLString
                        + decodeString((byte) encodedStrings[42], (short) 156, (byte) (keySeed & 0x1f0)));

                result = true;
            } else {
                LogUtils.LogError(logTag, decodeString((byte) -encodedStrings[274], (short) 276, (byte) encodedStrings[13]));
            }
        } catch (IOException e) {
            LogUtils.LogError(logTag, decodeString((byte) (encodedStrings[84] + 1), (short) ((byte) (encodedStrings[84] + 1) & 0xf7),
                    (byte) encodedStrings[261]) + e.getMessage());
        }

        return result;
    }

    /**
     * The first character is 110 - keyBase. Each later one adds the next stored byte minus 2,
     * reading from offset + 4 onward. The length is 66 - lengthKey, so lengthKey 63 gives three
     * characters from two bytes. The parameter order differs from JsonPostClient's decoder: key
     * base, then offset, then length key.
     */
    private static String decodeString(byte keyBase, short offset, short lengthKey) {
        int len = 66 - lengthKey;
        int key = 110 - keyBase;
        byte[] data = encodedStrings;
        byte[] newString = new byte[len];
        int last = len - 1;
        int index = 0;
        int pos = offset + 4;
        while (true) {
            newString[index] = (byte) key;
            if (index == last) {
                return new String(newString, 0).intern();
            }
            // The key is kept as an int. The byte cast on the next store keeps only its low 8
            // bits, so the key may leave the byte range between characters.
            key = data[pos] + key - 2;
            pos++;
            index++;
        }
    }

}
