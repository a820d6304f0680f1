/*
 * Lists nearby Bluetooth LE devices and saves the tapped one as the wand. onCreate sets the
 * language, builds the list, and either starts the scan or first asks for the missing permissions;
 * onRequestPermissionsResult then starts the scan or closes the screen. Each new address from the
 * scan adds one row, and onDestroy stops the scan.
 */
package com.nortatra.mandalawand;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

/**
 * Scans for Bluetooth LE devices and stores the one that is tapped as the wand: its name under
 * "ble" and its address under "bleaddr" in the "setting" preferences.
 */
@SuppressLint("MissingPermission")
public class BluetoothSearchView extends AppCompatActivity {

    /**
     * From Android 12 the scan and connect permissions are needed; earlier versions need fine
     * location to get LE scan results.
     */
    private static final String[] PERMISSIONS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
            : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Three parallel lists sharing one index. rows backs the adapter, so appending to it and
     * calling notifyDataSetChanged shows a new row.
     */
    private final ArrayList<String> devicename = new ArrayList<>();
    private final ArrayList<String> deviceaddr = new ArrayList<>();
    private final ArrayList<String> rows = new ArrayList<>();
    private SysFunc.CustomAdapterIcon adapter;
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // The scanner reports the same device many times; the address check keeps one row per
            // device.
            if (deviceaddr.contains(device.getAddress())) {
                return;
            }
            // Unnamed devices are stored with an empty name, so their row shows only the address.
            String name = device.getName() != null ? device.getName() : "";
            devicename.add(name);
            deviceaddr.add(device.getAddress());
            rows.add(name + "\n" + device.getAddress());
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The language is set before inflating the layout so its strings use the chosen locale.
        SysFunc.setLang(this, getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE).getInt("lang", 0));
        setContentView(R.layout.activity_basic);

        FloatingActionButton returnBtn = findViewById(R.id.returnbtn);
        returnBtn.setOnClickListener(view -> finish());

        ListView list = findViewById(R.id.listview);
        adapter = new SysFunc.CustomAdapterIcon(this, rows, null);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // position indexes the name and address lists because rows grew in step with them.
            getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE).edit()
                    .putString("ble", devicename.get(position))
                    .putString("bleaddr", deviceaddr.get(position))
                    .apply();
            finish();
        });

        // One missing permission is enough to request them all. The scan then starts from
        // onRequestPermissionsResult, which does not check the request code.
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
                return;
            }
        }
        startScan();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result, as when the request is interrupted, counts as denied.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            startScan();
        } else {
            Toast.makeText(this, R.string.needpermission, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void startScan() {
        BluetoothAdapter bluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        // A disabled adapter gives no scanner, which ends the screen with a message.
        scanner = bluetoothAdapter != null && bluetoothAdapter.isEnabled() ? bluetoothAdapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            Toast.makeText(this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        scanner.startScan(scanCallback);
    }

    @Override
    protected void onDestroy() {
        // scanner is null when the scan never started, so only a started scan is stopped.
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
        super.onDestroy();
    }
}
