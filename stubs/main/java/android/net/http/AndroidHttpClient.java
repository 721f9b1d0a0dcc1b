/*
 * Stand-in for the platform's legacy android.net.http.AndroidHttpClient, which SDK 35 no longer
 * has: its gzip helpers for request bodies.
 */
package android.net.http;

import android.content.ContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;

public final class AndroidHttpClient {
    private static final long MIN_GZIP_SIZE = 256;

    public static long getMinGzipSize(ContentResolver resolver) {
        return MIN_GZIP_SIZE;
    }

    /**
     * Data above the minimum gzip size is gzipped; the rest is sent as it is.
     */
    public static AbstractHttpEntity getCompressedEntity(byte[] data, ContentResolver resolver) throws IOException {
        if (data.length <= getMinGzipSize(resolver)) {
            return new ByteArrayEntity(data);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream zipper = new GZIPOutputStream(bytes);
        zipper.write(data);
        zipper.close();
        ByteArrayEntity entity = new ByteArrayEntity(bytes.toByteArray());
        entity.setContentEncoding("gzip");
        return entity;
    }
}
