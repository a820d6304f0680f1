/*
 * Starts the launcher activity found through the package manager and saves a picture of its screen
 * as target/main-screen.png. It then checks that each of its five buttons starts the expected
 * screen. The qualifiers fix a 360 by 640 dp screen at xhdpi, and native graphics mode draws real
 * pixels into the picture.
 */
package com.nortatra.mandalawand;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** Starts the app as the launcher does; the README's start command runs this class. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest {

    @Test
    public void launcherOpensTheMainScreenWhoseButtonsOpenTheirScreens() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.nortatra.mandalawand");
        // The launcher class is taken from the launch intent rather than named, so the test
        // follows whichever activity the manifest marks as the launcher.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity main = Robolectric.buildActivity(launcher, launch).setup().get();

        View screen = main.getWindow().getDecorView();
        // The bitmap takes the size of the laid-out decor view, at two pixels per dp at xhdpi.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The target directory must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream(new File("target", "main-screen.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // buttons and screens are parallel arrays, so entry i of one must match entry i of the
        // other.
        int[] buttons = {R.id.basicbtn, R.id.frequencybtn, R.id.presetbtn, R.id.setupbtn, R.id.searchbtn};
        Class<?>[] screens = {BasicView.class, FrequencyView.class, PresetView.class, UploadDefaultSetup.class,
                BluetoothSearchView.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // getNextStartedActivity takes the newest started intent off the queue, so each click
            // is checked against its own intent.
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
