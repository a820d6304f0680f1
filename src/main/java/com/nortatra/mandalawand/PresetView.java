/*
 * Lists the saved presets. onCreate reads every row of cusprogram once into two parallel lists of
 * ids and names and shows the names. A tap passes that row's id and name to PresetPlayView.
 * Presets added or removed later appear only when the screen is created again.
 */
package com.nortatra.mandalawand;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

/** The saved presets; tapping one plays it in PresetPlayView. */
public class PresetView extends AppCompatActivity {

    private final ArrayList<String> presetid = new ArrayList<>();
    private final ArrayList<String> presetname = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SysFunc.setLang(this, getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE).getInt("lang", 0));
        setContentView(R.layout.activity_basic);

        FloatingActionButton returnBtn = findViewById(R.id.returnbtn);
        returnBtn.setOnClickListener(view -> finish());

        // The resources close in reverse order (cursor, database, helper) once the rows are copied
        // into the lists.
        try (DBCustom custom = new DBCustom(this); SQLiteDatabase db = custom.getReadableDatabase();
             Cursor cursor = db.rawQuery("SELECT cus_id, cus_name FROM cusprogram", null)) {
            while (cursor.moveToNext()) {
                // The id is read as text and passed on as a string extra.
                presetid.add(cursor.getString(0));
                presetname.add(cursor.getString(1));
            }
        }

        ListView list = findViewById(R.id.listview);
        list.setAdapter(new SysFunc.CustomAdapterIcon(this, presetname, null));
        list.setOnItemClickListener((parent, view, position, id) -> {
            Intent play = new Intent(this, PresetPlayView.class);
            // position indexes both lists, which were filled in the same order as the names shown.
            play.putExtra("presetid", presetid.get(position));
            play.putExtra("presetname", presetname.get(position));
            startActivity(play);
        });
    }
}
