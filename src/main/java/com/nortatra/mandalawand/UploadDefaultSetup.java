/*
 * Opens a Bluetooth LE link through a bound BluetoothLeService, sends one framed command to the
 * stored device address, and then confirms with a sound and a dialog. onCreate shows a loading
 * dialog and binds the service. onServiceConnected registers this activity as the BLE callback and
 * connects. onConnected waits two seconds on the main thread, dismisses the loader and passes the
 * send to the executor. The write callback posts back to the main thread, either to show the
 * completion dialog or a failure toast.
 */
package com.nortatra.mandalawand;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UploadDefaultSetup extends AppCompatActivity implements BluetoothLeService.BleCallback {
    private BluetoothLeService mBluetoothLeService;
    /**
     * Tied to the main looper so that work from the executor thread or from service callbacks can
     * touch the UI.
     */
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private String bleaddr;
    private boolean isServiceBound = false;

    private ExecutorService executor;
    private SysFunc.LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 初始化线程池
        executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors()); // 根据CPU核心数初始化
        // 保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SharedPreferences pref = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        // When no address has been saved, the string "0" is passed unchanged to connect.
        bleaddr = pref.getString("bleaddr", "0");
        int lang = pref.getInt("lang", 0);
        SysFunc.setLang(UploadDefaultSetup.this, lang);

        setContentView(R.layout.activity_upload);

        loadingDialog = new SysFunc.LoadingDialog(this);
        // Cancelling the loader closes the activity, so the user can abandon the wait for a
        // connection.
        loadingDialog.setOnCancelListener(dialog -> finish());
        loadingDialog.showDialog();

        connectBle();
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });
    }

    private void sendBluetoothMode() {
        executor.execute(() -> {
            // A single zero byte gives a payload length of 1 in the frame.
            byte[] lampData = {0};

            try {
                // This runs on an executor thread. An IOException from building the frame falls to
                // the catch below.
                sendByte((byte) 0x03, lampData, new BluetoothLeService.WriteCallback() {
                    @Override
                    public void onWriteComplete() {
                        Log.d("BLE_UPLOAD", "Config command written.");
                        // The write callback is not assumed to run on the main thread, so the
                        // dialog work is posted to it.
                        mainThreadHandler.post(() -> afuploading());
                    }

                    @Override
                    public void onWriteFailed(int status) {
                        // A failed write is told. No completion dialog appears and the activity
                        // stays open.
                        Log.e("BLE_UPLOAD", "Config command failed. status=" + status);
                        mainThreadHandler.post(() -> Toast.makeText(UploadDefaultSetup.this, R.string.uploadfail, Toast.LENGTH_LONG).show());
                    }
                });
            } catch (Exception e) {
                Log.e("BLE_UPLOAD", "send config error", e);
                mainThreadHandler.post(() -> Toast.makeText(UploadDefaultSetup.this, R.string.uploadfail, Toast.LENGTH_LONG).show());
            }
        });
    }

    private void sendByte(byte cmd, byte[] data, BluetoothLeService.WriteCallback callback) throws IOException {

        int len = data.length;
        // The length is split big-endian into two bytes. For example, 300 gives lenH 0x01 and lenL
        // 0x2C. Any length above 65535 loses its upper bits.
        byte lenH = (byte) ((len >> 8) & 0xFF);
        byte lenL = (byte) (len & 0xFF);

        // ===== 计算校验和 =====
        byte checksum = 0;
        // The checksum XORs the command, both length bytes and each payload byte, but not the two
        // fixed header bytes. For cmd 0x03 with data {0}, it is 0x03^0x00^0x01^0x00 = 0x02.
        checksum ^= cmd;
        checksum ^= lenH;
        checksum ^= lenL;

        for (byte b : data) {
            checksum ^= b;
        }

        // ===== 组装完整帧 =====
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The frame is two fixed header bytes, then the command, the two length bytes, the payload
        // and the checksum. For the mode command this gives AA 55 03 00 01 00 02.
        out.write(0xAA);
        out.write(0x55);
        out.write(cmd);
        out.write(lenH);
        out.write(lenL);
        out.write(data);
        out.write(checksum);
        byte[] frame = out.toByteArray();

        // The hex string is only logged and does not change the frame.
        StringBuilder hex = new StringBuilder();
        for (byte b : frame) {
            hex.append(String.format("%02X ", b));
        }
        Log.d("ByteOutHex", hex.toString());

        // The whole frame goes to writeChunked, and success or failure comes back only through the
        // callback.
        mBluetoothLeService.writeChunked(frame, callback);
    }

    private void afuploading() {
        SysFunc.soundsuccess(getApplicationContext());
        alertcomplete();
    }
    private void alertcomplete(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(SysFunc.popupheading(this, getResources().getString(R.string.app_name)));
        builder.setMessage(getResources().getString(R.string.isupload));
        builder.setPositiveButton(getResources().getString(R.string.ok), (dialog , which)->{
            dialog.dismiss();
            finish();
        });
        // The dialog cannot be dismissed by cancelling, so only OK closes it, and that also
        // finishes the activity.
        builder.setCancelable(false);
        builder.show();
    }

    private void connectBle() {
        Intent serviceIntent = new Intent(this, BluetoothLeService.class);
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        // The flag is set right after the bind request, so onDestroy unbinds even if the service
        // has not connected yet.
        isServiceBound = true;
    }

    @Override
    public void onServicesDiscovered() {
        // 不需要处理
    }

    @Override
    public void onDataAvailable(byte[] data) {
        // 不需要处理
    }

    @Override
    public void onConnected() {
        // The pending task is removed in onDestroy, so leaving the activity within the two seconds
        // cancels the send.
        mainThreadHandler.postDelayed(() -> {
            if (loadingDialog != null) {
                loadingDialog.dismissDialog();
            }
            sendBluetoothMode();
        },2000);
    }

    @Override
    public void onDisconnected() {
        // Losing the link at any point shows a toast and closes the activity.
        Toast.makeText(this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show();
        finish();
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // When Bluetooth is not ready, the activity finishes without registering the callback
            // or connecting.
            if (!mBluetoothLeService.isBluetoothReady()) {
                Toast.makeText(UploadDefaultSetup.this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show();
                finish();
                return;
            }else mBluetoothLeService.setBleCallback(UploadDefaultSetup.this);

            mBluetoothLeService.connect(bleaddr);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes onDestroy skip resetting the callback on a service that
            // is gone.
            mBluetoothLeService = null;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The delayed send must not reach the executor once it is shut down.
        mainThreadHandler.removeCallbacksAndMessages(null);
        loadingDialog.dismissDialog();
        if (isServiceBound) unbindService(serviceConnection);
        // Removing the callback stops the service from calling into the destroyed activity.
        if (mBluetoothLeService!=null) mBluetoothLeService.setBleCallback(null);
        // shutdown accepts no new tasks but lets a send that is already queued run to its end.
        executor.shutdown();
    }
}
