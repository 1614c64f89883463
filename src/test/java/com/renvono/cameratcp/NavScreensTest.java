/*
 * Checks the screens reached from the main activity's menu and the wifi warning, and that values
 * saved in settings are used at start. The settings screen is opened by clicking its menu item,
 * taking the started intent, pausing and stopping the main activity, and building
 * NavSettingsActivity from that intent. Robolectric does not start activities on its own, so this
 * stands in for the back stack. leaveSettings destroys the settings activity, then restarts and
 * resumes the main one. Saved values are read back from the settings SharedPreferences.
 */
package com.renvono.cameratcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.renvono.cameratcp.free.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NavScreensTest {
    final Host host = new Host();
    /**
     * Set only by openSettings, so leaveSettings must come after it.
     */
    ActivityController<NavSettingsActivity> settings;

    @After
    public void tearDown() {
        // Unlike MainActivityTest there is no null check, so every test here has to launch.
        host.controller.pause().stop().destroy();
    }

    SharedPreferences prefs() {
        // The same settings file where the assertions expect port, quality, max_fps, force_api1
        // and theme to be stored.
        return host.app.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    NavSettingsActivity openSettings() {
        shadowOf(host.activity).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(NavSettingsActivity.class.getName(), intent.getComponent().getClassName());
        // The main activity is paused and stopped before the new activity is built, in the order a
        // real switch would follow.
        host.controller.pause().stop();
        settings = Robolectric.buildActivity(NavSettingsActivity.class, intent).setup();
        return settings.get();
    }

    void leaveSettings() {
        settings.pause().stop().destroy();
        // restart then resume brings the main activity back; idle lets its reload work finish
        // before assertions run.
        host.controller.restart().resume();
        host.idle();
    }

    @Test
    public void settingsAreSavedOnLeavingAndUsedAtStart() throws Exception {
        int port = Host.freePort();
        host.launch(true);
        NavSettingsActivity screen = openSettings();
        // With no port saved, the field shows 2000.
        assertEquals("2000", ((EditText) screen.findViewById(R.id.editTextConnectionPort)).getText().toString());
        ((EditText) screen.findViewById(R.id.editTextConnectionPort)).setText(String.valueOf(port));
        ((Spinner) screen.findViewById(R.id.spinnerImageQuality)).setSelection(0);
        ((Spinner) screen.findViewById(R.id.spinnerMaxFPS)).setSelection(1);
        // Tapping the row, not the checkbox itself, must also tick the box and change its label.
        screen.findViewById(R.id.linearLayBoxForceAPI1).performClick();
        assertTrue(((CheckBox) screen.findViewById(R.id.checkForceAPI1)).isChecked());
        assertEquals("Force API 1: ON", ((TextView) screen.findViewById(R.id.textForceAPI1)).getText().toString());
        screen.findViewById(R.id.fab).performClick();
        // The main looper is idled so the message shown by the fab is laid out before the texts
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Host.texts(screen.getWindow().getDecorView()).contains("Replace with your own action"));
        assertEquals(MainActivity.class.getName(), screen.getSupportParentActivityIntent().getComponent().getClassName());
        leaveSettings();
        // Values are saved on leaving. Quality selection 0 is saved as 50, and max FPS selection 1
        // is saved as 2.
        assertEquals(String.valueOf(port), prefs().getString("port", null));
        assertEquals("50", prefs().getString("quality", null));
        assertEquals("2", prefs().getString("max_fps", null));
        assertTrue(prefs().getBoolean("force_api1", false));

        // The START tap uses the saved port and force_api1 with no relaunch.
        host.tap("buttonStartCamera");
        assertEquals("127.0.0.1:" + port, host.text("textViewIPserver"));
        assertEquals("640x480 API1", host.text("textViewShowScreenSize"));
        try (Client client = new Client(host, port)) {
            assertEquals("cMdACK", new String(client.send("ciao").receive(2000, 100)));
        }
    }

    @Test
    public void aPortOutOfRangeIsSavedAs2000AndTheSavedValuesLoadBack() {
        // The port is given as the String 2100 here, and it loads back unchanged into the field.
        host.set("port", "2100").set("quality", "70").set("max_fps", "25").set("force_api1", true).set("theme", "SYSTEM").launch(true);
        NavSettingsActivity screen = openSettings();
        assertEquals("2100", ((EditText) screen.findViewById(R.id.editTextConnectionPort)).getText().toString());
        assertEquals("70", ((Spinner) screen.findViewById(R.id.spinnerImageQuality)).getSelectedItem());
        assertEquals("25", ((Spinner) screen.findViewById(R.id.spinnerMaxFPS)).getSelectedItem());
        assertEquals("SYSTEM", ((Spinner) screen.findViewById(R.id.spinnerTheme)).getSelectedItem());
        assertTrue(((CheckBox) screen.findViewById(R.id.checkForceAPI1)).isChecked());
        ((EditText) screen.findViewById(R.id.editTextConnectionPort)).setText("0");
        // A port of 0 is not kept; leaving saves 2000 instead.
        leaveSettings();
        assertEquals("2000", prefs().getString("port", null));
    }

    @Test
    public void aSavedThemeNoLongerListedIsSavedAsTheFirst() {
        host.set("theme", "CHIARO").launch(true);
        // Left before its first layout.
        Robolectric.buildActivity(NavSettingsActivity.class).create().start().resume().pause();
        // CHIARO is not among the listed themes, so the first entry, LIGHT, is saved in its place.
        assertEquals("LIGHT", prefs().getString("theme", null));
    }

    @Test
    public void darkThemeOpensTheSettingsDark() {
        host.set("theme", "DARK").launch(true);
        NavSettingsActivity screen = openSettings();
        // Only the night bits of uiMode are compared, so other mode bits don't matter.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, screen.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    @Test
    public void infoShowsTheVersionAndMailsSupport() {
        host.launch(true);
        shadowOf(host.activity).clickMenuItem(R.id.action_info);
        host.idle();
        assertEquals("App Version: 3.0.7", host.text("textViewAppVersion"));
        host.tap("buttonInfoOpenMail");
        // The send intent comes wrapped in a chooser, and EXTRA_INTENT holds the real mail intent.
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@app.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Camera TCP", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Back from the info screen must show the setup screen again.
        host.activity.onBackPressed();
        host.idle();
        assertTrue(host.view("buttonStartCamera").isShown());
    }

    @Test
    public void noAdsOpensThePaidAppInTheStore() {
        host.launch(true);
        shadowOf(host.activity).clickMenuItem(R.id.action_no_ads);
        host.idle();
        host.tap("buttonGooglePlay");
        Intent store = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The view intent targets the store package and ends with the paid app's id.
        assertEquals("com.android.vending", store.getPackage());
        assertTrue(store.getDataString().endsWith("id=com.renvono.cameratcp.paid"));
    }

    @Test
    public void appsScreenShowsItsLayout() {
        host.launch(true);
        shadowOf(host.activity).clickMenuItem(R.id.action_apps);
        host.idle();
        assertTrue(host.texts().contains("Apps"));
        // view may return null when the button isn't in the hierarchy, so both absent and hidden
        // pass.
        assertFalse(host.view("buttonStartCamera") != null && host.view("buttonStartCamera").isShown());
    }

    @Test
    public void wifiOffShowsTheWarningUntilTheChosenNetworkConnects() {
        WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
        // Wifi is turned off before launch so the app finds it off at start.
        wifi.setWifiEnabled(false);
        host.launch(true);
        assertTrue(host.view("lineralayoutWifiWarning").isShown());
        assertFalse(host.view("buttonStartCamera").isShown());
        host.tap("buttonEnWIFI");
        assertEquals(WifiManager.ACTION_PICK_WIFI_NETWORK, shadowOf(host.activity).getNextStartedActivity().getAction());
        // A supplicant change to COMPLETED stands for a connected network. The cast picks the
        // Parcelable putExtra, since the enum also fits the Serializable overload.
        host.app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.COMPLETED));
        // idle delivers the broadcast so the warning can hide.
        host.idle();
        assertFalse(host.view("lineralayoutWifiWarning").isShown());
        assertTrue(host.view("buttonStartCamera").isShown());
        assertTrue(host.view("buttonStartCamera").isEnabled());
    }
}
