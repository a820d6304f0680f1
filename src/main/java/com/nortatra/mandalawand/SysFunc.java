package com.nortatra.mandalawand;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;
import java.util.Locale;

/** Helpers that the screens share: language, dialogs, sound, colours, library look-ups and list adapters. */
public class SysFunc {

    // The language index of the "lang" setting; the library keeps one name column per language in
    // this order.
    private static final String[] LANGUAGES = {"en", "th", "zh", "ja", "ko", "vi", "id", "ms", "de", "fr", "es"};

    // Frequencies from 1 Hz to the highest one the wand takes spread over this range of hues.
    private static final double MAX_FREQUENCY = 25000000.0;
    private static final float HUE_RANGE = 300f;

    public static void setLang(Context context, int lang) {
        Locale locale = Locale.forLanguageTag(LANGUAGES[lang >= 0 && lang < LANGUAGES.length ? lang : 0]);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /** A title view for the dialogs. */
    public static View popupheading(Context context, String title) {
        TextView heading = new TextView(context);
        int padding = Math.round(20 * context.getResources().getDisplayMetrics().density);
        heading.setPadding(padding, padding, padding, padding / 2);
        heading.setText(title);
        heading.setTextSize(20);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        return heading;
    }

    /** A short rising beep made by the tone generator. */
    public static void soundsuccess(Context context) {
        try {
            ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
            tone.startTone(ToneGenerator.TONE_PROP_ACK, 200);
            new Handler(Looper.getMainLooper()).postDelayed(tone::release, 400);
        } catch (RuntimeException e) {
            // A device whose audio cannot start a tone stays silent.
        }
    }

    public static void showSnackbar(View view, String text) {
        Snackbar.make(view, text, Snackbar.LENGTH_LONG).show();
    }

    /** The red, green and blue of a colour such as "#FF8800", or null when the text is no colour. */
    public static int[] hexStringToRGB(String hex) {
        try {
            int color = Color.parseColor(hex);
            return new int[]{Color.red(color), Color.green(color), Color.blue(color)};
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A bright "#RRGGBB" colour whose hue climbs with the frequency on a logarithmic scale. */
    public static String frequencyToDynamicRGB(String freq) {
        double position = Math.log(Math.max(1.0, Double.parseDouble(freq))) / Math.log(MAX_FREQUENCY);
        float hue = (float) Math.min(1.0, position) * HUE_RANGE;
        int color = Color.HSVToColor(new float[]{hue, 1f, 1f});
        return String.format("#%06X", color & 0xFFFFFF);
    }

    public static String getfreqname(Context context, int lang, String id) {
        return lookup(context, "SELECT name FROM freqtext WHERE freq_id = ? AND lang = ?", id, String.valueOf(lang));
    }

    public static String getFreqDescription(Context context, int lang, String id) {
        return lookup(context, "SELECT description FROM freqtext WHERE freq_id = ? AND lang = ?", id, String.valueOf(lang));
    }

    public static String getColor(Context context, String id) {
        return lookup(context, "SELECT color FROM item WHERE id = ?", id);
    }

    public static String getfreq(Context context, String id) {
        return lookup(context, "SELECT freq FROM item WHERE id = ?", id);
    }

    /** The first column of the first row that the query finds in the library, or null. */
    private static String lookup(Context context, String sql, String... args) {
        try (DBLibrary library = new DBLibrary(context);
             SQLiteDatabase db = library.getReadableDatabase();
             Cursor cursor = db.rawQuery(sql, args)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** A spinner that waits for the wand; back cancels it. */
    public static class LoadingDialog {
        private final Dialog dialog;

        public LoadingDialog(Context context) {
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(new ProgressBar(context));
            dialog.setCanceledOnTouchOutside(false);
        }

        public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
        }

        public void showDialog() {
            dialog.show();
        }

        public void dismissDialog() {
            dialog.dismiss();
        }
    }

    /** The rows of the slot dialogs. */
    public static class PopupDialogCustomAdapter extends ArrayAdapter<CharSequence> {
        public PopupDialogCustomAdapter(Context context, int layout, CharSequence[] items) {
            super(context, layout, items);
        }
    }

    /**
     * List rows with a colour mark, a name, and where given the frequency and the seconds. The
     * selected row is marked.
     */
    public static class CustomAdapterIconColorPreset extends BaseAdapter {
        private final Context context;
        private final List<String> names, freqs, colours;
        private final List<Integer> seconds;
        List<Integer> icons;
        private int selectedPosition = -1;

        public CustomAdapterIconColorPreset(Context context, List<String> names, List<String> freqs,
                                            List<String> colours, List<Integer> seconds) {
            this.context = context;
            this.names = names;
            this.freqs = freqs;
            this.colours = colours;
            this.seconds = seconds;
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return names.size();
        }

        @Override
        public Object getItem(int position) {
            return names.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView
                    : LayoutInflater.from(context).inflate(R.layout.itemlist_freq, parent, false);
            row.setBackgroundColor(position == selectedPosition ? Color.parseColor("#BBDEFB") : Color.TRANSPARENT);
            ImageView icon = row.findViewById(R.id.icon);
            if (icons != null) {
                icon.setImageResource(icons.get(position));
            } else if (colours != null) {
                icon.setBackgroundColor(Color.parseColor(colours.get(position)));
            } else {
                icon.setVisibility(View.GONE);
            }
            ((TextView) row.findViewById(R.id.name)).setText(names.get(position));
            ((TextView) row.findViewById(R.id.freq)).setText(freqs != null ? freqs.get(position) + " Hz" : "");
            ((TextView) row.findViewById(R.id.seconds)).setText(seconds != null ? seconds.get(position) + " s" : "");
            return row;
        }
    }

    /** Frequency rows: colour mark, name and frequency. */
    public static class CustomAdapterIconColor extends CustomAdapterIconColorPreset {
        public CustomAdapterIconColor(Context context, List<String> names, List<String> freqs, List<String> colours) {
            super(context, names, freqs, colours, null);
        }
    }

    /** Name rows, each with its icon where icons are given. */
    public static class CustomAdapterIcon extends CustomAdapterIconColorPreset {
        public CustomAdapterIcon(Context context, List<String> names, List<Integer> icons) {
            super(context, names, null, null, null);
            this.icons = icons;
        }
    }
}
