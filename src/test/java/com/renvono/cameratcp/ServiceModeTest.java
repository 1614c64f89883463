/*
 * Checks the mode where preview is off and the camera runs inside a foreground service. A receiver
 * on the camera broadcast action collects image broadcasts while a TCP client takes snapshots.
 * Then the notification's intent is given back to the activity. The activity must find the same
 * camera still running and turn the server status green only once a new client connects.
 */
package com.renvono.cameratcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvono.cameratcp.free.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import camera2.CameraSurfaceTextureAbstract;
import camera3.CameraManager2;
import camera3.ConnectionHandler;

@RunWith(RobolectricTestRunner.class)
public class ServiceModeTest {
    final Host host = new Host();
    final int port = Host.freePort();
    /**
     * Filled by the receiver below, and polled by the test through until.
     */
    final List<Intent> images = new ArrayList<>();

    @After
    public void tearDown() {
        host.controller.pause().stop().destroy();
    }

    @Test
    public void startWithoutPreviewRunsTheCameraInTheServiceAndShowsItsFrames() throws Exception {
        host.set("port", port).set("force_api1", true).set("main_prev", false).launch(true);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only broadcasts whose extra_state is 9 are kept.
                if (intent.getIntExtra("extra_state", -1) == 9) {
                    images.add(intent);
                }
            }
        }, new IntentFilter(CameraSurfaceTextureAbstract.BROADCAST_ACTION));
        host.tap("buttonStartCamera");
        assertNotNull(shadowOf(host.service()).getLastForegroundNotification());
        // The server runs in Service mode, not in the activity.
        assertEquals(ConnectionHandler.ContextMode.Service, host.service().tcpServer.mode);
        assertTrue(host.view("imageViewOutImage").isShown());
        try (Client client = new Client(host, port)) {
            assertEquals("cMdACK", new String(client.send("ciao").receive(3000, 6)));
            assertEquals(1, Client.jpegs(client.send("singleSNAP\r\n").receive(5000, 5000)));
        }
        assertTrue(host.until(() -> images.size() == 1));
        // A 640x480 frame at one and a half bytes per pixel: 640 * 480 * 3 / 2 = 460800 bytes.
        assertEquals(640 * 480 * 3 / 2, images.get(0).getByteArrayExtra("IMAGE").length);
        // Once the image has been handled, the fragment's imageBusy flag must be false again.
        assertEquals(false, Host.field(host.activity.getSupportFragmentManager().findFragmentById(R.id.container), "imageBusy"));
        // The same image is sent again marked as JPEG, and afterwards imageBusy must still end
        // false.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(images.get(0)).putExtra("FORMAT", ImageFormat.JPEG));
        host.idle();
        assertEquals(false, Host.field(host.activity.getSupportFragmentManager().findFragmentById(R.id.container), "imageBusy"));

        CameraManager2 before = host.camera();
        Notification notification = shadowOf(host.service()).getLastForegroundNotification();
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // Replays the notification's content intent through newIntent, as a tap on it would.
        host.controller.newIntent(tap);
        host.idle();
        // The same CameraManager2 is kept and its camera is still set, so nothing was restarted.
        assertSame(before, host.camera());
        assertNotNull(Host.field(before, "camera"));
        assertTrue(host.view("textViewIPserver").isShown());
        // The status is not green until a new client connects.
        assertFalse(green());
        try (Client client = new Client(host, port)) {
            assertTrue(host.until(this::green));
            assertEquals(1, Client.jpegs(client.send("singleSNAP").receive(5000, 5000)));
        }
    }

    boolean green() {
        // Both the green server border and the green wifi icon are needed.
        return host.shows(R.drawable.text_border_green, host.view("textViewIPserver").getBackground())
                && host.shows(R.drawable.icon_wifi_green, ((ImageView) host.view("imageViewStatusWifi")).getDrawable());
    }
}
