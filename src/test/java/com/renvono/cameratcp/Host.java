/*
 * Plays the Android side for Robolectric tests of the app. The constructor registers one back
 * camera for API 1 and one for Camera2 with three output sizes, manual sensor ranges and a flash,
 * and gives Wi-Fi a loopback address. set writes the settings, launch starts the activity and
 * answers the permission, and idle advances the main looper, starting the service and supplying
 * the preview surface when the app asks for them. Tests read state through camera, view, text and
 * field, and frame pushes a test pattern into the API 1 preview callback.
 */
package com.renvono.cameratcp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.renvono.cameratcp.free.R;

import com.renvono.cameratcp.Service.ServiceTCPCamera;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import camera2.CameraSurfaceTextureAbstract;
import camera3.CameraManager2;

/**
 * The host's part, as Android and the user would play it: a camera for both APIs (API 1 delivers
 * a test pattern), the permission dialog, the surfaces, the service's start and binding, taps.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    /**
     * Rebuilt by prepareService once the service has stopped itself, so a later start runs on a
     * new instance.
     */
    private ServiceController<ServiceTCPCamera> service;
    /**
     * Whether create has run on the current controller; it must run once before any startCommand.
     */
    private boolean serviceCreated;
    /**
     * The listener that already got a surface, so idle supplies only one surface per listener.
     */
    private TextureView.SurfaceTextureListener suppliedListener;

    public Host() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        // Three output sizes, from 3840x2160 down to 640x480, for the resolution spinner.
        StreamConfigurationMap map = StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21, new Size(3840, 2160)).addOutputSize(0x21, new Size(1920, 1080))
                .addOutputSize(0x21, new Size(640, 480)).build();
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map);
        // The manual sensor capability, together with the ranges the exposure test expects: 100000
        // ns to 1 s and ISO 100 to 3200.
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[]{CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR});
        shadow.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(100000L, 1000000000L));
        shadow.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 3200));
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // The Wi-Fi connection reports the loopback address, the same one Client connects to.
        WifiInfo wifi = Shadow.newInstanceOf(WifiInfo.class);
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        prepareService();
    }

    /**
     * Saved settings, as the settings screen writes them.
     */
    public Host set(String key, Object value) {
        // Booleans are stored as booleans and everything else as its string form;
        // CameraManager2.start, for one, parses quality from a string.
        if (value instanceof Boolean) {
            // commit writes at once, so the values are there before launch reads them.
            app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean(key, (Boolean) value).commit();
        } else {
            app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString(key, value.toString()).commit();
        }
        return this;
    }

    /**
     * Starts the app from its launcher intent and answers the camera permission dialog.
     */
    public Host launch(boolean grantCamera) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup drives the activity through create, start and resume until it is visible.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        if (grantCamera) {
            // Granted before the result is delivered, so a permission check made in response
            // already sees the grant.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
        // Delivers the answer directly with request code 1, the code MainActivity requests with.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{grantCamera ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        idle();
        return this;
    }

    private void prepareService() {
        service = Robolectric.buildService(ServiceTCPCamera.class);
        serviceCreated = false;
        // A bind to ServiceTCPCamera returns this controller's binder, so the app binds to the
        // same instance that idle later creates and starts.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ServiceTCPCamera.class), service.get().onBind(null));
    }

    public ServiceTCPCamera service() {
        return service.get();
    }

    public static int freePort() {
        // Port 0 lets the system choose a free port; the socket closes on return, leaving the port
        // for the app to listen on.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    public void tap(String id) {
        view(id).performClick();
        idle();
    }

    /**
     * Lets 100 ms of the app's time pass (its posts, layout, broadcasts); starts the service it asked for, gives the preview its surface.
     */
    public void idle() {
        // Takes at most one started-service intent per call; an intent for any other service is
        // taken and ignored.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null && started.getComponent().getClassName().equals(ServiceTCPCamera.class.getName())) {
            // A service that stopped itself is destroyed and replaced, so the next start runs
            // onCreate again on a new instance.
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                prepareService();
            }
            if (!serviceCreated) {
                service.create();
                serviceCreated = true;
            }
            service.startCommand(0, 1);
        }
        // Moves the main looper's clock on by 100 ms and runs everything due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TextureView texture = view("texture");
        // A surface is given only to a shown preview with a listener that has not had one yet; a
        // new listener, as after the camera restarts, gets a new surface.
        if (texture != null && texture.isShown() && texture.getSurfaceTextureListener() != null
                && texture.getSurfaceTextureListener() != suppliedListener) {
            TextureView.SurfaceTextureListener listener = texture.getSurfaceTextureListener();
            suppliedListener = listener;
            SurfaceTexture surface = new SurfaceTexture(0);
            texture.setSurfaceTexture(surface);
            // Reports the surface at 640x480.
            listener.onSurfaceTextureAvailable(surface, 640, 480);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Keeps the app running until what the app does on other threads has shown, 5 s at most.
     */
    public boolean until(BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds of a 50 ms sleep and an idle, about 5 s; the final check means a
        // condition met by the last idle still counts.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        return condition.getAsBoolean();
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T view(String id) {
        // Looks the id up by its resource name.
        return (T) activity.findViewById(app.getResources().getIdentifier(id, "id", app.getPackageName()));
    }

    /**
     * Whether the drawable on screen is the given resource.
     */
    public boolean shows(int drawable, Drawable shown) {
        // Drawables loaded from the same resource share one constant state, though the objects
        // themselves differ.
        return activity.getDrawable(drawable).getConstantState() == shown.getConstantState();
    }

    public String text(String id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * The camera that runs now, in the app or in the service.
     */
    public CameraManager2 camera() {
        Object fragment = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // A null localCamera means the camera runs in the service.
        CameraManager2 local = (CameraManager2) field(fragment, "localCamera");
        return local != null ? local : service.get().cameraController;
    }

    /**
     * A field that the app keeps to itself, declared in the owner's class or above.
     */
    public static Object field(Object owner, String name) {
        // Walks up the superclass chain until some class declares the field, and fails with the
        // name if none does.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // declared further up
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError(name);
    }

    /**
     * The API-1 camera delivers one preview frame: a test pattern at the chosen resolution.
     */
    public void frame() {
        String[] size = ((Spinner) view("spinnerCameraResolution")).getSelectedItem().toString().split("x");
        int w = Integer.parseInt(size[0]), h = Integer.parseInt(size[1]);
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int i = 0; i < w * h; i++) {
            // Luma ramps from 0 at the left edge toward 255 at the right: column x gets x * 255 /
            // w, so column 320 of 640 gets 127.
            nv21[i] = (byte) (i % w * 255 / w);
        }
        for (int i = w * h; i < nv21.length; i++) {
            // Chroma 128 becomes zero once toJpeg subtracts 128, so the pattern decodes as grey.
            nv21[i] = (byte) 128;
        }
        CameraSurfaceTextureAbstract camera = (CameraSurfaceTextureAbstract) field(camera(), "camera");
        // Before the API 1 camera is open there is no callback to invoke, and the frame is
        // dropped.
        if (camera != null && camera.camera != null) {
            shadowOf(camera.camera).invokePreviewCallback(nv21);
        }
    }

    /**
     * The texts the screen shows, and the items of its spinners.
     */
    public List<String> texts() {
        return texts(activity.getWindow().getDecorView());
    }

    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not shown is skipped together with all of its children.
        if (!view.isShown()) {
            return;
        }
        // A TextView with empty text adds nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof Spinner && ((Spinner) view).getAdapter() != null) {
            Spinner spinner = (Spinner) view;
            List<String> items = new ArrayList<>();
            for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
                // The selected item is marked with a leading "*".
                items.add((i == spinner.getSelectedItemPosition() ? "*" : "") + spinner.getAdapter().getItem(i));
            }
            texts.add(items.toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
