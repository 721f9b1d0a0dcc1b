/*
 * Builds and sends one signed, compressed request per postJson call and returns the server's
 * response. postJson adds two headers and stores the current time in the caller's object. It then
 * computes an HMAC of the serialized text through DeviceInfo and rebuilds the text with the HMAC
 * appended. setGzipBody encodes that text and attaches it as the entity. Every header name and
 * value, the JSON key and the charset name are rebuilt by decodeString from the shared static byte
 * table.
 */
package com.dralatec.traceback.network;

import android.net.http.AndroidHttpClient;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.activity.CrashReporter;
import com.dralatec.traceback.activity.DeviceInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;

/**
 * Helper class which sends JSON data with a POST HTTP request
 */
public final class JsonPostClient {

    private static int flag = 1;
	/**
	 * Source for every string decodeString builds: each call reads a run of these bytes as
	 * successive key differences. Single entries are also read directly as call arguments, so no
	 * entry can be moved or changed without changing several strings.
	 */
	private static final byte[] encodedStrings = new byte[] {44, -48, -45, 52, -5, -8, -4, -6, -5, -15, -37, 42, 19, 11, -35, 27, -15, -1, 3,
            11, -4, -8, -7, -10, -6, 15, -15, 2, -5, -67, 55, 5, -8, -5, -55, -31, 63, 1, -11, 13, -3, -18, 11, -59, 52,
            -5, -18, -61, 7, -5, -18, -29, 7, 15, -21, 3, 30, -4, -2, 7, 0, -75, 20, 37, -15, 8, -15, 1, 1, -11, 40, -5,
            2, -19, 5, 2, -75, 67, 1, -13, -15, -14, 66, 7, -85, 20, -28, 87, 16, -7, 9, -17, -73, 83, -22, 9, -17, -73,
            76, -2, -7, -17, 6, -11, 4, 2, -87, 83, -19, -7, 5, -82, 79, -18, 11, -4, -15, 1, -11, -75, 63, 8, -6, -1,
            -2, -17, 10, -4, -18, -5, -72, 65, 5, 2, -15, 7, 1, -79, -18, 65, 9, -4, -7, -1, -60, -30, 40, -5, 2, -19,
            5, 2, -75, 20, 37, -15, 8, -15, 1, 1, -11};
    private static int seed = 243;

    public static HttpResponse postJson(JSONObject dataJson, String endPoint) throws Exception {
        HttpClient httpclient = new CertificateHttpClient();

        HttpPost post = new HttpPost(endPoint);

        post.addHeader(decodeString((short) encodedStrings[131], (byte) 47, 33),
                decodeString((short) -encodedStrings[81], (byte) -encodedStrings[86], (byte) encodedStrings[36]));
        post.addHeader(decodeString((short) (seed & 0x3f), (byte) encodedStrings[0], (byte) -encodedStrings[35]),
                decodeString((short) -encodedStrings[1], (byte) encodedStrings[30], 69));

        // Milliseconds since the epoch. put stores it in the caller's object, replacing any value
        // already under that key, so the caller's JSONObject is changed by this call.
        long hashTimestamp = Calendar.getInstance().getTimeInMillis();
        dataJson.put(decodeString((short) encodedStrings[17], (byte) (encodedStrings[17] & 0x39), (byte) -encodedStrings[111]), hashTimestamp);

        String data = dataJson.toString();
        // The HMAC covers the serialized text including the timestamp, but not the pieces appended
        // below.
        String dataHmac = DeviceInfo.computeHmac(data);

        // Cuts the text just before its last closing brace, then appends a decoded piece, the HMAC
        // and a second decoded piece in that order, so the body sent is this rebuilt text rather
        // than dataJson's own serialization.
        data = data.substring(0, data.lastIndexOf('}'));
        data += decodeString((short) encodedStrings[98], (byte) encodedStrings[3], (byte) encodedStrings[126]);
        data += dataHmac;
        data += decodeString((short) -encodedStrings[111], (byte) 57, (byte) encodedStrings[60]);

        setGzipBody(post, data);

        return httpclient.execute(post);
    }
	
	/**
	 * If encoding or compression throws, the error is logged and the request is left without an
	 * entity. postJson does not see the failure and still sends the request.
	 */
	private static void setGzipBody(HttpPost post, String str) {
		byte[] zipBytes = null;
		
		try {
			zipBytes = str.getBytes(decodeString((short) encodedStrings[0], (byte) (encodedStrings[30] - 1), (byte) ((byte) (encodedStrings[30] - 1) - 3)));
			// AndroidHttpClient.getCompressedEntity compresses only above this same minimum size
			// of bytes, so the header is set just when the body is compressed.
			if ( zipBytes.length > AndroidHttpClient.getMinGzipSize(CrashReporter.getInstance().getContext().getContentResolver()) ) {
				post.setHeader(decodeString(141, (byte) (encodedStrings[0] - 1), (byte) ((byte) (encodedStrings[0] - 1) & 0xf5)),
						decodeString((short) -encodedStrings[1], (byte) encodedStrings[30], 69));
			}
			post.setEntity(AndroidHttpClient.getCompressedEntity(zipBytes, CrashReporter.getInstance().getContext().getContentResolver()));
		} catch (UnsupportedEncodingException e) {
			LogUtils.LogError(decodeString((short) encodedStrings[60], (byte) encodedStrings[0], (byte) (encodedStrings[0] + 5)),
					decodeString((short) encodedStrings[93], (byte) encodedStrings[60], (byte) (encodedStrings[60] | 0x32)) + e.getLocalizedMessage());
		} catch (IOException e) {
			LogUtils.LogError(decodeString((short) encodedStrings[60], (byte) encodedStrings[0], (byte) (encodedStrings[0] + 5)),
					decodeString((short) encodedStrings[93], (byte) encodedStrings[60], (byte) (encodedStrings[60] | 0x32)) + e.getLocalizedMessage());
		}
	}

    /**
     * The first character is keyBase + 34. Each later one adds the next byte, read from offset + 5
     * onward, plus 4 to the running key. The length is 59 - lengthKey, so lengthKey 56 gives three
     * characters from two stored bytes. lengthKey must keep the length at least 1, and the bytes
     * read must lie inside the array. Each byte becomes one character through its low 8 bits, and
     * the result is interned.
     */
    private static String decodeString(int offset, byte lengthKey, int keyBase) {
        int len = 59 - lengthKey;
        int pos = offset + 4;
        int index = -1;
        byte[] data = encodedStrings;
        int key = keyBase + 34;
        byte[] newString = new byte[len];
        int last = len - 1;
        while (true) {
            index++;
            pos++;
            newString[index] = (byte) key;
            if (index == last) {
                return new String(newString, 0).intern();
            }
            byte nextByte = data[pos];
            if ((flag + 79) % 2 != 0) {
                key = key + nextByte + 4;
            } else {
                key = key + nextByte + 4;
            }
        }
    }
}
