/*
 * Shows a list of preset names read from the basicname table and opens the chosen preset for
 * playback. onCreate reads the "lang" and "ble" preferences, applies the language, then builds the
 * list. The basicid and basicname lists are filled in the same loop, so a clicked list position
 * picks both the id and the name of one row. When ble is "0", a click opens the Bluetooth search
 * screen instead.
 */
package com.nortatra.mandalawand;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

public class BasicView extends AppCompatActivity {

    private ListView list_viewcate;
    /**
     * Row ids in cursor order; index i matches basicname index i and list position i.
     */
    private final ArrayList<String> basicid = new ArrayList<>();
    private final ArrayList<String> basicname = new ArrayList<>();
    /**
     * Picks the name column: values 1 to 10 read columns 2 to 11, and any other value reads column
     * 1.
     */
    private int lang;
    /**
     * Defaults to "0" when unset, which sends item clicks to Bluetooth search.
     */
    private String ble;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences pref = getApplicationContext().getSharedPreferences("setting", Activity.MODE_PRIVATE);
        lang = pref.getInt("lang", 0);
        ble = pref.getString("ble","0");

        // Runs before setContentView, so the layout is inflated after the language is set.
        SysFunc.setLang(this,lang);

        setContentView(R.layout.activity_basic);

        FloatingActionButton returnBtn = findViewById(R.id.returnbtn);
        //返回
        returnBtn.setOnClickListener(view -> finish());

        list_viewcate = findViewById(R.id.listview);

        listviewcre();
    }

    private void listviewcre() {


        // Cleared so that calling this again does not append duplicate rows.
        basicid.clear();
        basicname.clear();

        // Helper, database and cursor are closed even if the query throws. On an error the lists
        // keep whatever rows were read before it, and the adapter is still built below.
        try (DBLibrary dbHelper = new DBLibrary(BasicView.this); SQLiteDatabase db = dbHelper.getWritableDatabase()) {
            String selectQuery = "SELECT * FROM basicname";
            try (Cursor cursor = db.rawQuery(selectQuery, null)) {
                if (cursor.moveToFirst()) {
                    do {
                        basicid.add(cursor.getString(0));

                        // Column is the language number plus one. For example, lang 3 reads column
                        // 4, while lang 0 or 11 falls to the default and reads column 1.
                        switch (lang) {
                            case 1:
                                basicname.add(cursor.getString(2));
                                break;
                            case 2:
                                basicname.add(cursor.getString(3));
                                break;
                            case 3:
                                basicname.add(cursor.getString(4));
                                break;
                            case 4:
                                basicname.add(cursor.getString(5));
                                break;
                            case 5:
                                basicname.add(cursor.getString(6));
                                break;
                            case 6:
                                basicname.add(cursor.getString(7));
                                break;
                            case 7:
                                basicname.add(cursor.getString(8));
                                break;
                            case 8:
                                basicname.add(cursor.getString(9));
                                break;
                            case 9:
                                basicname.add(cursor.getString(10));
                                break;
                            case 10:
                                basicname.add(cursor.getString(11));
                                break;
                            default:
                                basicname.add(cursor.getString(1));
                                break;
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Log.e("DatabaseError", "Error reading from database: " + e.getMessage());
        }





        // Only the names are displayed; the ids are kept aside for the click handler.
        SysFunc.CustomAdapterIcon adapter = new SysFunc.CustomAdapterIcon(this, basicname,null);
        list_viewcate.setAdapter(adapter);//新增Adapter
        list_viewcate.invalidate();//刷新ListView

        //點選清單中的項目時要執行的動作
        list_viewcate.setOnItemClickListener((parent, view, position, id) -> {

            // With ble "0", this screen closes and the search screen opens with devscn 0.
            // Otherwise the id and name at the clicked position are passed to BasicPlayView, and
            // this screen stays open underneath.
            if("0".equals(ble)) {
                finish();
                Intent oneAct = new Intent(this, BluetoothSearchView.class);
                oneAct.putExtra("devscn", 0);
                startActivity(oneAct);
            }else {

                Intent changeAct = new Intent(BasicView.this, BasicPlayView.class);
                changeAct.putExtra("presetid", basicid.get(position));
                changeAct.putExtra("presetname", basicname.get(position));
                startActivity(changeAct);
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the screen explicitly, and the default key handling still runs afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

}
