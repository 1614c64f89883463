package com.renvono.libObject.BMP;

import android.media.Image;

import java.nio.ByteBuffer;

public class ImageUtil {
    /**
     * Copies a YUV_420_888 image into one NV21 buffer: the Y rows, then V and U interleaved at half
     * resolution. Row and pixel strides of the planes are honoured.
     */
    public static byte[] imageToByteArray(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        byte[] nv21 = new byte[width * height * 3 / 2];
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer y = planes[0].getBuffer();
        int pos = 0;
        for (int row = 0; row < height; row++) {
            y.position(row * planes[0].getRowStride());
            y.get(nv21, pos, width);
            pos += width;
        }
        ByteBuffer u = planes[1].getBuffer();
        ByteBuffer v = planes[2].getBuffer();
        int rowStride = planes[1].getRowStride();
        int pixelStride = planes[1].getPixelStride();
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                int i = row * rowStride + col * pixelStride;
                nv21[pos++] = v.get(i);
                nv21[pos++] = u.get(i);
            }
        }
        return nv21;
    }
}
