/*
 * Checks the list screens that show the shipped library. These are the libraries of FrequencyView
 * and their frequencies with back navigation, the programs of BasicView and where a tap leads, and
 * the steps and total time of BasicPlayView. The static helpers text, row and mark read the text
 * or icon colour of one list row, and PlayTest uses them too.
 */
package com.nortatra.mandalawand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    private final Context app = RuntimeEnvironment.getApplication();

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static View row(ListView list, int position) {
        // Builds a fresh row view from the adapter with no recycled view, so each call shows the
        // adapter's current data.
        return list.getAdapter().getView(position, null, list);
    }

    static int mark(ListView list, int position) {
        // The background colour of the row icon is compared as a ColorDrawable colour, which
        // includes the alpha byte.
        return ((ColorDrawable) row(list, position).findViewById(R.id.icon).getBackground()).getColor();
    }

    @Test
    public void frequencyViewListsLibrariesThenTheirFrequenciesAndBackReturnsToTheLibraries() throws Exception {
        new Wand("MW3 Wand");
        AppCompatActivity frequency = Robolectric.buildActivity(FrequencyView.class).setup().get();
        ListView list = frequency.findViewById(R.id.listview);
        TextView heading = frequency.findViewById(R.id.heading);
        // Three libraries are listed at first, and the first one is Earth Resonance.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Earth Resonance", text(row(list, 0), R.id.name));

        // Tapping the first library switches the same list to its frequencies and puts the library
        // name in the heading.
        list.performItemClick(null, 0, 0);
        assertEquals("Earth Resonance", heading.getText().toString());
        assertEquals("Schumann Base", text(row(list, 0), R.id.name));
        assertEquals("7.83 Hz", text(row(list, 0), R.id.freq));
        // 7.83 and 20.8 Hz are stored as #000000 and get colours worked out from the frequency.
        assertEquals(Color.parseColor(SysFunc.frequencyToDynamicRGB("7.83")), mark(list, 0));
        assertNotEquals(Color.BLACK, mark(list, 0));
        // Row 2 gets a derived colour that differs from row 0, while row 1 keeps its stored
        // #4DB6AC.
        assertNotEquals(mark(list, 0), mark(list, 2));
        assertEquals(Color.parseColor("#4DB6AC"), mark(list, 1));

        // The first back press returns the list to the libraries and sets the heading to the
        // freqlibrary string.
        frequency.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(app.getString(R.string.freqlibrary), heading.getText().toString());
        assertEquals("Solfeggio Tones", text(row(list, 1), R.id.name));

        // A second back press leaves the screen: it starts MainActivity and finishes.
        frequency.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(frequency).getNextStartedActivity().getComponent().getClassName());
        assertTrue(frequency.isFinishing());
        // The main screen that opened FrequencyView comes back, rather than a second one on top.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, app.getPackageManager()
                .getActivityInfo(new ComponentName(app, MainActivity.class), 0).launchMode);
    }

    @Test
    public void basicViewOpensTheTappedProgramOrTheSearchWhileNoWandIsChosen() {
        AppCompatActivity basic = Robolectric.buildActivity(BasicView.class).setup().get();
        ListView list = basic.findViewById(R.id.listview);
        assertEquals("Evening Calm", text(row(list, 1), R.id.name));
        // Before any "ble" setting is written, a tap opens BluetoothSearchView with devscn 0, and
        // the list screen finishes.
        list.performItemClick(null, 1, 1);
        Intent search = shadowOf(basic).getNextStartedActivity();
        assertEquals(BluetoothSearchView.class.getName(), search.getComponent().getClassName());
        assertEquals(0, search.getIntExtra("devscn", -1));
        assertTrue(basic.isFinishing());

        // With a wand name stored, a fresh screen sends the same tap to BasicPlayView, where row 1
        // carries program id "2" and its name.
        app.getSharedPreferences("setting", 0).edit().putString("ble", "MW3 Wand").commit();
        basic = Robolectric.buildActivity(BasicView.class).setup().get();
        list = basic.findViewById(R.id.listview);
        list.performItemClick(null, 1, 1);
        Intent play = shadowOf(basic).getNextStartedActivity();
        assertEquals(BasicPlayView.class.getName(), play.getComponent().getClassName());
        assertEquals("2", play.getStringExtra("presetid"));
        assertEquals("Evening Calm", play.getStringExtra("presetname"));
    }

    @Test
    public void basicPlayViewShowsTheProgramsStepsAndTotalTime() {
        new Wand("MW3 Wand");
        AppCompatActivity play = Robolectric.buildActivity(BasicPlayView.class, new Intent(app, BasicPlayView.class)
                .putExtra("presetid", "2").putExtra("presetname", "Evening Calm")).setup().get();
        ListView list = play.findViewById(R.id.listview);
        assertEquals("Evening Calm", ((TextView) play.findViewById(R.id.presetnameshow)).getText().toString());
        ListAdapter steps = list.getAdapter();
        // Program 2 has three steps. Row 1 is 7.83 Hz for 65 s in its stored colour.
        assertEquals(3, steps.getCount());
        assertEquals("7.83 Hz", text(row(list, 1), R.id.freq));
        assertEquals("65 s", text(row(list, 1), R.id.seconds));
        assertEquals(Color.parseColor("#81C784"), mark(list, 1));
        // The total time is shown as minutes and seconds with no padding: 3 minutes 5 seconds,
        // that is 185 s.
        assertEquals("3 : 5", ((TextView) play.findViewById(R.id.timecount)).getText().toString());
    }
}
