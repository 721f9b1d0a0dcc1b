/*
 * Supplies TLS sockets to the Apache HTTP client from a private SSLContext whose single trust
 * manager is a CompositeTrustManager. That manager gathers the X509 trust managers of the platform
 * default store and of the first given key store. It tries them in that order for server chains,
 * and uses only the first one for client chains. The protocol name and one error message are
 * rebuilt from small byte tables by the two decoders.
 */
package com.dralatec.traceback.network;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * SSL socket factory whose context trusts both the default trust store and the given key store.
 */
public final class TrustingSSLSocketFactory extends SSLSocketFactory {

    private static int revision = 1;
    private static final byte[] encodedStrings = {97, -85, 38, -9, -8, 7};
	/**
	 * Field initializers run after the super call returns, so the context exists before the
	 * constructor body initializes it. An unknown protocol name makes getInstance throw
	 * NoSuchAlgorithmException, which the constructor declares.
	 */
	private SSLContext sslContext = SSLContext.getInstance(decodeString((byte) -1).intern());
	
	public TrustingSSLSocketFactory(KeyStore keyStore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		// All parent arguments are null, so the parent's own SSL setup is not used. Both
		// createSocket overrides take sockets from sslContext instead.
		super(null, null, null, null, null, null);
		sslContext.init(null, new TrustManager[] { new CompositeTrustManager(keyStore) }, null);
	}

	@Override
	public final Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException {
		// Layers TLS over an already connected socket. autoClose decides whether closing the TLS
		// socket also closes the underlying one.
		return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	@Override
	public final Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}
	
	/**
	 * Trust manager that combines the default trust store with the
	 * given key store. A server certificate is accepted when any of
	 * them trusts it.
	 */
	public static final class CompositeTrustManager implements X509TrustManager {

		private static final byte[] encodedMessages = {61, 36, -24, 90, -50, -12, 3, 2, -16, 65, -83, 78, -76, -9, -11, 4, 62, -71,
                -19, -17, 83, -62, 29, -1, -15, -33, -36, -9, -4, -7, 33, -26, -19, 7, -12, -4, -19, -7};
		/**
		 * Filled once in the constructor: the default store's managers come first, then those of
		 * the given key store. Both check methods depend on this order.
		 */
		private ArrayList<X509TrustManager> trustManagers = new ArrayList<X509TrustManager>();
		
		/**
		 * Any failure while loading either factory is rethrown as a RuntimeException, including a
		 * call with no key store at all, where index 0 is out of range.
		 */
		protected CompositeTrustManager(KeyStore... additionalTrustStores) {
			final ArrayList<TrustManagerFactory> factories = new ArrayList<TrustManagerFactory>();
			
			try {
				// The default Trust Manager:
				final TrustManagerFactory original = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				original.init((KeyStore) null);
				factories.add(original);
				
				// Only the first given key store is used
				final KeyStore keyStore = additionalTrustStores[0];
				final TrustManagerFactory additionalCerts = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				additionalCerts.init(keyStore);
				factories.add(additionalCerts);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			
			for (TrustManagerFactory tmf : factories) {
				final TrustManager[] trustManagers = tmf.getTrustManagers();
				for (final TrustManager tm : trustManagers) {
					if (tm instanceof X509TrustManager) {
						this.trustManagers.add((X509TrustManager) tm);
					}
				}
			}
			// Construction fails here rather than producing a manager that could accept no chain.
			if(this.trustManagers.size() == 0){
				throw new RuntimeException(decodeMessage((byte) (encodedMessages[23] + 1), (byte) (encodedMessages[23] + 1),
						(byte) encodedMessages[23]).intern());
			}
			
		}
		
		@Override
		public final void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			
			// Client chains are checked only by the first collected manager, which comes from the
			// default store whenever that factory yields one, so the given key store plays no part
			// here.
			final X509TrustManager tm = trustManagers.get(0);
			tm.checkClientTrusted(chain, authType);
		}
		
		@Override
		public final void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			// The first manager that accepts the chain ends the check. Each rejection is
			// discarded, so the exception thrown when all reject carries no message or cause.
			for (final X509TrustManager tm : trustManagers) {
				try {
					tm.checkServerTrusted(chain, authType);
					return;
				} catch (CertificateException e) {
				}
			}
			throw new CertificateException();
		}
		
		@Override
		public final X509Certificate[] getAcceptedIssuers() {
			final ArrayList<X509Certificate> issuers = new ArrayList<X509Certificate>();
			for (final X509TrustManager tm : trustManagers) {
				// Issuers of all managers are joined without removing duplicates.
				issuers.addAll(Arrays.asList(tm.getAcceptedIssuers()));
			}
			
			return issuers.toArray(new X509Certificate[issuers.size()]);
		}

		/**
		 * The length is 35 - lengthKey * 4 and the first character is 67 - startKey * 4, so
		 * lengthKey 8 gives three characters. Each later character subtracts the next byte, read
		 * from offset + 5 onward, and 6. Unlike the other decoders, this one leaves interning to
		 * the caller.
		 */
		private static String decodeMessage(int lengthKey, int startKey, short offset) {
			int key = 67 - startKey * 4;
			int len = 35 - lengthKey * 4;
			byte[] data = encodedMessages;
			int pos = offset + 4;
			byte[] newString = new byte[len];
			int last = len - 1;
			int index = 0;
			while (true) {
				newString[index] = (byte) key;
				pos++;
				if (index == last) {
					return new String(newString, 0);
				}
				index++;
				key = key - data[pos] - 6;
			}
		}
	}

    /**
     * Always yields three characters. The first is 84, and the next two add the bytes at start + 5
     * and start + 6 to the running key, so start must keep both positions inside encodedStrings.
     */
    private static String decodeString(byte start) {
        int key = 84;
        byte[] data = encodedStrings;
        byte[] newString = new byte[3];
        int pos = start + 4;

        for (int count = 0; ; count++) {
            pos++;
            newString[count] = (byte) key;
            if (count + 1 == 3) {
                return new String(newString, 0);
            }
            byte next = data[pos];
            if ((revision + 65) % 2 != 0) {
                key += next;
            } else {
                key += next;
            }
        }
    }
}
