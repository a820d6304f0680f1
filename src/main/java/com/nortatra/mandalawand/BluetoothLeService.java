/*
 * A bound service that owns a single GATT link to the wand and feeds it writes from a queue.
 * connect drops any earlier link and opens a new one. The GATT callback then marks the link
 * connected, discovers services, keeps the first writable and the first notifying characteristic,
 * and enables notifications. Writes become Pieces in pending. pump starts one only while current
 * is empty, and each write confirmation goes through finishCurrent, which reports the outcome and
 * pumps again. The service's monitor guards the queue and link fields, and events reach the
 * BleCallback through a main-thread handler.
 */
package com.nortatra.mandalawand;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * The link to the wand over Bluetooth LE. The screens bind it, connect to the stored address and
 * write through the characteristic that the wand accepts writes on. Writes go out one at a time,
 * each after the wand confirmed the one before.
 */
@SuppressLint("MissingPermission")
public class BluetoothLeService extends Service {

    /** Connection events and notified data, delivered on the main thread. */
    public interface BleCallback {
        void onConnected();

        void onDisconnected();

        void onServicesDiscovered();

        void onDataAvailable(byte[] data);
    }

    /** The outcome of a chunked write. */
    public interface WriteCallback {
        void onWriteComplete();

        void onWriteFailed(int status);
    }

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    // One write carries what fits the default ATT MTU of 23 bytes after its 3-byte header.
    private static final int CHUNK_SIZE = 20;
    /**
     * The standard Client Characteristic Configuration descriptor; writing the enable value to it
     * turns on notifications at the wand.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** One write; the pieces of a chunked frame share its callback and the last one reports. */
    private static final class Piece {
        final byte[] data;
        /**
         * Null for a plain write, so a failure reports to nobody and drops no other pieces.
         */
        final WriteCallback frame;
        final boolean last;

        Piece(byte[] data, WriteCallback frame, boolean last) {
            this.data = data;
            this.frame = frame;
            this.last = last;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<Piece> pending = new ArrayDeque<>();
    /**
     * Volatile because report reads it later on the main thread without taking the service lock.
     */
    private volatile BleCallback bleCallback;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private boolean connected;
    /**
     * The piece whose write has started and is waiting for onCharacteristicWrite; null means idle,
     * and pump uses it as its gate.
     */
    private Piece current;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Closing here fails any queued writes; returning false asks for no onRebind call.
        close();
        return false;
    }

    @Override
    public void onDestroy() {
        close();
        super.onDestroy();
    }

    public boolean isBluetoothReady() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.isEnabled();
    }

    public void setBleCallback(BleCallback callback) {
        bleCallback = callback;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    /** Connects to the wand; an address that is no Bluetooth address reports onDisconnected. */
    public synchronized void connect(String address) {
        // Closing first makes callbacks from the old link fail the g != gatt checks, and writes
        // queued for it fail rather than go to the new device.
        close();
        BluetoothAdapter adapter = adapter();
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            report(BleCallback::onDisconnected);
            return;
        }
        try {
            gatt = adapter.getRemoteDevice(address).connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } catch (SecurityException e) {
            // Without the connect permission there is no link.
            report(BleCallback::onDisconnected);
        }
    }

    /** Sends the bytes as one write. */
    public void write(byte[] data) {
        enqueue(new Piece(data, null, true));
    }

    /** Sends a frame in pieces that fit one write, each after the previous one is confirmed. */
    public void writeChunked(byte[] data, WriteCallback callback) {
        // Ceiling division: 45 bytes gives (45 + 19) / 20 = 3 pieces of 20, 20 and 5 bytes. Empty
        // data gives no pieces, so the callback never fires.
        Piece[] pieces = new Piece[(data.length + CHUNK_SIZE - 1) / CHUNK_SIZE];
        for (int i = 0; i < pieces.length; i++) {
            int from = i * CHUNK_SIZE;
            pieces[i] = new Piece(Arrays.copyOfRange(data, from, Math.min(data.length, from + CHUNK_SIZE)),
                    callback, i == pieces.length - 1);
        }
        enqueue(pieces);
    }

    private synchronized void enqueue(Piece... pieces) {
        // The whole frame is added under the lock, so its pieces stay together in the queue, ahead
        // of later enqueues.
        pending.addAll(Arrays.asList(pieces));
        pump();
    }

    /** Starts the next write unless one is waiting for its confirmation. */
    private synchronized void pump() {
        if (current != null || pending.isEmpty()) {
            return;
        }
        current = pending.poll();
        boolean started = false;
        if (gatt != null && writeCharacteristic != null) {
            writeCharacteristic.setValue(current.data);
            // started stays false when there is no link, discovery found no writable
            // characteristic, or the stack refuses the write.
            started = gatt.writeCharacteristic(writeCharacteristic);
        }
        if (!started) {
            // finishCurrent pumps again, so with no link every queued piece fails in turn until
            // the queue is empty.
            finishCurrent(BluetoothGatt.GATT_FAILURE);
        }
    }

    private synchronized void finishCurrent(int status) {
        Piece piece = current;
        if (piece == null) {
            return;
        }
        // Cleared before the callbacks and the pump below, so the next piece can start.
        current = null;
        if (piece.frame != null) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // The rest of a failed frame is not sent.
                pending.removeIf(next -> next.frame == piece.frame);
                // Runs on the thread that ended the write, inside the service lock, not through
                // the main handler.
                piece.frame.onWriteFailed(status);
            } else if (piece.last) {
                piece.frame.onWriteComplete();
            }
        }
        pump();
    }

    /** Drops the link; writes still waiting fail. */
    private synchronized void close() {
        BluetoothGatt old = gatt;
        // gatt is nulled before the current piece fails, so the pump that follows fails every
        // waiting piece instead of sending it.
        gatt = null;
        writeCharacteristic = null;
        connected = false;
        if (current != null) {
            finishCurrent(BluetoothGatt.GATT_FAILURE);
        } else {
            pump();
        }
        if (old != null) {
            old.disconnect();
            old.close();
        }
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    private void report(Consumer<BleCallback> event) {
        // bleCallback is read when the post runs, so a callback that is cleared or replaced before
        // then gets the event, or nobody does.
        mainHandler.post(() -> {
            BleCallback callback = bleCallback;
            if (callback != null) {
                event.accept(callback);
            }
        });
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            synchronized (BluetoothLeService.this) {
                // Ignores callbacks from a link that close or a newer connect has already
                // replaced.
                if (g != gatt) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    connected = true;
                    report(BleCallback::onConnected);
                    g.discoverServices();
                } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                    close();
                    report(BleCallback::onDisconnected);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            synchronized (BluetoothLeService.this) {
                // After a failed discovery writeCharacteristic stays null, so every write fails
                // and onServicesDiscovered is never reported.
                if (g != gatt || status != BluetoothGatt.GATT_SUCCESS) {
                    return;
                }
                BluetoothGattCharacteristic notified = null;
                for (BluetoothGattService service : g.getServices()) {
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        int properties = characteristic.getProperties();
                        // The first match in service order wins, and one characteristic can serve
                        // as both the write and the notify target.
                        if (writeCharacteristic == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
                                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                            writeCharacteristic = characteristic;
                        }
                        if (notified == null && (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                            notified = characteristic;
                        }
                    }
                }
                BluetoothGattDescriptor config = notified == null ? null : notified.getDescriptor(CLIENT_CONFIG);
                // Notifications need both the local registration and the descriptor write; a
                // characteristic without the 2902 descriptor is left off.
                if (config != null && g.setCharacteristicNotification(notified, true)) {
                    config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    g.writeDescriptor(config);
                }
                report(BleCallback::onServicesDiscovered);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            synchronized (BluetoothLeService.this) {
                if (g == gatt) {
                    // A non-success status fails the current frame and drops its remaining pieces.
                    finishCurrent(status);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // Left unsynchronized: it reads no queue or link state and does not compare g against
            // gatt.
            byte[] data = characteristic.getValue();
            report(callback -> callback.onDataAvailable(data));
        }
    };
}
