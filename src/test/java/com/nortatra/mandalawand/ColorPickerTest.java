/*
 * Opens the colour picker dialog of FrequencyView and checks that hex entry and a touch on the
 * colour square update the preview. It also checks that confirming sends the colour to the wand:
 * as a binary step frame to an MW3 wand, or as a text command to any other wand. openPicker builds
 * the screen, lets the wand accept, and may pick Tone 528 first. It then clicks the colour button
 * and returns the newest alert dialog.
 */
package com.nortatra.mandalawand;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** FrequencyView's colour button, as a user picks a colour. */
@RunWith(RobolectricTestRunner.class)
public class ColorPickerTest {

    private static AlertDialog openPicker(Wand wand, boolean pickFrequency) {
        AppCompatActivity frequency = Robolectric.buildActivity(FrequencyView.class).setup().get();
        wand.accept();
        if (pickFrequency) {
            ListView list = frequency.findViewById(R.id.listview);
            // The first tap opens the library at row 1, and the second tap picks row 1 of that
            // library.
            list.performItemClick(null, 1, 1);
            list.performItemClick(null, 1, 1); // Tone 528
            wand.received(1);
        }
        frequency.findViewById(R.id.colorpick).performClick();
        // Idle time lets the dialog show before it is fetched as the latest alert dialog.
        Wand.idle(Duration.ZERO);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static int preview(AlertDialog picker) {
        return ((ColorDrawable) picker.findViewById(R.id.viewColorPreview).getBackground()).getColor();
    }

    @Test
    public void hexTouchAndConfirmSendTheChosenColourAt783HzToAnMw3Wand() {
        Wand wand = new Wand("MW3 Wand");
        AlertDialog picker = openPicker(wand, false);
        EditText hex = picker.findViewById(R.id.editHex);
        hex.setText("#00FF00");
        assertEquals(Color.GREEN, preview(picker));

        ColorSquareView square = picker.findViewById(R.id.colorSquare);
        // The square is laid out at 400 by 400 pixels, so the touch at x 200, y 100 lands at a
        // definite place inside it.
        square.layout(0, 0, 400, 400);
        long now = SystemClock.uptimeMillis();
        square.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 100, 0));
        // The expected colour keeps the green hue of 120 degrees set by the hex entry, with
        // saturation 0.5 and value 0.75 at that point.
        int picked = Color.HSVToColor(new float[]{120f, 0.5f, 0.75f});
        assertEquals(picked, preview(picker));
        // The hex field follows the touch: the alpha byte is masked off and the colour is written
        // as six uppercase hex digits after #.
        assertEquals(String.format("#%06X", picked & 0xFFFFFF), hex.getText().toString());

        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Wand.idle(Duration.ZERO);
        // With no frequency picked, the step carries 783, which is 7.83 Hz in hundredths, together
        // with the colour minus its alpha byte.
        assertArrayEquals(Wand.frame(0, Wand.step(783, picked & 0xFFFFFF)), wand.received(17));
    }

    @Test
    public void confirmSendsTheChosenColourWithTheChosenFrequencyAsTextToOtherWands() {
        Wand wand = new Wand("Classic Wand");
        AlertDialog picker = openPicker(wand, true);
        ((EditText) picker.findViewById(R.id.editHex)).setText("0000ff");
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Wand.idle(Duration.ZERO);
        assertEquals("A528.00$#0000FF%11111?", wand.text("A528.00$#0000FF%11111?"));
    }
}
