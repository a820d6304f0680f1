package com.nortatra.mandalawand;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothStatusCodes;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * The wand for the tests, made of Robolectric's Bluetooth shadows: a device whose GATT server
 * offers one writable characteristic that records every write in order.
 */
final class Wand {
    static final String ADDRESS = "00:11:22:33:44:55";

    final List<byte[]> writes = Collections.synchronizedList(new ArrayList<>());
    /** How many writes the last received bytes came in. */
    int pieces;
    private final BluetoothDevice device;

    /** Stores the wand as chosen under this name and lets the screens bind the app's service. */
    Wand(String name) {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("setting", 0).edit().putString("ble", name).putString("bleaddr", ADDRESS).commit();
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                writes.add(value);
                return super.setValue(value);
            }
        });
        shadowOf(device).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(service));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                Robolectric.setupService(BluetoothLeService.class).onBind(null));
    }

    /** Takes the connection that the screen asked for, then waits the two seconds the screens wait. */
    void accept() {
        connect();
        idle(Duration.ofSeconds(2));
    }

    /** Takes the connection that the screen asked for and tells the screen. */
    void connect() {
        idle(Duration.ZERO);
        gatt().notifyConnection(ADDRESS);
        idle(Duration.ZERO);
    }

    /** From now on the wand takes no write. */
    void refuseWrites() {
        gatt().setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
    }

    private ShadowBluetoothGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return shadowOf(gatts.get(gatts.size() - 1));
    }

    /** Drops the connection from the wand's side. */
    void drop() {
        gatt().notifyDisconnection(ADDRESS);
        idle(Duration.ZERO);
    }

    static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Waits until the wand holds at least this many bytes, and returns and forgets them all. */
    byte[] received(int length) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        await(() -> {
            all.reset();
            synchronized (writes) {
                writes.forEach(all::writeBytes);
                pieces = writes.size();
            }
            return all.size() >= length;
        });
        writes.clear();
        return all.toByteArray();
    }

    /** Runs the main thread until the condition holds, for ten seconds at most. */
    static void await(BooleanSupplier condition) {
        for (int wait = 0; wait < 1000 && !condition.getAsBoolean(); wait++) {
            LockSupport.parkNanos(10_000_000);
            idle(Duration.ZERO);
        }
    }

    /** Waits for the dialog that follows an upload. */
    static AlertDialog uploaded() {
        String done = RuntimeEnvironment.getApplication().getString(R.string.isupload);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && done.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    String text(String expected) {
        return new String(received(expected.length()));
    }

    /** A frame as the wand reads it: AA 55, command, length, payload, XOR checksum. */
    static byte[] frame(int command, int... payload) {
        byte[] frame = new byte[payload.length + 6];
        frame[0] = (byte) 0xAA;
        frame[1] = 0x55;
        frame[2] = (byte) command;
        frame[3] = (byte) (payload.length >> 8);
        frame[4] = (byte) payload.length;
        int checksum = command ^ frame[3] ^ frame[4];
        for (int i = 0; i < payload.length; i++) {
            frame[5 + i] = (byte) payload[i];
            checksum ^= payload[i];
        }
        frame[frame.length - 1] = (byte) checksum;
        return frame;
    }

    /** The payload of a live frequency: hundredths of a hertz in 8 little-endian bytes, then R, G, B. */
    static int[] step(long hundredths, int rgb) {
        int[] payload = new int[11];
        for (int i = 0; i < 8; i++) {
            payload[i] = (int) (hundredths >> (8 * i)) & 0xFF;
        }
        payload[8] = rgb >> 16 & 0xFF;
        payload[9] = rgb >> 8 & 0xFF;
        payload[10] = rgb & 0xFF;
        return payload;
    }

    /** The payload of a preset upload: slot, step count, then each step's frequency, colour and seconds. */
    static int[] preset(int slot, long[] hundredths, int[] colours, int[] seconds) {
        int[] payload = new int[2 + 12 * hundredths.length];
        payload[0] = slot;
        payload[1] = hundredths.length;
        for (int i = 0; i < hundredths.length; i++) {
            System.arraycopy(step(hundredths[i], colours[i]), 0, payload, 2 + 12 * i, 11);
            payload[13 + 12 * i] = seconds[i];
        }
        return payload;
    }
}
