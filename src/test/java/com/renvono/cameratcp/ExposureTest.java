package com.renvono.cameratcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.camera2.CaptureRequest;
import android.widget.SeekBar;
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

    CaptureRequest.Builder request() {
        return (CaptureRequest.Builder) Host.field(Host.field(host.camera(), "camera"), "requestBuilder");
    }

    @Test
    public void slidersLockIsoAndExposureOnTheCamera2Request() throws Exception {
        host.set("port", Host.freePort()).launch(true).tap("buttonStartCamera");
        SeekBar exposure = host.view("exposure_time_seekbar");
        assertTrue(host.until(() -> host.view("textViewISOEXPread").isShown()));
        assertEquals(37, exposure.getMax());
        assertTrue(host.view("lineraLayoutInfoExpIso").isShown());

        host.tap("textViewISOEXPread");
        assertTrue(host.view("sliders_container").isShown());
        assertFalse(host.view("lineraLayoutInfoExpIso").isShown());
        assertTrue(host.app.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("firstclick", false));
        assertEquals(3200, ((SeekBar) host.view("iso_seekbar")).getMax());

        CameraManager2 camera = host.camera();
        ((Switch) host.view("switchAutoExp")).setChecked(true);
        assertTrue(camera.sensorLocked);
        assertEquals(Integer.valueOf(100), request().get(CaptureRequest.SENSOR_SENSITIVITY));
        assertEquals(Long.valueOf(100000L), request().get(CaptureRequest.SENSOR_EXPOSURE_TIME));
        ((SeekBar) host.view("iso_seekbar")).setProgress(800);
        exposure.setProgress(37);
        assertEquals(Integer.valueOf(800), request().get(CaptureRequest.SENSOR_SENSITIVITY));
        assertEquals(Long.valueOf(1000000000L), request().get(CaptureRequest.SENSOR_EXPOSURE_TIME));
        assertEquals("ISO: 800", host.text("iso_seekbar_text"));

        ((Switch) host.view("switchAutoExp")).setChecked(false);
        assertFalse(camera.sensorLocked);
        assertEquals(Integer.valueOf(CaptureRequest.CONTROL_AE_MODE_ON), request().get(CaptureRequest.CONTROL_AE_MODE));
        host.tap("imageClose");
        assertFalse(host.view("sliders_container").isShown());
    }
}
