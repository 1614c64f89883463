/*
 * Keeps camera-stream settings in the private "settings" preferences file, which
 * NavSettingsActivity also reads for its theme. View references are found in onCreateView and held
 * in fields, so onPause depends on onCreateView having run first. Both methods use the same keys
 * ("quality", "port", "max_fps", "theme", "force_api1"), and these must stay matched.
 */
package com.renvono.cameratcp.Fraqment.Nav;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renvono.cameratcp.free.R;

import java.util.Objects;

/**
 * Edits the "settings" preferences. onCreateView loads the saved values into the views, and onPause
 * writes them back.
 */
public class NavSettingsActivityFragment extends Fragment {
    // ===========================================================
    // Constants
    // ===========================================================
    private final String logTag = NavSettingsActivityFragment.class.getSimpleName();
    // ===========================================================
    // Fields
    // ===========================================================
    SharedPreferences preferences;

    /**
     * Spinner choices are stored as the selected item's text, not as an index. Reordering adapter
     * items keeps saved choices valid, but renaming an item leaves its saved text unmatched.
     */
    Spinner resolutionSpinner;
    Spinner qualitySpinner;
    Spinner fpsSpinner;
    EditText portEditText;
    CheckBox forceApi1CheckBox;
    Spinner themeSpinner;

    LinearLayout forceApi1Box;
    TextView forceApi1Text;

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================
    @Override
    public void onPause() {
        super.onPause();

        //Settings
        String quality = qualitySpinner.getSelectedItem().toString();
        String fps = fpsSpinner.getSelectedItem().toString();
        int port;
        try {
            // Text that is empty or not a number, such as "abc", throws NumberFormatException and
            // falls back to 2000.
            port = Integer.parseInt(portEditText.getText().toString());
        } catch (NumberFormatException e) {
            port = 2000;
        }
        // Parsed values outside the TCP port range also fall back: "0" or "70000" becomes 2000,
        // while "8080" is kept. The port is written back as a string, the type onCreateView reads.
        if (port <= 0 || port > 65535) {
            port = 2000;
        }
        boolean forceAPI1 = forceApi1CheckBox.isChecked();

        //Theme
        String theme = themeSpinner.getSelectedItem().toString();

        //Save selections
        SharedPreferences.Editor editor = preferences.edit();
        // Each apply call writes the editor's pending changes asynchronously without blocking the
        // UI thread.
        editor.putString("quality",quality).apply();
        editor.putString("port",String.valueOf(port)).apply();
        editor.putString("max_fps",fps).apply();
        editor.putString("theme",theme).apply();
        // Below M the checkbox is locked checked, so its state is not saved and any stored
        // "force_api1" value stays as it was.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            editor.putBoolean("force_api1",forceAPI1).apply();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_nav_settings, container, false);

        portEditText = rootView.findViewById(R.id.editTextConnectionPort);
        resolutionSpinner = rootView.findViewById(R.id.spinnerCameraResolution);
        qualitySpinner = rootView.findViewById(R.id.spinnerImageQuality);
        fpsSpinner = rootView.findViewById(R.id.spinnerMaxFPS);
        forceApi1CheckBox = rootView.findViewById(R.id.checkForceAPI1);
        forceApi1Box = rootView.findViewById(R.id.linearLayBoxForceAPI1);
        forceApi1Text = rootView.findViewById(R.id.textForceAPI1);
        themeSpinner = rootView.findViewById(R.id.spinnerTheme);

        // getActivity is null only when the fragment is not attached. requireNonNull turns that
        // case into a NullPointerException here.
        preferences = Objects.requireNonNull(getActivity()).getSharedPreferences("settings", Context.MODE_PRIVATE);
        // The defaults here are port "2000", quality "90" and fps "20". They should stay in line
        // with the port fallback in onPause.
        String savedPort = preferences.getString("port", "2000");
        portEditText.setText(savedPort);
        String savedTheme = preferences.getString("theme",getString(R.string.array_theme_list_label_1));
        // Saved strings are matched to adapter items by equality, so stored values must equal the
        // item text exactly. getPosition returns -1 when nothing matches; a theme label that no
        // longer matches selects the first theme. The cast requires each spinner to be backed by
        // an ArrayAdapter, or it throws ClassCastException.
        themeSpinner.setSelection(Math.max(0, ((ArrayAdapter)themeSpinner.getAdapter()).getPosition(savedTheme)));
        String savedQuality = preferences.getString("quality","90");

        // The defaults "90" and "20" must match item texts of their spinner arrays exactly for a
        // fresh install to preselect them.
        qualitySpinner.setSelection(((ArrayAdapter)qualitySpinner.getAdapter()).getPosition(savedQuality));
        String savedMaxFps = preferences.getString("max_fps","20");

        fpsSpinner.setSelection(((ArrayAdapter)fpsSpinner.getAdapter()).getPosition(savedMaxFps));


        // Configure/enable Force API 1 checkbox
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On M and later the checkbox shows the stored flag, which is false when nothing has
            // been saved yet. The label follows it: txt4 when checked, txt5 when not.
            forceApi1CheckBox.setEnabled(true);
            boolean force_api1 = preferences.getBoolean("force_api1",false);
            if (force_api1) {
                forceApi1CheckBox.setChecked(true);
                forceApi1Text.setText(getString(R.string.txt4_activity_nav_settings));
            } else {
                forceApi1CheckBox.setChecked(false);
                forceApi1Text.setText(getString(R.string.txt5_activity_nav_settings));
            }
        } else {
            // Before M the option is forced on and disabled, so the user sees it checked with the
            // txt4 label and cannot change it.
            forceApi1CheckBox.setChecked(true);
            forceApi1CheckBox.setEnabled(false);
            forceApi1Text.setText(getString(R.string.txt4_activity_nav_settings));
        }

        // A CheckBox has already toggled its own state by the time onClick runs, so this listener
        // only updates the label to match.
        forceApi1CheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (forceApi1CheckBox.isChecked()) {
                        forceApi1Text.setText(getString(R.string.txt4_activity_nav_settings));
                    } else {
                        forceApi1Text.setText(getString(R.string.txt5_activity_nav_settings));
                    }
                }
            }
        });
        // Taps on the surrounding row toggle the checkbox by hand and set the label in the same
        // step. Before M both listeners do nothing, which matches the disabled checkbox.
        forceApi1Box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (forceApi1CheckBox.isChecked()) {
                        forceApi1CheckBox.setChecked(false);
                        forceApi1Text.setText(getString(R.string.txt5_activity_nav_settings));
                    } else {
                        forceApi1CheckBox.setChecked(true);
                        forceApi1Text.setText(getString(R.string.txt4_activity_nav_settings));
                    }
                }
            }
        });

        return rootView;
    }
}
