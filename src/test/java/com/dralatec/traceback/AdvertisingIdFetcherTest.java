/*
 * Tests the advertising id lookup against a fake identifier service, bound through a wrapped
 * application context. The context answers bindService by calling onServiceConnected at once with
 * the Binder in the service field. It refuses the bind when that field is null, and it records
 * unbindService. fetch() runs getAdvertisingInfo on a fresh single-thread executor, since the
 * fetcher refuses the main thread. The service package is learned from the fetcher's own
 * NameNotFoundException and then installed through the package manager shadow, so
 * installServicePackage() must run before a fetch can reach the binder.
 */
package com.dralatec.traceback;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Parcel;

import com.dralatec.traceback.activity.AdvertisingIdFetcher;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdFetcherTest {
    private Binder service;
    /**
     * Set when the fetcher releases its connection, and checked after a successful fetch.
     */
    private boolean unbound;

    /**
     * Binds to the service the test serves, or refuses when there is none.
     */
    private final Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
        @Override
        public Context getApplicationContext() {
            // Returning this keeps the fetcher on this wrapper even when it asks for the
            // application context.
            return this;
        }

        @Override
        public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            if (service == null) {
                return false;
            }
            // The connection is reported synchronously inside bindService, with a component in the
            // package that the intent names.
            connection.onServiceConnected(new ComponentName(intent.getPackage(), "IdentifierService"), service);
            return true;
        }

        @Override
        public void unbindService(ServiceConnection connection) {
            unbound = true;
        }
    };

    /**
     * The identifier service: transaction 1 answers the id, transaction 2 the limit flag.
     */
    static final class IdentifierService extends Binder {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // Each reply starts with writeNoException, which is the layout an AIDL proxy reads
            // before the result.
            reply.writeNoException();
            // Code 1 answers the id string, and any other code answers the int 1, which is read as
            // the limit flag.
            if (code == 1) {
                reply.writeString("advertising-id");
            } else {
                reply.writeInt(1);
            }
            return true;
        }
    }

    /**
     * Unwraps the ExecutionException to the fetcher's own exception, and returns null when the
     * fetch succeeds.
     */
    private Throwable failureOffTheMainThread() throws InterruptedException {
        try {
            fetch();
            return null;
        } catch (ExecutionException e) {
            return e.getCause();
        }
    }

    private AdvertisingIdFetcher.AdInfo fetch() throws InterruptedException, ExecutionException {
        // Each call creates a new executor, and get() blocks the test thread until the fetch ends,
        // wrapping any thrown exception.
        return Executors.newSingleThreadExecutor().submit(new Callable<AdvertisingIdFetcher.AdInfo>() {
            @Override
            public AdvertisingIdFetcher.AdInfo call() throws Exception {
                return AdvertisingIdFetcher.getAdvertisingInfo(context);
            }
        }).get();
    }

    private void installServicePackage() throws InterruptedException {
        // The package that the fetcher looks for is named by its own failure.
        Throwable missing = failureOffTheMainThread();
        assertTrue(missing instanceof PackageManager.NameNotFoundException);
        PackageInfo info = new PackageInfo();
        // The exception message is taken as the package name, so no name is written into the test.
        info.packageName = missing.getMessage();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Before
    public void serve() {
        service = new IdentifierService();
    }

    @Test
    public void idComesFromTheServiceOverItsBinder() throws Exception {
        installServicePackage();
        assertEquals("advertising-id", fetch().getAdvertisingId());
        assertTrue(unbound);
    }

    @Test
    public void mainThreadIsRefused() throws Exception {
        try {
            AdvertisingIdFetcher.getAdvertisingInfo(context);
            // Called on the test's main thread, the fetch must throw IllegalStateException before
            // it reaches fail().
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void refusedBindingFails() throws Exception {
        installServicePackage();
        // With the package installed but the binding refused, the failure is an IOException
        // instead of NameNotFoundException.
        service = null;
        assertTrue(failureOffTheMainThread() instanceof IOException);
    }
}
