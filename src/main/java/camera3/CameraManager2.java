package camera3;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.os.Build;
import android.util.Range;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvono.libObject.CameraPreview.AutoFitTextureView;

import java.io.ByteArrayOutputStream;
import java.util.Timer;
import java.util.TimerTask;

import camera2.CameraSurfaceTextureAbstract;
import protocol.CommandFrame;
import protocol.CommandParser;

/**
 * Drives the camera for one session and sends its frames, as JPEG, through a ConnectionHandler.
 * Commands (the codes of the text and binary paths) and the camera's state go out as
 * CameraSurfaceTextureAbstract.BROADCAST_ACTION broadcasts.
 */
public class CameraManager2 {
    /**
     * The flash (torch) is on.
     */
    public static boolean flashOn = false;
    public boolean recording = false;
    public boolean sensorLocked = false;
    public int manualIso = 0;
    /**
     * The manual exposure, as a step of ExposureSteps.
     */
    public int exposureStep = 0;
    public Range<Long> exposureRange = null;
    public Range<Integer> isoRange = null;
    private final Context context;
    private final CommandParser parser = new CommandParser();
    private FrameCamera camera;
    private ConnectionHandler connection;
    private boolean usingService;
    private int quality = 90;
    private int processedFrames = 0;
    private Timer statusTimer;
    private volatile boolean binaryClient = false;
    private volatile boolean commandPending = false;

    public CameraManager2(Context context) {
        this.context = context;
    }

    /**
     * Opens camera cameraType at "WxH" and maxFps; with usingService the camera draws into its own
     * texture. A grab that was running goes on, and so does the torch.
     */
    public void start(Context context, AutoFitTextureView textureView, ConnectionHandler connection, Boolean usingService,
                      int cameraType, String resolution, int maxFps, Boolean forceApi1) {
        release();
        this.connection = connection;
        this.usingService = usingService;
        quality = Integer.parseInt(context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("quality", "90"));
        FrameCamera camera = new FrameCamera(context, textureView, usingService);
        this.camera = camera;
        camera.configure(resolution, maxFps, forceApi1 || Build.VERSION.SDK_INT < Build.VERSION_CODES.M);
        camera.openCamera(cameraType);
        exposureRange = camera.exposureRange;
        isoRange = camera.isoRange;
        setGrab(recording);
        if (flashOn) {
            camera.setFlash(true);
        }
        statusTimer = new Timer();
        statusTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                String msg = camera.consumeFrameCount() + "//" + processedFrames;
                processedFrames = 0;
                if (supportsManualExposure()) {
                    msg += "//" + camera.getIso() + "//" + camera.getExposureTime();
                }
                broadcast(state(3, msg));
            }
        }, 1000, 1000);
    }

    public void release() {
        if (statusTimer != null) {
            statusTimer.cancel();
            statusTimer = null;
        }
        if (camera != null) {
            camera.closeCamera();
            camera = null;
        }
    }

    public void stop() {
        recording = false;
        release();
    }

    public void refreshRotation() {
        camera.updateTransform();
    }

    /**
     * 0x10 one picture, 0x11 pictures every period until 0x12, 0x20/0x21 flash off/on,
     * 0x30/0x31 continuous/auto focus.
     */
    public void onCommand(byte command) {
        if (camera == null) {
            return;
        }
        switch (command) {
            case 0x10:
                camera.broadcastSent = false;
                camera.captureRequested = true;
                broadcast(state(7, ""));
                break;
            case 0x11:
                setGrab(true);
                broadcast(state(5, ""));
                break;
            case 0x12:
                setGrab(false);
                broadcast(state(6, ""));
                break;
            case 0x20:
            case 0x21:
                flashOn = command == 0x21;
                camera.setFlash(flashOn);
                broadcast(state(8, flashOn ? "TRUE" : "FALSE"));
                break;
            case 0x30:
            case 0x31:
                camera.setAutoFocus(command == 0x31);
                broadcast(state(10, command == 0x31 ? "TRUE" : "FALSE"));
                break;
        }
    }

    /**
     * A grab captures every period; for a binary client it takes one picture at a time,
     * and each ACK of the client takes the next.
     */
    private void setGrab(boolean on) {
        recording = on;
        camera.captureRequested = on;
        camera.broadcastSent = on && !binaryClient;
    }

    public void takePicture() {
        if (camera != null) {
            camera.captureRequested = true;
        }
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public void setBinaryClient(boolean flag) {
        binaryClient = flag;
    }

    public void setCommandPending(boolean flag) {
        commandPending = flag;
    }

    /**
     * The camera supports manual ISO and exposure.
     */
    public boolean supportsManualExposure() {
        return camera != null && camera.exposureSupported;
    }

    public void setExposure(long exposureNs) {
        camera.setExposure(exposureNs);
    }

    public void setIso(int iso) {
        camera.setIso(iso);
    }

    public void resetExposure() {
        camera.enableAutoExposure();
    }

    private Intent state(int state, String msg) {
        return new Intent(CameraSurfaceTextureAbstract.BROADCAST_ACTION).putExtra("extra_state", state).putExtra("extra_msg", msg);
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * BT.601 NV21 to ARGB, then JPEG through Bitmap (YuvImage can't encode on every host).
     */
    static byte[] toJpeg(byte[] nv21, int width, int height, int quality) {
        int[] argb = new int[width * height];
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int y = 1192 * Math.max((nv21[j * width + i] & 0xff) - 16, 0);
                int uv = width * height + (j >> 1) * width + (i & ~1);
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                int r = Math.min(255, Math.max(0, (y + 1634 * v) >> 10));
                int g = Math.min(255, Math.max(0, (y - 833 * v - 400 * u) >> 10));
                int b = Math.min(255, Math.max(0, (y + 2066 * u) >> 10));
                argb[j * width + i] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    private class FrameCamera extends CameraSurfaceTextureAbstract {
        FrameCamera(Context context, AutoFitTextureView textureView, boolean ownTexture) {
            super(context, textureView, null, ownTexture);
        }

        /**
         * Sends the NV21 frame as a JPEG, after an IMAGE frame for a binary client; while a
         * command's reply is pending it sends nothing and takes the next frame instead.
         * For the service the raw frame also goes to the app (state 9).
         */
        @Override
        public Object convertFrame(byte[] frame, int width, int height) {
            if (commandPending) {
                captureRequested = true;
                return null;
            }
            byte[] jpeg = toJpeg(frame, width, height, quality);
            if (binaryClient) {
                connection.send(parser.buildFrame(new byte[]{(byte) 0xEE}, CommandFrame.CommandType.IMAGE, jpeg.length));
            }
            connection.send(jpeg);
            processedFrames++;
            if (usingService) {
                broadcast(state(9, "").putExtra("IMAGE", frame).putExtra("WIDTH", width)
                        .putExtra("HEIGHT", height).putExtra("FORMAT", ImageFormat.NV21));
            }
            return jpeg;
        }
    }
}
