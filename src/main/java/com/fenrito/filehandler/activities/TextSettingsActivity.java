/*
 * Each setting is a widget bound to one Prefs key. setupSpinner shows the stored value as the
 * selected entry and writes the chosen value back, and setupCheckBox does the same with a boolean.
 * Nothing is saved when the screen is left, because every change has already been written.
 */
package com.fenrito.filehandler.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.fenrito.filehandler.R;
import com.fenrito.filehandler.preferences.Prefs;

/**
 * Edits the editor's text settings. Each choice is stored in Prefs at once, under the keys that
 * EditorActivity.applyTextSettings reads when the editor resumes.
 */
public class TextSettingsActivity extends BaseActivity {

    // In the order of the names in R.array.text_settings_colors.
    private static final int[] COLORS = {Color.BLACK, Color.WHITE, Color.GRAY, Color.BLUE, Color.RED, Color.YELLOW};
    /**
     * Font sizes offered; each is also shown as its own label.
     */
    private static final int[] SIZES = {10, 12, 14, 16, 18, 20, 24, 28, 32};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_settings);
        setupToolbar(true, getString(R.string.text_settings_title));

        String[] colorNames = getResources().getStringArray(R.array.text_settings_colors);
        String[] sizeNames = new String[SIZES.length];
        for (int i = 0; i < SIZES.length; i++) {
            sizeNames[i] = String.valueOf(SIZES[i]);
        }
        // Both colour spinners share one name list and COLORS, and differ only in key and default.
        setupSpinner(R.id.text_color, colorNames, COLORS, "edit_text_color", Color.BLACK);
        setupSpinner(R.id.text_bg_color, colorNames, COLORS, "edit_text_bg_color", Color.WHITE);
        setupSpinner(R.id.text_size, sizeNames, SIZES, "edit_text_size", 14);
        setupCheckBox(R.id.text_bold, "edit_text_style");
        setupCheckBox(R.id.text_single_line, "edit_text_wrap");
    }

    private void setupSpinner(int id, String[] names, final int[] values, final String key, int defaultValue) {
        Spinner spinner = (Spinner) findViewById(id);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Reads the stored value, or the default when the key was never written, and selects the
        // entry with that value.
        int current = Prefs.getInstance(getApplicationContext()).getInt(key, defaultValue);
        for (int i = 0; i < values.length; i++) {
            if (values[i] == current) {
                spinner.setSelection(i);
            }
        }
        // Spinner reports its initial selection once it is laid out, so this listener also writes
        // the shown entry back. A stored value that is missing from values therefore becomes
        // values[0].
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position indexes values in step with names, so the third colour entry stores
                // COLORS[2], Color.GRAY.
                Prefs.getInstance(getApplicationContext()).putInt(key, values[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void setupCheckBox(int id, final String key) {
        CheckBox checkBox = (CheckBox) findViewById(id);
        // Both boxes are unchecked when their key was never stored.
        checkBox.setChecked(Prefs.getInstance(getApplicationContext()).getBoolean(key, false));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.getInstance(getApplicationContext()).putBoolean(key, isChecked);
            }
        });
    }
}
