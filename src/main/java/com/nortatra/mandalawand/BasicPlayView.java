/*
 * Plays a stored preset on a Bluetooth LE device and can upload it to one of five device slots.
 * The preset's rows (frequency, color, duration) are read from SQLite into four lists that share
 * an index and are shown in a list. A one-second countdown steps through the rows, sending each
 * one as a command and looping at the end. The saved "ble" device type decides the wire format:
 * names starting with MW3 or BLE2 get framed binary packets built by sendByte on a single-thread
 * executor, and other names get text commands. Buttons stay disabled until the bound service
 * reports a connection, and onDestroy tears down the timer, pending posts, the callback, the
 * binding and the executor.
 */
package com.nortatra.mandalawand;

import android.app.AlertDialog;
import android.content.ComponentName;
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
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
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
 * Implements BleCallback so the bound service can report connection changes; it is registered in
 * onServiceConnected and cleared in onDestroy.
 */
public class BasicPlayView extends AppCompatActivity implements BluetoothLeService.BleCallback {

    // UI Components
    private RelativeLayout showboard;
    private TextView freqnameshowb, freqshowb, timecountdown;
    private ListView list_viewcate;
    private FloatingActionButton playstopbtn, uploadbtn;
    private ImageView gifshowb;

    // Threading & Connection
    private ExecutorService executor;
    /**
     * Moves results from the executor and service callbacks onto the UI thread and schedules
     * delayed finishes; onDestroy drops every pending post.
     */
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private BluetoothLeService mBluetoothLeService;
    /**
     * A ble value starting with MW3 or BLE2 selects the binary protocol and any other value
     * selects the text commands; bleaddr is the address handed to connect.
     */
    private String bleaddr, ble;
    /**
     * Set as soon as bindService is called, so onDestroy unbinds even if the service never
     * connected.
     */
    private boolean isServiceBound = false; // Whether the service is bound
    /**
     * Keeps the toast and finish to a single run even if the service reports several disconnects.
     */
    private boolean hasHandledDisconnect = false;

    // Data Arrays
    private final ArrayList<String> freqname = new ArrayList<>();
    private final ArrayList<String> freq = new ArrayList<>();
    private final ArrayList<String> freqcolor = new ArrayList<>();
    private final ArrayList<Integer> freqtime = new ArrayList<>();

    // Playback Logic
    private String frevalout = "0", freqcolorout = "0";
    /**
     * countsumt is the total of all row durations in seconds; playposition is the current row;
     * countswitch counts ticks spent on that row.
     */
    private int countsumt = 0, playposition = 0, countswitch = 0;
    /**
     * True while playing; it toggles the play button and blocks list clicks. It also makes back
     * and return stop the device before closing.
     */
    private boolean checkplaybtn = false;
    /**
     * The running timer, or null when stopped; onFinish replaces it with a fresh one on every
     * loop.
     */
    private CountDownTimer Count;
    private String presetid;
    private SysFunc.LoadingDialog loadingDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One thread sends the commands in the order they are given; the screen stays awake
        executor = Executors.newSingleThreadExecutor();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Load Settings
        SharedPreferences setPrefs = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        ble = setPrefs.getString("ble", "None");
        bleaddr = setPrefs.getString("bleaddr", "0");
        int langSet = setPrefs.getInt("lang", 0);
        SysFunc.setLang(this, langSet);
        //Get Intent
        Intent presetintent = getIntent();
        presetid = presetintent.getStringExtra("presetid");
        String presetname = presetintent.getStringExtra("presetname");

        // Init Layout
        setContentView(R.layout.activity_presetplay);

        // Bind UI Elements
        showboard = findViewById(R.id.showb); // The overlay showing current freq
        gifshowb = findViewById(R.id.gifshowb);
        freqnameshowb = findViewById(R.id.freqnameshowb);
        freqshowb = findViewById(R.id.freqshowb);
        timecountdown = findViewById(R.id.timecount);

        // Show Loading Dialog
        loadingDialog = new SysFunc.LoadingDialog(this);

        // Safety: If user presses back during loading, finish activity
        loadingDialog.setOnCancelListener(dialog -> finish());

        // Stays up until onConnected dismisses it, a failed service check finishes the activity,
        // or onDestroy runs.
        loadingDialog.showDialog();

        // --- CONNECT TO SERVICE ---
        connectBle();


        FloatingActionButton returntomainview = findViewById(R.id.returnbtn);
        returntomainview.setOnClickListener(view -> {

            // When there is no connected service, the activity finishes without sending an off
            // command.
            if (mBluetoothLeService != null && mBluetoothLeService.isConnected()) {

                // If playing → stop safely, then wait, then finish
                if (checkplaybtn) {
                    stopPlaying();
                    // Finishing 1 s later gives the off command queued on the executor time to go
                    // out before onDestroy's shutdownNow discards queued tasks.
                    mainThreadHandler.postDelayed(this::finish, 1000);
                } else {
                    // If NOT playing → exit instantly
                    finish();
                }

                return;
            }

            finish();
        });

        playstopbtn = findViewById(R.id.playstopbtn);
        playstopbtn.setOnClickListener(view -> {
            if (!checkplaybtn) {
                startPlaying();
            } else {
                stopPlaying();
            }
        });

        uploadbtn = findViewById(R.id.uploadbtn);
        uploadbtn.setOnClickListener(view -> {
            if (checkplaybtn) {
                stopPlaying();
                // Opening the slot dialog 1 s after stopping lets the off command go out ahead of
                // any upload traffic.
                mainThreadHandler.postDelayed(this::presetSlotUpload, 1000);
            } else {
                presetSlotUpload();
            }
        });

        // Both buttons are enabled by onConnected, 2 s after the device connects.
        playstopbtn.setEnabled(false);
        uploadbtn.setEnabled(false);

        // ListView Setup
        list_viewcate = findViewById(R.id.listview);

        // Data Load
        ((TextView) findViewById(R.id.presetnameshow)).setText(presetname);
        // Order matters: the lists must be filled before totaltime sums them and before
        // listviewcre builds the adapter over them.
        getpresetinfo();
        totaltime();
        listviewcre();

        // Mirrors the return button: it stops with a 1 s delay only when connected and playing,
        // and otherwise closes at once.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {

                // If connected AND playing → stop playing first
                if (mBluetoothLeService != null
                        && mBluetoothLeService.isConnected()
                        && checkplaybtn) {

                    stopPlaying();
                    mainThreadHandler.postDelayed(BasicPlayView.this::finish, 1000);

                } else {
                    // If not playing → close instantly
                    finish();
                }
            }
        });
    }

    // --- Helper to prevent crash ---
    private boolean isValidPlayPosition(int position) {
        // An empty preset makes every position invalid, so nothing is selected or sent.
        return position >= 0 && position < freqtime.size();
    }

    /**
     * Starts from playposition, which is 0 at launch and after every stop, so playback begins at
     * the first row; the timer always runs for the full countsumt.
     */
    private void startPlaying() {
        // Update Button Icon
        runOnUiThread(() -> playstopbtn.setImageResource(R.drawable.veciconstop));

        checkplaybtn = true;
        showboard.setVisibility(View.VISIBLE);

        // Start GIF Background
        Glide.with(this).asGif().load(R.drawable.bgon).into(gifshowb);

        // Start from current or 0
        if (isValidPlayPosition(playposition)) {
            // Sends the first row at once; the timer's first tick comes about a second later.
            programmaticallySelectItem(playposition);
        }

        initializeCountdownTimer();
        Count.start();
    }

    /**
     * Cancels the timer, sends frequency 0 with black to turn the device output off, then resets
     * progress and the UI.
     */
    private void stopPlaying() {
        if (Count != null) {
            Count.cancel();
            Count = null;
        }

        if (ble.startsWith("MW3") || ble.startsWith("BLE2"))
        {
            sendCommand(0, "#000000");

        }
           else// Legacy string command
            mBluetoothLeService.write("A7.83$#000000%11111?".getBytes());

        runOnUiThread(() -> {
            checkplaybtn = false;
            playposition = 0;
            countswitch = 0;

            // Update UI
            playstopbtn.setImageResource(R.drawable.veciconplay);

            // Reset Timer Text
            int totalMinutes = countsumt / 60;
            int totalSeconds = countsumt % 60;
            // For example, countsumt 125 gives "2 : 5"; seconds are not zero-padded.
            timecountdown.setText(totalMinutes + " : " + totalSeconds);

            showboard.setVisibility(View.GONE);
        });
    }

    private void initializeCountdownTimer() {
        // Lasts countsumt seconds and ticks every second; tick counts, not elapsed time, decide
        // when to advance a row.
        Count = new CountDownTimer(countsumt * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // With durations [3, 2], row 0 is replaced by row 1 on tick 3 and playposition
                // becomes 2 on tick 5; from then on ticks do nothing until onFinish loops.
                if (playposition < freqtime.size()) {
                    countswitch++;
                    if (countswitch == freqtime.get(playposition)) {
                        playposition++;
                        countswitch = 0;

                        // Move to next frequency if exists
                        if (isValidPlayPosition(playposition)) {
                            programmaticallySelectItem(playposition);
                        }
                    }

                    // Update time text
                    int totalSeconds = (int) (millisUntilFinished / 1000);
                    int minutes = totalSeconds / 60;
                    int seconds = totalSeconds % 60;
                    timecountdown.setText(minutes + " : " + seconds);
                }
            }

            @Override
            public void onFinish() {
                // Loop playback
                playposition = 0;
                countswitch = 0;

                int totalMinutes = countsumt / 60;
                int totalSeconds = countsumt % 60;
                timecountdown.setText(totalMinutes + " : " + totalSeconds);
                SysFunc.soundsuccess(getApplicationContext());
                // Safety check on loop restart

                if (isValidPlayPosition(playposition)) {
                    programmaticallySelectItem(playposition);
                }

                // Restart timer
                initializeCountdownTimer();
                Count.start();
            }
        };
    }

    /**
     * Highlights the row, sends it in the device's format, and updates the overlay's name,
     * frequency and color; callers pass only positions that isValidPlayPosition accepts.
     */
    public void programmaticallySelectItem(int position) {

        // Apply selection state
        ((SysFunc.CustomAdapterIconColorPreset) list_viewcate.getAdapter()).setSelectedPosition(position);

        frevalout = freq.get(position);
        freqcolorout = freqcolor.get(position);

        try {
            // Truncates the decimal value to two decimals, so "7.839" shows and sends as 7.83 and
            // "4.35" stays 4.35. Locale.US keeps the dot separator whatever language setLang applied.
            double correctedfreq = BigDecimal.valueOf(Double.parseDouble(frevalout)).setScale(2, RoundingMode.DOWN).doubleValue();
            frevalout = String.format(Locale.US, "%.2f", correctedfreq);

            // The binary path takes the truncated number, while the text path uses the formatted
            // string.
            if (ble.startsWith("MW3")|| ble.startsWith("BLE2")) {
                // Send Bluetooth command safely
                sendCommand(correctedfreq,freqcolorout);

            }
            else{    // Build Command String
                // For example, frequency "7.83" with color "#FF0000" becomes
                // "A7.83$#FF0000%11111?".
                String command = "A" + frevalout + "$" + freqcolorout + "%11111?";
                // Send Bluetooth command safely
                mBluetoothLeService.write(command.getBytes());}

            // Update UI texts

            freqnameshowb.setText(freqname.get(position));
            freqshowb.setText(frevalout + " Hz");

            // Apply color to text
            freqnameshowb.setTextColor(Color.parseColor(freqcolorout));
            freqshowb.setTextColor(Color.parseColor(freqcolorout));

        } catch (NumberFormatException e) {
            Log.e("ProgrammaticSelect", "Invalid frequency value: " + frevalout, e);
        }
    }

    /**
     * Offers five slots; the chosen dialog index (0 to 4) picks the slot.
     */
    private void presetSlotUpload() {
        CharSequence[] slots = new CharSequence[]{getResources().getString(R.string.preslot1), getResources().getString(R.string.preslot2), getResources().getString(R.string.preslot3), getResources().getString(R.string.preslot4), getResources().getString(R.string.preslot5)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(SysFunc.popupheading(this, getResources().getString(R.string.uploadwand)));
        ListAdapter adapter = new SysFunc.PopupDialogCustomAdapter(this, R.layout.itemlist_menu, slots);

        builder.setAdapter(adapter, (dialog, position) -> {
            dialog.dismiss();
            loadingDialog.showDialog();

            // The binary upload sends the 0-based index as the slot byte, while the text upload
            // sends 1 to 5, as in "K1".
            if (ble.startsWith("MW3") || ble.startsWith("BLE2")) {
                sendBluetoothUpload(position);
            } else {
                uploading(position + 1);
            }
        });
        builder.show();
    }

    /**
     * Runs on the executor and paces the device with sleeps: "K" plus the slot, then one "L" line
     * per row using the raw stored frequency text, for example "L7.83$#00FF00%11111?60;". Three
     * rows take about 1.2 + 1.2 + 3 × 0.8 + 1.2 = 6 s.
     */
    private void uploading(int slot) {
        executor.execute(() -> {
            try {
                Thread.sleep(1200);

                String command = "K" + slot; // Start slot command
                mBluetoothLeService.write(command.getBytes());
                Thread.sleep(1200);

                for (int i = 0; i < freq.size(); ++i) {
                    Thread.sleep(800);
                    String line = "L" + freq.get(i) + "$" + freqcolor.get(i) + "%11111?" + freqtime.get(i) + ";";
                    mBluetoothLeService.write(line.getBytes());
                }

                Thread.sleep(1200);

            } catch (Exception e) {
                // A cut-short upload is not reported as complete.
                mainThreadHandler.post(this::failuploading);
                return;
            }
            // Posted only after every write call has returned.
            mainThreadHandler.post(this::afuploading); // Ensure UI update on Main Thread
        });
    }

    private void failuploading() {
        // An upload that onDestroy cut short has no screen left to tell.
        if (isDestroyed()) return;
        loadingDialog.dismissDialog();
        Toast.makeText(this, R.string.uploadfail, Toast.LENGTH_LONG).show();
    }

    /**
     * Plays the success sound, hides the loading dialog, and shows a message whose only button
     * closes the activity.
     */
    private void afuploading() {
        SysFunc.soundsuccess(getApplicationContext());
        if (loadingDialog != null && !isFinishing() && !isDestroyed()) {
            loadingDialog.dismissDialog();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(SysFunc.popupheading(this, getResources().getString(R.string.app_name)));
        builder.setMessage(getResources().getString(R.string.isupload));
        builder.setPositiveButton(getResources().getString(R.string.leave), (dialog, id) -> finish());
        final AlertDialog dialog = builder.create();

        // The button is colored in the show listener because AlertDialog creates its buttons only
        // when the dialog is shown.
        dialog.setOnShowListener(dialogInterface -> {
            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (button != null) {
                button.setTextColor(Color.RED);
            }
        });
        dialog.show();
    }

    /**
     * Reads the preset's rows by column position (2 = frequency, 3 = color, 4 = seconds), so it
     * depends on the basicprogram table's column order. Names are left empty. Any exception, such
     * as a non-integer time, is logged and ends loading.
     */
    private void getpresetinfo() {
        try (DBLibrary dbHelper = new DBLibrary(this); SQLiteDatabase db = dbHelper.getReadableDatabase(); Cursor presetcursor = db.rawQuery("SELECT * FROM basicprogram WHERE basic_id = ?", new String[]{presetid})) {

            if (presetcursor.moveToFirst()) {
                do {
                    String freqvalc = presetcursor.getString(2);
                    String freqcolorc = presetcursor.getString(3);
                    String freqtimec = presetcursor.getString(4);

                    // ListView Array Input
                    freqname.add("");
                    freq.add(freqvalc);
                    freqcolor.add(freqcolorc);
                    freqtime.add(Integer.parseInt(freqtimec));
                } while (presetcursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("BasicPlayView", "Error loading preset info", e);
        }
    }

    /**
     * For example, durations [60, 45, 30] sum to 135 and display as "2 : 15".
     */
    private void totaltime() {
        countsumt = 0;
        for (int i = 0; i < freqtime.size(); i++)
            countsumt += freqtime.get(i);

        int totalMinutes = countsumt / 60;
        int totalSeconds = countsumt % 60;
        timecountdown.setText(totalMinutes + " : " + totalSeconds);
    }

    private void listviewcre() {
        SysFunc.CustomAdapterIconColorPreset listAdapter = new SysFunc.CustomAdapterIconColorPreset(this, freqname, freq, freqcolor, freqtime);

        list_viewcate.setAdapter(listAdapter);
        list_viewcate.invalidateViews();

        list_viewcate.setOnItemClickListener((parent, view, position, id) -> {
            // Manual selection is refused while playing so that it cannot interfere with the
            // timer's row sequence.
            if (checkplaybtn) {
                Toast.makeText(BasicPlayView.this, "Selection is disabled while playing.", Toast.LENGTH_SHORT).show();
                return;
            }

            ((SysFunc.CustomAdapterIconColorPreset) list_viewcate.getAdapter()).setSelectedPosition(position);
            frevalout = freq.get(position);
            freqcolorout = freqcolor.get(position);

            try {
                double correctedfreq = BigDecimal.valueOf(Double.parseDouble(frevalout)).setScale(2, RoundingMode.DOWN).doubleValue();
                frevalout = String.format(Locale.US, "%.2f", correctedfreq);

                if (ble.startsWith("MW3") || ble.startsWith("BLE2")) {
                    // Send Bluetooth command safely
                    sendCommand(correctedfreq, freqcolorout);

                }
                else{    // Build Command String
                    String command = "A" + frevalout + "$" + freqcolorout + "%11111?";
                    // Send Bluetooth command safely
                    mBluetoothLeService.write(command.getBytes());}

                // The overlay stays visible until stopPlaying hides it.
                showboard.setVisibility(View.VISIBLE);
                freqshowb.setText(frevalout + " Hz");
                freqshowb.setTextColor(Color.parseColor(freqcolorout));
                Glide.with(BasicPlayView.this).asGif().load(R.drawable.bgon).into(gifshowb);

            } catch (NumberFormatException e) {
                Log.e("ListViewItemClick", "Invalid frequency value: " + frevalout, e);
                Toast.makeText(view.getContext(), "Invalid frequency value", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds the upload payload: a slot byte and a row-count byte, then per row 8 bytes of
     * frequency × 100 (least significant first), 3 color bytes and 1 seconds byte. The count and
     * time bytes keep only the low 8 bits, so 300 s becomes 44.
     */
    private void sendBluetoothUpload(int slot) {
        executor.execute(() -> {
            try {
                byte presetCount = (byte) freq.size();

                ArrayList<Byte> payload = new ArrayList<>();
                payload.add((byte) slot);
                payload.add(presetCount);

                for (int i = 0; i < freq.size(); i++) {
                    // ---- Frequency ----
                    double freqValue = Double.parseDouble(freq.get(i));
                    freqValue = BigDecimal.valueOf(freqValue).setScale(2, RoundingMode.DOWN).doubleValue();

                    // After truncation, 7.83 × 100 may land slightly off 783 in floating point;
                    // rounding gives 783, sent as 0F 03 followed by six zero bytes.
                    long scaledFreq = Math.round(freqValue * 100);
                    for (int b = 0; b < 8; b++)
                        payload.add((byte) ((scaledFreq >> (b * 8)) & 0xFF));

                    // ---- Color ----
                    int[] rgb = SysFunc.hexStringToRGB(freqcolor.get(i));
                    // When the color cannot be parsed no color bytes are added, so that row is 3
                    // bytes shorter.
                    if (rgb != null) {
                        payload.add((byte) rgb[0]);
                        payload.add((byte) rgb[1]);
                        payload.add((byte) rgb[2]);
                    }

                    // ---- Time ----
                    payload.add(freqtime.get(i).byteValue());
                }

                byte[] fullpayload = new byte[payload.size()];
                for (int i = 0; i < payload.size(); i++)
                    fullpayload[i] = payload.get(i);

                // Command 0x02: preset upload
                sendByte((byte) 0x02, fullpayload, new BluetoothLeService.WriteCallback() {
                    @Override
                    public void onWriteComplete() {
                        Log.d("BLE_UPLOAD", "Preset payload written. Now sending config command.");

                        // Show the upload result on the main thread
                        mainThreadHandler.post(() -> {
                                            afuploading();
                                        }
                        );
                    }

                    @Override
                    public void onWriteFailed(int status) {
                        Log.e("BLE_UPLOAD", "Preset payload failed. status=" + status);
                        mainThreadHandler.post(BasicPlayView.this::failuploading);
                    }
                                   });

            } catch (Exception e) {
                Log.e("BLE_UPLOAD", "sendBluetoothUpload error", e);
                mainThreadHandler.post(BasicPlayView.this::failuploading);
            }
        });

    }

    /**
     * Live command 0x00 with a payload of 8 bytes of frequency × 100, least significant first,
     * plus 3 color bytes (11 bytes when the color parses); results are only logged.
     */
    private void sendCommand(double frequency, String RGBstring) {
        executor.execute(() -> {
            try {

                // Stopping sends 0 with "#000000", which yields eleven zero bytes.
                long freqHz = Math.round(frequency * 100);

                ArrayList<Byte> payload = new ArrayList<>();

                // ---- Frequency ----
                for (int b = 0; b < 8; b++)
                    payload.add((byte) ((freqHz >> (b * 8)) & 0xFF));

                //Extract RGB, if fails, return null
                int[] rgb = SysFunc.hexStringToRGB(RGBstring);
                if (rgb != null) {
                    payload.add((byte) rgb[0]);
                    payload.add((byte) rgb[1]);
                    payload.add((byte) rgb[2]);
                }
                byte[] fullpayload = new byte[payload.size()];

                for (int i = 0; i < payload.size(); i++)
                    fullpayload[i] = payload.get(i);

                sendByte((byte) 0x00, fullpayload, new BluetoothLeService.WriteCallback() {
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
     * Frames a payload as AA 55, command, length high and low, payload, then the XOR checksum, so
     * a frame is six bytes longer than its payload. It logs the frame in hex and hands the whole
     * frame to writeChunked with the caller's callback; callers invoke it on the executor thread.
     */
    private void sendByte(byte command, byte[] payload, BluetoothLeService.WriteCallback callback)
        throws IOException {

            int len = payload.length;
            byte lenHi = (byte) ((len >> 8) & 0xFF);
            byte lenLo = (byte) (len & 0xFF);

            // checksum = command ^ lenHi ^ lenLo ^ payload bytes
            byte checksum = command;
            checksum ^= lenHi;
            checksum ^= lenLo;
            for (byte b : payload) checksum ^= b;

            // ---- BUILD MESSAGE ----
            ByteArrayOutputStream bleUploadBOS = new ByteArrayOutputStream();

            // Header (2 bytes)
            bleUploadBOS.write(0xAA);
            bleUploadBOS.write(0x55);

            // Command byte (1 byte)
            bleUploadBOS.write(command);

            // Length (2 bytes, high byte first)
            bleUploadBOS.write(lenHi);
            bleUploadBOS.write(lenLo);

            // Payload (N bytes)
            bleUploadBOS.write(payload);

            // Checksum (1 byte)
            bleUploadBOS.write(checksum);

            byte[] bleUploadData = bleUploadBOS.toByteArray();

            StringBuilder bleUploadSb = new StringBuilder();

            for (byte b : bleUploadData) {
                bleUploadSb.append(String.format("%02X ", b));
            }

            Log.d("ByteOutHex", bleUploadSb.toString());

        mBluetoothLeService.writeChunked(bleUploadData, callback);
    }

    /**
     * The service reference arrives later through serviceConnection, and until then
     * mBluetoothLeService is null.
     */
    private void connectBle(){
        // --- CONNECT TO SERVICE ---
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // BIND_AUTO_CREATE ensures service starts if not running
        bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
        isServiceBound = true;
    }

    // --- BLE Callbacks Implementation ---
    @Override
    public void onConnected() {
        // Delay to hide loading
        mainThreadHandler.postDelayed(() -> {
                if (loadingDialog != null && !isFinishing() && !isDestroyed()) {
                loadingDialog.dismissDialog();
            }
            playstopbtn.setEnabled(true);
            uploadbtn.setEnabled(true);
            }, 2000);
    }

    @Override
    public void onDisconnected() {
        // Handle connection drop
        mainThreadHandler.post(() -> {
            if (hasHandledDisconnect || isFinishing() || isDestroyed()) {
                    return;
                }

                hasHandledDisconnect = true;

                Toast.makeText(BasicPlayView.this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show();
                finish();
            });
    }

    @Override
    public void onServicesDiscovered() {
        // Not used here
    }

    @Override
    public void onDataAvailable(byte[] data) {
        // Incoming data is not used here
    }

    // --- Service Connection Listener ---
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Takes the service instance from the binder so methods can be called on it directly.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();

            // Initial check
            if (!mBluetoothLeService.isBluetoothReady()) {
                Toast.makeText(BasicPlayView.this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            // The callback is registered before connect so that connection results reach this
            // activity.
            mBluetoothLeService.setBleCallback(BasicPlayView.this);
            // Connect
            mBluetoothLeService.connect(bleaddr);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Left null after an unexpected service loss; the return and back handlers check for
            // null before using it.
            mBluetoothLeService = null;
        }
    };

    /**
     * Tears down in order: cancel the timer, drop pending posts (delayed finishes, upload results,
     * onConnected), detach the callback, unbind, then shutdownNow, which interrupts any running
     * upload sleep.
     */
    @Override
    protected void onDestroy() {
        // Stop timer immediately (NO UI after this)
        if (Count != null) {
            Count.cancel();
            Count = null;
        }

        // Remove ALL pending handler callbacks
        mainThreadHandler.removeCallbacksAndMessages(null);

        // Stop BLE callbacks
        if (mBluetoothLeService != null) {
            mBluetoothLeService.setBleCallback(null);
        }

        // Unbind service
        if (isServiceBound) {
            unbindService(serviceConnection);
            isServiceBound = false;
        }

        // Shutdown executor
        if (executor != null) {
            executor.shutdownNow();
        }

        // A connection lost while connecting leaves the loading dialog up.
        loadingDialog.dismissDialog();

        super.onDestroy();
    }
}
