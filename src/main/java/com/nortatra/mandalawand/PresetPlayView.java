/*
 * Plays a stored preset, a list of frequency entries each with a name, value, colour and duration
 * in seconds, on a Bluetooth LE device, and can upload the preset to one of five slots on that
 * device. On creation it reads the preset's rows from the cuselement table into parallel lists,
 * binds to BluetoothLeService and connects to the address saved in preferences. Playing runs a
 * CountDownTimer over the summed duration, moves to the next entry when the current one's seconds
 * have passed, and starts again from the first entry when the timer ends. The saved device type
 * string picks the protocol: text commands written directly, or framed binary packets built by
 * sendByte and queued on a single-thread executor. The shared fields checkplaybtn, playposition
 * and countswitch carry the play state between the buttons, the timer and the list.
 */
package com.nortatra.mandalawand;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements BleCallback so the service can report connection events here; the callback is
 * registered in onServiceConnected and cleared in onDestroy.
 */
public class PresetPlayView extends AppCompatActivity implements BluetoothLeService.BleCallback {

    private BluetoothLeService mBluetoothLeService;
    private boolean isServiceBound = false;
    private SysFunc.LoadingDialog loadingDialog;
    /**
     * ble holds the saved device type, and its prefix decides the protocol everywhere; frevalout,
     * frenameout and freqcolorout hold the most recently sent entry, with frevalout reformatted to
     * two decimals.
     */
    private String bleaddr, ble, presetid, frevalout = "0", frenameout = "", freqcolorout = "0";
    private int lang;
    private ListView list_viewcate;
    private RelativeLayout showboard;
    private ImageView gifshowb;
    private TextView freqnameshowb, freqshowb, timecountdown;
    /**
     * Parallel lists filled row by row in getpresetinfo, so index i in each list describes the
     * same entry; freqid keeps the id used for the description popup.
     */
    private final ArrayList<String>
            freqid = new ArrayList<>(),
            freqname = new ArrayList<>(),
            freq = new ArrayList<>(),
            freqcolor = new ArrayList<>();
    /**
     * Duration of each entry in whole seconds, since the timer ticks once a second and countswitch
     * is compared against these values.
     */
    private final ArrayList<Integer> freqtime = new ArrayList<>();
    /**
     * countsumt is the total preset length in seconds, playposition the index of the entry now
     * playing, and countswitch the seconds already spent on that entry.
     */
    private int countsumt = 0, playposition = 0, countswitch = 0;
    private CountDownTimer Count;
    private FloatingActionButton playstopbtn;
    /**
     * True while a preset is playing; the return and back handlers, the upload button and the
     * list's tap handler all branch on it.
     */
    private boolean checkplaybtn = false;
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private ExecutorService executor;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to the service's LocalBinder to reach the service object
            // directly.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // The callback is registered before connect so that onConnected and onDisconnected for
            // this connection reach the activity.
            if (!mBluetoothLeService.isBluetoothReady()) {
                Toast.makeText(PresetPlayView.this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show();
                finish();
            } else {
                mBluetoothLeService.setBleCallback(PresetPlayView.this);
                mBluetoothLeService.connect(bleaddr);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBluetoothLeService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Commands run on one thread, so they reach the service in the order they were queued.
        executor = Executors.newSingleThreadExecutor();
        // Keeps the screen on so playback and its countdown stay visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SharedPreferences sp = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        // With the defaults, "0" as the address and "None" as the type, the type matches neither
        // MW3 nor BLE2, so the text protocol is used.
        bleaddr = sp.getString("bleaddr", "0");
        ble = sp.getString("ble", "None");
        lang = sp.getInt("lang", 0);
        SysFunc.setLang(this, lang);

        Intent intent = getIntent();
        presetid = intent.getStringExtra("presetid");
        String presetname = intent.getStringExtra("presetname");
        setContentView(R.layout.activity_presetplay);

        showboard = findViewById(R.id.showb);
        gifshowb = findViewById(R.id.gifshowb);
        freqnameshowb = findViewById(R.id.freqnameshowb);
        freqshowb = findViewById(R.id.freqshowb);
        timecountdown = findViewById(R.id.timecount);

        loadingDialog = new SysFunc.LoadingDialog(this);
        // Cancelling the loading dialog ends the activity; otherwise the dialog stays until
        // onConnected dismisses it.
        loadingDialog.setOnCancelListener(dialog -> finish());
        loadingDialog.showDialog();
        // Only binds here; the actual connect call happens once onServiceConnected delivers the
        // service.
        connectBle();

        FloatingActionButton returnbtn = findViewById(R.id.returnbtn);
        returnbtn.setOnClickListener(v -> {
            // With no connected service there is nothing to stop on the device, so the activity
            // finishes at once.
            if (mBluetoothLeService == null || !mBluetoothLeService.isConnected()) {
                finish();
            } else if (checkplaybtn) {
                stopPlaying();
                // When playing, the one-second delay lets the stop command be written before the
                // activity finishes.
                mainThreadHandler.postDelayed(this::finish, 1000);
            } else {
                finish();
            }
        });

        playstopbtn = findViewById(R.id.playstopbtn);
        playstopbtn.setOnClickListener(v -> {
            if (!checkplaybtn) {
                startPlaying();
            } else {
                stopPlaying();
            }
        });

        FloatingActionButton uploadbtn = findViewById(R.id.uploadbtn);
        uploadbtn.setOnClickListener(v -> {
            if (checkplaybtn) {
                stopPlaying();
                // Stopping first, then opening the slot chooser a second later, lets the stop
                // command go out before any upload writes.
                mainThreadHandler.postDelayed(this::presetSlotUpload, 1000);
            } else {
                presetSlotUpload();
            }
        });

        list_viewcate = findViewById(R.id.listview);
        TextView presnamec = findViewById(R.id.presetnameshow);
        presnamec.setText(presetname);
        // Order matters: getpresetinfo fills the lists, totaltime sums their durations, and
        // listviewcre builds the adapter over those same lists.
        getpresetinfo();
        totaltime();
        listviewcre();

        // Modern back press handling
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Mirrors the return button: while playing it stops first and finishes a second
                // later, otherwise it finishes at once.
                if (mBluetoothLeService == null || !mBluetoothLeService.isConnected()) {
                    finish();
                } else if (checkplaybtn) {
                    stopPlaying();
                    mainThreadHandler.postDelayed(() -> finish(), 1000);
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * True when position indexes an existing entry; callers check it before selecting an entry.
     */
    private boolean isValidPlayPosition(int position) {
        return position >= 0 && position < freqtime.size();
    }

    private void startPlaying() {
        runOnUiThread(() -> playstopbtn.setImageResource(R.drawable.veciconstop));
        checkplaybtn = true;
        showboard.setVisibility(View.VISIBLE);
        Glide.with(this).asGif().load(R.drawable.bgon).into(gifshowb);

        // playposition is 0 after a stop, so playback always begins by sending and showing the
        // first entry.
        if (isValidPlayPosition(playposition)) {
            programmaticallySelectItem(playposition);
        }

        // A fresh timer is built on each start because stopPlaying cancels and clears the previous
        // one.
        initializeCountdownTimer();
        Count.start();
    }

    private void stopPlaying() {
        if (Count != null) {
            Count.cancel();
            Count = null;
        }

        // For a type like "MW3-X" or "BLE2-A" a binary frame with frequency 0 and colour #000000
        // is queued; any other type gets the fixed text command written directly.
        if (ble.startsWith("MW3") || ble.startsWith("BLE2")) {
            sendCommand(0, "#000000");
        } else {
            mBluetoothLeService.write("A7.83$#000000%11111?".getBytes());
        }

        // Resets the play state and restores the total time display, so a total of 125 seconds
        // shows "2 : 5" (seconds are not zero-padded).
        runOnUiThread(() -> {
            checkplaybtn = false;
            playposition = 0;
            countswitch = 0;
            playstopbtn.setImageResource(R.drawable.veciconplay);
            int mins = countsumt / 60;
            int secs = countsumt % 60;
            timecountdown.setText(mins + " : " + secs);
            showboard.setVisibility(View.GONE);
        });
    }

    private void initializeCountdownTimer() {
        // The long multiplication gives the whole preset length in milliseconds, with one tick per
        // second.
        Count = new CountDownTimer(countsumt * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (playposition < freqtime.size()) {
                    countswitch++;
                    // With durations [3, 2], countswitch reaches 3 on the third tick, playposition
                    // moves to 1 and entry 1 is sent; two ticks later playposition becomes 2, and
                    // the guard above stops further work.
                    if (countswitch == freqtime.get(playposition)) {
                        playposition++;
                        countswitch = 0;
                        if (isValidPlayPosition(playposition)) {
                            programmaticallySelectItem(playposition);
                        }
                    }

                    // Shows the remaining time; for example, 64500 ms left gives 64 seconds, which
                    // displays as "1 : 4".
                    int currentTimeSeconds = (int) (millisUntilFinished / 1000);
                    int mins = currentTimeSeconds / 60;
                    int secs = currentTimeSeconds % 60;
                    timecountdown.setText(mins + " : " + secs);
                }
            }

            @Override
            public void onFinish() {
                // When the full duration ends, the state resets, a success sound plays, the first
                // entry is sent again and a new timer starts, so the preset loops until stopped.
                playposition = 0;
                countswitch = 0;
                int mins = countsumt / 60;
                int secs = countsumt % 60;
                timecountdown.setText(mins + " : " + secs);
                SysFunc.soundsuccess(getApplicationContext());

                if (isValidPlayPosition(playposition)) {
                    programmaticallySelectItem(playposition);
                }

                initializeCountdownTimer();
                Count.start();
            }
        };
    }

    /**
     * Highlights the entry in the list, sends it to the device and updates the display; callers
     * pass a position already checked by isValidPlayPosition.
     */
    public void programmaticallySelectItem(int position) {
        ((SysFunc.CustomAdapterIconColorPreset) list_viewcate.getAdapter()).setSelectedPosition(position);

        frevalout = freq.get(position);
        frenameout = freqname.get(position);
        freqcolorout = freqcolor.get(position);

        try {
            // Truncates, not rounds, the decimal value to two decimals (7.839 becomes 7.83, 4.35
            // stays 4.35). The truncated value is what gets sent and shown.
            double freqvalue = BigDecimal.valueOf(Double.parseDouble(frevalout)).setScale(2, RoundingMode.DOWN).doubleValue();
            // Locale.US keeps a decimal point in the text regardless of the device locale, and
            // "%.2f" pads values, so 7.8 becomes "7.80".
            frevalout = String.format(Locale.US, "%.2f", freqvalue);

            // The binary path gets the numeric value; the text path builds a string such as
            // "A7.80$#FF0000%11111?".
            if (ble.startsWith("MW3") || ble.startsWith("BLE2")) {
                sendCommand(freqvalue, freqcolorout);
            } else {
                String command = "A" + frevalout + "$" + freqcolorout + "%11111?";
                mBluetoothLeService.write(command.getBytes());
            }

            freqnameshowb.setText(frenameout);
            freqshowb.setText(frevalout + " Hz");
            freqnameshowb.setTextColor(Color.parseColor(freqcolorout));
            freqshowb.setTextColor(Color.parseColor(freqcolorout));

        } catch (NumberFormatException e) {
            // The parse fails before anything is sent, so neither the device nor the display
            // changes for this entry.
            Log.e("ProgrammaticSelect", "Invalid frequency value: " + frevalout, e);
        }
    }

    /**
     * Offers five slots; the chosen index is 0 to 4, which the binary upload sends as is and the
     * text upload sends plus one.
     */
    private void presetSlotUpload() {
        final CharSequence[] slots = {
                getResources().getString(R.string.preslot1),
                getResources().getString(R.string.preslot2),
                getResources().getString(R.string.preslot3),
                getResources().getString(R.string.preslot4),
                getResources().getString(R.string.preslot5)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(SysFunc.popupheading(this, getResources().getString(R.string.uploadwand)));
        builder.setAdapter(new SysFunc.PopupDialogCustomAdapter(this, R.layout.itemlist_menu, slots), (dialog, which) -> {
            dialog.dismiss();
            // The loading dialog stays up until afuploading or failuploading dismisses it.
            loadingDialog.showDialog();
            if (ble.startsWith("MW3") || ble.startsWith("BLE2")) {
                sendBluetoothUpload(which);
            } else {
                uploading(which + 1);
            }
        });
        builder.show();
    }

    /**
     * Text-protocol upload, paced by fixed sleeps on the executor so the UI thread never waits.
     * The sequence is: 2 s, the slot command such as "K3", 1.2 s, then 800 ms before each entry's
     * line, and a final 1.2 s. Three entries therefore take about 6.8 s.
     */
    private void uploading(int index) {
        executor.execute(() -> {
            try {
                Thread.sleep(2000);
                mBluetoothLeService.write(("K" + index).getBytes());
                Thread.sleep(1200);
                for (int i = 0; i < freq.size(); i++) {
                    Thread.sleep(800);
                    // Sends the frequency as stored, without the two-decimal truncation; an entry
                    // gives for example "L7.83$#FF0000%11111?30;".
                    String command = "L" + freq.get(i) + "$" + freqcolor.get(i) + "%11111?" + freqtime.get(i) + ";";
                    mBluetoothLeService.write(command.getBytes());
                }
                Thread.sleep(1200);
            } catch (Exception e) {
                // Any exception ends the loop early, and the upload is reported as failed.
                mainThreadHandler.post(this::failuploading);
                return;
            }
            mainThreadHandler.post(this::afuploading);  // runs on the UI thread
        });
    }


    /**
     * Posted from the executor, so it may run after the activity is gone; in that case there is no
     * window left to show a toast or dialog on.
     */
    private void failuploading() {
        if (isDestroyed()) return;
        loadingDialog.dismissDialog();
        Toast.makeText(this, R.string.uploadfail, Toast.LENGTH_LONG).show();
    }

    private void afuploading() {
        // onDestroy lets a running upload finish, when no screen is left to show its dialog on.
        if (isDestroyed()) return;
        SysFunc.soundsuccess(getApplicationContext());
        if (loadingDialog != null) {
            loadingDialog.dismissDialog();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(SysFunc.popupheading(this, getResources().getString(R.string.app_name)));
        builder.setMessage(getResources().getString(R.string.isupload));
        builder.setPositiveButton(getResources().getString(R.string.ok), (dialog, which) -> dialog.dismiss());
        AlertDialog d = builder.create();
        // The dialog's buttons exist only once it is shown, so the colour is set in the show
        // listener.
        d.setOnShowListener(dialog -> {
            Button okButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
            if (okButton != null) {
                okButton.setTextColor(Color.WHITE);
            }
        });
        d.show();
    }

    /**
     * Binary upload payload: slot byte, entry count byte, then for each entry 8 bytes of frequency
     * times 100, 3 RGB bytes when the colour parses, and 1 duration byte. Two entries with colours
     * give 2 + 2 × 12 = 26 bytes, and framing by sendByte adds 6 more.
     */
    private void sendBluetoothUpload(int slot) {
        executor.execute(() -> {
            try {
                int lengthfreq = freq.size();
                ArrayList<Byte> buffer = new ArrayList<>();

                buffer.add((byte) slot);
                buffer.add((byte) lengthfreq);

                for (int i = 0; i < freq.size(); ++i) {
                    double value = Double.parseDouble(freq.get(i));
                    double freqvalue = BigDecimal.valueOf(value).setScale(2, RoundingMode.DOWN).doubleValue();
                    // Truncation first, then scaling: 7.839 becomes 7.83 and then 783, or 0x030F.
                    // Rounding the product keeps floating-point error from dropping it to 782.
                    long f = Math.round(freqvalue * 100);

                    // Little-endian order, lowest byte first, so 783 goes out as 0F 03 followed by
                    // six zero bytes.
                    buffer.add((byte) (f & 0xFF));
                    buffer.add((byte) ((f >> 8) & 0xFF));
                    buffer.add((byte) ((f >> 16) & 0xFF));
                    buffer.add((byte) ((f >> 24) & 0xFF));
                    buffer.add((byte) ((f >> 32) & 0xFF));
                    buffer.add((byte) ((f >> 40) & 0xFF));
                    buffer.add((byte) ((f >> 48) & 0xFF));
                    buffer.add((byte) ((f >> 56) & 0xFF));

                    int[] rgb = SysFunc.hexStringToRGB(freqcolor.get(i));
                    // When the colour does not parse, the entry is written without its 3 RGB
                    // bytes.
                    if (rgb != null) {
                        buffer.add((byte) rgb[0]);
                        buffer.add((byte) rgb[1]);
                        buffer.add((byte) rgb[2]);
                    }

                    buffer.add((byte) freqtime.get(i).intValue());
                }

                byte[] payload = new byte[buffer.size()];
                for (int i = 0; i < buffer.size(); i++) {
                    payload[i] = buffer.get(i);
                }

                // Command byte 0x02 marks the upload frame, where live playback uses 0x00 in
                // sendCommand.
                sendByte((byte) 0x02, payload, new BluetoothLeService.WriteCallback() {
                    @Override
                    public void onWriteComplete() {
                        Log.d("BLE_UPLOAD", "Preset payload written. Now sending config command.");
                        // Success is shown only after the service reports the whole write
                        // complete, and it is posted to the UI thread.
                        mainThreadHandler.post(()->PresetPlayView.this.afuploading());
                    }

                    @Override
                    public void onWriteFailed(int status) {
                        // The loading dialog shown before the upload closes and the failure is told.
                        Log.e("BLE_UPLOAD", "Preset payload failed. status=" + status);
                        mainThreadHandler.post(PresetPlayView.this::failuploading);
                    }
                });

            } catch (Exception e) {
                Log.e("BLE_UPLOAD", "sendBluetoothUpload error", e);
                mainThreadHandler.post(PresetPlayView.this::failuploading);
            }
        });
    }

    /**
     * Builds an 11-byte payload (8-byte little-endian frequency times 100, then 3 RGB bytes) and
     * queues it on the executor as command 0x00. The outcome is only logged, so playback does not
     * wait on it.
     */
    private void sendCommand(double freqvalue, String color) {
        executor.execute(() -> {
            long f = Math.round(freqvalue * 100);
            ArrayList<Byte> buffer = new ArrayList<>();

            buffer.add((byte) (f & 0xFF));
            buffer.add((byte) ((f >> 8) & 0xFF));
            buffer.add((byte) ((f >> 16) & 0xFF));
            buffer.add((byte) ((f >> 24) & 0xFF));
            buffer.add((byte) ((f >> 32) & 0xFF));
            buffer.add((byte) ((f >> 40) & 0xFF));
            buffer.add((byte) ((f >> 48) & 0xFF));
            buffer.add((byte) ((f >> 56) & 0xFF));

            int[] rgb = SysFunc.hexStringToRGB(color);
            if (rgb != null) {
                buffer.add((byte) rgb[0]);
                buffer.add((byte) rgb[1]);
                buffer.add((byte) rgb[2]);
            }

            byte[] payload = new byte[buffer.size()];
            for (int i = 0; i < buffer.size(); i++) {
                payload[i] = buffer.get(i);
            }

            // sendByte declares IOException from ByteArrayOutputStream.write(byte[]), which is why
            // the call is wrapped here.
            try {
                sendByte((byte) 0x00, payload, new BluetoothLeService.WriteCallback() {
                    @Override
                    public void onWriteComplete() {
                        Log.d("BLE_UPLOAD", "Preset payload written. Now sending config command.");

                    }
                    @Override
                    public void onWriteFailed(int status) {
                        Log.e("BLE_UPLOAD", "Preset payload failed. status=" + status);
                    }
                });


            } catch (Exception e) {
                Log.e("BLE_UPLOAD", "send preset error", e);
            }
        });
    }



    /**
     * Frames a payload as AA 55, the command, a 16-bit big-endian length, the payload and an XOR
     * checksum, and hands the frame to the service. An 11-byte payload gives length bytes 00 0B
     * and a 17-byte frame.
     */
    private void sendByte(byte cmd, byte[] payload, BluetoothLeService.WriteCallback callback) throws IOException {
        int len = payload.length;
        byte lenHigh = (byte) ((len >> 8) & 0xFF);
        byte lenLow  = (byte) (len & 0xFF);

        // checksum = CMD ^ LEN_HIGH ^ LEN_LOW ^ data[0..n]
        byte checksum = cmd;
        // The two header bytes are left out of the checksum. For command 0x02, length 00 02 and
        // payload 01 03, the checksum is 02^00^02^01^03 = 0x02.
        checksum ^= lenHigh;
        checksum ^= lenLow;
        for (byte b : payload) checksum ^= b;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xAA);
        out.write(0x55);
        out.write(cmd);
        out.write(lenHigh);
        out.write(lenLow);
        out.write(payload);
        out.write(checksum);

        byte[] full = out.toByteArray();
        StringBuilder hexLog = new StringBuilder();
        for (byte b : full) hexLog.append(String.format("%02X ", b));
        Log.d("ByteOutHex", hexLog.toString());

        // The whole frame and the caller's callback go to the service's writeChunked; the callback
        // is the only way the caller learns the result.
        mBluetoothLeService.writeChunked(full, callback);
    }


    /**
     * BIND_AUTO_CREATE creates the service if needed, and the flag tells onDestroy that an unbind
     * is owed.
     */
    private void connectBle() {
        Intent serviceIntent = new Intent(this, BluetoothLeService.class);
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        isServiceBound = true;
    }

    /**
     * Dismissal goes through the main-thread handler, so the dialog is touched on the UI thread.
     */
    @Override
    public void onConnected() {
        // When connected successfully, dismiss loading dialog after a delay
        mainThreadHandler.postDelayed(() -> {
            if (loadingDialog != null) {
                loadingDialog.dismissDialog();
            }
        }, 2000);

    }

    /**
     * A lost connection ends the activity, since nothing can be played or uploaded.
     */
    @Override
    public void onDisconnected() {
        // Handle disconnection
        Toast.makeText(this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onServicesDiscovered() {
        // We don't use this in this activity
    }

    @Override
    public void onDataAvailable(byte[] data) {
        // We don't use this in this activity
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding and clearing the callback keep the service from calling back into a destroyed
        // activity.
        if (isServiceBound) {
            unbindService(serviceConnection);
        }
        if (mBluetoothLeService != null) {
            mBluetoothLeService.setBleCallback(null);
        }
        // Shutdown ExecutorService
        executor.shutdown();
        // A running timer would go on queuing commands on the shut executor.
        if (Count != null) {
            Count.cancel();
        }
        // Dismissing here keeps the loading dialog from outliving its activity window.
        loadingDialog.dismissDialog();
    }

    /**
     * Reads the rows for presetid with columns 2 name, 3 frequency, 4 id, 5 colour and 6 duration
     * as text. An empty result leaves every list empty and the total at 0; an exception is logged
     * and keeps the rows already read.
     */
    private void getpresetinfo() {
        try (DBCustom mDatabaseHelper = new DBCustom(this)) {
            // The try-with-resources blocks close the cursor and database, then the helper, even
            // on error.
            try (SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
                 Cursor cursor = db.rawQuery("SELECT * FROM cuselement WHERE cus_id = ?",
                        new String[]{presetid})) {
                if (cursor.moveToFirst()) {
                    do {
                        freqid.add(cursor.getString(4));
                        freqname.add(cursor.getString(2));
                        freq.add(cursor.getString(3));
                        freqcolor.add(cursor.getString(5));
                        freqtime.add(Integer.parseInt(cursor.getString(6)));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Log.e("FrequencyList", "Error fetching frequency data", e);
        }
    }

    /**
     * Sums the durations and shows the total; durations [30, 45, 60] give 135 seconds, shown as "2
     * : 15".
     */
    private void totaltime() {
        countsumt = 0;
        for (int i = 0; i < freqtime.size(); i++) {
            countsumt += freqtime.get(i);
        }
        int mins = countsumt / 60;
        int secs = countsumt % 60;
        timecountdown.setText(mins + " : " + secs);
    }

    private void listviewcre() {
        SysFunc.CustomAdapterIconColorPreset adapter = new SysFunc.CustomAdapterIconColorPreset(this, freqname, freq, freqcolor, freqtime);
        list_viewcate.setAdapter(adapter);
        list_viewcate.invalidateViews();

        list_viewcate.setOnItemClickListener((parent, view, position, id) -> {
            // Taps are refused while playing, so a manual choice cannot override the entry the
            // timer is on.
            if (checkplaybtn) {
                Toast.makeText(this, "Selection is disabled while playing.", Toast.LENGTH_SHORT).show();
                return;
            }

            ((SysFunc.CustomAdapterIconColorPreset) list_viewcate.getAdapter()).setSelectedPosition(position);

            // Same send path as programmaticallySelectItem, but it also shows the board and
            // animation, since nothing else has made them visible when not playing.
            frevalout = freq.get(position);
            frenameout = freqname.get(position);
            freqcolorout = freqcolor.get(position);

            try {
                double freqvalue = BigDecimal.valueOf(Double.parseDouble(frevalout)).setScale(2, RoundingMode.DOWN).doubleValue();
                frevalout = String.format(Locale.US, "%.2f", freqvalue);

                if (ble.startsWith("MW3") || ble.startsWith("BLE2")) {
                    sendCommand(freqvalue, freqcolorout);
                } else {
                    String command = "A" + frevalout + "$" + freqcolorout + "%11111?";
                    mBluetoothLeService.write(command.getBytes());
                }

                showboard.setVisibility(View.VISIBLE);
                freqnameshowb.setText(frenameout);
                freqshowb.setText(frevalout + " Hz");
                freqnameshowb.setTextColor(Color.parseColor(freqcolorout));
                freqshowb.setTextColor(Color.parseColor(freqcolorout));
                Glide.with(this).asGif().load(R.drawable.bgon).into(gifshowb);

            } catch (NumberFormatException e) {
                Log.e("ListViewItemClick", "Invalid frequency value: " + frevalout, e);
                Toast.makeText(view.getContext(), "Invalid frequency value", Toast.LENGTH_SHORT).show();
            }
        });

        list_viewcate.setOnItemLongClickListener((parent, view, position, id) -> {
            // Opens the description popup for the entry's stored id and name.
            freqdescription(freqid.get(position), freqname.get(position));
            // Consumed, so the press does not also select and send the entry.
            return true;
        });
    }

    /**
     * Shows an entry's description in a centred popup; id "0" uses the generic custom-frequency
     * text, and any other id is looked up through SysFunc for the current language.
     */
    private void freqdescription(String id, String name) {
        String desri = id.equals("0")
                ? getResources().getString(R.string.customfreq)
                : SysFunc.getFreqDescription(this, lang, id);
        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View popupdesView = inflater.inflate(R.layout.item_dialogfreqdescription, findViewById(R.id.popup_desitem));
            // Created focusable, so the popup takes touch and key input until it is closed.
            PopupWindow popupWindow = new PopupWindow(popupdesView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popupWindow.showAtLocation(popupdesView, Gravity.CENTER, 0, 0);
            TextView head = popupdesView.findViewById(R.id.heading), desptv = popupdesView.findViewById(R.id.descriptiontxt);
            head.setText(name);
            desptv.setText(desri);
            Button close = popupdesView.findViewById(R.id.btn_close_popup);
            close.setOnClickListener(v -> popupWindow.dismiss());
        } catch (Exception ignored) {
        }
    }

}
