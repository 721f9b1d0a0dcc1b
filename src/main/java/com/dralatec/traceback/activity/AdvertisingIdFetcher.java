/*
 * Fetches an advertising identifier and a limit-tracking flag from a remote service over Binder.
 * getAdvertisingInfo refuses to run on the main thread, checks that a package is installed, and
 * binds with a SingleServiceConnection. It then blocks until the connection callback hands over
 * the binder, reads both values through IdentifierServiceProxy, and unbinds in a finally block.
 * The package name, intent action, interface token and exception messages are all rebuilt at run
 * time from byte tables by the two decodeString helpers.
 */
package com.dralatec.traceback.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

public final class AdvertisingIdFetcher {
    /**
     * Byte table read by the outer decodeString, where each entry is a step added to the previous
     * byte. Some entries are also passed directly as seed and length arguments, so changing one
     * byte can alter more than one decoded string.
     */
    private static final byte[] encodedStrings = {
            78, 42, -81, -107, 14, 0, -61, 59, 10, 2, -6, 7, -5, -53, 53, 15, -8, 16, -1, -4, -3, -52, 59, 8, 8, -67, 53, 5, 17, -67, 61, -3, 3, 11, 8, -9, -1, 5, -2, 15, -66, 71, -12, 15, 6, -11, -4, 4, -53, 39, 3, -17, 19, 4, 14, 0, -61, 53, 15, -8, 16, -1, -4, -3, -52, 74, -15, 11, -8, 7, 7, -5, 42, 2, -6, 7, -5, -67, 50, 30, -9, 26, -87, 69, 14, 1, 2, -7, 0, 19, -9, 8, 1, -76, 72, -3, 10, 5, -5, 1, 32, 15, 2, 3, 7, -82, 68, 5, -67, 69, 0, 13, 2, -5, 1, -66, 72, 14, -1, 0, -75, 86, -10, -1, -67, 79, -10, 10, 7, -76, 86, -10, 12, -11, -2, 5, 14, 0, -61, 59, 10, 2, -6, 7, -5, -53, 53, 15, -8, 16, -1, -4, -3, -52, 59, 8, 8
    };

    /**
     * Must run on a background thread, because it blocks until the service connects. It throws
     * IOException when binding fails, and lets RemoteException or InterruptedException from the
     * proxy or the wait propagate.
     */
    public static AdInfo getAdvertisingInfo(Context context) throws Exception {
        int bindResult;
        // The main-thread check maps to 72 or 56, and only 56 goes on. ServiceConnection callbacks
        // arrive on the main thread, so blocking that thread in takeBinder would wait forever.
        switch (Looper.myLooper() == Looper.getMainLooper() ? 72 : 56) {
            case 56:
                break;
            default:
                // The same derived value i serves as both the length and the seed argument of the
                // message decode.
                int i = encodedStrings[52] - 1;
                throw new IllegalStateException(decodeString(encodedStrings[23], (byte) i, (byte) i));
        }
        // PackageManager.getPackageInfo throws NameNotFoundException when the package is absent,
        // so the call fails here before any bind is attempted.
        context.getPackageManager().getPackageInfo(decodeString(encodedStrings[5], encodedStrings[5], (byte) (encodedStrings[5] | 0x29)), 0);
        SingleServiceConnection serviceConnection = new SingleServiceConnection();
        Intent intent = new Intent(decodeString(encodedStrings[5], encodedStrings[100], (byte) -encodedStrings[40]));
        // Restricting the intent to one package makes it explicit, which bindService requires.
        intent.setPackage(decodeString(encodedStrings[5], encodedStrings[32], encodedStrings[5]));
        // Binding and unbinding both go through the application context, because unbindService
        // must use the context that did the binding.
        if (!context.getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) bindResult = 1;
        else bindResult = 0;
        // bindResult 1 means bindService returned false and no connection will ever arrive, so the
        // method throws instead of blocking in takeBinder.
        switch (bindResult) {
            case 1:
                throw new IOException(decodeString(encodedStrings[11], encodedStrings[8], encodedStrings[100]));
            default:
                try {
                    // takeBinder blocks until onServiceConnected queues the binder. The proxy then
                    // sends the ID transaction before the flag transaction, both on that same
                    // binder.
                    IdentifierServiceProxy proxy = new IdentifierServiceProxy(serviceConnection.takeBinder());
                    return new AdInfo(proxy.getServiceId(), proxy.isLimitAdTrackingEnabled());
                } finally {
                    // Runs after both reads or after any exception they throw, so a successful
                    // bind is always released.
                    context.getApplicationContext().unbindService(serviceConnection);
                }
        }
    }

    // Decodes an obfuscated string from the encoded table.
    private static String decodeString(short initial, byte lengthOffset, short startOffset) {
        // The first byte is 99 - 4*initial and the buffer holds lengthOffset + 19 bytes. The index
        // is bumped before each read, so reading starts at 136 - 2*startOffset. For example,
        // startOffset 0 reads from entry 136 and lengthOffset 5 yields 24 bytes.
        int current = 99 - (initial * 4);
        byte[] buffer = new byte[lengthOffset + 19];
        int last = buffer.length - 1;
        int position = 0;
        int index = 135 - (startOffset * 2);
        while (true) {
            buffer[position] = (byte) current;
            index = index + 1;
            // The end test follows the write, so exactly buffer.length bytes are stored. A length
            // of 0 fails on the first write, and a negative one fails at allocation.
            if (position == last) {
                // With high byte 0, this String constructor turns each byte into the char 0 to 255
                // with the same low bits. Interning returns the shared canonical instance.
                String str = new String(buffer, 0);
                return str.intern();
            }
            // current keeps growing as an int, and only its low 8 bits are stored at each step.
            current = (encodedStrings[index] + current) - 2;
            position++;
        }
    }

    /**
     * Immutable pair holding the identifier and the limit-tracking flag exactly as the service
     * returned them.
     */
    public static final class AdInfo {
        private final String advertisingId;
        private final boolean limitTracking;

        AdInfo(String advertisingId, boolean limitTracking) {
            this.advertisingId = advertisingId;
            this.limitTracking = limitTracking;
        }

        public final String getAdvertisingId() {
            return this.advertisingId;
        }
    }

    /**
     * Each call writes an interface token, sends a fixed transaction code, rethrows any exception
     * the service reported, and then reads the reply.
     */
    static final class IdentifierServiceProxy implements IInterface {
        private static final byte[] encodedStrings = {
                8, -12, -23, 86, 17, 3, -58, 62, 13, 5, -3, 10, -2, -50, 56, 18, -5, 19, 2, -1, 0, -49, 62, 11, 11, -64, 56, 8, 20, -64, 64, 0, 6, 14, 11, -6, 2, 8, 1, 18, -63, 64, 10, 11, -10, 18, 1, -8, 16, -57, 32, -3, 40, 23, -12, 18, 7, -6, 15, -5, 10, -2, -25, 32, -12, 23, 18, 9, -8, -1, 7
        };
        private IBinder binder;

        public IdentifierServiceProxy(IBinder iBinder) {
            this.binder = iBinder;
        }

        @Override
        public final IBinder asBinder() {
            return this.binder;
        }

        /**
         * Uses transaction code 1 with only the token. Both parcels are recycled in finally, so
         * they return to the pool even when transact or readException throws.
         */
        public final String getServiceId() throws RemoteException {
            String result;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                // Entry 20 is 0, so all three arguments are 0 and decodeString builds 68 bytes
                // from indices 4 through 70, the last entry of the table.
                data.writeInterfaceToken(decodeString(encodedStrings[20], encodedStrings[20], encodedStrings[20]).intern());
                this.binder.transact(1, data, reply, 0);
                reply.readException();
                result = reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
            return result;
        }

        /**
         * Uses transaction code 2, writing the int 1 after the token. Any nonzero int in the reply
         * means tracking is limited.
         */
        public final boolean isLimitAdTrackingEnabled() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(decodeString(encodedStrings[20], encodedStrings[20], encodedStrings[20]).intern());
                data.writeInt(1);
                this.binder.transact(2, data, reply, 0);
                reply.readException();
                return reply.readInt() != 0;
            } finally {
                reply.recycle();
                data.recycle();
            }
        }

        // Decodes an obfuscated string from this class's encoded table.
        private static String decodeString(byte initial, short lengthOffset, int startOffset) {
            // Each next byte adds the table entry minus 5. This variant does not intern, so both
            // callers intern the result themselves.
            int length = (lengthOffset * 3) + 68;
            int index = (startOffset * 3) + 4;
            int current = (initial * 4) + 99;
            byte[] buffer = new byte[length];
            int last = length - 1;
            int position = 0;
            while (true) {
                buffer[position] = (byte) current;
                if (position == last) {
                    return new String(buffer, 0);
                }
                current = current + encodedStrings[index] - 5;
                index++;
                position++;
            }
        }
    }

    /**
     * Passes the binder from the connection callback to the waiting caller through a one-slot
     * queue.
     */
    static final class SingleServiceConnection implements ServiceConnection {
        /**
         * Allows one take per instance; a second takeBinder call throws instead of waiting on a
         * queue that is already empty.
         */
        private boolean connected;
        private final LinkedBlockingQueue<IBinder> binderQueue;

        SingleServiceConnection() {
            this.connected = false;
            this.binderQueue = new LinkedBlockingQueue<>(1);
        }

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                // If the callback thread is interrupted, put gives up, the exception is dropped,
                // and no binder is queued.
                this.binderQueue.put(iBinder);
            } catch (InterruptedException e) {
            }
        }

        /**
         * A disconnect is ignored; once the service is gone, transact on the taken binder throws
         * RemoteException.
         */
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
        }

        public final IBinder takeBinder() throws InterruptedException {
            // 79 means no take has happened yet: it marks the instance as taken and blocks until a
            // binder arrives. 81 means a take already happened and throws.
            switch (this.connected ? 81 : 79) {
                case 79:
                    this.connected = true;
                    return this.binderQueue.take();
                default:
                    throw new IllegalStateException();
            }
        }
    }
}
