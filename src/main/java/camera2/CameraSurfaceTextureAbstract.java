/*
 * Runs a camera preview through camera2 on API 23 and up, or through camera1 when configure asks
 * for the legacy API. It draws into a texture view or a GL surface and samples frames at a fixed
 * rate for the subclass's convertFrame, whose result is shared through getSharedObject. The
 * constructor starts a background handler thread that keeps polling for frames. configure must run
 * before openCamera, because it parses the size, starts the timer and builds the reader and
 * callbacks that the open and session steps use. Each timer tick raises captureNext. The next
 * frame callback copies a frame into lastFrame and sets periodicActive, and periodicRunnable then
 * converts it under frameLock. cameraLock serialises opening and closing, and syncLock guards the
 * reader, the handler and the device.
 */
package camera2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import camera.CameraApi;

import com.renvono.libObject.BMP.ImageUtil;
import com.renvono.libObject.CameraPreview.AutoFitTextureView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public abstract class CameraSurfaceTextureAbstract implements TextureView.SurfaceTextureListener, SurfaceTexture.OnFrameAvailableListener {

    /**
     * Action string for every local broadcast sent by sendStateBroadcast; receivers filter on it
     * and read the "extra_state" and "extra_msg" extras.
     */
    public static final String BROADCAST_ACTION = CameraSurfaceTextureAbstract.class.getName() + "Broadcast";
    /**
     * Latest result of convertFrame. periodicRunnable writes it on the background thread and
     * getSharedObject reads it. It is static, so all instances share this one slot.
     */
    private static Object sharedObject = null;
    private final String logTag = CameraSurfaceTextureAbstract.class.getSimpleName();
    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    /**
     * Callers set this to ask for frames. When broadcastSent is false, the frame callbacks clear
     * it after one capture and broadcast state 4. When broadcastSent is true, it stays set and a
     * frame is captured every timer period without a broadcast.
     */
    public Boolean captureRequested = false;
    public Boolean broadcastSent = false;
    public Camera camera;//camera1 api
    /**
     * Buffer depth passed to ImageReader.newInstance in configure; changing it later has no effect
     * on a reader that already exists.
     */
    public int maxImages = 4;//max buffered images
    public boolean exposureSupported = false;
    public Range<Long> exposureRange = null;
    public Range<Integer> isoRange = null;
    /**
     * configure overwrites this and uses 1000 / fps as the timer period, so fps must be positive.
     * A value of 0 throws ArithmeticException there, and 20 gives 50 ms.
     */
    int fps = 20;
    /**
     * Read by almost every method to pick between camera1 and camera2, so configure must set it
     * before the camera opens. The constructor always sees it as false.
     */
    boolean legacyApi = false;
    Image latestImage;
    /**
     * The timer raises this every period and a frame callback clears it when it captures, so at
     * most one frame is captured per period.
     */
    Boolean captureNext = false;
    //enables the capture of the next frame once per period
    TimerTask periodicTask = new TimerTask() {
        @Override
        public void run() {
            // The flag is raised only after startTimer has recorded a period, because periodMs
            // stays 0 until then.
            if (periodMs > 0) {
                try {
                    captureNext = true;
                } catch (Exception e) {
                    String errorMsg = e.getMessage() == null ? "CameraSurfaceTextureAbstract TimerTask" : e.getMessage();
                    Log.e(logTag, errorMsg);
                    crashlytics.log("E/CameraSurfaceTextureAbstract: CameraSurfaceTextureAbstract TimerTask");
                    crashlytics.recordException(e);
                }
            }
        }
    };
    /**
     * Exposure time in nanoseconds and ISO from the latest completed capture. Both stay 0 until a
     * result arrives, and they only update when manual sensor control is supported.
     */
    long exposureNs = 0;
    int iso = 0;
    CameraCharacteristics cameraCharacteristics = null;
    /**
     * Counts every frame the callbacks see since the last consumeFrameCount call, captured or not.
     */
    private int frameCount = 0;
    private int frameBudget = 0;
    /**
     * Set only in the constructor when no texture view is given but a GLSurfaceView is. It then
     * picks the GL branch in startPreview, createCameraPreviewSession and periodicRunnable.
     */
    private boolean useGlSurface = false;//detect use of glSurface
    private Context context;
    private AutoFitTextureView textureView;
    private GLSurfaceView glView;
    /**
     * When true, the preview draws into a SurfaceTexture this class creates rather than the
     * view's. For camera2 the request then targets only the image reader, not the preview surface.
     */
    private boolean ownTexture;
    private SurfaceTexture surfaceTexture;
    private CameraHandler cameraHandler;
    private CameraGlRenderer renderer;
    private CameraManager cameraManager;//camera2 api
    private CameraDevice cameraDevice;//camera2 device
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;//camera2 handler
    /**
     * Timer period in milliseconds; it stays 0 until startTimer runs, which keeps periodicTask
     * inert.
     */
    private int periodMs = 0;
    private CameraCaptureSession captureSession;//camera2 session
    private CaptureRequest.Builder requestBuilder;
    private CaptureRequest captureRequest;
    private String[] cameraIds;
    /**
     * Single permit around opening and closing the camera. openCamera takes it. It comes back in a
     * camera2 state callback, in startPreview for camera1, or on a failure path. closeCamera takes
     * it and releases it in its finally block.
     */
    private Semaphore cameraLock = new Semaphore(1);
    /**
     * Guards the image reader holder, the background handler and the camera device across the
     * camera callbacks, the background thread and closeCamera.
     */
    private final Object syncLock = new Object();
    private boolean cameraPermitted = false;
    /**
     * Capture size for camera2, set in configure. previewSize holds the camera1 size, and each
     * configure call sets only the one for the chosen API.
     */
    private Size imageSize = null;
    private Point previewSize = null;
    /**
     * Swaps the uncaught-exception handler on the thread that calls openCamera, so the camera
     * device gets closed if that thread dies; closeCamera puts the old handler back.
     */
    private UnexpectedTerminationHelper terminationHelper = new UnexpectedTerminationHelper();
    private SurfaceTexture internalTexture = new SurfaceTexture(1);
    private Surface previewSurface = new Surface(internalTexture);
    private Timer timer;
    private CameraDevice.StateCallback stateCallback;//camera2 state
    private CameraCaptureSession.CaptureCallback captureCallback;//camera2 capture
    private Camera.PreviewCallback previewCallback;//camera1 preview
    /**
     * Holds the camera2 ImageReader with a reference count, so a later configure call can reuse a
     * reader that is still open.
     */
    private RefCountedCloseable<ImageReader> imageReaderHolder;
    /**
     * Held while periodicRunnable converts lastFrame, so the conversion and the clearing of
     * lastFrame form one step.
     */
    private final Object frameLock = new Object();
    /**
     * True while a frame is being converted. The frame callbacks compute readyToCapture as false
     * while it is set, so lastFrame is not replaced in the middle of a conversion.
     */
    private boolean processing = false;
    /**
     * A frame callback sets this once lastFrame holds a new frame, and periodicRunnable clears it
     * when it takes that frame, so each captured frame is converted once.
     */
    private boolean periodicActive = false;
    private Runnable periodicRunnable = new Runnable() {
        @Override
        public void run() {
            // The runnable polls instead of being signalled. Each pass handles a pending frame if
            // there is one, then sleeps 5 ms and reposts itself to the background handler.
            if (periodicActive) {
                periodicActive = false;
                processing = true;
                synchronized (frameLock) {
                    try {
                        if (lastFrame != null) {
                            // Camera2 frames come at the reader's size and camera1 frames at the
                            // preview size, so the dimensions given to convertFrame follow the
                            // same API choice made in configure.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !legacyApi) {
                                sharedObject = convertFrame(lastFrame, imageReaderHolder.get().getWidth(), imageReaderHolder.get().getHeight());
                            } else {
                                sharedObject = convertFrame(lastFrame, previewSize.x, previewSize.y);
                            }
                            // The GL view renders only when dirty, so it is asked to redraw after
                            // each new result.
                            if (useGlSurface) {
                                glView.requestRender();
                            }
                            // Clearing the frame marks it consumed, so a later pass without a new
                            // frame does nothing.
                            lastFrame = null;
                        }
                    } catch (Exception e) {
                        String errorMsg = e.getMessage() == null ? "CameraSurfaceTextureAbstract Runnable periodicImage" : e.getMessage();
                        Log.e(logTag, errorMsg);
                        crashlytics.log("E/CameraSurfaceTextureAbstract: CameraSurfaceTextureAbstract Runnable periodicImage");
                        crashlytics.recordException(e);
                    }
                }
                processing = false;
            }
            // Once stopBackgroundThread nulls backgroundHandler, the repost throws and the
            // exception is swallowed. Once the looper has quit, the post is dropped. Either way
            // the polling loop ends.
            try {
                Thread.sleep(5);
                backgroundHandler.post(periodicRunnable);
            } catch (Exception e) {
            }
        }
    };

    /**
     * Raw bytes of the most recent captured frame, passed from a frame callback to
     * periodicRunnable; null when no frame is waiting.
     */
    private byte[] lastFrame = null;
    /**
     * Keeps a second listener call from acquiring an image while another is still open.
     */
    private boolean imageBusy = false;
    private final ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            synchronized (syncLock) {
                try {
                    if (backgroundThread != null) {
                        // Both flags are read before the image is acquired, so a tick of the timer
                        // after this point is picked up on a later frame.
                        boolean readyToCapture = !processing & captureNext;
                        if (!imageBusy) {
                            imageBusy = true;
                            // acquireLatestImage drops older buffered images, which keeps a
                            // backlog from filling the maxImages queue as long as each acquired
                            // image is closed below.
                            latestImage = imageReaderHolder.get().acquireLatestImage();
                            if (captureRequested && readyToCapture) {
                                captureNext = false;
                                if (latestImage != null) {
                                    try {
                                        // The pixels are copied out here because the image is
                                        // closed a few steps later, and a closed Image's planes
                                        // can no longer be read.
                                        lastFrame = ImageUtil.imageToByteArray(latestImage);
                                        periodicActive = true;
                                        // With broadcastSent false this is a one-shot capture: the
                                        // request flag drops and state 4 is broadcast. With it
                                        // true, the next period captures again.
                                        if (!broadcastSent) {
                                            captureRequested = false;
                                            sendStateBroadcast(4, "");
                                        }
                                    } catch (Exception e) {
                                        String errorMsg = e.getMessage() == null ? "CameraSurfaceTextureAbstract mOnImageAvailableListener" : e.getMessage();
                                        Log.e(logTag, errorMsg);
                                        crashlytics.log("E/CameraSurfaceTextureAbstract: CameraSurfaceTextureAbstract mOnImageAvailableListener");
                                        crashlytics.recordException(e);
                                    }
                                }
                            }
                            //recycle images
                            if (latestImage != null) {
                                // Closing gives the buffer back to the reader. Any image left
                                // unclosed counts against maxImages.
                                latestImage.close();
                            }
                            latestImage = null;
                            //count
                            frameCount++;
                            imageBusy = false;
                        }
                    }
                    // The 10 ms sleep happens while syncLock is still held, so closeCamera and the
                    // camera state callbacks wait at least that long when they contend for the
                    // lock.
                    Thread.sleep(10);
                } catch (Exception ex) {
                    Log.e(logTag, ex.getMessage());
                }
            }
        }
    };
    /**
     * Passed to createCaptureSession. On success it starts the repeating preview request with
     * continuous-picture autofocus.
     */
    private CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {

        }

        @Override
        public void onConfigured(CameraCaptureSession session) {
            try {
                if (cameraDevice == null) {
                    return;
                }
                // A device closed before configuration completed leaves the session unused.
                captureSession = session;
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                captureRequest = requestBuilder.build();
                // The repeating request feeds every target added in createCameraPreviewSession and
                // reports each result to captureCallback on the background thread.
                captureSession.setRepeatingRequest(captureRequest, captureCallback, backgroundHandler);
            } catch (CameraAccessException ex) {
                String errorMsg = ExceptionUtil.getMessage(ex) == null ? "CameraSurfaceTextureAbstract createCaptureSession" : ExceptionUtil.getMessage(ex);
                Log.e(logTag, errorMsg);
                crashlytics.log("E/CameraSurfaceTextureAbstract: createCameraPreviewSession createCaptureSession");
                crashlytics.recordException(ex);
            }
        }
    };

    /**
     * Starts the background thread right away, so periodicRunnable polls from construction on. A
     * texture view takes priority over glView when both are given. legacyApi is still false here,
     * so on API 23 and up the camera2 manager is always fetched.
     */
    public CameraSurfaceTextureAbstract(Context context, AutoFitTextureView textureView, GLSurfaceView glView, boolean ownTexture) {
        this.context = context;
        this.glView = glView;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !legacyApi) {
            this.cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        }
        startBackgroundThread();
        if (textureView != null) {
            this.textureView = textureView;
            this.ownTexture = ownTexture;
            if (!ownTexture) {
                surfaceTexture = textureView.getSurfaceTexture();
            } else {
                // The view's id is used as the texture name of the owned SurfaceTexture.
                surfaceTexture = new SurfaceTexture(this.textureView.getId());
            }
        } else if (glView != null) {
            try {
                // In GL mode the renderer receives this handler, whose message 0 calls
                // setSurfaceTexture. surfaceTexture stays null until that message is handled.
                cameraHandler = new CameraHandler(this);
                glView.setEGLContextClientVersion(2);
                renderer = new CameraGlRenderer(cameraHandler, context);
                glView.setRenderer(renderer);
                glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                useGlSurface = true;
            } catch (Exception ex) {
                Log.e(logTag, ex.getMessage());
            }
        }
    }

    /**
     * Binds an opened camera to its output. If a surface already exists it goes straight to
     * onSurfaceTextureAvailable; otherwise it registers as the view's listener so the view calls
     * back when ready. For camera2 it runs from onOpened under syncLock, and for camera1 from
     * openCamera.
     */
    private void startPreview() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !legacyApi) {
            if (cameraDevice != null) {
                if (!useGlSurface) {
                    if (!ownTexture) {
                        if (textureView.isAvailable()) {
                            onSurfaceTextureAvailable(textureView.getSurfaceTexture(), textureView.getWidth(), textureView.getHeight());
                        } else {
                            textureView.setSurfaceTextureListener(this);
                        }
                    } else {
                        surfaceTexture.setOnFrameAvailableListener(this);
                        onSurfaceTextureAvailable(null, textureView.getWidth(), textureView.getHeight());
                    }
                } else {
                    glView.onResume();
                    // The 5 s sleep blocks the calling thread before surfaceTexture is read. In GL
                    // mode that field is only filled through CameraHandler, so it must have
                    // arrived by then, or the calls below throw and are logged.
                    renderer.setViewSize(imageSize.getWidth(), imageSize.getHeight());
                    try {
                        Thread.sleep(5000);
                        surfaceTexture.setOnFrameAvailableListener(this);
                        onSurfaceTextureAvailable(surfaceTexture, imageSize.getWidth(), imageSize.getHeight());
                    } catch (Exception ex) {
                        Log.e(logTag, "StartThread()", ex);
                    }
                }
                sendStateBroadcast(13, "");//set state stream on
            }
        } else {
            if (camera != null) {
                // Camera1 opens synchronously, so the open permit is given back here after a
                // successful Camera.open rather than in a callback.
                cameraLock.release();
                if (!ownTexture) {
                    if (textureView.isAvailable()) {
                        onSurfaceTextureAvailable(textureView.getSurfaceTexture(), textureView.getWidth(), textureView.getHeight());
                    } else {
                        textureView.setSurfaceTextureListener(this);
                    }
                } else {
                    surfaceTexture.setOnFrameAvailableListener(this);
                    // A null texture tells configureTransform to fall back to the stored field,
                    // which here is the texture this class created.
                    onSurfaceTextureAvailable(null, textureView.getWidth(), textureView.getHeight());
                }
                sendStateBroadcast(13, "");//set state stream on
            }
        }
    }

    /**
     * Returns without doing anything if the size for the active API is unset, so configure must
     * have run. Camera2 only computes a view matrix. Camera1 instead reconfigures and restarts the
     * preview, so each call briefly stops the stream.
     */
    private void configureTransform(int viewWidth, int viewHeight, SurfaceTexture surfaceTexture) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !legacyApi) {
            if (textureView == null || imageSize == null) {
                return;
            }
        } else {
            if (textureView == null || previewSize == null) {
                return;
            }
        }
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int rotation = display.getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !legacyApi) {
            // Width and height are swapped so the buffer rectangle matches the view in 90 and 270
            // degree rotations. Example: ROTATION_90 (value 1), view 1920x1080, image 1280x720
            // gives a 720x1280 buffer rectangle, scale max(1080/720, 1920/1280) = 1.5, and a
            // rotation of 90*(1-2) = -90 degrees. ROTATION_270 (value 3) gives +90 degrees.
            RectF bufferRect = new RectF(0, 0, imageSize.getHeight(), imageSize.getWidth());
            float centerX = viewRect.centerX();
            float centerY = viewRect.centerY();
            if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
                bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
                matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
                // Taking the larger ratio makes the preview cover the whole view, cropping
                // whatever overflows instead of leaving bars.
                float scale = Math.max(
                        (float) viewHeight / imageSize.getHeight(),
                        (float) viewWidth / imageSize.getWidth());
                matrix.postScale(scale, scale, centerX, centerY);
                matrix.postRotate(90 * (rotation - 2), centerX, centerY);
            } else if (Surface.ROTATION_180 == rotation) {
                matrix.postRotate(180, centerX, centerY);
            }
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textureView.setTransform(matrix);
                }
            });
        } else {
            try {
                // The preview is stopped before the orientation and size change and restarted at
                // the end of this method.
                camera.stopPreview();
            } catch (Exception e) {
                String errorMsg = e.getMessage() == null ? "CameraSurfaceTextureAbstract configureTransform1" : e.getMessage();
                Log.e(logTag, errorMsg);
                crashlytics.log("E/CameraSurfaceTextureAbstract: CameraSurfaceTexture configureTransform1");
                crashlytics.recordException(e);
            }
            // In portrait the preview turns 90 degrees. In landscape, ROTATION_90 maps to 0 and
            // ROTATION_270 to 180, and any other rotation keeps the previous display orientation.
            if (context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                camera.setDisplayOrientation(90);
            } else {
                rotation = display.getRotation();
                if (rotation == Surface.ROTATION_90) {
                    camera.setDisplayOrientation(0);
                }
                if (rotation == Surface.ROTATION_270) {
                    camera.setDisplayOrientation(180);
                }
            }
            try {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setPreviewSize(previewSize.x, previewSize.y);
                camera.setParameters(parameters);
            } catch (Exception e) {
                String errorMsg = e.getMessage() == null ? "CameraSurfaceTextureAbstract configureTransform2" : e.getMessage();
                Log.e(logTag, errorMsg);
                crashlytics.log("E/CameraSurfaceTextureAbstract: CameraSurfaceTextureAbstract configureTransform2");
                crashlytics.recordException(e);
            }
            try {
                camera.setPreviewCallback(previewCallback);
                // A null argument, from updateTransform or from an owned texture, falls back to
                // the stored texture and then to the view's texture.
                if (surfaceTexture == null) {
                    if (this.surfaceTexture != null) {
                        camera.setPreviewTexture(this.surfaceTexture);
                    } else {
                        this.surfaceTexture = textureView.getSurfaceTexture();
                        camera.setPreviewTexture(this.surfaceTexture);
                    }
                } else {
                    camera.setPreviewTexture(surfaceTexture);
                }
                camera.startPreview();
            } catch (IOException e) {
                String errorMsg = e.getMessage() == null ? "CameraSurfaceTextureAbstract configureTransform3" : e.getMessage();
                Log.e(logTag, errorMsg);
                crashlytics.log("E/CameraSurfaceTextureAbstract: CameraSurfaceTextureAbstract configureTransform3");
                crashlytics.recordException(e);
            }
        }
    }

    /**
     * Builds the preview request and a camera2 session. The session always lists both the preview
     * surface and the reader surface, but an owned texture leaves the preview surface out of the
     * request. With a null handler, the session callback arrives on the calling thread's looper.
     */
    private void createCameraPreviewSession() {
        try {
            if (!useGlSurface) {
                surfaceTexture = textureView.getSurfaceTexture();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !legacyApi) {
                // The texture's buffers are sized to the configured capture size before it is
                // wrapped in a Surface, so the preview stream has that size.
                surfaceTexture.setDefaultBufferSize(imageSize.getWidth(), imageSize.getHeight());
                Surface surface = new Surface(surfaceTexture);
                Surface readerSurface = imageReaderHolder.get().getSurface();
                requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                if (!ownTexture) {
                    requestBuilder.addTarget(surface);
                }
                requestBuilder.addTarget(readerSurface);
                cameraDevice.createCaptureSession(
                        Arrays.asList(surface, readerSurface),
                        sessionStateCallback,
                        null
                );
            }
        } catch (Exception e) {
            String eMsg = e.getMessage() == null ? "CameraSurfaceTextureAbstract createCameraPreviewSession" : e.getMessage();
            Log.e(logTag, eMsg);
            crashlytics.log("E/CameraSurfaceTextureAbstract: createCameraPreviewSession");
            crashlytics.recordException(e);
        }
    }

    /**
     * Returns the latest convertFrame result, or null before the first conversion. The background
     * thread may replace it at any moment.
     */
    public static Object getSharedObject() {
        return sharedObject;
    }

    /**
     * Subclass hook, called on the background thread with the raw frame and its width and height.
     * Camera2 frames are whatever ImageUtil.imageToByteArray returns for a YUV_420_888 image, and
     * camera1 frames are the preview callback bytes. The return value becomes the shared object.
     */
    public abstract Object convertFrame(byte[] frame, int width, int height);

    /**
     * Receives CameraHandler message 0 and replaces the texture that startPreview and
     * createCameraPreviewSession use.
     */
    private void setSurfaceTexture(SurfaceTexture previewTexture) {
        surfaceTexture = previewTexture;
    }

    /**
     * LocalBroadcastManager delivers the intent only within this app's process.
     */
    private void sendStateBroadcast(Integer stateEnum, String stateMsg) {
        Intent intent = new Intent(BROADCAST_ACTION);
        intent.putExtra("extra_state", stateEnum);
        intent.putExtra("extra_msg", stateMsg);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The handler is created under syncLock because the image listener and stopBackgroundThread
     * touch it under that lock. Posting periodicRunnable here starts its polling loop.
     */
    private void startBackgroundThread() {
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        synchronized (syncLock) {
            backgroundHandler = new Handler(backgroundThread.getLooper());
        }
        backgroundHandler.post(periodicRunnable);
    }

    /**
     * Clearing periodicActive first stops a pending frame from being converted. quitSafely then
     * lets already-due messages finish, and join waits for the thread to end.
     */
    private void stopBackgroundThread() {
        periodicActive = false;
        try {
            if (backgroundThread != null) {
                backgroundThread.quitSafely();
                backgroundThread.join();
                backgroundThread = null;
            }
            synchronized (syncLock) {
                backgroundHandler = null;
            }
        } catch (InterruptedException ex) {
            String errorMsg = ex.getMessage() == null ? "CameraSurfaceTextureAbstract Interrupted when stopping background thread" : ex.getMessage();
            Log.e(logTag, errorMsg);
        }
    }

    /**
     * Parses sizes like "1280x720": indexOf("x") is 4, giving width 1280 and height 720. A string
     * without "x" throws StringIndexOutOfBoundsException from substring, and a non-number throws
     * NumberFormatException; neither is caught here. The timer starts only on the first call, so
     * later calls keep the first period.
     */
    public void configure(String widthXheight, int fps, boolean legacyApi) {
        this.fps = fps;
        this.legacyApi = legacyApi;
        int downsampleMS = 1000 / fps;
        startTimer(downsampleMS);
        String widthIn = widthXheight.substring(0, widthXheight.indexOf("x"));
        String heightIn = widthXheight.substring((widthXheight.indexOf("x") + 1), widthXheight.length());
        int width = Integer.parseInt(widthIn);
        int height = Integer.parseInt(heightIn);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !legacyApi) {
            imageSize = new Size(width, height);
            synchronized (syncLock) {
                // An open holder is acquired, raising its count by one, and kept even if the new
                // size differs. A null holder, or one closed to a negative count, gets a new
                // reader at imageSize.
                if (imageReaderHolder == null || imageReaderHolder.acquire() == null) {
                    imageReaderHolder = new RefCountedCloseable<>(ImageReader.newInstance(imageSize.getWidth(), imageSize.getHeight(), ImageFormat.YUV_420_888, maxImages));
                }
                imageReaderHolder.get().setOnImageAvailableListener(imageListener, backgroundHandler);
            }
            // Each of the three callbacks gives back the open permit taken in openCamera, so a
            // failed or lost device does not block the next open.
            stateCallback = new CameraDevice.StateCallback() {
                @Override
                public void onDisconnected(@NonNull CameraDevice camera) {
                    synchronized (syncLock) {
                        cameraLock.release();
                        camera.close();
                        cameraDevice = null;
                    }
                }

                @Override
                public void onError(@NonNull CameraDevice camera, int error) {
                    synchronized (syncLock) {
                        cameraLock.release();
                        camera.close();
                        cameraDevice = null;
                    }
                }

                @Override
                public void onOpened(@NonNull CameraDevice camera) {
                    // Storing the device before startPreview matters, because startPreview and
                    // onSurfaceTextureAvailable check cameraDevice for null.
                    synchronized (syncLock) {
                        cameraLock.release();
                        cameraDevice = camera;
                        startPreview();
                    }
                }
            };
            // Records exposure and ISO from each completed capture, but only when the opened
            // camera supports manual sensor control.
            captureCallback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    synchronized (syncLock) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if(exposureSupported){
                                exposureNs = CameraApi.getExposureTime(result);
                                iso = CameraApi.getIso(result);
                            }
                        }
                    }
                }

                @Override
                public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
                }
            };
        } else {
            // The camera1 size is stored as a Point and applied as the preview size in
            // configureTransform.
            previewSize = new Point();
            previewSize.x = width;
            previewSize.y = height;
            // Uses the same gating as the image listener but stores a reference to the callback's
            // array directly and does not take syncLock.
            previewCallback = new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(final byte[] data, Camera camera) {
                    if (backgroundThread != null) {
                        boolean readyToCapture = !processing & captureNext;
                        if (captureRequested && readyToCapture) {
                            captureNext = false;
                            try {
                                lastFrame = data;
                                periodicActive = true;
                                if (!broadcastSent) {
                                    captureRequested = false;
                                    sendStateBroadcast(4, "");
                                }
                            } catch (Exception e) {
                                crashlytics.log("E/CameraSurfaceTextureAbstract: CameraSurfaceTextureAbstract oPreviewCallback");
                                crashlytics.recordException(e);
                            }
                        }
                        frameCount++;
                    }
                }
            };
        }
    }

    /**
     * Recomputes the transform for the full display size, for example after a rotation. The null
     * texture makes camera1 reuse the stored one.
     */
    public void updateTransform() {
        WindowManager windowManager = (WindowManager) Objects.requireNonNull(context.getSystemService(Context.WINDOW_SERVICE));
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        configureTransform(size.x, size.y, null);
    }

    /**
     * Waits for the permit with no timeout, so an open that is still waiting for its callback
     * delays this. It then releases the camera and the reader holder, restores the thread handler,
     * and stops the thread and the timer.
     */
    public void closeCamera() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !legacyApi) {
                cameraLock.acquire();
                synchronized (syncLock) {
                    if (cameraDevice != null) {
                        cameraDevice.close();
                        cameraDevice = null;
                    }
                    if (imageReaderHolder != null) {
                        // close drops one reference. A holder never reused closes its reader at
                        // once (count 0 to -1). After one reuse in configure, the count only falls
                        // from 1 to 0.
                        imageReaderHolder.close();
                        imageReaderHolder = null;
                    }
                }
            } else {
                cameraLock.acquire();
                if (camera != null) {
                    camera.setPreviewCallback(null);
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                }
            }
            // Stopping the background thread here is final: only the constructor starts it.
            terminationHelper.restoreHandler();
            stopBackgroundThread();
            stopTimer();
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            cameraLock.release();
        }
    }

    /**
     * Returns the value last stored by onCaptureCompleted, or 0 before any result.
     */
    public long getExposureTime() {
        long exposure = 0;
        try {
            exposure = exposureNs;
        } catch (Exception e) {
            String errorMsg = e.getMessage() == null ? "CameraSurfaceTextureAbstract getExposure" : e.getMessage();
            Log.e(logTag, errorMsg);
            crashlytics.log("E/CameraSurfaceTextureAbstract: CameraSurfaceTextureAbstract getExposure");
            crashlytics.recordException(e);
        }
        return exposure;
    }

    /**
     * Returns the frames counted since the previous call and resets the counter; calling it once a
     * second gives the delivered frame rate.
     */
    public int consumeFrameCount() {
        int count = frameCount;
        frameCount = 0;
        return count;
    }

    /**
     * Returns the ISO last stored by onCaptureCompleted, or 0 before any result.
     */
    public int getIso() {
        int iso = 0;
        try {
            iso = this.iso;
        } catch (Exception e) {
            String errorMsg = e.getMessage() == null ? "CameraSurfaceTextureAbstract getISO" : e.getMessage();
            Log.e(logTag, errorMsg);
            crashlytics.log("E/CameraSurfaceTextureAbstract: CameraSurfaceTextureAbstract getISO");
            crashlytics.recordException(e);
        }
        return iso;
    }

    @SuppressLint("MissingPermission")
    public boolean openCamera(int cameraId) {
        // cameraPermitted is only ever set to true, so once the permission has been granted it
        // stays set for this object.
        if ((ContextCompat.checkSelfPermission(this.context, Manifest.permission.CAMERA)) == PackageManager.PERMISSION_GRANTED) {
            cameraPermitted = true;
        }
        try {
            if (CameraApi.hasFeature(this.context, PackageManager.FEATURE_CAMERA) && cameraPermitted) {
                // The handler is installed on the thread calling openCamera, and that thread is
                // the one whose death closes the device.
                terminationHelper.installHandler();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !legacyApi) {
                    try {
                        if (cameraDevice == null) {
                            // Waits up to 2.5 s for the permit; a timeout throws, and the outer
                            // catch turns that into false.
                            if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                                throw new RuntimeException("Time out waiting to lock camera opening.");
                            }
                            cameraIds = cameraManager.getCameraIdList();
                            // An index past the camera list gives the permit back and returns false.
                            if (cameraId >= cameraIds.length) {
                                cameraLock.release();
                                return false;
                            }
                            // The open is asynchronous, so true here only means the request was
                            // sent. cameraId is an index into getCameraIdList, not an id string.
                            // The permit stays held until a stateCallback method gives it back.
                            cameraManager.openCamera(cameraIds[cameraId], stateCallback, backgroundHandler);
                            cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraIds[cameraId]);
                            if (cameraCharacteristics != null) {
                                // The assignment inside the condition stores whether MANUAL_SENSOR
                                // is listed. The ranges are only refreshed when it is, and
                                // otherwise keep their earlier values.
                                if (exposureSupported = CameraApi.supportsCapability(cameraCharacteristics, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR)) {
                                    exposureRange = CameraApi.getExposureTimeRange(cameraCharacteristics);
                                    isoRange = CameraApi.getIsoRange(cameraCharacteristics);
                                }
                            }
                        }
                    } catch (CameraAccessException ex) {
                        Log.e(logTag, "Failed to open Camera", ex);
                        cameraLock.release();
                        return false;
                    }
                } else {
                    if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                        throw new RuntimeException("Time out waiting to lock camera opening.");
                    }
                    try {
                        // Camera.open throws when the index is invalid or the camera is busy. The
                        // finally block frees the permit and the outer catch returns false.
                        camera = Camera.open(cameraId);
                    } finally {
                        // A failed open gives the permit back.
                        if (camera == null) {
                            cameraLock.release();
                        }
                    }
                    if (camera == null) {
                        return false;
                    } else {
                        CameraApi.switchAutoFocusOldApi(CameraApi.FocusMode.CONTINUOUS, camera);
                    }
                    // startPreview runs synchronously here and gives the permit back for camera1.
                    startPreview();
                }
            }
        } catch (Exception e) {
            String errorMsg = e.getMessage() == null ? "CameraSurfaceTextureAbstract safeCameraOpen" : e.getMessage();
            Log.e(logTag, errorMsg);
            crashlytics.log("E/CameraSurfaceTextureAbstract: CameraSurfaceTextureAbstract safeCameraOpen");
            crashlytics.recordException(e);
            return false;
        }
        return true;
    }

    /**
     * Puts auto exposure back into the repeating request. It needs a configured session; before
     * onConfigured, captureSession is null and the resulting exception is only logged.
     */
    public void enableAutoExposure() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && exposureSupported && cameraCharacteristics!=null) {
                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
                captureRequest = requestBuilder.build();
                captureSession.setRepeatingRequest(captureRequest, captureCallback, backgroundHandler);
            }
        } catch (Exception e) {
            String errorMsg = e.getMessage() == null ? "CameraSurfaceTextureAbstract setAUTOexposureIso" : e.getMessage();
            Log.e(logTag, errorMsg);
            crashlytics.log("E/CameraSurfaceTextureAbstract: CameraSurfaceTextureAbstract setAUTOexposureIso");
            crashlytics.recordException(e);
        }
    }

    /**
     * Only the first call schedules anything: the task fires at once and then every period_ms. A
     * period of 0 or less makes Timer throw IllegalArgumentException. periodicTask is a single
     * instance, and java.util.Timer rejects a task that was scheduled before, so it can be
     * scheduled once per object.
     */
    public void startTimer(int period_ms) {
        if (timer == null) {
            timer = new Timer();
            timer.scheduleAtFixedRate(periodicTask, 0, period_ms);
            this.periodMs = period_ms;
        }
    }

    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * true selects AUTO focus and false selects CONTINUOUS. For camera2, the builder returned by
     * CameraApi replaces requestBuilder and the repeating request is rebuilt. Camera1 applies the
     * mode directly to camera.
     */
    public void setAutoFocus(boolean useAutoFocus) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !legacyApi) {
                if (useAutoFocus) {
                    requestBuilder = CameraApi.switchAutoFocus(CameraApi.FocusMode.AUTO, requestBuilder);
                } else {
                    requestBuilder = CameraApi.switchAutoFocus(CameraApi.FocusMode.CONTINUOUS, requestBuilder);
                }
                captureRequest = requestBuilder.build();
                captureSession.setRepeatingRequest(captureRequest, captureCallback, backgroundHandler);
            } else {
                if (useAutoFocus) {
                    CameraApi.switchAutoFocusOldApi(CameraApi.FocusMode.AUTO, camera);
                } else {
                    CameraApi.switchAutoFocusOldApi(CameraApi.FocusMode.CONTINUOUS, camera);
                }
            }
        } catch (Exception e) {
            String errorMsg = e.getMessage() == null ? "CameraSurfaceTextureAbstract switchAutoFocus" : e.getMessage();
            Log.e(logTag, errorMsg);
            crashlytics.log("E/CameraSurfaceTextureAbstract: CameraSurfaceTextureAbstract switchAutoFocus");
            crashlytics.recordException(e);
        }
    }

    /**
     * Acts only when manual sensor control was found and characteristics exist, which happens only
     * in the camera2 open path. Otherwise the call does nothing.
     */
    public void setExposure(long exposureNS) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && exposureSupported) {
                if (cameraCharacteristics != null) {
                    requestBuilder = CameraApi.setExposureTime(exposureNS, requestBuilder, cameraCharacteristics);
                    captureRequest = requestBuilder.build();
                    captureSession.setRepeatingRequest(captureRequest, captureCallback, backgroundHandler);
                }
            }
        } catch (Exception e) {
            String errorMsg = e.getMessage() == null ? "CameraSurfaceTextureAbstract switchExposure" : e.getMessage();
            Log.e(logTag, errorMsg);
            crashlytics.log("E/CameraSurfaceTextureAbstract: CameraSurfaceTextureAbstract switchExposure");
            crashlytics.recordException(e);
        }
    }

    /**
     * Camera2 rebuilds the repeating request with the builder returned by CameraApi, so the flash
     * change persists across frames. Camera1 applies it directly to camera.
     */
    public void setFlash(boolean useFlash) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !legacyApi) {
                if (useFlash) {
                    requestBuilder = CameraApi.switchFlash(this.context, CameraApi.FlashMode.ON, requestBuilder);
                } else {
                    requestBuilder = CameraApi.switchFlash(this.context, CameraApi.FlashMode.OFF, requestBuilder);
                }
                captureRequest = requestBuilder.build();
                captureSession.setRepeatingRequest(captureRequest, captureCallback, backgroundHandler);
            } else {
                if (useFlash) {
                    CameraApi.switchFlashOldApi(CameraApi.FlashMode.ON, camera);
                } else {
                    CameraApi.switchFlashOldApi(CameraApi.FlashMode.OFF, camera);
                }
            }
        } catch (Exception e) {
            String errorMsg = e.getMessage() == null ? "CameraSurfaceTextureAbstract switchFlash" : e.getMessage();
            Log.e(logTag, errorMsg);
            crashlytics.log("E/CameraSurfaceTextureAbstract: CameraSurfaceTextureAbstract switchFlash");
            crashlytics.recordException(e);
        }
    }

    /**
     * Same guard and rebuild as setExposure, applied to the sensor sensitivity.
     */
    public void setIso(int isoVal) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && exposureSupported) {
                if (cameraCharacteristics != null) {
                    requestBuilder = CameraApi.setIso(isoVal, requestBuilder, cameraCharacteristics);
                    captureRequest = requestBuilder.build();
                    captureSession.setRepeatingRequest(captureRequest, captureCallback, backgroundHandler);
                }
            }
        } catch (Exception e) {
            String errorMsg = e.getMessage() == null ? "CameraSurfaceTextureAbstract switchISO" : e.getMessage();
            Log.e(logTag, errorMsg);
            crashlytics.log("E/CameraSurfaceTextureAbstract: CameraSurfaceTextureAbstract switchISO");
            crashlytics.recordException(e);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !legacyApi) {
                if (cameraDevice == null) {
                    throw new RuntimeException("Default camera not available");
                }
                configureTransform(width, height, null);
                createCameraPreviewSession();
            } else {
                configureTransform(width, height, st);
            }
        } catch (Exception ex) {
            Log.e(logTag, "Failed to open Camera", ex);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
    }

    /**
     * Closes the camera whenever the view's texture goes away. closeCamera takes syncLock again on
     * this same thread, which the reentrant monitor allows. Returning true lets the view release
     * the texture.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        synchronized (syncLock) {
            closeCamera();
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture st) {
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
    }

    /**
     * Created with the no-argument Handler constructor, so it runs on the constructing thread's
     * looper. The weak reference lets the camera object be collected while messages are pending.
     * Message 0 carries a SurfaceTexture, and any other code throws.
     */
    static class CameraHandler extends Handler {
        private WeakReference<CameraSurfaceTextureAbstract> owner;

        public CameraHandler(CameraSurfaceTextureAbstract owner) {
            this.owner = new WeakReference(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            int id = msg.what;
            Log.d("CameraHandler", "CameraHandler [" + this + "]: what=" + id);
            CameraSurfaceTextureAbstract self = this.owner.get();
            if (self == null) {
                Log.w("CameraHandler", "CameraHandler.handleMessage: activity is null");
                return;
            }
            switch (id) {
                case 0:
                    self.setSurfaceTexture((SurfaceTexture) msg.obj);
                    return;
                default:
                    throw new RuntimeException("unknown msg " + id);
            }
        }
    }

    /**
     * acquire adds one and close subtracts one. The creator holds an implicit reference, so the
     * wrapped object closes when the count drops below zero: new 0, acquire 1, close 0, close -1
     * closes it. After that, acquire returns null, close does nothing and get returns null.
     */
    public static class RefCountedCloseable<T extends AutoCloseable> implements AutoCloseable {
        private T wrapped;
        private long refCount = 0;

        public RefCountedCloseable(T wrapped) {
            if (wrapped == null) {
                throw new NullPointerException();

            }
            this.wrapped = wrapped;
        }

        public synchronized T get() {
            return wrapped;
        }

        public synchronized T acquire() {
            if (refCount < 0) return null;
            refCount++;
            return wrapped;
        }

        @Override
        public synchronized void close() {
            if (refCount < 0) return;
            refCount--;
            if (refCount < 0) {
                try {
                    wrapped.close();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    wrapped = null;
                }
            }
        }
    }

    /**
     * While installed, an uncaught exception on the worker thread first closes the camera device
     * and then passes the exception on to the handler it replaced.
     */
    class UnexpectedTerminationHelper {
        private Thread workerThread;
        private Thread.UncaughtExceptionHandler previousHandler = null;
        private Thread.UncaughtExceptionHandler terminationHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                if (cameraDevice != null) {
                    cameraDevice.close();
                    cameraDevice = null;
                }
                if (previousHandler != null) {
                    previousHandler.uncaughtException(t, e);
                }
            }
        };

        UnexpectedTerminationHelper() {
        }

        /**
         * Puts the previous handler back and forgets the thread; a second call does nothing.
         */
        void restoreHandler() {
            try {
                if (workerThread != null) {
                    workerThread.setUncaughtExceptionHandler(previousHandler);
                    previousHandler = null;
                    workerThread = null;
                }
            } catch (Exception e) {
                String errorMsg = e.getMessage() == null ? "CameraSurfaceTextureAbstract UnexpectedTerminationHelper" : e.getMessage();
                Log.e(logTag, errorMsg);
                crashlytics.log("E/CameraSurfaceTextureAbstract: CameraSurfaceTextureAbstract UnexpectedTerminationHelper");
                crashlytics.recordException(e);
            }
        }

        void installHandler() {
            try {
                workerThread = Thread.currentThread();
                if (workerThread != null) {
                    previousHandler = workerThread.getUncaughtExceptionHandler();
                    workerThread.setUncaughtExceptionHandler(terminationHandler);
                }
            } catch (Exception e) {
                String errorMsg = e.getMessage() == null ? "CameraSurfaceTextureAbstract UnexpectedTerminationHelper" : e.getMessage();
                Log.e(logTag, errorMsg);
                crashlytics.log("E/CameraSurfaceTextureAbstract: CameraSurfaceTextureAbstract UnexpectedTerminationHelper");
                crashlytics.recordException(e);
            }
        }
    }

}
