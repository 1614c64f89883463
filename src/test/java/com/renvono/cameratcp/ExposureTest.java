/*
 * Checks the manual ISO and exposure controls on a Camera2 device whose back camera is registered
 * under the id "back" instead of "0". It covers the default resolution, the slider ranges taken
 * from the camera's exposure time and sensitivity ranges, and the first tap on the info row
 * opening the sliders. It also checks that the switch locks the sensor values into the capture
 * request and that turning it off returns to auto exposure.
 */
package com.renvono.cameratcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import camera3.CameraManager2;

@RunWith(RobolectricTestRunner.class)
public class ExposureTest {
    final Host host = new Host();

    @After
    public void tearDown() {
        host.controller.pause().stop().destroy();
    }

    /**
     * Reads by reflection the Camera2 request builder held by the camera object inside the running
     * CameraManager2.
     */
    CaptureRequest.Builder request() {
        return (CaptureRequest.Builder) Host.field(Host.field(host.camera(), "camera"), "requestBuilder");
    }

    @Test
    public void slidersLockIsoAndExposureOnTheCamera2Request() throws Exception {
        // A device whose camera ids are not their list positions.
        CameraManager manager = (CameraManager) host.app.getSystemService(Context.CAMERA_SERVICE);
        // Reuses the characteristics Host registered under "0", so the ranges stay 100000 ns to 1
        // s and ISO 100 to 3200.
        CameraCharacteristics back = manager.getCameraCharacteristics("0");
        shadowOf(manager).removeCamera("0");
        shadowOf(manager).addCamera("back", back);
        host.set("port", Host.freePort()).launch(true);
        // The spinner is expected to start on the smallest of the three sizes Host's stream map
        // offers.
        assertEquals("640x480", ((Spinner) host.view("spinnerCameraResolution")).getSelectedItem());
        host.tap("buttonStartCamera");
        SeekBar exposure = host.view("exposure_time_seekbar");
        // The ISO and exposure readout shows only after the camera reports from another thread, so
        // the test polls through Host.until.
        assertTrue(host.until(() -> host.view("textViewISOEXPread").isShown()));
        // 1/10000 s to 1 s, each step once.
        assertEquals(36, exposure.getMax());
        // The info row is shown until it is first tapped.
        assertTrue(host.view("lineraLayoutInfoExpIso").isShown());

        host.tap("textViewISOEXPread");
        assertTrue(host.view("sliders_container").isShown());
        assertFalse(host.view("lineraLayoutInfoExpIso").isShown());
        // The first tap is remembered in the settings under firstclick.
        assertTrue(host.app.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("firstclick", false));
        // The ISO slider's maximum equals the top of the sensitivity range.
        assertEquals(3200, ((SeekBar) host.view("iso_seekbar")).getMax());

        CameraManager2 camera = host.camera();
        ((Switch) host.view("switchAutoExp")).setChecked(true);
        // Locking starts from the lowest value of each range: ISO 100 and 100000 ns.
        assertTrue(camera.sensorLocked);
        assertEquals(Integer.valueOf(100), request().get(CaptureRequest.SENSOR_SENSITIVITY));
        assertEquals(Long.valueOf(100000L), request().get(CaptureRequest.SENSOR_EXPOSURE_TIME));
        ((SeekBar) host.view("iso_seekbar")).setProgress(800);
        // Step 36, the last, is the top of the exposure range, 1000000000 ns or one second.
        exposure.setProgress(36);
        assertEquals(Integer.valueOf(800), request().get(CaptureRequest.SENSOR_SENSITIVITY));
        assertEquals(Long.valueOf(1000000000L), request().get(CaptureRequest.SENSOR_EXPOSURE_TIME));
        assertEquals("ISO: 800", host.text("iso_seekbar_text"));

        ((Switch) host.view("switchAutoExp")).setChecked(false);
        assertFalse(camera.sensorLocked);
        // Unlocking puts auto exposure back into the request.
        assertEquals(Integer.valueOf(CaptureRequest.CONTROL_AE_MODE_ON), request().get(CaptureRequest.CONTROL_AE_MODE));
        host.tap("imageClose");
        assertFalse(host.view("sliders_container").isShown());
    }
}
