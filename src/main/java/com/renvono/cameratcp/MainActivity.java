/*
 * Shows the main screen with its toolbar and asks for the camera permission when it is not yet
 * granted. Three events are passed on to whoever registered an ActionCallback: the permission
 * answer, a tap on the notification and Back while the camera runs. Menu items open the settings
 * activity or put an info screen in the container on the back stack. The callback must be set
 * before any of these events arrive, because every call site uses it without a check.
 */
package com.renvono.cameratcp;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.renvono.cameratcp.Fraqment.Nav.NavInfoActivityFragment;
import com.renvono.cameratcp.Fraqment.Nav.NavListAppActivityFragment;
import com.renvono.cameratcp.Fraqment.Nav.NavNoAdsInfoFragment;
import com.renvono.cameratcp.free.R;

/**
 * The start: hosts MainActivityFragment, asks for the camera permission and passes the app's
 * events to the fragment through ActionCallback.
 */
public class MainActivity extends AppCompatActivity {

    public interface ActionCallback {
        /**
         * free: the camera permission was answered (granted or not), null for none; visible:
         * back to the setup screen; startService: bind the running service.
         */
        void onStateChange(Boolean free, Boolean visible, Boolean startService);
    }

    /**
     * Null until setActionCallback runs.
     */
    ActionCallback actionCallback;

    public void setActionCallback(ActionCallback actionCallback) {
        this.actionCallback = actionCallback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // When the permission is already granted no request is made, so
            // onRequestPermissionsResult is not called on that path.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code is not checked, and only the first result counts; an empty
        // grantResults, as for a cancelled request, reports not granted.
        actionCallback.onStateChange(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED, false, false);
    }

    /**
     * A tap on the service's notification.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra("NotificationMessage", false)) {
            actionCallback.onStateChange(null, false, true);
        }
    }

    /**
     * Back from the running camera (its address label shows) returns to the setup screen.
     */
    @Override
    public void onBackPressed() {
        View ipServer = findViewById(R.id.textViewIPserver);
        // Only with an empty back stack: while an info screen is open, Back first pops it through
        // the default handling.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0 && ipServer != null && ipServer.getVisibility() == View.VISIBLE) {
            actionCallback.onStateChange(null, true, false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            startActivity(new Intent(this, NavSettingsActivity.class));
            return true;
        }
        // Each of the three menu ids gets a new fragment instance; any other id yields null and
        // falls through to the default handling.
        Fragment screen = id == R.id.action_info ? new NavInfoActivityFragment()
                : id == R.id.action_no_ads ? new NavNoAdsInfoFragment()
                : id == R.id.action_apps ? new NavListAppActivityFragment() : null;
        if (screen == null) {
            return super.onOptionsItemSelected(item);
        }
        // Putting the screen on the back stack lets Back remove it, and keeps onBackPressed from
        // passing the press to the callback while it is shown.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, screen).addToBackStack(null).commit();
        return true;
    }
}
