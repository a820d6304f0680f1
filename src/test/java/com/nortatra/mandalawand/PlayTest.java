/*
 * Plays and uploads programs and single frequencies from BasicPlayView, FrequencyView and
 * ScanResultView to two kinds of wand. An MW3 wand is checked against binary frames built with
 * Wand.frame, Wand.step and Wand.preset, and any other wand is checked against text commands.
 * Tests build a screen, let the wand accept, act through clicks and dialogs, and then compare what
 * the wand received. Where an earlier send is not under test, such as the frame sent on stop, a
 * test still calls received for it before checking the next one. The static helpers add library
 * rows, pick an upload slot and run the refused-upload case.
 */
package com.nortatra.mandalawand;

import static com.nortatra.mandalawand.LibraryTest.row;
import static com.nortatra.mandalawand.LibraryTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;

/** Playing and uploading from BasicPlayView, FrequencyView and ScanResultView. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {

    /**
     * In these tests, the MW3 name leads to binary frames and the OTHER name to text commands.
     */
    private static final String MW3 = "MW3 Wand";
    private static final String OTHER = "Classic Wand";
    private final Context app = RuntimeEnvironment.getApplication();

    /** A scan result of Tone 528, Alpha and Schumann Base (stored as #000000) and its colours. */
    static final int[] SCAN_COLOURS = {0x81C784, 0x4FC3F7, Color.parseColor(SysFunc.frequencyToDynamicRGB("7.83")) & 0xFFFFFF};

    /**
     * The screen's rows follow the order of resultele, which is Tone 528, Alpha and then Schumann
     * Base, as the scan tests show. totalsc is the total that the screen shows as 1,234,567.
     */
    static Intent scanResult() {
        return new Intent(RuntimeEnvironment.getApplication(), ScanResultView.class)
                .putStringArrayListExtra("resultele", new ArrayList<>(Arrays.asList("5", "10", "1")))
                .putExtra("indexkey", new long[]{987, 12, 55})
                .putExtra("totalsc", 1234567L);
    }

    /**
     * Builds BasicPlayView for the given program id and then calls accept on the wand.
     */
    private AppCompatActivity basicPlay(Wand wand, String program) {
        AppCompatActivity play = Robolectric.buildActivity(BasicPlayView.class,
                new Intent(app, BasicPlayView.class).putExtra("presetid", program)).setup().get();
        wand.accept();
        return play;
    }

    /**
     * The first tap opens the second library, and the second tap picks the second row of that
     * library.
     */
    private AppCompatActivity frequency(Wand wand) {
        AppCompatActivity frequency = Robolectric.buildActivity(FrequencyView.class).setup().get();
        wand.accept();
        ListView list = frequency.findViewById(R.id.listview);
        list.performItemClick(null, 1, 1);
        list.performItemClick(null, 1, 1); // Tone 528, #81C784
        return frequency;
    }

    static String shown(AppCompatActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void pickSlot(int slot) {
        // Clicks an item in the newest alert dialog, which is the slot list that upload opens; the
        // index is the slot, as the payloads show.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(slot);
    }

    /** Adds a row to the shipped library, given as columns and values in turn. */
    static void addToLibrary(String table, String... columnsAndValues) {
        ContentValues row = new ContentValues();
        // The loop steps by two: even entries are column names and odd entries their values, so an
        // odd count fails at i + 1.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.put(columnsAndValues[i], columnsAndValues[i + 1]);
        }
        // The try block closes both the helper and the database once the insert returns; insert
        // returns -1 instead of throwing if the row is refused.
        try (DBLibrary library = new DBLibrary(RuntimeEnvironment.getApplication());
             SQLiteDatabase db = library.getWritableDatabase()) {
            db.insert(table, null, row);
        }
    }

    /** Uploads to a wand that refuses the frame: the screen stops waiting and says so. */
    static void uploadIsRefused(Wand wand, AppCompatActivity screen) {
        // The refusal is set before the upload starts, so the first write of the upload is
        // refused.
        wand.refuseWrites();
        screen.findViewById(R.id.uploadbtn).performClick();
        pickSlot(1);
        String failed = screen.getString(R.string.uploadfail);
        // Waits until the uploadfail toast appears, then asserts that toast and that the latest
        // dialog has closed.
        Wand.await(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void basicPlayPlaysTheStepsInOrderOnAnMw3WandAndStopResets() {
        Wand wand = new Wand(MW3);
        AppCompatActivity play = basicPlay(wand, "3"); // 6 Hz for 90 s, then 2 Hz for 120 s
        View playStop = play.findViewById(R.id.playstopbtn);
        playStop.performClick();
        // Play sends the first step at once: 6 Hz as 600 hundredths, with colour 0x7986CB.
        assertArrayEquals(Wand.frame(0, Wand.step(600, 0x7986CB)), wand.received(17));

        // After the 90 s of the first step, the 2 Hz step follows, and the shown time is no longer
        // the full 3 : 30.
        Wand.idle(Duration.ofSeconds(90));
        assertArrayEquals(Wand.frame(0, Wand.step(200, 0x5C6BC0)), wand.received(17));
        assertNotEquals("3 : 30", shown(play, R.id.timecount));

        // Stop sends a zero step, resets the shown time to 3 : 30 (90 + 120 = 210 s) and hides the
        // showb view.
        playStop.performClick();
        assertArrayEquals(Wand.frame(0, Wand.step(0, 0)), wand.received(17));
        assertEquals("3 : 30", shown(play, R.id.timecount));
        assertEquals(View.GONE, play.findViewById(R.id.showb).getVisibility());
    }

    @Test
    public void basicPlayPicksPlaysAndUploadsAStoredTwoDecimalFrequencyToTheHundredth() {
        // Adds program 4 with a single step: 4.35 Hz, white, for 30 s.
        addToLibrary("basicprogram", "basic_id", "4", "freq", "4.35", "color", "#FFFFFF", "seconds", "30");
        Wand wand = new Wand(MW3);
        AppCompatActivity play = basicPlay(wand, "4");
        ((ListView) play.findViewById(R.id.listview)).performItemClick(null, 0, 0);
        assertArrayEquals(Wand.frame(0, Wand.step(435, 0xFFFFFF)), wand.received(17));
        assertEquals("4.35 Hz", shown(play, R.id.freqshowb));
        View playStop = play.findViewById(R.id.playstopbtn);
        playStop.performClick();
        assertArrayEquals(Wand.frame(0, Wand.step(435, 0xFFFFFF)), wand.received(17));
        playStop.performClick();
        // Reads off the frame sent by stop, so the upload frame is read from its start.
        wand.received(17);

        play.findViewById(R.id.uploadbtn).performClick();
        pickSlot(0);
        // Slot 0, the one step and its 30 s make up the preset payload, which the wand reads as 20
        // bytes.
        int[] payload = Wand.preset(0, new long[]{435}, new int[]{0xFFFFFF}, new int[]{30});
        assertArrayEquals(Wand.frame(2, payload), wand.received(20));
    }

    @Test
    public void basicPlaySendsAPickedStepAsTextToOtherWands() {
        Wand wand = new Wand(OTHER);
        ListView list = basicPlay(wand, "3").findViewById(R.id.listview);
        list.performItemClick(null, 1, 1);
        // Other wands get the picked step as text, with 2 Hz written to two decimals.
        assertEquals("A2.00$#5C6BC0%11111?", wand.text("A2.00$#5C6BC0%11111?"));
    }

    @Test
    public void basicPlayUploadsTheProgramToAnMw3WandAsOneFrameInPieces() {
        Wand wand = new Wand(MW3);
        AppCompatActivity play = basicPlay(wand, "1");
        play.findViewById(R.id.uploadbtn).performClick();
        pickSlot(1);

        // Program 1 has 10, 18 and 40 Hz in hundredths, three colours and 60, 60 and 30 s, and it
        // is uploaded to slot 1.
        int[] payload = Wand.preset(1, new long[]{1000, 1800, 4000}, new int[]{0xFFD54F, 0xFF8A65, 0xBA68C8},
                new int[]{60, 60, 30});
        assertArrayEquals(Wand.frame(2, payload), wand.received(44));
        // The 44-byte frame arrives over three writes.
        assertEquals(3, wand.pieces);

        // Confirming the done dialog finishes the play screen.
        Wand.uploaded().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Wand.idle(Duration.ZERO);
        assertTrue(play.isFinishing());
    }

    @Test
    public void basicPlaySaysWhenTheWandRefusesTheUpload() {
        Wand wand = new Wand(MW3);
        uploadIsRefused(wand, basicPlay(wand, "1"));
    }

    @Test
    public void leavingBasicPlayViewDuringAnUploadToAnotherWandShowsNoCompletion() {
        Wand wand = new Wand(OTHER);
        ActivityController<BasicPlayView> play = Robolectric.buildActivity(BasicPlayView.class,
                new Intent(app, BasicPlayView.class).putExtra("presetid", "3")).setup();
        wand.accept();
        play.get().findViewById(R.id.uploadbtn).performClick();
        pickSlot(0);
        // K1 starts the upload to slot 0, and the screen is torn down before anything else is
        // checked.
        assertEquals("K1", wand.text("K1"));
        play.pause().stop().destroy();
        // Parks the test thread for up to 300 ms of real time and then idles; after that, the
        // newest dialog must not carry the isupload message.
        LockSupport.parkNanos(300_000_000);
        Wand.idle(Duration.ZERO);
        assertNotEquals(app.getString(R.string.isupload), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void basicPlayUploadsTheSlotAndOneLinePerStepToOtherWands() {
        Wand wand = new Wand(OTHER);
        basicPlay(wand, "3").findViewById(R.id.uploadbtn).performClick();
        pickSlot(0);
        // Slot 0 shows as 1 after K. Each step then follows as a line of frequency, colour and
        // seconds: 6 Hz for 90 s and 2 Hz for 120 s, with the frequencies written without
        // decimals.
        String lines = "K1L6$#7986CB%11111?90;L2$#5C6BC0%11111?120;";
        assertEquals(lines, wand.text(lines));
        assertTrue(Wand.uploaded().isShowing());
    }

    @Test
    public void frequencyViewSendsTheTappedFrequencyToAnMw3WandAndUploadsItsSlotFrame() {
        Wand wand = new Wand(MW3);
        AppCompatActivity frequency = frequency(wand);
        // 528.00 Hz goes out as 52800 hundredths, with the tone's stored colour.
        assertArrayEquals(Wand.frame(0, Wand.step(52800, 0x81C784)), wand.received(17));
        assertEquals("528.00 Hz", shown(frequency, R.id.freqshowb));

        frequency.findViewById(R.id.uploadbtn).performClick();
        pickSlot(2);
        // The slot payload is the slot index, here 2, followed by the 11 values of the step. The
        // wand reads this frame as 18 bytes.
        int[] payload = new int[12];
        payload[0] = 2;
        System.arraycopy(Wand.step(52800, 0x81C784), 0, payload, 1, 11);
        assertArrayEquals(Wand.frame(1, payload), wand.received(18));
        AlertDialog uploaded = Wand.uploaded();
        assertTrue(uploaded.isShowing());
        // The screen's white OK text reads on the button that the theme fills.
        Button ok = uploaded.getButton(AlertDialog.BUTTON_POSITIVE);
        int fill = ((MaterialButton) ok).getBackgroundTintList().getDefaultColor();
        assertEquals(Color.WHITE, ok.getCurrentTextColor());
        assertEquals(0xFF, Color.alpha(fill));
        // The fill must be opaque and give white text a contrast ratio above 4.5 to 1. The ratio
        // is computed as (1 + 0.05) / (L + 0.05), with white's luminance taken as 1.
        assertTrue(1.05f / (Color.luminance(fill) + 0.05f) > 4.5f);
    }

    @Test
    public void frequencyViewSendsAndUploadsAStoredTwoDecimalFrequencyToTheHundredth() {
        // Adds item 13 to library 1 with its name in language 0, so it shows in the first library.
        addToLibrary("item", "id", "13", "lib_id", "1", "color", "#FFFFFF", "freq", "4.35");
        addToLibrary("freqtext", "freq_id", "13", "lang", "0", "name", "Test tone", "description", "");
        Wand wand = new Wand(MW3);
        AppCompatActivity frequency = Robolectric.buildActivity(FrequencyView.class).setup().get();
        wand.accept();
        ListView list = frequency.findViewById(R.id.listview);
        list.performItemClick(null, 0, 0);
        // The added item is expected at position 3 of the first library, after the library's three
        // shipped rows.
        list.performItemClick(null, 3, 3);
        assertArrayEquals(Wand.frame(0, Wand.step(435, 0xFFFFFF)), wand.received(17));
        assertEquals("4.35 Hz", shown(frequency, R.id.freqshowb));

        frequency.findViewById(R.id.uploadbtn).performClick();
        pickSlot(0);
        // With slot 0, payload[0] keeps its default value of 0.
        int[] payload = new int[12];
        System.arraycopy(Wand.step(435, 0xFFFFFF), 0, payload, 1, 11);
        assertArrayEquals(Wand.frame(1, payload), wand.received(18));
    }

    @Test
    public void frequencyViewSendsTextAndTheSlotUploadToOtherWands() {
        Wand wand = new Wand(OTHER);
        AppCompatActivity frequency = frequency(wand);
        assertEquals("A528.00$#81C784%11111?", wand.text("A528.00$#81C784%11111?"));

        frequency.findViewById(R.id.uploadbtn).performClick();
        pickSlot(2);
        // J is followed by slot 2 shown as 3, then the same frequency and colour text as the play
        // command.
        assertEquals("J3528.00$#81C784%11111?", wand.text("J3528.00$#81C784%11111?"));
        assertTrue(Wand.uploaded().isShowing());
    }

    @Test
    public void frequencyViewManualEntryRejectsEmptyMalformedAndOutOfRangeInputAndSendsValidInput() {
        Wand wand = new Wand(OTHER);
        AppCompatActivity frequency = Robolectric.buildActivity(FrequencyView.class).setup().get();
        wand.accept();
        frequency.findViewById(R.id.freqpick).performClick();
        Wand.idle(Duration.ZERO);
        AlertDialog entry = ShadowAlertDialog.getLatestAlertDialog();
        // The view of the entry dialog is the EditText itself.
        EditText input = (EditText) shadowOf(entry).getView();

        // Each pair holds an input and the name of the expected string resource. Empty input and
        // values outside the range (0.50 and 25000000.01) give inputinrange, while three decimals
        // or a stray comma give invalidinput.
        String[][] refused = {{"", "inputinrange"}, {"12.345", "invalidinput"}, {"1,5.2", "invalidinput"},
                {"0.50", "inputinrange"}, {"25000000.01", "inputinrange"}};
        for (String[] attempt : refused) {
            input.setText(attempt[0]);
            entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The message is looked up by resource name. The input serves as the assertion
            // message, and the dialog must stay open after each refusal.
            String expected = app.getString(app.getResources().getIdentifier(attempt[1], "string", app.getPackageName()));
            assertEquals(attempt[0], expected, snackbar(frequency));
            assertTrue(entry.isShowing());
        }

        // A comma is taken as the decimal point, so 432,1 goes out as 432.10 with white as the
        // colour.
        input.setText("432,1");
        entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("A432.10$#FFFFFF%11111?", wand.text("A432.10$#FFFFFF%11111?"));
        assertEquals("432.10 Hz", shown(frequency, R.id.freqshowb));
    }

    /** The text of the snackbar that shows, once it has gone again. */
    private static String snackbar(AppCompatActivity screen) {
        // 300 ms lets the snackbar show, and 4 s more let it go before the next attempt shows its
        // own.
        Wand.idle(Duration.ofMillis(300));
        String text = shown(screen, com.google.android.material.R.id.snackbar_text);
        Wand.idle(Duration.ofSeconds(4));
        return text;
    }

    @Test
    public void backWhileFrequencyViewWaitsForTheWandReturnsToTheMainScreen() {
        new Wand(MW3);
        AppCompatActivity frequency = Robolectric.buildActivity(FrequencyView.class).setup().get();
        // Pressing back on the dialog that the screen opens at setup starts MainActivity and
        // finishes the screen.
        ShadowDialog.getLatestDialog().onBackPressed();
        Wand.idle(Duration.ZERO);
        assertEquals(MainActivity.class.getName(), shadowOf(frequency).getNextStartedActivity().getComponent().getClassName());
        assertTrue(frequency.isFinishing());
    }

    @Test
    public void frequencyViewLongPressShowsTheFrequencysDescription() {
        new Wand(OTHER);
        AppCompatActivity frequency = Robolectric.buildActivity(FrequencyView.class).setup().get();
        ListView list = frequency.findViewById(R.id.listview);
        // This opens the third library; the long press on its row 2 shows the description of Alpha
        // in a popup.
        list.performItemClick(null, 2, 2);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);

        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("Alpha", text(popup, R.id.heading));
        assertEquals("The band of relaxed wakefulness.", text(popup, R.id.descriptiontxt));
    }

    @Test
    public void scanResultViewWorksOutEachElementsSecondsAndTotalsThenPlaysAndUploads() {
        Wand wand = new Wand(MW3);
        AppCompatActivity scan = Robolectric.buildActivity(ScanResultView.class, scanResult()).setup().get();
        ListView list = scan.findViewById(R.id.listview);
        // totalsc 1234567 is shown with grouping commas.
        assertEquals("1,234,567", shown(scan, R.id.totalnumber));
        // A long press shows the description and is not taken for a tap too.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1));
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("The band of relaxed wakefulness.", text(popup, R.id.descriptiontxt));
        // The rows' seconds of 6, 3 and 1 add up to 10, which is shown as 0 : 10.
        assertEquals("0 : 10", shown(scan, R.id.timecount));
        assertEquals("Tone 528", text(row(list, 0), R.id.name));
        int[] seconds = {6, 3, 1};
        for (int i = 0; i < 3; i++) {
            assertEquals(seconds[i] + " s", text(row(list, i), R.id.seconds));
        }

        View playStop = scan.findViewById(R.id.playstopbtn);
        playStop.performClick(); // the first tap connects
        wand.accept();
        playStop.performClick();
        // The next tap plays the first row, Tone 528, and the tap after it stops play with a zero
        // step.
        assertArrayEquals(Wand.frame(0, Wand.step(52800, 0x81C784)), wand.received(17));
        playStop.performClick();
        assertArrayEquals(Wand.frame(0, Wand.step(0, 0)), wand.received(17));

        scan.findViewById(R.id.uploadbtn).performClick();
        pickSlot(4);
        // Slot 4 takes the rows' frequencies of 528.00, 10 and 7.83 Hz in hundredths, with their
        // colours and seconds.
        int[] payload = Wand.preset(4, new long[]{52800, 1000, 783}, SCAN_COLOURS, seconds);
        assertArrayEquals(Wand.frame(2, payload), wand.received(44));
        assertTrue(Wand.uploaded().isShowing());
    }

    @Test
    public void scanResultViewSaysWhenTheWandRefusesTheUpload() {
        Wand wand = new Wand(MW3);
        AppCompatActivity scan = Robolectric.buildActivity(ScanResultView.class, scanResult()).setup().get();
        scan.findViewById(R.id.uploadbtn).performClick(); // the first tap connects
        wand.accept();
        uploadIsRefused(wand, scan);
    }

    @Test
    public void closingScanResultViewWhilePlayingStopsItsTimer() {
        Wand wand = new Wand(MW3);
        ActivityController<ScanResultView> scan = Robolectric.buildActivity(ScanResultView.class, scanResult()).setup();
        View playStop = scan.get().findViewById(R.id.playstopbtn);
        playStop.performClick(); // the first tap connects
        wand.accept();
        playStop.performClick();
        wand.received(17);
        scan.pause().stop().destroy();
        // The first frame was read before teardown. After ten idle seconds, the length of the
        // whole 6 + 3 + 1 s program, nothing more may have been written.
        Wand.idle(Duration.ofSeconds(10));
        assertTrue(wand.writes.isEmpty());
    }
}
