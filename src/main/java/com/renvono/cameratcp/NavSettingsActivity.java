/*
 * Applies the stored theme before inflating the settings screen, then sets up its toolbar with an
 * up button. The "theme" value written by NavSettingsActivityFragment maps to
 * ThemeHelper.setThemeMode: 0 for "LIGHT" and 1 for "DARK". "SYSTEM" picks 0 or 1 from the
 * device's night-mode flag.
 */
package com.renvono.cameratcp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import camera3.ThemeHelper;

import com.renvono.cameratcp.free.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

public class NavSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Theme
        SharedPreferences preferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
        // The fallback is a string resource, so it selects a mode only when its text equals one of
        // the three case labels. Any other stored or default value matches no case, and no mode is
        // set.
        String darkPref = preferences.getString("theme", getString(R.string.array_theme_list_label_1));
        Configuration configuration = getResources().getConfiguration();

        switch (darkPref) {
            case "LIGHT":
                ThemeHelper.setThemeMode(this, 0);
                break;
            case "DARK":
                ThemeHelper.setThemeMode(this, 1);
                break;
            case "SYSTEM":
                // Masking uiMode isolates the night bits. UI_MODE_NIGHT_YES gives mode 1, while
                // UI_MODE_NIGHT_NO or UI_MODE_NIGHT_UNDEFINED both give mode 0.
                final int darkModeNightMaskRes = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
                boolean themeIsDark = (darkModeNightMaskRes == Configuration.UI_MODE_NIGHT_YES);
                if (themeIsDark){
                    ThemeHelper.setThemeMode(this, 1);
                }
                else {
                    ThemeHelper.setThemeMode(this, 0);
                }
                break;
        }

        setContentView(R.layout.activity_nav_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Floating Action Button
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
        // After setSupportActionBar above, getSupportActionBar returns the toolbar's action bar,
        // so it is non-null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

}
