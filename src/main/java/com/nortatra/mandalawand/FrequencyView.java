/*
 * Lets the user browse frequency libraries from a local SQLite database and pick a frequency from
 * a list, by typing a value, or by choosing a color. It then sends that frequency over Bluetooth
 * LE to the wand, or uploads it into one of five wand slots. On create it binds BluetoothLeService
 * and keeps a loading dialog up until the connection callback arrives, then shows the library
 * list. Tapping a library swaps the same ListView to that library's frequencies. The chosen value,
 * name and color live in shared fields that the upload button reuses. When the saved ble string
 * starts with MW3 or BLE2, a binary frame is built on a single-thread executor; otherwise a text
 * command is written directly.
 */
package com.nortatra.mandalawand;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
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
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint({"MissingPermission", "CheckResult"})
public class FrequencyView extends AppCompatActivity implements BluetoothLeService.BleCallback{

    private ListView list_viewcate;
    // Language index read from preferences. It picks the library name column as lang + 1 and is
    // passed to every SysFunc name and description lookup.
    private int lang;
    // A frevalout of "0" means no frequency has been chosen yet, and a freqcolorout of "0" means
    // no color has been chosen yet. currentlibid is set when a library row is tapped and is bound
    // into the item query.
    private String currentlibid,ble,bleaddr,frevalout="0",frenameout="",freqcolorout="0";
    // libid and libname share indexes, one entry per library row. freqid, freq and freqcolor share
    // indexes, one entry per item row. freqname gets an entry only when SysFunc.getfreqname
    // returns non-null.
    private final ArrayList<String> libid=new ArrayList<>(),libname=new ArrayList<>(),freqid=new ArrayList<>(),freq=new ArrayList<>(),freqname=new ArrayList<>(),freqcolor=new ArrayList<>();

    // Show board group that displays the currently sent frequency, its name and color over an
    // animated background.
    private RelativeLayout showboard;
    private ImageView gifshowb;
    private TextView freqnameshowb,freqshowb;
    private TextView showCurrentLibrary;
    // statlib is true while the library list is shown and false while a frequency list is shown;
    // the back button and back gesture both branch on it. isServiceBound tells onDestroy whether
    // to unbind.
    private boolean statlib=true,isServiceBound=false;
    // Null until onServiceConnected runs, and set back to null when the service disconnects.
    private BluetoothLeService mBluetoothLeService;
    private ExecutorService executor;
    private SysFunc.LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Command building and sending run on one thread off the UI thread, so the commands reach
        // the wand in the order they were given.
        executor = Executors.newSingleThreadExecutor();
        Window window=getWindow();
        // Keeps the display on for as long as this activity's window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SharedPreferences setting= getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        // Defaults when nothing is saved: "None" for ble, which matches neither the MW3 nor the
        // BLE2 prefix and so selects the text command path; "0" for the address; 0 for lang.
        ble=setting.getString("ble", "None");
        bleaddr=setting.getString("bleaddr","0");
        lang=setting.getInt("lang", 0);

        //SET LANG
        SysFunc.setLang(this,lang);

        // setLang runs before setContentView, so the language setting is applied before the layout
        // is inflated.
        setContentView(R.layout.activity_frequency);

        //INTI DIA
        loadingDialog = new SysFunc.LoadingDialog(this);
        // Cancelling the loading dialog before a connection arrives leaves for MainActivity
        // instead of staying on a screen with no link.
        loadingDialog.setOnCancelListener(dialog -> {
            startActivity(new Intent(FrequencyView.this, MainActivity.class));
            finish();
        });

        //SET BTN UI (BACK & UPLOAD)
        FloatingActionButton returnbtn= findViewById(R.id.returnbtn); //btn.back
        // Same rule as the back gesture below: from a frequency list go back to the libraries,
        // from the libraries leave to MainActivity.
        returnbtn.setOnClickListener(v -> {
            //BACKEVENT
            if(!statlib){
                listviewcre();
            }else{
                startActivity(new Intent(FrequencyView.this, MainActivity.class));
                finish();
            }
        });
        FloatingActionButton uploadbtn= findViewById(R.id.uploadbtn);//btn.upload
        uploadbtn.setOnClickListener(v -> {
            // Uploading needs a chosen frequency, and frevalout stays "0" until a list tap, the
            // manual entry or the color dialog sets it.
            if (!"0".equals(frevalout)) {
                freqSlotUpload();
            }
        });

        // Dismissed by onConnected two seconds after the wand connects, or by cancelling, which
        // leaves the activity.
        loadingDialog.showDialog(); // DESTROY by PHONE BLE CONNECTED

        //ACTION BLE
        connectBle();

        //SET BTN
        final ImageButton freqpick =  findViewById(R.id.freqpick);
        final ImageButton freqcolorpick =  findViewById(R.id.colorpick);

        list_viewcate=findViewById(R.id.listview);
        showboard=findViewById(R.id.showb);//show board .rl - relativelayout
        gifshowb=findViewById(R.id.gifshowb);//show board .gif - ImageView
        freqnameshowb=findViewById(R.id.freqnameshowb);//show board .freqname -textView
        freqshowb=findViewById(R.id.freqshowb);//show board .freq-textView

        showCurrentLibrary = findViewById(R.id.heading);

        //CLICK FREQ PICKER BY MANUAL INPUT
        freqpick.setOnClickListener(v -> changefreq());

        freqcolorpick.setOnClickListener(v -> showColorPickerDialog());

        //DB-LIB CRE
        listviewcre();

        // Keeps the system back action in step with the return button.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (!statlib) {
                    listviewcre();
                } else {
                    startActivity(new Intent(FrequencyView.this, MainActivity.class));
                    finish();
                }
            }
        });

    }

    // Offers five slots; the dialog reports the tapped one as a 0-based index, item 0 to 4. The
    // binary path passes item as is, and the success dialog appears from the write callback. The
    // text path sends item + 1 and shows success right after the write.
    private void freqSlotUpload(){
        CharSequence[] slot = new CharSequence[] {
                getResources().getString(R.string.freqslot1),
                getResources().getString(R.string.freqslot2),
                getResources().getString(R.string.freqslot3),
                getResources().getString(R.string.freqslot4),
                getResources().getString(R.string.freqslot5)
        };
        AlertDialog.Builder builderd = new AlertDialog.Builder(this);
        builderd.setCustomTitle(SysFunc.popupheading(this,getResources().getString(R.string.uploadwand)));
        ListAdapter adapterd = new SysFunc.PopupDialogCustomAdapter(
                this,
                R.layout.itemlist_menu,
                slot
        );
        //LISTENER
        builderd.setAdapter(adapterd, (dialog, item) -> {
            // The dialog is closed first, so the success dialog or a failure toast that follows is
            // not stacked on top of it.
            dialog.dismiss();
            // Cuts the decimal value to two decimals rather than rounding it, e.g. 7.839 becomes
            // 7.83 and 4.35 stays 4.35. The formatted string and the number sent over BLE are both
            // taken from this result.
            double mathf = BigDecimal.valueOf(Double.parseDouble(frevalout)).setScale(2, RoundingMode.DOWN).doubleValue();
            frevalout = String.format(Locale.US, "%.2f", mathf);
            // For example, a ble value of "MW3-01" or "BLE2x" takes the framed binary upload, and
            // anything else takes the text command.
            if (ble.startsWith("MW3") || ble.startsWith("BLE2")) {
                sendCommandUpload(item, mathf, freqcolorout);
            } else {
                // For example, slot item 2 with 4.35 and "#FF0000" gives "J34.35$#FF0000%11111?".
                // The slot digit is 1-based here.
                String s = "J" + (item + 1) + frevalout + "$" + freqcolorout + "%11111?";
                mBluetoothLeService.write(s.getBytes());
                afuploading();
            }
        });
        AlertDialog d = builderd.create();
        d.show();
    }

    // Plays the success sound and shows the confirmation. It must run on the UI thread, so the
    // binary upload posts to it through mainThreadHandler.
    private void afuploading(){
        //DIALOG UPLOAD SUCCESS
        SysFunc.soundsuccess(getApplicationContext());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(SysFunc.popupheading(this,getResources().getString(R.string.app_name)));
        builder.setMessage(getResources().getString(R.string.isupload));
        builder.setPositiveButton(
                getResources().getString(R.string.ok),
                (dialoguploading, which) -> dialoguploading.dismiss());
        AlertDialog dialog = builder.create();
        // getButton returns the button only once the dialog has been created and shown, hence the
        // show listener and the null check before recoloring.
        dialog.setOnShowListener(dialogInterface -> {
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (positiveButton != null) {
                positiveButton.setTextColor(Color.WHITE);
            }
        });
        dialog.show();
    }

    // Rebuilds libid and libname from the library table on every call, so returning from a
    // frequency list always reloads fresh rows. It also resets statlib and the heading.
    private void listviewcre() {
        statlib=true;
        showCurrentLibrary.setText(getResources().getString(R.string.freqlibrary));
        libid.clear();
        libname.clear();

        // try-with-resources closes the helper, database and cursor even on error. A failure is
        // only logged, and the list then shows whatever rows were read before it.
        try (DBLibrary dbHelper = new DBLibrary(this)) {
            String selectQuery = "SELECT * FROM library";
            try (SQLiteDatabase db = dbHelper.getWritableDatabase(); Cursor cursor = db.rawQuery(selectQuery, null)) {
                if (cursor.moveToFirst()) {
                    do {
                        String id = cursor.getString(0); // 'id' column
                        // Column 0 holds the id, and the localized names follow it: lang 0 reads
                        // column 1, lang 1 reads column 2.
                        String name = cursor.getString(lang + 1); // 'name' column based on 'lang'
                        // Process data
                        libid.add(id);
                        libname.add(name);
                    } while (cursor.moveToNext());
                }
            }
        }catch (Exception e) {
            Log.e("ListViewCreation", "Error fetching library data", e);
        }
        //SET STYLE LIBRARY
        list_viewcate.setBackgroundColor(Color.TRANSPARENT);
        ListAdapter adapterlib = new SysFunc.CustomAdapterIcon(this, libname,null);
        list_viewcate.setAdapter(adapterlib);
        list_viewcate.invalidate();

        // The click listener is replaced on each call because the frequency list installs its own
        // listener on the same ListView.
        list_viewcate.setOnItemClickListener((parent, view, position, id) -> {
            currentlibid = libid.get(position);
            showCurrentLibrary.setText(libname.get(position));
            listfreq();
        });
    }

    // Loads the items of currentlibid into the parallel lists, with the id passed as a bound query
    // argument. Sets statlib false so back returns to the libraries. It then installs tap and
    // long-press handlers on the shared ListView.
    private void listfreq() {
        statlib=false;
        freqid.clear();
        freq.clear();
        freqname.clear();
        freqcolor.clear();

        try (DBLibrary dbHelper = new DBLibrary(this)) {
            String selectQuery = "SELECT * FROM item WHERE lib_id = ?";
            try (SQLiteDatabase db = dbHelper.getWritableDatabase();
                 Cursor cursor = db.rawQuery(selectQuery, new String[]{currentlibid})) {
                if (cursor.moveToFirst()) {
                    do {
                        //ASSIGN DATA
                        String id = cursor.getString(0);     // table_id column
                        // Columns are read by position: 0 is the id, 2 the hex color, 3 the
                        // frequency.
                        String freqData = cursor.getString(3);     // freq column
                        String colorCode = cursor.getString(2);    // hexcolor column

                        //PASSING DATA
                        freqid.add(id);
                        freq.add(freqData);

                        // A color of "#000000" means none is stored, so derive it from the frequency.
                        if ("#000000".equals(colorCode)) {
                            colorCode = SysFunc.frequencyToDynamicRGB(freqData); // COLOR RGB BY FREQ
                            freqcolor.add(colorCode);
                        } else {
                            freqcolor.add(colorCode);
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Log.e("FrequencyList", "Error fetching frequency data", e);
        }
        //GET NAME
        for(String idfreq:freqid){
            String fn=SysFunc.getfreqname(this,lang,idfreq);
            if(fn!=null){
                freqname.add(fn);
            }
        }

        //SET STYLE FREQUENCY
        list_viewcate.setBackgroundColor(Color.WHITE);
        // Create the custom adapter
        SysFunc.CustomAdapterIconColor adapterfreq = new SysFunc.CustomAdapterIconColor(this, freqname, freq, freqcolor);
        // Set the adapter to the ListView
        list_viewcate.setAdapter(adapterfreq);
        // Notify the adapter to refresh the view and color
        list_viewcate.invalidateViews();

        // Set item click listener
        list_viewcate.setOnItemClickListener((parent, view, position, id) -> {
            //SET FOR ADAPTER NOTIFY
            SysFunc.CustomAdapterIconColor adapter = (SysFunc.CustomAdapterIconColor) list_viewcate.getAdapter();
            // Marks the tapped row in the adapter so it can highlight the current frequency.
            adapter.setSelectedPosition(position);

            // The tapped row's value, name and color become the shared selection that the upload
            // button reuses.
            frevalout = freq.get(position);
            frenameout = freqname.get(position);
            freqcolorout = freqcolor.get(position);

            try {
                // Parse and format frequency
                double frequencyValue = BigDecimal.valueOf(Double.parseDouble(frevalout)).setScale(2, RoundingMode.DOWN).doubleValue();
                frevalout = String.format(Locale.US,"%.2f", frequencyValue);

                // Send the frequency and color command over BLE
                if (ble.startsWith("MW3") || ble.startsWith("BLE2")) {
                    sendCommand(frequencyValue, freqcolorout);
                } else {
                    // For example, 528.00 with "#00FF00" gives "A528.00$#00FF00%11111?", the
                    // immediate play command for the text path.
                    String s = "A" + frevalout + '$' + freqcolorout + "%11111?";
                    mBluetoothLeService.write(s.getBytes());
                }

                // Update UI with frequency information
                showboard.setVisibility(View.VISIBLE);
                freqnameshowb.setText(frenameout);
                freqshowb.setText(frevalout + " Hz");

                // Set text color and GIF background
                freqnameshowb.setTextColor(Color.parseColor(freqcolorout));
                freqshowb.setTextColor(Color.parseColor(freqcolorout));
                // The same animated background is shown after every send from this screen.
                Glide.with(FrequencyView.this)
                        .asGif()
                        .load(R.drawable.bgon)
                        .into(gifshowb);

            } catch (NumberFormatException e) {
                // Reached when the stored frequency text is not a number. Nothing is sent and the
                // show board is not updated.
                Log.e("ListViewItemClick", "Invalid frequency value: " + frevalout, e);
                // Show an error message to the user
                Toast.makeText(view.getContext(), "Invalid frequency value", Toast.LENGTH_SHORT).show();
            }
        });

        // Set item Long-click listener
        list_viewcate.setOnItemLongClickListener((parent, view, position, id) -> {
            // A long press shows the item's description in a centered popup instead of sending it.
            String descriptionfreq=SysFunc.getFreqDescription(this,lang,freqid.get(position));
            try {
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.item_dialogfreqdescription, findViewById(R.id.popup_desitem));
                // The popup is created focusable, so it takes input focus while open.
                PopupWindow pw = new PopupWindow(layout, WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT, true);
                pw.showAtLocation(layout, Gravity.CENTER, 0, 0);

                TextView freqheading = layout.findViewById(R.id.heading);
                TextView freqdes = layout.findViewById(R.id.descriptiontxt);
                Button btnClosePopup = layout.findViewById(R.id.btn_close_popup);

                freqheading.setText(freqname.get(position));
                freqdes.setText(descriptionfreq);


                // The close button only dismisses the popup; the selection is unchanged.
                btnClosePopup.setOnClickListener(cancel_view -> pw.dismiss());
            } catch (Exception e) {
            }
            // Consumed, so the press does not also send the frequency.
            return true;
        });
    }

    // Keeps three editors in sync: a saturation/value square, a hue slider and a hex field.
    // finalSelectedColor always holds the current pick. On confirm, the pick is stored as
    // "#RRGGBB" in freqcolorout and sent with the current frequency, or with 7.83 if none is
    // chosen yet.
    private void showColorPickerDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_color_picker, null);
        View previewColor = dialogView.findViewById(R.id.viewColorPreview);
        ColorSquareView colorSquareView = dialogView.findViewById(R.id.colorSquare);
        HueSliderView hueSliderView = dialogView.findViewById(R.id.hueSlider);
        EditText hexEdit = dialogView.findViewById(R.id.editHex);

        // Loop protection flag
        final boolean[] isEditingFromPicker = {false};

        // Set initial color
        int selectedColor = Color.WHITE;
        try {
            // Starts from the current color unless none is chosen; an unparseable value leaves
            // white.
            if (freqcolorout != null && !"0".equals(freqcolorout)) {
                selectedColor = Color.parseColor(freqcolorout);
            }
        } catch (Exception ignored) {}

        float[] hsv = new float[3];
        // The hue is taken from the starting color so the slider opens at the same spot as the
        // square.
        Color.colorToHSV(selectedColor, hsv);

        colorSquareView.setColor(selectedColor);
        hueSliderView.setHue(hsv[0]);
        previewColor.setBackgroundColor(selectedColor);
        hexEdit.setText(String.format("#%02X%02X%02X",
                Color.red(selectedColor), Color.green(selectedColor), Color.blue(selectedColor)));

        // Update when color square changes
        int[] finalSelectedColor = {selectedColor};
        colorSquareView.setOnColorChangedListener(color -> {
            finalSelectedColor[0] = color;
            previewColor.setBackgroundColor(color);
            isEditingFromPicker[0] = true;
            hexEdit.setText(String.format("#%02X%02X%02X",
                    Color.red(color), Color.green(color), Color.blue(color)));
            isEditingFromPicker[0] = false;
        });

        // Update when hue slider changes
        hueSliderView.setOnHueChangedListener(hue -> {
            // The square is re-hued first, so getSelectedColor returns its point under the new
            // hue.
            colorSquareView.setHue(hue);
            int color = colorSquareView.getSelectedColor();
            finalSelectedColor[0] = color;
            previewColor.setBackgroundColor(color);
            isEditingFromPicker[0] = true;
            hexEdit.setText(String.format("#%02X%02X%02X",
                    Color.red(color), Color.green(color), Color.blue(color)));
            isEditingFromPicker[0] = false;
        });

        // Update from HEX input
        hexEdit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (isEditingFromPicker[0]) return;
                String hex = s.toString().trim();
                // Accepts input with or without a leading hash, e.g. "ff8800" becomes "#ff8800".
                if (!hex.startsWith("#")) hex = "#" + hex;
                // Only six hex digits apply, so partial typing such as "#FF8" changes nothing
                // until it is complete.
                if (hex.matches("^#[0-9A-Fa-f]{6}$")) {
                    try {
                        int inputColor = Color.parseColor(hex);
                        finalSelectedColor[0] = inputColor;

                        float[] hsvUpdate = new float[3];
                        Color.colorToHSV(inputColor, hsvUpdate);

                        previewColor.setBackgroundColor(inputColor);
                        colorSquareView.setColor(inputColor);
                        hueSliderView.setHue(hsvUpdate[0]);
                    } catch (Exception ignored) {}
                }
            }
        });

        new AlertDialog.Builder(this)
                .setTitle("Color")
                .setView(dialogView)
                .setPositiveButton(getResources().getString(R.string.conf), (dialog, which) -> {
                    freqcolorout = String.format("#%02X%02X%02X",
                            Color.red(finalSelectedColor[0]),
                            Color.green(finalSelectedColor[0]),
                            Color.blue(finalSelectedColor[0]));

                    // Update display
                    if ("0".equals(frevalout)) frevalout = "7.83";
                    // The name is cleared because a hand-picked color no longer belongs to a list
                    // entry.
                    frenameout = "";
                    showboard.setVisibility(View.VISIBLE);
                    freqnameshowb.setText(frenameout);
                    freqshowb.setText(frevalout + " Hz");

                    freqnameshowb.setTextColor(Color.parseColor(freqcolorout));
                    freqshowb.setTextColor(Color.parseColor(freqcolorout));

                    Glide.with(FrequencyView.this)
                            .asGif()
                            .load(R.drawable.bgon)
                            .into(gifshowb);

                    // Truncated to two decimals like every other send path, so the text and binary
                    // commands carry the same value.
                    double freqDouble = BigDecimal.valueOf(Double.parseDouble(frevalout)).setScale(2, RoundingMode.DOWN).doubleValue();
                    frevalout = String.format(Locale.US, "%.2f", freqDouble);

                    if (ble.startsWith("MW3") || ble.startsWith("BLE2")) {
                        sendCommand(freqDouble, freqcolorout);
                    } else {
                        String command = "A" + frevalout + "$" + freqcolorout + "%11111?";
                        mBluetoothLeService.write(command.getBytes());
                    }
                })
                .setNegativeButton(getResources().getString(R.string.canc), null)
                .show();
    }

    // Manual entry dialog. A value is sent only if it passes the pattern and the 1.00 to
    // 25000000.00 Hz range check, and the dialog closes only after a send.
    private void changefreq(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(SysFunc.popupheading(this,getResources().getString(R.string.app_name)));

        final EditText input = new EditText(this);
        input.setHint("1.00 - 25000000.00 Hz");
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.requestFocus();
        builder.setView(input);

        // Left null here and replaced in the show listener, because the default button handler
        // would close the dialog even on invalid input.
        builder.setPositiveButton(getResources().getString(R.string.conf), null);
        builder.setNegativeButton(getResources().getString(R.string.canc), (dialog, which) -> dialog.dismiss());

        // Create the dialog instance now so we can access it inside the click handler
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener( dialogInterface -> {
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(view -> {
                // Validate input before sending
                String inputText = input.getText().toString().trim();
                if (inputText.isEmpty()) {
                    SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.inputinrange));
                    return;
                }
                // Allows a decimal comma, e.g. "12,5" becomes "12.5" before validation.
                inputText = inputText.replace(',', '.');

                // One to eight integer digits and at most two decimals: "25000000.00" passes,
                // while "123456789" and "1.234" are rejected.
                if (!inputText.matches("^\\d{1,8}(\\.\\d{1,2})?$")) {
                    SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.invalidinput));
                    return;
                }
                try {
                    // For example, "12.5" becomes 12.50, and toPlainString later yields "12.50"
                    // for display and the text command.
                    BigDecimal frequency = new BigDecimal(inputText).setScale(2, RoundingMode.DOWN);
                    BigDecimal min = new BigDecimal("1.00");
                    BigDecimal max = new BigDecimal("25000000.00");
                    // The pattern alone allows 0 and 99999999; this check rejects "0.50" and
                    // anything above 25000000.00.
                    if (frequency.compareTo(min) < 0 || frequency.compareTo(max) > 0) {
                        SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.inputinrange));
                        return;
                    }
                    frevalout = frequency.toPlainString();
                    // Without a chosen color the frequency is sent as white.
                    if ("0".equals(freqcolorout) || freqcolorout == null || freqcolorout.isEmpty()) {
                        freqcolorout = "#FFFFFF";
                    }
                    frenameout = "";
                    if (ble != null && (ble.startsWith("MW3") || ble.startsWith("BLE2"))) {
                        sendCommand(frequency.doubleValue(), freqcolorout);
                    } else {
                        String command = "A" + frevalout + '$' + freqcolorout + "%11111?";
                        if (mBluetoothLeService != null) {
                            mBluetoothLeService.write(command.getBytes());
                        }
                    }

                    // Update UI
                    showboard.setVisibility(View.VISIBLE);
                    freqnameshowb.setText(frenameout);
                    freqshowb.setText(frevalout + " Hz");
                    int color = Color.parseColor(freqcolorout);
                    freqnameshowb.setTextColor(color);
                    freqshowb.setTextColor(color);

                    // Load GIF background using Glide
                    Glide.with(FrequencyView.this)
                            .asGif()
                            .load(R.drawable.bgon)
                            .into(gifshowb);

                    // Only dismiss if validation passed
                    dialog.dismiss();

                } catch (NumberFormatException e) {
                    SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.invalidinput));
                } catch (IllegalArgumentException e) {
                    SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.invalidinput));
                }
            });
        });

        dialog.show();

        // Focus & open keyboard
        input.post(() -> {
            input.requestFocus();
            Objects.requireNonNull(dialog.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        });
    }

    // Plays a frequency through command 0x00. The payload is the frequency in hundredths of a
    // hertz as 8 little-endian bytes, followed by R, G, B when the color parses, so it is 11
    // bytes, or 8 without color. For example, 7.83 Hz gives 783 = 0x030F, sent as 0F 03 00 00 00
    // 00 00 00.
    private void sendCommand(double freqValue, String colorHex) { //freq max 25000000-00
        executor.execute(() -> {
            // Convert frequency to centi-Hertz (long)
            long freqCentiHz = Math.round(freqValue * 100.0);
            // Split freqCentiHz into 8 bytes (little-endian)
            ArrayList<Byte> payloadList = new ArrayList<>();
            payloadList.add((byte)(freqCentiHz & 0xFF));
            payloadList.add((byte)((freqCentiHz >> 8) & 0xFF));
            payloadList.add((byte)((freqCentiHz >> 16) & 0xFF));
            payloadList.add((byte)((freqCentiHz >> 24) & 0xFF));
            payloadList.add((byte)((freqCentiHz >> 32) & 0xFF));
            payloadList.add((byte)((freqCentiHz >> 40) & 0xFF));
            payloadList.add((byte)((freqCentiHz >> 48) & 0xFF));
            payloadList.add((byte)((freqCentiHz >> 56) & 0xFF));
            // Convert color hex string to RGB bytes
            int[] rgb = SysFunc.hexStringToRGB(colorHex);
            if (rgb != null) {
                payloadList.add((byte) rgb[0]); // R
                payloadList.add((byte) rgb[1]); // G
                payloadList.add((byte) rgb[2]); // B
            }
            // Convert list to byte array
            byte[] payload = new byte[payloadList.size()];
            for (int i = 0; i < payloadList.size(); i++) {
                payload[i] = payloadList.get(i);
            }
            // Build and send the command frame
            try {
                // The callbacks only log; playing a frequency shows no success or failure message.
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
        } );
    }

    // Bound to the main looper, so dialogs and toasts triggered from the executor thread or write
    // callbacks run on the UI thread.
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    // Same frame as sendCommand but with command 0x01 and the 0-based slot index as the first
    // payload byte, so 12 bytes with color. Success and failure are reported to the user through
    // mainThreadHandler.
    private void sendCommandUpload(int slot, double freqValue, String colorHex) {
        executor.execute(() -> {
            // Convert frequency to centi-Hertz (long)
            long freqCentiHz = Math.round(freqValue * 100.0);
            // Split freqCentiHz into 8 bytes (little-endian)
            ArrayList<Byte> payloadList = new ArrayList<>();
            payloadList.add((byte) slot); //slot or index
            payloadList.add((byte)(freqCentiHz & 0xFF));
            payloadList.add((byte)((freqCentiHz >> 8) & 0xFF));
            payloadList.add((byte)((freqCentiHz >> 16) & 0xFF));
            payloadList.add((byte)((freqCentiHz >> 24) & 0xFF));
            payloadList.add((byte)((freqCentiHz >> 32) & 0xFF));
            payloadList.add((byte)((freqCentiHz >> 40) & 0xFF));
            payloadList.add((byte)((freqCentiHz >> 48) & 0xFF));
            payloadList.add((byte)((freqCentiHz >> 56) & 0xFF));
            // Convert color hex string to RGB bytes
            int[] rgb = SysFunc.hexStringToRGB(colorHex);
            if (rgb != null) {
                payloadList.add((byte) rgb[0]); // R
                payloadList.add((byte) rgb[1]); // G
                payloadList.add((byte) rgb[2]); // B
            }
            // Convert list to byte array
            byte[] payload = new byte[payloadList.size()];
            for (int i = 0; i < payloadList.size(); i++) {
                payload[i] = payloadList.get(i);
            }
            // Build and send the command frame
            try {
                sendByte((byte) 0x01, payload, new BluetoothLeService.WriteCallback() {
                    @Override
                    public void onWriteComplete() {
                        Log.d("BLE_UPLOAD", "Preset payload written. Now sending config command.");
                        // The success dialog appears only after writeChunked reports the frame
                        // written.
                        mainThreadHandler.post(() -> afuploading());
                    }

                    @Override
                    public void onWriteFailed(int status) {
                        Log.e("BLE_UPLOAD", "Preset payload failed. status=" + status);
                        mainThreadHandler.post(() -> Toast.makeText(FrequencyView.this, R.string.uploadfail, Toast.LENGTH_LONG).show());
                    }
                });
            } catch (Exception e) {
                Log.e("BLE_UPLOAD", "send preset error", e);
                mainThreadHandler.post(() -> Toast.makeText(FrequencyView.this, R.string.uploadfail, Toast.LENGTH_LONG).show());
            }
        } );
    }

    // Frames a payload as AA 55, command id, 16-bit big-endian length, payload, and a one-byte
    // checksum. For example, an 11-byte payload gives length 00 0B and a 17-byte frame. The whole
    // frame goes to writeChunked with the caller's callback.
    private void sendByte(byte commandId, byte[] payload, BluetoothLeService.WriteCallback callback) throws IOException {
        int dataLength = payload.length;
        byte lenHigh = (byte)((dataLength >> 8) & 0xFF);
        byte lenLow = (byte)(dataLength & 0xFF);
        // Compute checksum as XOR of CommandID, length bytes and payload bytes
        byte checksum = 0x00;
        checksum ^= commandId;
        checksum ^= lenHigh;
        checksum ^= lenLow;
        for (byte b : payload) {
            checksum ^= b;
        }
        // Assemble frame in a ByteArrayOutputStream
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0xAA);
        frame.write(0x55);
        frame.write(commandId);
        frame.write(lenHigh);
        frame.write(lenLow);
        frame.write(payload);
        frame.write(checksum);
        byte[] outBytes = frame.toByteArray();
        StringBuilder hexStr = new StringBuilder();
        // Logs each frame as space-separated hex.
        for (byte b : outBytes) {hexStr.append(String.format("%02X ", b));}
        Log.d("ByteOutHex", hexStr.toString());
        mBluetoothLeService.writeChunked(outBytes, callback);
    }

    //ACTION BLUETOOTH
    private void connectBle() { // Bind the service to this Activity.
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
        isServiceBound = true;
    }

    @Override
    public void onConnected() {
        // Posted to the main looper, where the dialog is dismissed two seconds after the
        // connection is reported. The null check covers an unset dialog.
        mainThreadHandler.postDelayed(() -> {
            if (loadingDialog != null) {loadingDialog.dismissDialog();}
        }, 2000);
    }

    @Override
    public void onServicesDiscovered() {
    }

    @Override
    public void onDataAvailable(byte[] data) {

    }

    // Losing the link ends this screen with a toast and returns to MainActivity.
    @Override
    public void onDisconnected() {
        Toast.makeText(FrequencyView.this,R.string.failtoconnectdevice,Toast.LENGTH_LONG).show();
        startActivity(new Intent(FrequencyView.this, MainActivity.class));
        finish();
    }

    //MANAGE BLE
    // Code to manage Service lifecycle.
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // If Bluetooth is not ready, the activity leaves for MainActivity without attempting
            // to connect.
            if (!mBluetoothLeService.isBluetoothReady()) {
                Toast.makeText(FrequencyView.this,R.string.failtoconnectdevice,Toast.LENGTH_LONG).show();
                startActivity(new Intent(FrequencyView.this, MainActivity.class));
                finish();
            } else {
                mBluetoothLeService.setBleCallback(FrequencyView.this); // assign callback
                // Connects to the saved address, which is "0" when none was stored.
                mBluetoothLeService.connect(bleaddr);
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    // Unbinds if bound and detaches the callback so the service stops calling into this finished
    // activity. Stops the executor: ExecutorService.shutdown lets queued sends finish but accepts
    // no new ones.
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (isServiceBound) {
            unbindService(serviceConnection);
        }

        if (mBluetoothLeService != null) {
            mBluetoothLeService.setBleCallback(null);
        }

        executor.shutdown();
        // A connection lost while connecting leaves the loading dialog up.
        loadingDialog.dismissDialog();
    }
}
