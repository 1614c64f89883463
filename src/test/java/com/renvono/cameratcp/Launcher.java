/*
 * Drives the app from the command line inside Robolectric. Settings from the settings property are
 * stored in the host, and the app launches with camera permission granted. Each id in taps is then
 * tapped, and frames are fed for the given number of seconds. The visible texts are printed with
 * the prefix SCREEN after the launch, after each tap, and at the end when seconds is positive.
 */
package com.renvono.cameratcp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host (README): -Dsettings=key=value,... -Dtaps=id,... -Dseconds=N.
 * The camera delivers about 30 frames a second meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void run() throws InterruptedException {
        Host host = new Host();
        // An unset property gives an empty string, which splits into one empty entry with no '=',
        // so that entry is skipped.
        for (String setting : System.getProperty("settings", "").split(",")) {
            String[] kv = setting.split("=", 2);
            if (kv.length == 2) {
                // Only the exact words true and false become Boolean; anything else, numbers
                // included, is stored as a String.
                host.set(kv[0], kv[1].equals("true") || kv[1].equals("false") ? (Object) Boolean.valueOf(kv[1]) : kv[1]);
            }
        }
        host.launch(true);
        System.out.println("SCREEN " + host.texts());
        for (String id : System.getProperty("taps", "").split(",")) {
            if (!id.isEmpty()) {
                host.tap(id);
                System.out.println("SCREEN after " + id + " " + host.texts());
            }
        }
        int seconds = Integer.parseInt(System.getProperty("seconds", "0"));
        long end = System.currentTimeMillis() + 1000L * seconds;
        // Each pass feeds one frame, runs pending work and sleeps 33 ms, close to 30 passes a
        // second; with seconds at 0 the body never runs.
        while (System.currentTimeMillis() < end) {
            host.frame();
            host.idle();
            Thread.sleep(33);
        }
        if (seconds > 0) {
            System.out.println("SCREEN " + host.texts());
        }
    }
}
