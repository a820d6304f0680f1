/*
 * Drives the wand connection screens under Robolectric and checks what each one sends or shows:
 * the reset setup screen, the play screen when the link drops, and the device search list. Each
 * connection test builds a Wand helper, then the activity, and then calls accept, connect or drop
 * on the wand. The assertions come only after that call, so the order of these three steps is what
 * each scenario rests on. The search test instead feeds scan results straight into the callback
 * that the screen registered.
 */
package com.nortatra.mandalawand;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {

    /**
     * The application context gives the tests their string resources and the "setting"
     * preferences, which the screens read and write.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void resetSetupConnectsSendsTheResetFrameAndShowsTheDoneDialog() {
        Wand wand = new Wand("MW3 Wand");
        Robolectric.buildActivity(UploadDefaultSetup.class).setup();
        wand.accept();

        // The seven bytes are compared with a fixed reset frame, and the done dialog must already
        // be showing when they arrive.
        assertArrayEquals(new byte[]{(byte) 0xAA, 0x55, 3, 0, 1, 0, 2}, wand.received(7));
        assertTrue(Wand.uploaded().isShowing());
    }

    @Test
    public void closingResetSetupBeforeItSendsSendsNothing() {
        Wand wand = new Wand("MW3 Wand");
        ActivityController<UploadDefaultSetup> setup = Robolectric.buildActivity(UploadDefaultSetup.class).setup();
        // This test uses connect rather than accept, as the first test does, and then tears the
        // activity down through pause, stop and destroy before any frame is expected.
        wand.connect();
        setup.pause().stop().destroy();
        // Two seconds of idle time let any delayed send run, and the write list must still be
        // empty afterwards.
        Wand.idle(Duration.ofSeconds(2));
        assertTrue(wand.writes.isEmpty());
    }

    @Test
    public void withNoWandChosenTheScreenSaysItCannotConnectAndCloses() {
        new Wand("MW3 Wand");
        // The stored address is removed after the Wand is set up, so the screen opens with no wand
        // chosen; commit makes the removal happen before the activity is built.
        app.getSharedPreferences("setting", 0).edit().remove("bleaddr").commit();
        Activity setup = Robolectric.buildActivity(UploadDefaultSetup.class).setup().get();
        Wand.idle(Duration.ZERO);

        assertEquals(app.getString(R.string.failtoconnectdevice), ShadowToast.getTextOfLatestToast());
        assertTrue(setup.isFinishing());
    }

    @Test
    public void aConnectionThatTheWandDropsClosesThePlayScreen() {
        Wand wand = new Wand("MW3 Wand");
        Activity play = Robolectric.buildActivity(BasicPlayView.class,
                new Intent(app, BasicPlayView.class).putExtra("presetid", "1")).setup().get();
        wand.accept();
        // Dropping the link after it was accepted must bring the failfailtoconnectdevice toast and
        // finish the play screen.
        wand.drop();

        assertEquals(app.getString(R.string.failtoconnectdevice), ShadowToast.getTextOfLatestToast());
        assertTrue(play.isFinishing());
    }

    @Test
    public void searchListsEachScannedDeviceOnceAndStoresTheTappedOne() {
        // The scan and connect permissions and an enabled adapter are put in place before the
        // search screen is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        Activity search = Robolectric.buildActivity(BluetoothSearchView.class).setup().get();

        // The test takes the first callback that the screen registered with the shadow scanner and
        // feeds results to it directly.
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        BluetoothDevice wand = adapter.getRemoteDevice(Wand.ADDRESS);
        shadowOf(wand).setName("MW3 Wand");
        BluetoothDevice lamp = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(lamp).setName("Lamp");
        // The wand is reported twice, at -40 and at -41 signal strength, and the lamp once, so the
        // list must hold two rows, not three.
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(wand, null, -40, 0));
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(lamp, null, -60, 0));
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(wand, null, -41, 0));

        ListView list = search.findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        // Tapping row 0 picks the wand, which was scanned first. Its name is stored under "ble"
        // and its address under "bleaddr", and the screen finishes.
        list.performItemClick(null, 0, 0);
        SharedPreferences setting = app.getSharedPreferences("setting", 0);
        assertEquals("MW3 Wand", setting.getString("ble", null));
        assertEquals(Wand.ADDRESS, setting.getString("bleaddr", null));
        assertTrue(search.isFinishing());
    }
}
