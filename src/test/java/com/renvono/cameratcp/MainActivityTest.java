/*
 * Exercises the main screen under Robolectric through the shared Host helper and a TCP Client.
 * Each test launches the app, often starts the camera, and then checks views, camera parameters
 * and the replies from the app's server. Each test instance takes its own free port. tearDown
 * pauses, stops and destroys the activity whenever one was launched.
 */
package com.renvono.cameratcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.view.Surface;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;

import com.renvono.cameratcp.free.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;

import camera2.CameraSurfaceTextureAbstract;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    final Host host = new Host();
    /**
     * JUnit builds a new instance for each test, so each test asks for its own port.
     */
    final int port = Host.freePort();

    @After
    public void tearDown() {
        // controller stays null until a launch, and this check keeps teardown from failing in that
        // case.
        if (host.controller != null) {
            host.controller.pause().stop().destroy();
        }
    }

    /**
     * Force API 1, preview on, START: the camera runs in the app and the server listens.
     */
    Host started() {
        // Settings are stored before launch so the app reads them at start; the START tap comes
        // last, with permission already granted.
        host.set("port", port).set("force_api1", true).launch(true).tap("buttonStartCamera");
        return host;
    }

    void assertShows(int drawable, String id) throws InterruptedException {
        // Polls with until because the drawable changes only after background work; the id doubles
        // as the failure message.
        assertTrue(id, host.until(() -> host.shows(drawable, ((ImageView) host.view(id)).getDrawable())));
    }

    @Test
    public void setupScreenListsTheCameraSizesUpTo1920WithTheSavedOnePreselected() throws Exception {
        host.set("resolution", "1920x1080").launch(true);
        Spinner resolutions = host.view("spinnerCameraResolution");
        // Exactly two sizes are listed, 1920x1080 first and 640x480 second, and the saved size is
        // the one selected.
        assertEquals(2, resolutions.getAdapter().getCount());
        assertEquals("1920x1080", resolutions.getAdapter().getItem(0));
        assertEquals("640x480", resolutions.getAdapter().getItem(1));
        assertEquals("1920x1080", resolutions.getSelectedItem());
        assertEquals("BACK", ((Spinner) host.view("spinnerCameraType")).getSelectedItem());
        assertTrue(((CheckBox) host.view("checkBoxPreviewEn")).isChecked());
        assertEquals("Preview ON", host.text("textViewPreviewEn"));
        assertTrue(host.view("buttonStartCamera").isShown());
        assertTrue(host.view("buttonStartCamera").isEnabled());
        assertShows(R.drawable.icon_wifi_none, "imageViewStatusWifi");
        assertFalse(host.view("lineralayoutCameraPermission").isShown());
        assertFalse(host.view("textViewIPserver").isShown());
    }

    @Test
    public void refusedPermissionShowsThePermissionLayout() {
        // Launching with permission refused leaves the resolution spinner with no adapter, since
        // no sizes are ever listed.
        host.launch(false);
        assertTrue(host.view("lineralayoutCameraPermission").isShown());
        assertFalse(host.view("buttonStartCamera").isEnabled());
        assertNull(((Spinner) host.view("spinnerCameraResolution")).getAdapter());
    }

    @Test
    public void startWithPreviewServesTheTextCommands() throws Exception {
        started();
        // The loopback address and the chosen port are shown; the size label ends in API1 because
        // force_api1 was set.
        assertEquals("127.0.0.1:" + port, host.text("textViewIPserver"));
        assertEquals("640x480 API1", host.text("textViewShowScreenSize"));
        assertTrue(host.view("texture").isShown());
        try (Client client = new Client(host, port)) {
            assertShows(R.drawable.icon_wifi_green, "imageViewStatusWifi");
            // A command ending in a newline is answered with the text cMdACK; other cases below
            // end in \r\n or in nothing at all.
            assertEquals("cMdACK", new String(client.send("ciao\n").receive(3000, 6)));
            // One singleSNAP gives exactly one JPEG, as counted by Client.jpegs.
            assertEquals(1, Client.jpegs(client.send("singleSNAP").receive(5000, 5000)));
            assertEquals("cMdACK", new String(client.send("flashON\r\n").receive(3000, 6)));
            assertShows(R.drawable.flashlight_on, "imageViewStatusFlash");
            // Reflection reads the fragment's camera field so the real camera parameters can be
            // checked.
            CameraSurfaceTextureAbstract camera = (CameraSurfaceTextureAbstract) Host.field(host.camera(), "camera");
            assertEquals("torch", camera.camera.getParameters().getFlashMode());
            // Focus starts as continuous-picture, and after focusON it must read auto.
            assertEquals("continuous-picture", camera.camera.getParameters().getFocusMode());
            assertEquals("cMdACK", new String(client.send("focusON").receive(3000, 6)));
            assertEquals("auto", camera.camera.getParameters().getFocusMode());
            // A space before the newline and a bare SNAP both get no reply: zero bytes come back.
            assertEquals(0, client.send("ciao \n").send("SNAP").receive(1000, 1).length);
        }
        // Closing the client in the try block must bring the wifi icon back to none.
        assertShows(R.drawable.icon_wifi_none, "imageViewStatusWifi");
    }

    @Test
    public void grabSendsAFrameEachPeriodUntilStopped() throws Exception {
        // At 5 fps, about 2 s of grab plus up to 0.5 s more gives roughly 10 to 12 frames. The
        // bounds of 3 to 13 leave room for timing.
        host.set("max_fps", "5");
        started();
        try (Client client = new Client(host, port)) {
            byte[] frames = client.send("startGRAB\n").receive(2000, Integer.MAX_VALUE);
            assertShows(R.drawable.ic_stop_rec, "imageViewStatusSnap");
            int count = Client.jpegs(client.send("stopGRAB\n").receive(500, Integer.MAX_VALUE));
            count += Client.jpegs(frames);
            assertTrue("frames: " + count, count >= 3 && count <= 13);
            assertShows(R.drawable.ic_rec, "imageViewStatusSnap");
            // After stopGRAB no further frame may arrive.
            assertEquals(0, client.receive(1000, 1).length);
        }
    }

    @Test
    public void losingTheClientStopsTheGrab() throws Exception {
        started();
        try (Client client = new Client(host, port)) {
            // The reply is read and dropped; only the recording flag matters here.
            client.send("startGRAB").receive(1000, 1);
            assertTrue(host.camera().recording);
        }
        // Closing the socket must clear recording, which is polled because the camera notices the
        // loss later.
        assertTrue(host.until(() -> !host.camera().recording));
        assertShows(R.drawable.ic_rec, "imageViewStatusSnap");
    }

    @Test
    public void statusLineShowsThePreviewAndProcessingRates() throws Exception {
        started();
        try (Client client = new Client(host, port)) {
            client.send("startGRAB").receive(2500, Integer.MAX_VALUE);
        }
        // The preview rate must be at least 1, while the processing rate may be 0.
        assertTrue(host.text("textViewShowFPS"), host.text("textViewShowFPS").matches("FPS PREV: [1-9][0-9]*"));
        assertTrue(host.text("textViewShowFPSpro"), host.text("textViewShowFPSpro").matches("FPS PRO: [0-9]+"));
    }

    @Test
    public void backReturnsToSetupAndStopsCameraAndServer() {
        started();
        // idle runs the work queued by the back press before anything is checked.
        host.activity.onBackPressed();
        host.idle();
        assertTrue(host.view("buttonStartCamera").isShown());
        assertFalse(host.view("textViewIPserver").isShown());
        // The fragment in the container must have dropped its localCamera.
        assertNull(Host.field(host.activity.getSupportFragmentManager().findFragmentById(R.id.container), "localCamera"));
        // Only a ConnectException passes. A successful connect throws AssertionError, which is not
        // an IOException, so it escapes the catch and fails the test.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            throw new AssertionError("still listening");
        } catch (IOException e) {
            assertTrue(e instanceof ConnectException);
        }
    }

    @Test
    public void rotatingPausesThePreviewToTurnIt() {
        started();
        // The camera is read before the rotation so the same object is checked afterwards.
        CameraSurfaceTextureAbstract camera = (CameraSurfaceTextureAbstract) Host.field(host.camera(), "camera");
        // In portrait the preview is turned by 90, and after the change to ROTATION_90 in
        // landscape it must read 0.
        assertEquals(90, shadowOf(camera.camera).getDisplayOrientation());
        shadowOf(host.activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        Configuration landscape = new Configuration(host.activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        host.controller.configurationChange(landscape);
        assertEquals(0, shadowOf(camera.camera).getDisplayOrientation());
    }
}
