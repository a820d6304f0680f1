package com.nortatra.mandalawand;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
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
import android.widget.EditText;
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
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ScanResultView extends AppCompatActivity implements BluetoothLeService.BleCallback {
    private String ble, bleaddr;
    private ArrayList<String> freqid = new ArrayList<>();
    private final ArrayList<String> freqname = new ArrayList<>(), freq = new ArrayList<>(), freqcolor = new ArrayList<>();
    private final ArrayList<Integer> freqtime = new ArrayList<>();
    private RelativeLayout showboard;
    private ImageView gifshowb;
    private TextView freqnameshowb, freqshowb, timecountdown;
    private ListView list_viewcate;
    private long[] indexlist;
    private int lang;
    private String frevalout = "0", frenameout = "", freqcolorout = "0";
    private CountDownTimer Count;
    private int countsumt = 0;//max เวลา
    private boolean checkplaybtn = false;
    private FloatingActionButton playstopbtn;
    private int playposition = 0, countswitch = 0;
    private ExecutorService executor;
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private SysFunc.LoadingDialog loadingDialog;
    private BluetoothLeService mBluetoothLeService;
    private boolean isServiceBound = false;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            BluetoothLeService.LocalBinder binder
                    = (BluetoothLeService.LocalBinder) service;
            mBluetoothLeService = binder.getService();
            //สั่ง initialize bluetooth
            if (!mBluetoothLeService.isBluetoothReady()) {
                // If Bluetooth is not ready, the activity returns to PresetView instead of
                // connecting.
                Toast.makeText(ScanResultView.this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show();
                startActivity(new Intent(ScanResultView.this, PresetView.class));
                finish();
                return;
            }

            // The callback is registered before connect so connection events reach this activity.
            mBluetoothLeService.setBleCallback(ScanResultView.this);
            mBluetoothLeService.connect(bleaddr);//send address device
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBluetoothLeService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One thread, so the commands reach the wand in the order they were given.
        executor = Executors.newSingleThreadExecutor();
        // Keeps the screen on while this activity is visible, so playback is not interrupted by
        // the screen timing out.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        ble = sharedPref.getString("ble", "None");
        bleaddr = sharedPref.getString("bleaddr", "0");
        lang = sharedPref.getInt("lang", 0);
        //เช็คภาษา
        SysFunc.setLang(this, lang);

        Intent intent = getIntent();
        long totalsc = intent.getLongExtra("totalsc", 0);//ค่าที่เภา้ป้อน
        // resultele and indexkey describe the same elements by position. freqtime comes from
        // indexkey and the other lists from resultele, and saving, selecting and the adapter read
        // them at the same index, so both extras need equal length.
        freqid = intent.getStringArrayListExtra("resultele");//ค่าที่เภา้ป้อน

        //indexkey sum=time
        indexlist = intent.getLongArrayExtra("indexkey");

        // setContentView must come before the findViewById calls. timecountdown must be found
        // before totaltime writes to it, and timeprocessing and getdatapreset must fill their
        // lists before listviewcre hands them to the adapter.
        setContentView(R.layout.activity_resultpresetplay);
        //////////////////////////zone
        //หัวบน
        showboard = findViewById(R.id.showb);
        //GIF
        gifshowb = findViewById(R.id.gifshowb);
        //ตั๋งชื่อ
        freqnameshowb = findViewById(R.id.freqnameshowb);
        //freq
        freqshowb = findViewById(R.id.freqshowb);
        //เวลานับถอยหลัง
        timecountdown = findViewById(R.id.timecount);

        //จำนวนรวม
        TextView totalnumber = findViewById(R.id.totalnumber);
        // Always uses comma grouping regardless of device locale: 1234567 → "1,234,567".
        String formattedNumber = NumberFormat.getNumberInstance(Locale.US).format(totalsc);
        totalnumber.setText(formattedNumber);
// Create a LoadingDialog instance
        loadingDialog = new SysFunc.LoadingDialog(this);

        //back
        FloatingActionButton returnbtn = findViewById(R.id.returnbtn);
        returnbtn.setOnClickListener(v -> {
            if(mBluetoothLeService != null && mBluetoothLeService.isConnected()){
                //ถ้าเล่น
                if(checkplaybtn){
                    stopPlaying();
                    //หน่วงเวลา 1 วิ
                    mainThreadHandler.postDelayed(() -> {
                        startActivity(new Intent(ScanResultView.this, PresetView.class));
                        finish();
                    }, 1000);
                    return;
                }
            }
            startActivity(new Intent(ScanResultView.this, PresetView.class));
            finish();
        });
        //play/stop
        playstopbtn = findViewById(R.id.playstopbtn);
        playstopbtn.setOnClickListener(v -> {

            // mBluetoothLeService stays null until onServiceConnected runs, so taps before then
            // call connectBle again.
            if (mBluetoothLeService == null) {
                connectBle();
            }else{
                if (!checkplaybtn) {
                    startPlaying();
                } else {
                    stopPlaying();
                }
            }
        });
        //upload
        FloatingActionButton uploadbtn = findViewById(R.id.uploadbtn);
        uploadbtn.setOnClickListener(v -> {
            // If Bluetooth is not connected, start the connection process.
            if (mBluetoothLeService == null) {
                connectBle();
            }else{
                if (checkplaybtn) {
                    stopPlaying();
                    // Upload starts one second after the stop command is issued.
                    mainThreadHandler.postDelayed(this::presetSlotUpload, 1000);
                } else {
                    presetSlotUpload();
                }
            }
        });
        //save
        FloatingActionButton savebtn = findViewById(R.id.savebtn);
        savebtn.setOnClickListener(v -> {
            insertPresetName();
        });
        //listcate
        list_viewcate = findViewById(R.id.listview);
        //เวลาของแต่ละ element จากผลรวมหลักของ index
        timeprocessing();
        //หาช่วงเวลา แปลง sec
        totaltime();
        //get data preset name
        getdatapreset();
        //สร้าง listview
        listviewcre();

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Without a connection, back leaves at once. While playing, it stops first and
                // leaves one second later.
                if (mBluetoothLeService == null || !mBluetoothLeService.isConnected()) {
                    startActivity(new Intent(ScanResultView.this, PresetView.class));
                    finish();
                    return;
                }
                if (checkplaybtn) {
                    stopPlaying();
                    mainThreadHandler.postDelayed(() -> {
                        startActivity(new Intent(ScanResultView.this, PresetView.class));
                        finish();
                    }, 1000);
                } else {
                    startActivity(new Intent(ScanResultView.this, PresetView.class));
                    finish();
                }

            }
        });

    }
    //AlertDialog InsertPreSetName
    // ##########################################################################################################################################################
    private void insertPresetName() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setCustomTitle(SysFunc.popupheading(this, getResources().getString(R.string.insertprename)));
        // Set up the input
        final EditText input = new EditText(this);
        input.setHint(getResources().getString(R.string.scanresultp));
        input.requestFocus();
        alertDialogBuilder.setView(input);

        // Set Positive button
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.conf), (dialog, which) -> {
            dialog.dismiss();
            // Get customer name
            String heading = input.getText().toString().trim();
            // A blank or whitespace-only name falls back to the default preset name.
            if(heading.isEmpty()){
                heading = getResources().getString(R.string.createpre);
            }
            listsavetodb(heading);
        });

        // Set Cancel button
        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.canc), (dialog, which) -> dialog.dismiss());

        // finally, show it
        alertDialogBuilder.show();
    }

    private void listsavetodb(String cusname) {
//Save
        DateFormat df = new SimpleDateFormat("MMMM dd, yyyy HH:mm");
        String today = df.format(new Date());
        // Get an instance of the database
        DBCustom myhelper = new DBCustom(this);
        SQLiteDatabase sqLiteDatabase = myhelper.getWritableDatabase();

        // Create a new map of values for the new program name to be inserted
        ContentValues values = new ContentValues();
        values.put("cus_name", cusname);
        values.put("cus_temp1", today);  // Add date information

        // Insert the new program name into the database and get the new program's ID
        long programId = sqLiteDatabase.insert("cusprogram", null, values);  // Use long instead of int
        // Check for insertion success
        if (programId == -1) {
            // Handle error during insertion (e.g., log the error, display a message)
            Log.e("PresetCreateView", "Failed to insert preset name");
            sqLiteDatabase.close();
            return;
        }

        // Insert each element of the preset program using the new program ID
        for (int i = 0; i < freqid.size(); i++) {  // Iterate over the collected names
            // One row per freqid. ele_temp1..3 hold the element id, color and seconds at the same
            // position.
            values = new ContentValues();
            values.put("cus_id", (int)programId);  // Get program ID
            values.put("ele_name", freqname.get(i)); // Store element name
            values.put("ele_freq", freq.get(i)); // Store element frequency
            values.put("ele_temp1", freqid.get(i)); // Store element ID
            values.put("ele_temp2", freqcolor.get(i)); // Store element color
            values.put("ele_temp3", freqtime.get(i)); // Store element time
            sqLiteDatabase.insert("cuselement", null, values);
        }

        // Close the database connection
        sqLiteDatabase.close();

        // Show success message and navigate back
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.saveresultscan), Toast.LENGTH_LONG).show();
        startActivity(new Intent(this, PresetView.class));
        finish();
    }

//################################################################################
//################################################################################
//PLAY
//PLAY
//PLAY

    /**
     * Checks if the given position is a valid index for the frequency time list.
     *
     * @param position The position to check.
     * @return true if the position is valid, false otherwise.
     */
    private boolean isValidPlayPosition(int position) {
        // Bounds are checked against freqtime. The other lists share its length.
        return position >= 0 && position < freqtime.size();
    }

    private void startPlaying() {
        // Update the UI immediately on the main thread
        runOnUiThread(() -> playstopbtn.setImageResource(R.drawable.veciconstop));
        checkplaybtn = true;

        // Show the playback board views
        showboard.setVisibility(View.VISIBLE);
        Glide.with(this).asGif().load(R.drawable.bgon).into(gifshowb);

        // Safely select the initial item if the position is valid
        if (isValidPlayPosition(playposition)) {
            programmaticallySelectItem(playposition);
        }

        // Initialize and start the countdown timer
        initializeCountdownTimer();
        Count.start();
    }

    /**
     * Stops the playback, cancels the timer, and resets the UI.
     */
    private void stopPlaying() {
        // Cancel any running timer
        if (Count != null) {
            Count.cancel();
            // Nulled so a later stop skips the cancel.
            Count = null;
        }

        // Send a command to the Bluetooth service to turn off/stop
        if (ble.startsWith("MW3") || ble.startsWith("BLE2")) {
            // MW3/BLE2 devices get frequency 0 with black. Other devices get a fixed text command
            // whose color is black.
            sendCommand(0, "#000000");
        } else {
            mBluetoothLeService.write("A7.83$#000000%11111?".getBytes());
        }

        // Update UI on the main thread
        runOnUiThread(() -> {
            checkplaybtn = false;
            // Playback always resumes from the first element after a stop.
            playposition = 0; // Reset to the start
            countswitch = 0;  // Reset the switch counter

            // Reset play button icon
            playstopbtn.setImageResource(R.drawable.veciconplay);

            // Update the countdown display to the total time
            int minutes = countsumt / 60;
            int seconds = countsumt % 60;
            timecountdown.setText(minutes + " : " + seconds);

            // Hide the playback board views
            showboard.setVisibility(View.GONE);
        });
    }

    /**
     * Initializes the CountdownTimer used for playback.
     */
    private void initializeCountdownTimer() {
        // The timer runs for the total duration of all frequencies
        Count = new CountDownTimer(countsumt * 1000L, 1000) {

            /**
             * Called every second. Updates the countdown display and handles
             * moving to the next frequency in the list when its duration is met.
             * @param millisUntilFinished The amount of time until the timer finishes.
             */
            @Override
            public void onTick(long millisUntilFinished) {
                // Check if the playout index is still within the bounds of the list
                if (playposition < freqtime.size()) {
                    // countswitch counts the ticks spent on the current element. When it reaches
                    // that element's seconds, playback moves to the next element and the count
                    // restarts. Once playposition passes the last element, ticks no longer update
                    // the display.
                    countswitch++; // Increment the switch counter each second

                    // If the current element's duration is met...
                    if (countswitch == freqtime.get(playposition)) {
                        playposition++;         // Move to the next element
                        countswitch = 0;        // Reset the switch counter

                        // Check if the next position is valid before selecting it
                        if (isValidPlayPosition(playposition)) {
                            programmaticallySelectItem(playposition);
                        }
                    }

                    // Update the remaining time display
                    int totalSeconds = (int) (millisUntilFinished / 1000);
                    int minutes = totalSeconds / 60;
                    int seconds = totalSeconds % 60;
                    timecountdown.setText(minutes + " : " + seconds);


                }
            }

            /**
             * Called when the timer is finished (after countsumt seconds).
             * It plays a sound and immediately restarts the playback.
             */
            @Override
            public void onFinish() {
                // Reset for the next loop
                playposition = 0;
                // onFinish restarts from element 0 with a new timer, so playback loops until
                // stopPlaying cancels it. Count always points at the newest timer, so cancel stops
                // the one that is running.
                countswitch = 0;

                // Reset display to the total duration
                int minutes = countsumt / 60;
                int seconds = countsumt % 60;
                timecountdown.setText(minutes + " : " + seconds);

                SysFunc.soundsuccess(getApplicationContext());

                // Safely select the first item to start the new loop
                if (isValidPlayPosition(playposition)) {
                    programmaticallySelectItem(playposition);
                }

                // Create and start a new timer to loop
                initializeCountdownTimer();
                Count.start();
            }
        };
    }

    /**
     * Precondition: position is valid for freq, freqname and freqcolor. Callers only check it
     * against freqtime, so all four lists must have the same length. Unlike a list click, the name
     * is shown without the index percentage.
     */
    public void programmaticallySelectItem(int position) {
        // ดึง adapter ของ ListView
        SysFunc.CustomAdapterIconColorPreset adapter = (SysFunc.CustomAdapterIconColorPreset) list_viewcate.getAdapter();

        // อัปเดตสถานะ selectedPosition ใน adapter
        adapter.setSelectedPosition(position);

        // ใช้ค่าที่ต้องการ (แทนที่จะใช้ parent, view ตรงจาก setOnItemClickListener)
        frevalout = freq.get(position);
        frenameout = freqname.get(position);
        freqcolorout = freqcolor.get(position);

        // เรียก UI หรือ service ที่ต้องการใช้
        try {
            // Truncates the decimal value rather than rounds: "7.839" → 7.83 → "7.83", and "4.35"
            // stays 4.35. On NumberFormatException no command is sent and the board text stays as
            // it was, though the selection and the out fields have already changed.
            double frequencyValue = BigDecimal.valueOf(Double.parseDouble(frevalout)).setScale(2, RoundingMode.DOWN).doubleValue(); // ตัดทศนิยมหลัง 2 ตำแหน่ง
            frevalout = String.format(Locale.US, "%.2f", frequencyValue); // เก็บทศนิยมหลัง 2 ตำแหน่ง
            if (ble.startsWith("MW3") || ble.startsWith("BLE2")) {
                sendCommand(frequencyValue, freqcolorout);
            } else {
                mBluetoothLeService.write(("A" + frevalout + "$" + freqcolorout + "%11111?").getBytes());
            }

            // เรียก UI หรือ service ที่ต้องการใช้
            freqnameshowb.setText(frenameout);
            freqshowb.setText(frevalout + " Hz");
            freqnameshowb.setTextColor(Color.parseColor(freqcolorout));
            freqshowb.setTextColor(Color.parseColor(freqcolorout));
        } catch (NumberFormatException e) {
            Log.e("ProgrammaticSelect", "Invalid frequency value: " + frevalout, e);
        }
    }

//################################################################################
//################################################################################
//send wand

    private void presetSlotUpload() {
        //จำนวน dialog
        CharSequence[] slots;
        //สร้าง list
        slots = new CharSequence[]{
                getResources().getString(R.string.preslot1),
                getResources().getString(R.string.preslot2),
                getResources().getString(R.string.preslot3),
                getResources().getString(R.string.preslot4),
                getResources().getString(R.string.preslot5)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(SysFunc.popupheading(this, getResources().getString(R.string.uploadwand)));
        builder.setAdapter(new SysFunc.PopupDialogCustomAdapter(this, R.layout.itemlist_menu, slots), (dialog, which) -> {
            // The 'which' argument contains the index position of the selected item
            // Handle the selected item's click here
            dialog.dismiss();
            //เคลียร์
            loadingDialog.showDialog();
            if (ble.startsWith("MW3") || ble.startsWith("BLE2")) {
                sendBluetoothUpload(which);
            }else{
                // The text protocol takes slots 1–5, while sendBluetoothUpload takes 0–4.
                uploading(which + 1);
            }
        });
        builder.show();
    }
    //UPLOAD
    private void uploading(int slot) {
        executor.execute(() -> {
            try {
                // Text protocol for devices other than MW3/BLE2. First "K<slot>" with a 1-based
                // slot, then one "L<freq>$<color>%11111?<seconds>;" per element. The sleeps pace
                // the writes on the executor thread, and frequencies are sent as stored, not
                // truncated.
                Thread.sleep (2000);
                mBluetoothLeService.write(("K"+slot).getBytes()); //writing Data to the device
                Thread.sleep (1200);
                for (int i = 0; i < freq.size(); i++) {
                    Thread.sleep (800);
                    mBluetoothLeService.write(("L" + freq.get(i) + "$" + freqcolor.get(i) + "%11111?" + freqtime.get(i)+";").getBytes());
                }
                Thread.sleep (1200);
            } catch (Exception e) {
                // A sequence that an exception cut short is reported as failed.
                mainThreadHandler.post(this::failuploading);
                return;
            }
            mainThreadHandler.post(this::afuploading);
        });
    }
    //########################################
    private void failuploading() {
        if (isDestroyed()) return;
        loadingDialog.dismissDialog();
        Toast.makeText(this, R.string.uploadfail, Toast.LENGTH_LONG).show();
    }

    private void afuploading(){
        // onDestroy lets a running upload finish, when no screen is left to show its dialog on.
        if (isDestroyed()) return;
        //เเสดงการสำเร็จ
        SysFunc.soundsuccess(getApplicationContext());
        if (loadingDialog != null) {
            // Dismiss the dialog
            loadingDialog.dismissDialog();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(SysFunc.popupheading(this, getResources().getString(R.string.app_name)));
        builder.setMessage(getResources().getString(R.string.isupload));
        builder.setPositiveButton(getResources().getString(R.string.ok), (dialog, which) -> {
            dialog.dismiss();
        });
        // สร้าง AlertDialog
        AlertDialog dialog = builder.create();
        // ก่อนที่จะโชว์ dialog
        dialog.setOnShowListener(dialog1 -> {
            // แก้ไขสีปุ่มบวก (positive button)
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // The positive button exists only once the dialog is shown, hence the show listener
            // and the null check.
            if (positiveButton != null) {
                positiveButton.setTextColor(Color.WHITE); // เปลี่ยนสีปุ่มเป็นสีขาว
            }
        });
        dialog.show();
    }

//################################################################################
//################################################################################
//get data
    private void getdatapreset() {
        //get data preset
        for (String id : freqid) {
            String select_name = SysFunc.getfreqname(this, lang, id);
            String color = SysFunc.getColor(this, id);
            String freq1 = SysFunc.getfreq(this, id);
            // Black entries are replaced by a color derived from the frequency.
            if ("#000000".equals(color)) {
                color = SysFunc.frequencyToDynamicRGB(freq1);
            }
            // Adds exactly one entry to freq, freqcolor and freqname per id, keeping them aligned
            // by position.
            freq.add(freq1);
            freqcolor.add(color);
            freqname.add(select_name);
        }

    }

//################################################################################
//################################################################################
    private void timeprocessing() {
        //หา time
        for (long value : indexlist) {
            // Each element's seconds are the digit sum of its index value, reduced once more when
            // above 9: 987 → 24 → 6. Only one extra reduction is made, so a first sum of 88 gives
            // 16. For a negative value the '-' counts as -1, since getNumericValue returns -1 for
            // it.
            String strValue = String.valueOf(value);
            int digitSum = 0;
            // Calculate the sum of digits
            for (int i = 0; i < strValue.length(); i++) {
                char digitChar = strValue.charAt(i);
                digitSum += Character.getNumericValue(digitChar);
            }
            if (digitSum > 9) {
                // If the top digit sum is greater than 9, calculate the sum of those digits
                String topStrValue = String.valueOf(digitSum);
                int topDigitSum = 0;
                for (int j = 0; j < topStrValue.length(); j++) {
                    char topDigitChar = topStrValue.charAt(j);
                    topDigitSum += Character.getNumericValue(topDigitChar);
                }
                freqtime.add(topDigitSum);
            } else {
                freqtime.add(digitSum);
            }
        }
    }

    private void totaltime() {
        countsumt = 0;
        for (int i = 0; i < freqtime.size(); i++) {
            countsumt += freqtime.get(i);
        }
        // จำนวนเวลาทั้งหมด
        int minutes = countsumt / 60;
        int seconds = countsumt % 60;
        timecountdown.setText(minutes + " : " + seconds);

    }

//################################################################################
//################################################################################
//LIST VIEW
    private void listviewcre(){
        //set contentlist
        SysFunc.CustomAdapterIconColorPreset adapter;
        adapter = new SysFunc.CustomAdapterIconColorPreset(this, freqname, freq, freqcolor, freqtime);
        list_viewcate.setAdapter(adapter);
        list_viewcate.invalidateViews();
        //
        list_viewcate.setOnItemClickListener((parent, view, position, id) -> {
            if (mBluetoothLeService == null) {
                connectBle();
                return;
            }
            // Manual selection is blocked during playback so it doesn't fight the timer's
            // selection.
            if (checkplaybtn) {
                Toast.makeText(this, "Selection is disabled while playing.", Toast.LENGTH_SHORT).show();
                return;
            }
            // ดึง adapter ของ ListView
            SysFunc.CustomAdapterIconColorPreset adapter1 = (SysFunc.CustomAdapterIconColorPreset) list_viewcate.getAdapter();

            // อัปเดตสถานะ selectedPosition ใน adapter
            adapter1.setSelectedPosition(position);

            // ใช้ค่าที่ต้องการ (แทนที่จะใช้ parent, view ตรงจาก setOnItemClickListener)

            frevalout = freq.get(position);
            // Only the list click appends the index value and "%" to the shown name.
            frenameout = freqname.get(position) + indexlist[position] + "%";
            freqcolorout = freqcolor.get(position);

            // เรียก UI หรือ service ที่ต้องการใช้
            try {
                double frequencyValue = BigDecimal.valueOf(Double.parseDouble(frevalout)).setScale(2, RoundingMode.DOWN).doubleValue(); // ตัดทศนิยมหลัง 2 ตำแหน่ง
                frevalout = String.format(Locale.US, "%.2f", frequencyValue); // เก็บทศนิยมหลัง 2 ตำแหน่ง
                if (ble.startsWith("MW3") || ble.startsWith("BLE2")) {
                    sendCommand(frequencyValue, freqcolorout);
                } else {
                    mBluetoothLeService.write(("A" + frevalout + "$" + freqcolorout + "%11111?").getBytes());
                }

                // เรียก UI หรือ service ที่ต้องการใช้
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
            // set dialog message
            freqdescription(freqid.get(position), freqname.get(position));

          // Consumed, so the press does not also send the frequency.
          return true;
        });
    }
//################################################################################
        private void freqdescription(String id, String name) {
            String descriptionOutput;

            // ตรวจสอบค่าข้อมูล
            if (id.equals("0")) {
                // Id "0" shows the custom-frequency text instead of a looked-up description.
                descriptionOutput = getResources().getString(R.string.customfreq);
            } else {
                descriptionOutput = SysFunc.getFreqDescription(this, lang, id);
            }

            // Any exception while building the popup is swallowed, and no popup appears.
            try {
                // สร้างหน้าต่างป๊อปอัพ
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View customView = inflater.inflate(R.layout.item_dialogfreqdescription, findViewById(R.id.popup_desitem));
                PopupWindow popup = new PopupWindow(customView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                popup.showAtLocation(customView, Gravity.CENTER, 0, 0);

                // ตั้งค่าข้อความ
                TextView heading = customView.findViewById(R.id.heading);
                heading.setText(name);
                TextView description = customView.findViewById(R.id.descriptiontxt);
                description.setText(descriptionOutput);

                // ปุ่มปิด
                Button close = customView.findViewById(R.id.btn_close_popup);
                close.setOnClickListener(view -> popup.dismiss());
            } catch (Exception ignored) {

            }
        }
//################################################################################
//อัปโหลดข้อมูล

    private void sendBluetoothUpload(int slotIndex) {
        executor.execute(() -> {
            try {
                // Upload payload is the slot index (0-based, as picked in the dialog), the element
                // count, then 12 bytes per element: 8 frequency bytes lowest first, 3 color bytes,
                // 1 duration byte. Example: 5 elements with parsed colors give 2 + 5×12 = 62
                // bytes. Slot and count are cast to byte, so only their low 8 bits are sent.
                int totalElements = freq.size(); // จำนวนองค์ประกอบใน preset
                ArrayList<Byte> byteList = new ArrayList<>();

                // Add Preset Slot Index as the first part of the payload
                byteList.add((byte) slotIndex);

                // Add Preset Length as the second part of the payload
                byteList.add((byte) totalElements);

                // Add Preset Elements
                for (int i = 0; i < freq.size(); i++) {
                    // --- Frequency ---
                    double frequency = Double.parseDouble(freq.get(i));
                    // Truncates to two decimals before scaling, then rounds away floating error:
                    // "7.839" → 7.83 → 783. A value that isn't a number throws
                    // NumberFormatException, which the catch below logs and reports, and nothing
                    // is sent.
                    frequency = BigDecimal.valueOf(frequency).setScale(2, RoundingMode.DOWN).doubleValue();
                    long scaledFrequency = Math.round(frequency * 100);

                    byteList.add((byte) (scaledFrequency & 0xFF));
                    byteList.add((byte) ((scaledFrequency >> 8) & 0xFF));
                    byteList.add((byte) ((scaledFrequency >> 16) & 0xFF));
                    byteList.add((byte) ((scaledFrequency >> 24) & 0xFF));
                    byteList.add((byte) ((scaledFrequency >> 32) & 0xFF));
                    byteList.add((byte) ((scaledFrequency >> 40) & 0xFF));
                    byteList.add((byte) ((scaledFrequency >> 48) & 0xFF));
                    byteList.add((byte) ((scaledFrequency >> 56) & 0xFF));

                    // --- Color ---
                    int[] rgb = SysFunc.hexStringToRGB(freqcolor.get(i));
                    // When hexStringToRGB returns null the element has no color bytes, which
                    // shifts every later element in the payload.
                    if (rgb != null) {
                        byteList.add((byte) rgb[0]);
                        byteList.add((byte) rgb[1]);
                        byteList.add((byte) rgb[2]);
                    }

                    // --- Duration ---
                    int durationInSec = freqtime.get(i);
                    // Only the low 8 bits of the duration are kept. Values from 128 to 255 read as
                    // negative in Java but still go out as the same bits.
                    byteList.add((byte) durationInSec);
                }

                // Convert ArrayList<Byte> to byte array
                byte[] payload = new byte[byteList.size()];
                for (int i = 0; i < byteList.size(); i++) {
                    payload[i] = byteList.get(i);
                }

                // Send the entire payload (Slot, Length, and Elements)
                sendByte((byte) 2,payload, new BluetoothLeService.WriteCallback() {
                    @Override
                    public void onWriteComplete() {
                        Log.d("BLE_UPLOAD", "Preset payload written. Now sending config command.");
                        // Only a completed write shows success; a failure or an exception is
                        // reported as failed. Either way the loading dialog closes.
                        mainThreadHandler.post(() -> afuploading());
                    }

                    @Override
                    public void onWriteFailed(int status) {
                        Log.e("BLE_UPLOAD", "Preset payload failed. status=" + status);
                        mainThreadHandler.post(ScanResultView.this::failuploading);
                    }
                });

            } catch (Exception e) {
                Log.e("BLE_UPLOAD", "sendBluetoothUpload error", e);
                mainThreadHandler.post(ScanResultView.this::failuploading);
            }
        });
    }

    private void sendCommand(double freq, String color) {
        // ทำงานบน background thread
        executor.execute(() -> {
            // แปลงค่า Frequency
            // ป้องกันบัก Floating Point และปรับเป็น Scale 100 (Hz * 100)
            long scaledFrequency = Math.round(freq * 100);

            // สร้าง Buffer Payload (Raw Bytes)
            ArrayList<Byte> byteList = new ArrayList<>();

            // --- Frequency (8 Bytes, Little Endian) ---
            byteList.add((byte) (scaledFrequency & 0xFF));
            // Frequency goes out as 8 bytes, lowest byte first. Example: 7.83 Hz → 782.99… →
            // rounds to 783 → 0F 03 00 00 00 00 00 00.
            byteList.add((byte) ((scaledFrequency >> 8) & 0xFF));
            byteList.add((byte) ((scaledFrequency >> 16) & 0xFF));
            byteList.add((byte) ((scaledFrequency >> 24) & 0xFF));
            byteList.add((byte) ((scaledFrequency >> 32) & 0xFF));
            byteList.add((byte) ((scaledFrequency >> 40) & 0xFF));
            byteList.add((byte) ((scaledFrequency >> 48) & 0xFF));
            byteList.add((byte) ((scaledFrequency >> 56) & 0xFF));

            // --- Color (3 Bytes: R, G, B) ---
            int[] rgb = SysFunc.hexStringToRGB(color);
            // Color adds R, G, B only when the hex string parses. Otherwise the type-0 payload is
            // 8 bytes instead of 11.
            if (rgb != null) {
                byteList.add((byte) rgb[0]);
                byteList.add((byte) rgb[1]);
                byteList.add((byte) rgb[2]);
            }

            // แปลง ArrayList เป็น byte[] (Java ต้องการ Primitive arrays)
            byte[] payload = new byte[byteList.size()];
            for (int i = 0; i < byteList.size(); i++) {
                payload[i] = byteList.get(i);
            }

            try {
                // ส่งคำสั่ง (Type 0)
                // Signature: sendByte(type, payload, callback)
                sendByte((byte) 0, payload, new BluetoothLeService.WriteCallback() {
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

    /* ========================= PACKET BUILDER (BINARY ONLY) ========================= */

    /**
     * สร้างและส่งข้อมูลในรูปแบบ Binary เท่านั้น
     */
    private void sendByte(byte type, byte[] payloadData, BluetoothLeService.WriteCallback callback) throws IOException {
        // Frames a packet as AA 55, type, length high byte, length low byte, payload, then one
        // checksum byte. The length holds 16 bits, so only its low 16 bits are sent. Example: an
        // 11-byte payload of type 0 gives the header 00 00 0B and a 17-byte packet.
        int len = payloadData.length;

        // เตรียม Header ส่วน Type และ Length
        byte lenHi = (byte) ((len >> 8) & 0xFF);
        byte lenLo = (byte) (len & 0xFF);

        // คำนวณ Checksum
        // Checksum = Type ^ LenHi ^ LenLo ^ Payload (ไม่รวม Start bytes 0xAA 0x55)
        byte chk = (byte) (type ^ lenHi ^ lenLo);

        // คำนวณ XOR รวมส่วน Payload เข้าไป
        for (byte b : payloadData) {
            chk ^= b;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // Start Packet (Fixed 0xAA 0x55)
        out.write(0xAA);
        out.write(0x55);

        // Header Bytes
        out.write(type);
        out.write(lenHi);
        out.write(lenLo);

        // Data Payload
        out.write(payloadData);

        // Checksum
        out.write(chk);

        byte[] packet = out.toByteArray();

        // Debugging Hex String
        StringBuilder sb = new StringBuilder();
        for (byte b : packet) {
            sb.append(String.format("%02X ", b));
        }

        Log.d("ByteOutHex", sb.toString());

        // The callback goes straight to writeChunked, so completion or failure is reported by the
        // service, not here.
        mBluetoothLeService.writeChunked(packet, callback);
    }

    private void connectBle() {
        loadingDialog.showDialog();
        // Bluetooth
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
        // onDestroy unbinds whenever this flag is true.
        isServiceBound = true;
    }

    // ============= BleCallback Methods =============

    @Override
    public void onConnected() {
        // Connection established, wait for service discovery
        mainThreadHandler.postDelayed(() -> {
            // The loading dialog is dismissed two seconds after the connection comes up.
            if (loadingDialog != null) {
                loadingDialog.dismissDialog();
            }
        }, 2000);
    }

    @Override
    public void onDisconnected() {
        Toast.makeText(this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show();
        if (loadingDialog != null) {
            loadingDialog.dismissDialog();
        }
    }

    @Override
    public void onServicesDiscovered() {
        // BLE service and write characteristic are ready
    }

    @Override
    public void onDataAvailable(byte[] data) {
        // Data received from MCU
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isServiceBound) {
            unbindService(serviceConnection);
        }
        if (mBluetoothLeService != null) {
            // Clears the callback so the service no longer calls into this destroyed activity.
            mBluetoothLeService.setBleCallback(null);
        }
        // Already queued tasks still run, but no new ones are accepted.
        executor.shutdown();
        // A running timer would go on queuing commands on the shut executor.
        if (Count != null) {
            Count.cancel();
        }
    }
}
