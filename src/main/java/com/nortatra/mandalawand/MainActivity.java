/*
 * Sets up the start screen's buttons, each of which starts its screen's activity on top of this
 * one; nothing is passed along and no result is read back.
 */
package com.nortatra.mandalawand;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** The start screen: one button for each screen that a user opens directly. */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.basicbtn).setOnClickListener(v -> open(BasicView.class));
        findViewById(R.id.frequencybtn).setOnClickListener(v -> open(FrequencyView.class));
        findViewById(R.id.presetbtn).setOnClickListener(v -> open(PresetView.class));
        findViewById(R.id.setupbtn).setOnClickListener(v -> open(UploadDefaultSetup.class));
        findViewById(R.id.searchbtn).setOnClickListener(v -> open(BluetoothSearchView.class));
    }

    /**
     * Each screen is started without extras, so each one reads its own settings itself.
     */
    private void open(Class<?> screen) {
        startActivity(new Intent(this, screen));
    }
}
