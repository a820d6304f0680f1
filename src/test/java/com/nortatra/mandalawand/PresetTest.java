/*
 * Drives the preset flow under Robolectric: a scan result is saved through its naming dialog,
 * PresetView lists it, and tapping the first row starts PresetPlayView. The test Wand records
 * every write that reaches the device. A preset must exist before playFirstPreset runs, either
 * saved through saveScanResult or inserted straight into the database. Each check drains the
 * wand's write list, so every play, stop or upload is drained before the next byte count.
 */
package com.nortatra.mandalawand;

import static com.nortatra.mandalawand.LibraryTest.row;
import static com.nortatra.mandalawand.LibraryTest.text;
import static com.nortatra.mandalawand.PlayTest.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Saving a scan result as a preset, listing the presets and playing one. */
@RunWith(RobolectricTestRunner.class)
public class PresetTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** Saves the scan result under this name and returns the screen that opens next. */
    private static Intent saveScanResult(String name) {
        AppCompatActivity scan = Robolectric.buildActivity(ScanResultView.class, PlayTest.scanResult()).setup().get();
        scan.findViewById(R.id.savebtn).performClick();
        // The save button opens a naming dialog, and its view is taken as the EditText for the
        // name.
        AlertDialog naming = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(naming).getView()).setText(name);
        naming.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main looper once, so the save and the screen change it posts finish before the
        // started intent is read.
        Wand.idle(Duration.ZERO);
        return shadowOf(scan).getNextStartedActivity();
    }

    /** Opens PresetView, taps the first preset and starts the PresetPlayView that it asks for. */
    private static ActivityController<PresetPlayView> playFirstPreset(Wand wand) {
        AppCompatActivity presets = Robolectric.buildActivity(PresetView.class).setup().get();
        ((ListView) presets.findViewById(R.id.listview)).performItemClick(null, 0, 0);
        // Starts PresetPlayView with the exact intent PresetView fired, so the chosen preset
        // reaches it.
        ActivityController<PresetPlayView> play = Robolectric.buildActivity(PresetPlayView.class,
                shadowOf(presets).getNextStartedActivity()).setup();
        // The wand is accepted only after setup, because Wand takes the latest connection the
        // screen asked for.
        wand.accept();
        return play;
    }

    @Test
    public void aSavedScanResultIsListedAndPlaysUploadsAndClosesInPresetPlayView() {
        Wand wand = new Wand("MW3 Wand");
        Intent next = saveScanResult("Sunrise");
        assertEquals(app.getString(R.string.saveresultscan), ShadowToast.getTextOfLatestToast());
        assertEquals(PresetView.class.getName(), next.getComponent().getClassName());

        AppCompatActivity play = playFirstPreset(wand).get();
        assertEquals("Sunrise", shown(play, R.id.presetnameshow));
        // The timer starts at the total of the step seconds, 6 + 3 + 1 = 10.
        assertEquals("0 : 10", shown(play, R.id.timecount));
        ListView list = play.findViewById(R.id.listview);
        String[] names = {"Tone 528", "Alpha", "Schumann Base"};
        int[] seconds = {6, 3, 1};
        for (int i = 0; i < 3; i++) {
            assertEquals(names[i], text(row(list, i), R.id.name));
            assertEquals(seconds[i] + " s", text(row(list, i), R.id.seconds));
        }

        View playStop = play.findViewById(R.id.playstopbtn);
        playStop.performClick();
        // Play sends the first step live. Its 11-byte payload plus 6 framing bytes gives 17, and
        // 52800 hundredths is 528 Hz.
        assertArrayEquals(Wand.frame(0, Wand.step(52800, 0x81C784)), wand.received(17));
        playStop.performClick();
        // Drains the stop frame, since received clears the write list, so the upload check counts
        // only upload bytes.
        wand.received(17);

        play.findViewById(R.id.uploadbtn).performClick();
        PlayTest.pickSlot(0);
        // Three steps give 2 + 12 × 3 = 38 payload bytes, which framing makes 44. The values 1000
        // and 783 hundredths are 10 Hz and 7.83 Hz.
        int[] payload = Wand.preset(0, new long[]{52800, 1000, 783}, PlayTest.SCAN_COLOURS, seconds);
        assertArrayEquals(Wand.frame(2, payload), wand.received(44));
        Wand.uploaded().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        play.findViewById(R.id.returnbtn).performClick();
        assertTrue(play.isFinishing());
    }

    @Test
    public void aScanResultSavedWithoutANameGetsTheDefaultName() {
        // A name made only of spaces is treated like no name at all.
        saveScanResult("  ");
        AppCompatActivity presets = Robolectric.buildActivity(PresetView.class).setup().get();
        ListView list = presets.findViewById(R.id.listview);
        assertEquals(app.getString(R.string.createpre), text(row(list, 0), R.id.name));
    }

    @Test
    public void aHandEnteredFrequencyIsDescribedAsCustomAndThePresetUploadsAsLinesToOtherWands() {
        Wand wand = new Wand("Classic Wand");
        try (DBCustom custom = new DBCustom(app); SQLiteDatabase db = custom.getWritableDatabase()) {
            ContentValues preset = new ContentValues();
            preset.put("cus_name", "Hand tuned");
            long id = db.insert("cusprogram", null, preset);
            // Each row holds the name, the frequency and then the three temp columns. The first
            // step has an empty name, and that is the one the screen describes as custom.
            String[][] steps = {{"", "432.1", "0", "#FFFFFF", "30"}, {"Alpha", "10", "10", "#4FC3F7", "20"}};
            for (String[] step : steps) {
                ContentValues element = new ContentValues();
                element.put("cus_id", id);
                element.put("ele_name", step[0]);
                element.put("ele_freq", step[1]);
                element.put("ele_temp1", step[2]);
                element.put("ele_temp2", step[3]);
                element.put("ele_temp3", step[4]);
                db.insert("cuselement", null, element);
            }
        }
        AppCompatActivity play = playFirstPreset(wand).get();
        ListView list = play.findViewById(R.id.listview);

        // Calls the long-click listener directly with the row position, then reads the description
        // from the latest popup window.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(app.getString(R.string.customfreq), text(popup, R.id.descriptiontxt));
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("The band of relaxed wakefulness.", text(popup, R.id.descriptiontxt));

        play.findViewById(R.id.playstopbtn).performClick();
        // Live play on this wand is sent as text, with the frequency written to two decimals.
        assertEquals("A432.10$#FFFFFF%11111?", wand.text("A432.10$#FFFFFF%11111?"));
        play.findViewById(R.id.playstopbtn).performClick();
        wand.text("A7.83$#000000%11111?");

        play.findViewById(R.id.uploadbtn).performClick();
        PlayTest.pickSlot(0);
        // This wand gets the preset as text, one segment per step, each ending in its seconds and
        // a semicolon.
        String lines = "K1L432.1$#FFFFFF%11111?30;L10$#4FC3F7%11111?20;";
        assertEquals(lines, wand.text(lines));
        assertTrue(Wand.uploaded().isShowing());

        play.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(play.isFinishing());
    }

    @Test
    public void presetPlayViewSaysWhenTheWandRefusesTheUpload() {
        Wand wand = new Wand("MW3 Wand");
        saveScanResult("Sunrise");
        // Runs PlayTest's shared refusal check against the preset play screen.
        PlayTest.uploadIsRefused(wand, playFirstPreset(wand).get());
    }

    @Test
    public void aWandThatDropsWhilePlayingClosesPresetPlayViewAndStopsItsTimer() {
        Wand wand = new Wand("MW3 Wand");
        saveScanResult("Sunrise");
        ActivityController<PresetPlayView> play = playFirstPreset(wand);
        play.get().findViewById(R.id.playstopbtn).performClick();
        // Waits for the first live frame, so the timer is running before the drop.
        wand.received(17);
        wand.drop();
        assertTrue(play.get().isFinishing());
        // Runs the rest of the lifecycle, so a timer left running would show up as writes during
        // the ten idle seconds that follow.
        play.pause().stop().destroy();
        Wand.idle(Duration.ofSeconds(10));
        assertTrue(wand.writes.isEmpty());
    }
}
