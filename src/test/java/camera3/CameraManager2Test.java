/*
 * Checks that CameraManager2.toJpeg turns a uniform NV21 frame into a complete JPEG of the same
 * size whose pixels decode to the expected colour.
 */
package camera3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CameraManager2Test {
    @Test
    public void aKnownFrameBecomesAJpegOfItsColour() {
        int w = 16, h = 8;
        byte[] nv21 = new byte[w * h * 3 / 2];
        // Luma 81 everywhere; in each chroma pair the first byte, 240, is read as V and the
        // second, 90, as U. In toJpeg that gives y = 1192 * 65 = 77480, v = 112 and u = -38, so
        // red = 260488 >> 10 = 254, while green and blue go below zero and clamp to 0.
        Arrays.fill(nv21, 0, w * h, (byte) 81);
        for (int i = w * h; i < nv21.length; i += 2) {
            nv21[i] = (byte) 240;
            nv21[i + 1] = (byte) 90;
        }
        byte[] jpeg = CameraManager2.toJpeg(nv21, w, h, 90);
        // A JPEG starts with the marker 0xFFD8 and ends with 0xFFD9.
        assertEquals(0xFFD8, ((jpeg[0] & 0xff) << 8) | (jpeg[1] & 0xff));
        assertEquals(0xFFD9, ((jpeg[jpeg.length - 2] & 0xff) << 8) | (jpeg[jpeg.length - 1] & 0xff));
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(w, bitmap.getWidth());
        assertEquals(h, bitmap.getHeight());
        int pixel = bitmap.getPixel(8, 4);
        // JPEG is lossy, so the colour is checked with margins; the assertion message shows the
        // pixel in hex.
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 220 && Color.green(pixel) < 40 && Color.blue(pixel) < 40);
    }
}
