/*
 * Apache HttpClient whose connection manager serves plain connections on port 80 and SSL on 443,
 * with the SSL socket factory built over a keystore loaded from a classpath resource. Scheme
 * names, keystore type, resource path and password all come from decodeString over the DATA table.
 */
package com.dralatec.traceback.network;

import java.io.InputStream;
import java.security.KeyStore;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;

public class CertificateHttpClient extends DefaultHttpClient {

    /**
     * DefaultHttpClient calls this when it first needs a connection manager.
     */
    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme(decodeString((byte) 26, (byte) 21, (byte) (DATA[16] - 1)),
                PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme(decodeString((byte) -DATA[20], (byte) (DATA[38] + 1), (byte) (DATA[16] - 1)),
                createSslSocketFactory(), 443));

        // SingleClientConnManager keeps one connection at a time.
        return new SingleClientConnManager(getParams(), schemeRegistry);
    }

    /**
     * Any failure, such as a bad keystore type or password, is rethrown as AssertionError.
     */
    private static TrustingSSLSocketFactory createSslSocketFactory(){
        try {
            KeyStore trusted = KeyStore.getInstance(decodeString((byte) DATA[9], (byte) (DATA[9] | 0x16), (short) 49));
            // If the resource is absent the stream is null, and KeyStore.load with a null stream
            // yields an empty keystore.
            InputStream in = CertificateHttpClient.class.getClassLoader().getResourceAsStream(decodeString((byte) 29, (byte) DATA[4], (byte) DATA[9]));
            try {
                trusted.load(in, decodeString((byte) 47, (byte) DATA[59], (byte) DATA[9]).toCharArray());
            } finally {
                // Closing in finally releases the stream even when load throws.
                if (in != null)
                    in.close();
            }
            return new TrustingSSLSocketFactory(trusted);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static int seedA = 0;
    private static int seedB = 1;

    private static final byte[] DATA = { 45, -100, 121, 38, 10, 9, -3, 1, -1, 0, -10, -32, 53, 18, 8, -6, 12, 0, 4, 3, -43, 45, 1, -3, -44, 42, -2, -3, 10, 7, 13, 1, -3, -3, 1, -1, 0, -10, 19, 2, -4, 4, -12, -54, 53, 10, 9, 13, 1, -3, 4, -3, 1, -75, 74, -10, -61, 65, 3, 14, 3 };

    static {
        // Result unused; only updates the counters
        decodeString((byte) DATA[39], (byte) DATA[9], (byte) -DATA[11]);
    }

    /**
     * Returns 25 - length bytes: the first is 115 - mask and each next one adds DATA[position] -
     * 1, with position starting at index + 4; e.g. mask 0 and index 26 start at 115 and read from
     * DATA[30].
     */
    private static String decodeString(byte index , byte length, short mask )
    {
        byte [] rawBytes = new byte[25 - length];
        byte key = (byte) (115 - mask);
        int i = 0;
        int position = index + 4;

        while ( true ) {
            rawBytes[i] = (byte)key;
            if(i == rawBytes.length - 1){ break;}
            byte p = DATA[position];
            int j = seedB + 101;
            seedA = j % 128;
            switch ( j % 2 != 0 ? 1 : 0 ){
                case 0 : {
                    i++;
                    position++;
                    key = (byte)( key+p-1 );
                    break;
                }
                case 1 : {
                    i++;
                    position++;
                    key = (byte)( key+p-1 );
                    break;
                }
            }

        }
        return new String( rawBytes, 0 ).intern();
    }


}
