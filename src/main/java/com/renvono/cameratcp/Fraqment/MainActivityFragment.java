/*
 * Drives the main camera screen: a setup view (preview boxes, resolution list, camera type) and a
 * running view with FPS, snap, flash, Wi-Fi and ISO/exposure indicators. Starting with preview
 * enabled builds a local CameraManager2 and a ConnectionHandler in Activity mode. Starting with
 * preview disabled starts and binds ServiceTCPCamera, and its controller and server are used once
 * onServiceConnected runs. Two local broadcast receivers feed the screen with camera state,
 * frames, connection events and client data, and that data becomes one-byte commands for the
 * camera in use. cameraService, localCamera and usingService select that camera, and the
 * "settings" preferences are reloaded on resume and written on pause and on start.
 */
package com.renvono.cameratcp.Fraqment;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import camera.CameraApi;
import camera.ExposureSteps;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.renvono.cameratcp.MainActivity;
import com.renvono.cameratcp.Service.ServiceTCPCamera;
import com.renvono.cameratcp.free.R;
import com.renvono.libObject.CameraPreview.AutoFitTextureView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import camera2.CameraSurfaceTextureAbstract;

import camera3.CameraManager2;
import camera3.ConnectionHandler;

import protocol.CommandFrame;
import protocol.CommandParser;

import network.ServerNioTcpUdp;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class MainActivityFragment extends Fragment implements MainActivity.ActionCallback {
    private final String TAG = MainActivityFragment.class.getSimpleName();
    /**
     * Crash reporter shared by the catch blocks below. Each of them adds a breadcrumb with log()
     * and then records the exception, as well as writing to logcat.
     */
    FirebaseCrashlytics crashLogger = FirebaseCrashlytics.getInstance();
    AutoFitTextureView textureView;
    LinearLayout spinnerLayout, previewDisabledLayout, previewEnabledLayout, wifiWarningLayout, cameraPermissionLayout, cameraTypeLayout, slidersContainer, infoExpIsoLayout;
    RelativeLayout manualExposureContainer;
    Spinner resolutionSpinner, cameraTypeSpinner;
    SeekBar isoSeekBar, exposureTimeSeekBar;
    Switch autoExposureSwitch;
    TextView previewEnabledText, previewDisabledText, ipServerText, fpsPreviewText, fpsProText, screenSizeText, isoExposureText, isoSeekBarText, exposureTimeSeekBarText, freeVersionText;
    CheckBox previewDisabledCheck, previewEnabledCheck;
    ImageView snapStatusImage, flashStatusImage, wifiStatusImage, outputImage, closeImage;
    Button startCameraButton, enableWifiButton;
    /**
     * Resolution as the spinner text "WIDTHxHEIGHT", for example "1280x720". It is read from the
     * "resolution" preference in onCreateView and replaced by the spinner choice on start. It is
     * passed to both camera start calls and shown in the API label.
     */
    String resolution;
    SharedPreferences settingsPrefs;
    /**
     * Server port as a string from the "port" preference, default "2000". It is appended to the
     * address text and compared as a string with the service server's port in onServiceConnected.
     */
    String serverPort;
    /**
     * Toggled by each click on the ISO/exposure text. While it is false both seek bar listeners
     * change nothing, so moves made with the panel closed reach no camera.
     */
    boolean sliderOpen = false;
    /**
     * Holds the result of the last handleBinaryMessages call: true once a data payload yielded at
     * least one frame, false when it yielded none.
     */
    boolean ackReceived = false;
    /**
     * Index into the camera id list: 0 when the camera type label is "BACK", 1 for any other
     * label. It picks whose resolutions are listed and is passed to both camera start calls.
     */
    int cameraType = 0;
    /**
     * snapActive is true while the snap icon shows rec, as it does from the start.
     */
    boolean snapActive = true, secondaryFlag = false;
    boolean sendBattery = false;
    /**
     * Set by state 7 and cleared by state 4. State 4 therefore restores the rec icon only if a
     * state 7 has arrived since the last state 4.
     */
    boolean snapPending = false;
    /**
     * True after a start in which the preview-disabled box was checked and the service path was
     * taken, false for the local path. It chooses where acknowledgements and replies are sent and
     * which controller the exposure controls touch. Several other methods choose instead by
     * whether cameraService is null.
     */
    Boolean usingService = false;
    /**
     * Read from the "force_api1" preference in onCreateView and onResume. It is passed to the
     * resolution query and both camera starts, and it makes updateApiLabel report API1.
     */
    Boolean forceApi1 = false;
    int maxFpsDefault = 2;
    /**
     * Maximum FPS as text from the "max_fps" preference, default "20". It is parsed with
     * Integer.parseInt at each camera start, so a non-numeric value throws there and is caught by
     * the surrounding handler.
     */
    String maxFpsSetting = "20";
    /**
     * Set once wifiReceiver has been registered with the context. A later click on the Wi-Fi
     * button and onDestroy check it and unregister the receiver first.
     */
    boolean wifiReceiverRegistered = false;
    /**
     * Loaded from the "firstclick" preference. After the first click on the ISO/exposure text it
     * is stored as true, and the infoExpIsoLayout hint is no longer shown when the camera reports
     * ready.
     */
    boolean firstClickDone = false;
    boolean cameraPermissionGranted = false;

    /**
     * Guard around frame decoding in state 9. A frame that arrives while it is set is skipped. It
     * is cleared after decoding and in the catch, so one failed frame does not block later ones.
     */
    boolean imageBusy = false;
    /**
     * Set when the camera reports ready in state 13. The seek bar listeners act only after that,
     * because that state is where the exposure steps they read are filled in.
     */
    boolean viewReady = false;
    /**
     * Maps exposure seek bar positions to exposure values and formats them for display.
     * populateSteps fills its steps from the controller's exposure range when the camera reports
     * ready, and getExposureAt turns a position back into a value.
     */
    ExposureSteps exposureHelper;
    /**
     * Camera controller of the preview-enabled path. It is created on start, and it is released
     * and set to null in onPause and in onStateChange.
     */
    CameraManager2 localCamera;
    /**
     * Connection handler of the local path. It is created on start in Activity mode and connected
     * before the preview starts, and it is disconnected whenever localCamera is released from
     * onPause or onStateChange.
     */
    ConnectionHandler cameraServer;
    BroadcastReceiver wifiReceiver;
    /**
     * Registered for CameraSurfaceTextureAbstract.BROADCAST_ACTION in onResume while no service is
     * bound. It switches on the int "extra_state", which is -1 when absent and then matches no
     * case, and reads an optional "extra_msg" string. States not listed are ignored.
     */
    private BroadcastReceiver serviceStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra("extra_state", -1);
            String msg = intent.getStringExtra("extra_msg");
            switch (state) {
                case 9:
                    try {
                        // State 9, labelled STATE_IMAGE_SEND_MAIN in its error text, carries a raw
                        // frame with its width, height and image format. Bitmap cannot decode YUV
                        // data directly, so the frame is wrapped in a YuvImage, compressed to JPEG
                        // and decoded back into a Bitmap for outputImage.
                        byte[] bitmapdata = intent.getByteArrayExtra("IMAGE");
                        int w = intent.getIntExtra("WIDTH", 0);
                        int h = intent.getIntExtra("HEIGHT", 0);
                        int format = intent.getIntExtra("FORMAT", 0);
                        if (bitmapdata != null && !imageBusy) {
                            imageBusy = true;
                            YuvImage im = new YuvImage(
                                    bitmapdata,
                                    format,
                                    w, h, null);
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // The crop covers the whole frame; for a 640x480 frame the rectangle
                            // is (0, 0, 640, 480).
                            Rect r = new Rect(0, 0, w, h);
                            int quality = 50; //0-100
                            im.compressToJpeg(r, quality, baos);
                            byte[] dataJpeg = baos.toByteArray();
                            Bitmap bmp = BitmapFactory.decodeByteArray(dataJpeg, 0, dataJpeg.length);
                            outputImage.setImageBitmap(bmp);
                            imageBusy = false;
                        }
                    } catch (Exception e) {
                        imageBusy = false;
                        // android.util.Log rejects a null message, so a fixed label is logged when
                        // the exception carries none. The same pattern appears in each catch block
                        // below.
                        String errorMsg = e.getMessage();
                        if (e.getMessage() == null) {
                            errorMsg = "MainActivityFragment STATE_IMAGE_SEND_MAIN";
                        }
                        Log.e(TAG, errorMsg);
                        crashLogger.log("E/MainActivityFragment: case ServiceCamera.STATE_IMAGE_SEND_MAIN");
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    break;
                case 8:
                    // State 8 reports the flash. A message of exactly "TRUE" shows the lit icon,
                    // and any other text shows the off icon.
                    if (msg.equals("TRUE")) {
                        flashStatusImage.setImageResource(R.drawable.flashlight_on);
                    } else {
                        flashStatusImage.setImageResource(R.drawable.flashlight_off);
                    }
                    break;
                case 10:
                    if (msg.equals("TRUE")) {

                    }
                    break;
                case 7:
                    // State 7 switches the snap icon to stop only while it still shows rec, and
                    // marks a snap as pending for state 4. Clearing the drawable before setting a
                    // resource is repeated wherever this icon changes.
                    if (snapActive) {
                        snapStatusImage.setImageDrawable(null);
                        snapStatusImage.setImageResource(R.drawable.ic_stop_rec);
                        snapActive = false;
                    }
                    snapPending = true;
                    break;
                case 4:
                    // State 4 returns the icon to rec only while a snap is pending, and then
                    // clears the pending flag. Without a preceding state 7 it does nothing.
                    if (snapPending) {
                        if (!snapActive) {
                            snapStatusImage.setImageDrawable(null);
                            snapStatusImage.setImageResource(R.drawable.ic_rec);
                            snapActive = true;
                        }
                        snapPending = false;
                    }
                    break;
                case 6:
                    // State 6 sets the rec icon whether or not a snap is pending, and snapActive
                    // follows the icon.
                    if (!snapActive) {
                        snapStatusImage.setImageDrawable(null);
                        snapStatusImage.setImageResource(R.drawable.ic_rec);
                        snapActive = true;
                    }
                    break;
                case 5:
                    // State 5 sets the stop icon whether or not a snap is pending, and snapActive
                    // follows the icon.
                    if (snapActive) {
                        snapStatusImage.setImageDrawable(null);
                        snapStatusImage.setImageResource(R.drawable.ic_stop_rec);
                        snapActive = false;
                    }
                    break;
                case 3:
                    // State 3 carries "//"-separated fields. The first goes to the FPS PREV text,
                    // the second to the FPS PRO text and, with four fields, the third and fourth
                    // to the ISO text. For "30//25//400//20000000" the texts become "FPS PREV:
                    // 30", "FPS PRO: 25" and "ISO: 400 " followed by the formatted exposure. A
                    // message of "0" leaves all texts as they are, and at least two fields are
                    // needed.
                    if (!msg.equals("0")) {
                        String[] fpsmsg = msg.split("//");
                        fpsPreviewText.setText("FPS PREV: " + fpsmsg[0]);
                        fpsProText.setText("FPS PRO: " + fpsmsg[1]);
                        if (fpsmsg.length == 4) {
                            try {
                                // A fourth field that is not a number is dropped by the empty
                                // catch, which leaves the ISO text unchanged.
                                long shutterExposure = Long.parseLong(fpsmsg[3]);
                                String shutterExposureFormatted = exposureHelper.formatExposure(shutterExposure);
                                isoExposureText.setText("ISO: " + fpsmsg[2] + " " + shutterExposureFormatted);
                            } catch (Exception e) {
                            }
                        }
                    }
                    break;
                case 13:
                    // State 13, labelled STATE_CAMERA_READY in its error text, shows the
                    // ISO/exposure text only when the active controller supports manual exposure,
                    // and then marks the view ready. From Android 6.0 the exposure seek bar gets
                    // one position per step that populateSteps built from the controller's
                    // exposure range.
                    try {
                        if (usingService) {
                            if (cameraService != null) {
                                isoExposureText.setVisibility(cameraService.cameraController.supportsManualExposure() ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            if (localCamera != null) {
                                isoExposureText.setVisibility(localCamera.supportsManualExposure() ? View.VISIBLE : View.GONE);
                            }
                        }
                        viewReady = true;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Stays 0 when no controller or exposure range is available, which
                            // leaves the exposure seek bar with a maximum of 0.
                            int maxValueProgress = 0;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                if (usingService) {
                                    if (cameraService != null) {
                                        if (cameraService.cameraController != null) {
                                            if (cameraService.cameraController.exposureRange != null) {
                                                long minValueProgress = cameraService.cameraController.exposureRange.getLower();
                                                long maxExposureValue = cameraService.cameraController.exposureRange.getUpper();
                                                maxValueProgress = exposureHelper.populateSteps(exposureTimeSeekBar, minValueProgress, maxExposureValue);
                                            }
                                        }
                                    }
                                } else {
                                    if (localCamera != null) {
                                        if (localCamera.exposureRange != null) {
                                            long minValueProgress = localCamera.exposureRange.getLower();
                                            long maxExposureValue = localCamera.exposureRange.getUpper();
                                            maxValueProgress = exposureHelper.populateSteps(exposureTimeSeekBar, minValueProgress, maxExposureValue);
                                        }
                                    }
                                }
                            }
                            // The infoExpIsoLayout hint stays visible until a first click on the
                            // ISO/exposure text has been stored.
                            if (firstClickDone) {
                                infoExpIsoLayout.setVisibility(View.GONE);
                            } else {
                                infoExpIsoLayout.setVisibility(View.VISIBLE);
                            }
                            exposureTimeSeekBar.setMax(maxValueProgress);
                        }
                    } catch (Exception e) {
                        String errorMsg = e.getMessage();
                        if (e.getMessage() == null) {
                            errorMsg = "MainActivityFragment STATE_CAMERA_READY";
                        }
                        Log.e(TAG, errorMsg);
                        crashLogger.log("E/MainActivityFragment: case ServiceCamera.STATE_CAMERA_READY");
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    break;
            }
        }
    };
    /**
     * Registered for ServerNioTcpUdp.BROADCAST_ACTION in onResume while no service is bound. It
     * colours the server status by connection state and passes received client data to the binary
     * or the text handler.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra("extra_state", -1);
            switch (state) {
                case 1:
                    // State 1 marks the connection as up, with a green border on the address text
                    // and the green Wi-Fi icon.
                    ipServerText.setBackgroundResource(R.drawable.text_border_green);
                    wifiStatusImage.setImageResource(R.drawable.icon_wifi_green);
                    break;
                case 0:
                case 2:
                case 3:
                    // States 0, 2 and 3 mark the connection as down. Each camera that exists,
                    // service and local, then stops recording: its recording flag is cleared and
                    // command 0x12 is sent, the same code handleTextCommand uses for "stopGRAB".
                    ipServerText.setBackgroundResource(R.drawable.text_border_red);
                    wifiStatusImage.setImageResource(R.drawable.icon_wifi_none);
                    if (cameraService != null) {
                        cameraService.cameraController.setRecording(false);
                        cameraService.cameraController.onCommand((byte) 0x12);

                    }
                    if (localCamera != null) {
                        localCamera.setRecording(false);
                        localCamera.onCommand((byte) 0x12);
                    }
                    break;
                // Data received on this connection event
                case 12:
                    // State 12 carries the client's raw bytes in "extra_msg"; a missing array is
                    // ignored.
                    byte[] dataBin = intent.getByteArrayExtra("extra_msg");
                    if (dataBin == null) {
                        break;
                    }
                    // Only data that starts with 0xAA 0x01 goes to the binary parser. Everything
                    // else, including empty or one-byte payloads, is decoded as text. The binary
                    // client flag is set to match the path before the message is handled.
                    if (dataBin.length >= 2 && dataBin[0] == (byte) 0xAA && dataBin[1] == (byte) 0x01) {
                        if (cameraService != null) {
                            cameraService.cameraController.setBinaryClient(true);
                        } else {
                            localCamera.setBinaryClient(true);
                        }
                        // handleBinaryMessages returns whether any frame was parsed, and the
                        // result is kept in ackReceived.
                        ackReceived = handleBinaryMessages(dataBin);
                    } else {
                        if (cameraService != null) {
                            cameraService.cameraController.setBinaryClient(false);

                        } else {
                            localCamera.setBinaryClient(false);
                        }
                        // The bytes are decoded with the platform default charset, which is UTF-8
                        // on Android. handleTextCommand then looks for exact matches, so extra
                        // spaces or other line endings are not recognised.
                        String msg = new String(dataBin);
                        Log.i(TAG, msg);
                        handleTextCommand(msg);
                    }
                    break;
            }
        }
    };

    boolean serviceBound = false;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // getService on ServiceTCPCamera's TCPCameraBinder gives the service instance. Later
            // calls use its tcpServer and cameraController directly.
            cameraService = ((ServiceTCPCamera.TCPCameraBinder) service).getService();
            serviceBound = true;
            // The status turns green only if the server connects and reports a port equal to the
            // configured one.
            if (cameraService != null) {
                cameraService.tcpServer.connect();
                if (cameraService.tcpServer.isConnected()) {
                    if (cameraService.tcpServer.getPort().equals(serverPort)) {
                        ipServerText.setBackgroundResource(R.drawable.text_border_green);
                        wifiStatusImage.setImageResource(R.drawable.icon_wifi_green);
                    }
                }
            }
            // When the service's server is in any mode other than None, the screen switches to the
            // running layout. outputImage is shown for modes other than Activity, and the preview
            // starts if either preview box is checked.
            if (cameraService.tcpServer.mode != ConnectionHandler.ContextMode.None) {
                isoExposureText.setVisibility(cameraService.cameraController.supportsManualExposure() ? View.VISIBLE : View.GONE);
                previewDisabledLayout.setVisibility(View.GONE);
                previewEnabledLayout.setVisibility(View.GONE);
                spinnerLayout.setVisibility(View.GONE);
                startCameraButton.setVisibility(View.GONE);
                cameraTypeLayout.setVisibility(View.GONE);
                snapStatusImage.setVisibility(View.VISIBLE);
                flashStatusImage.setVisibility(View.VISIBLE);
                ipServerText.setVisibility(View.VISIBLE);
                fpsPreviewText.setVisibility(View.VISIBLE);
                fpsProText.setVisibility(View.VISIBLE);
                screenSizeText.setVisibility(View.VISIBLE);
                outputImage.setVisibility(View.GONE);
                wifiStatusImage.setVisibility(View.VISIBLE);
                textureView.setVisibility(View.VISIBLE);
                // Activity mode hides outputImage and the other modes show it. Both branches
                // override the GONE set just above.
                if (cameraService.tcpServer.mode == ConnectionHandler.ContextMode.Activity) {
                    outputImage.setVisibility(View.GONE);
                } else {
                    outputImage.setVisibility(View.VISIBLE);
                }
                if (previewEnabledCheck.isChecked() || previewDisabledCheck.isChecked()) {
                    startPreview();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The system calls this when the connection to the service is lost. Clearing
            // cameraService makes the checks that test it for null take their other branch.
            cameraService = null;
        }
    };
    /**
     * Bound service instance. It is set in onServiceConnected and cleared in onServiceDisconnected
     * and onStateChange. Many handlers test it for null to choose between the service's controller
     * and localCamera.
     */
    ServiceTCPCamera cameraService;
    boolean previewStarted = false;
    /**
     * Parser kept for the fragment's lifetime. It unwraps and splits incoming payloads and builds
     * the reply frames.
     */
    CommandParser binaryParser = new CommandParser();

    /**
     * Starts the service's camera controller on the texture view with the service's TCP server,
     * then matches the flash, snap and exposure-lock indicators to the controller. Does nothing
     * when no service is bound. If the start throws, the failure is logged and the indicators keep
     * their earlier state.
     */
    private void startPreview() {
        if (cameraService != null) {
            previewStarted = true;
            try {
                cameraService.cameraController.start(
                        requireContext(),
                        textureView,
                        cameraService.tcpServer,
                        usingService,
                        cameraType,
                        resolution,
                        Integer.parseInt(maxFpsSetting),
                        forceApi1
                );
                // flashOn is static on CameraManager2, so it holds whatever any instance set. Only
                // the lit icon is set here; the off icon is left as it is.
                if (CameraManager2.flashOn)
                    flashStatusImage.setImageResource(R.drawable.flashlight_on);
                // The icon is first reset to rec and then switched to stop if the controller is
                // already recording, so snapActive ends up matching the controller's recording
                // flag.
                snapStatusImage.setImageDrawable(null);
                snapStatusImage.setImageResource(R.drawable.ic_rec);
                snapActive = true;
                if (cameraService.cameraController.recording) {
                    snapStatusImage.setImageResource(R.drawable.ic_stop_rec);
                    snapActive = false;
                }
                // A green border on the ISO/exposure text means the sensor is locked to the manual
                // values, and red means it is not.
                if (cameraService.cameraController.sensorLocked) {
                    isoExposureText.setBackgroundResource(R.drawable.text_border_green);
                } else {
                    isoExposureText.setBackgroundResource(R.drawable.text_border_red);
                }
                updateApiLabel();
            } catch (Exception e) {
                String errorMsg = e.getMessage();
                if (e.getMessage() == null) {
                    errorMsg = "MainActivityFragment cameraConnection";
                }
                Log.e(TAG, errorMsg);
                crashLogger.log("E/MainActivityFragment: MainActivityFragment cameraConnection");
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * True when the system reports an active network of any type. onCreateView sets up the banner
     * ad only in that case.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager)
                requireContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * Returns whether the Wi-Fi radio is on, not whether it has joined a network. When the radio
     * is on it sets the neutral icon and returns true. When it is off it sets the grey icon and
     * returns false.
     */
    private boolean updateWifiStatus() {
        WifiManager wifiManager = (WifiManager) requireContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled())
            wifiStatusImage.setImageResource(R.drawable.icon_wifi_none);
        else {
            wifiStatusImage.setImageResource(R.drawable.icon_wifi_grey);
            return false;
        }
        return true;
    }

    /**
     * Decodes the payload into frames and returns false when none result, true otherwise. Each CMD
     * frame is run as a one-byte command on the service's controller if one is bound, else on
     * localCamera, and is answered with a CMD_REPLY frame that echoes the frame's value. A
     * CMD_REPLY or IMAGE_ACK frame whose value is ACK takes a picture, and other frames are
     * skipped. Frames are handled in list order, so one payload can carry several commands.
     */
    private boolean handleBinaryMessages(byte[] sync) {
        byte[] frame = binaryParser.decodeFrame(sync);
        List<CommandFrame> commandFrames = binaryParser.parseFrames(frame);
        if (commandFrames.size() == 0)
            return false;
        for (int i = 0; i < commandFrames.size(); i++) {
            switch (commandFrames.get(i).type) {
                case CMD:
                    if (cameraService != null) {
                        // The command is pending while it executes, until the reply frame has been
                        // sent or the command fails.
                        cameraService.cameraController.setCommandPending(true);
                    } else {
                        localCamera.setCommandPending(true);
                    }
                    // extractCommandCode takes the one-byte code out of the frame value. It goes
                    // to the same onCommand as the codes from handleTextCommand, such as 0x10 for
                    // "singleSNAP".
                    byte command = CommandParser.extractCommandCode(commandFrames.get(i).value);
                    try {
                        if (cameraService != null) {
                            cameraService.cameraController.onCommand(command);
                        } else {
                            localCamera.onCommand(command);
                        }
                        // The reply is built only after onCommand returns, so a command that
                        // throws gets no reply. It is sent over the service's server when
                        // usingService is true, else over cameraServer.
                        frame = binaryParser.buildFrame(new byte[]{(byte) 0xEE}, CommandFrame.CommandType.CMD_REPLY, commandFrames.get(i).value);
                        if (usingService) {
                            cameraService.tcpServer.send(frame);
                        } else {
                            cameraServer.send(frame);
                        }
                    } catch (Exception e) {
                        String errorMsg = e.getMessage();
                        if (e.getMessage() == null) {
                            errorMsg = "MainActivityFragment binParser";
                        }
                        Log.e(TAG, errorMsg);
                        crashLogger.log("E/MainActivityFragment: MainActivityFragment binParser");
                        FirebaseCrashlytics.getInstance().recordException(e);
                    } finally {
                        // The pending flag is cleared here even when the command or the send
                        // fails, so a failed command does not leave it set.
                        if (cameraService != null) {
                            cameraService.cameraController.setCommandPending(false);
                        } else {
                            localCamera.setCommandPending(false);
                        }
                    }
                    break;
                case CMD_REPLY:
                case IMAGE_ACK:
                    // Only an ACK value leads to a picture; any other value is ignored.
                    if (commandFrames.get(i).value == CommandFrame.AckType.ACK) {
                        if (cameraService != null) {
                            cameraService.cameraController.takePicture();
                        } else {
                            localCamera.takePicture();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Starts the local controller on the texture view with cameraServer. localCamera and
     * cameraServer must already exist; the start click creates both just before calling this.
     */
    private void startLegacyPreview() {
        localCamera.start(requireContext(),
                textureView,
                cameraServer,
                usingService,
                cameraType,
                resolution,
                Integer.parseInt(maxFpsSetting),
                forceApi1);
        updateApiLabel();
    }

    /**
     * Reports API1 when forceApi1 is set or the device runs below Android 6.0, otherwise API2. For
     * resolution "1280x720" on Android 11 with forceApi1 false, the text is "1280x720 API2".
     */
    private void updateApiLabel() {
        int apiLevel = (forceApi1 || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? 1 : 2;
        screenSizeText.setText(resolution + " API" + apiLevel);
    }

    /**
     * From Android 8.0 a service started from the background must be a foreground service, so
     * startForegroundService is used there, and the service then has to call startForeground
     * promptly. bindService with BIND_AUTO_CREATE follows. onServiceConnected runs later on the
     * main thread, not inside this call.
     */
    private void bindCameraService() {
        Intent serviceIntent = new Intent(requireContext(), ServiceTCPCamera.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(requireContext(), serviceIntent);
        } else {
            requireContext().startService(serviceIntent);
        }
        requireContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Setting the field to null after release makes the localCamera null checks in the receivers
     * and lifecycle methods skip the local path.
     */
    private void releaseLocalCamera() {
        if (localCamera != null) {
            localCamera.release();
        }
        localCamera = null;
    }

    /**
     * unbindService throws IllegalArgumentException when the connection is not bound. That case is
     * logged and reported instead of being passed on.
     */
    private void unbindCameraService() {
        try {
            requireContext().unbindService(serviceConnection);
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            if (e.getMessage() == null) {
                errorMsg = "MainActivityFragment stopServerService";
            }
            Log.e(TAG, errorMsg);
            crashLogger.log("E/MainActivityFragment: MainActivityFragment stopServerService");
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Each text must match a whole command, with no terminator, "\n" or "\r\n", so "flashON\r\n"
     * matches and " flashON" does not. "ciao" only gets a "cMdACK" reply; the flash and focus
     * texts get that reply and a code; the snap and grab texts only get a code. For example,
     * "flashOFF\n" sends "cMdACK" and then runs onCommand(0x20). The code goes to the service's
     * controller if one is bound, else to localCamera.
     */
    private void handleTextCommand(String msg) {
        // 0x00 means no command, so unrecognised text runs nothing. The texts exclude each other,
        // so at most one code is set.
        byte command = 0x00;
        if (msg.equals("ciao") || msg.equals("ciao\n") || msg.equals("ciao\r\n")) {
            String sendMsg = "cMdACK";
            // The acknowledgement is sent before the command runs. It goes over the service's
            // server when usingService is true, else over cameraServer.
            if (usingService) {
                cameraService.tcpServer.send(sendMsg.getBytes());
            } else {
                cameraServer.send(sendMsg.getBytes());
            }
        }
        if (msg.equals("singleSNAP") || msg.equals("singleSNAP\n") || msg.equals("singleSNAP\r\n")) {
            command = 0x10;
        }
        if (msg.equals("startGRAB") || msg.equals("startGRAB\n") || msg.equals("startGRAB\r\n")) {
            command = 0x11;
        }
        if (msg.equals("stopGRAB") || msg.equals("stopGRAB\n") || msg.equals("stopGRAB\r\n")) {
            command = 0x12;
        }
        if (msg.equals("flashON") || msg.equals("flashON\n") || msg.equals("flashON\r\n")) {
            String sendMsg = "cMdACK";
            if (usingService) {
                cameraService.tcpServer.send(sendMsg.getBytes());
            } else {
                cameraServer.send(sendMsg.getBytes());
            }
            command = 0x21;
        }
        if (msg.equals("flashOFF") || msg.equals("flashOFF\n") || msg.equals("flashOFF\r\n")) {
            String sendMsg = "cMdACK";
            if (usingService) {
                cameraService.tcpServer.send(sendMsg.getBytes());
            } else {
                cameraServer.send(sendMsg.getBytes());
            }
            command = 0x20;
        }
        if (msg.equals("focusON") || msg.equals("focusON\n") || msg.equals("focusON\r\n")) {
            String sendMsg = "cMdACK";
            if (usingService) {
                cameraService.tcpServer.send(sendMsg.getBytes());
            } else {
                cameraServer.send(sendMsg.getBytes());
            }
            command = 0x31;
        }
        if (msg.equals("focusOFF") || msg.equals("focusOFF\n") || msg.equals("focusOFF\r\n")) {
            String sendMsg = "cMdACK";
            if (usingService) {
                cameraService.tcpServer.send(sendMsg.getBytes());
            } else {
                cameraServer.send(sendMsg.getBytes());
            }
            command = 0x30;
        }
        if (command != 0x00) {
            if (cameraService != null) {
                cameraService.cameraController.onCommand(command);
            } else {
                localCamera.onCommand(command);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The broadcast receivers are unregistered here unless the service is in use, as onResume
        // registers them again. The settings are saved in both cases.
        if (localCamera != null) {
            // The local camera and its connection are released when the fragment pauses, and the
            // status turns red. The service path is left running, because nothing on cameraService
            // is touched here.
            releaseLocalCamera();
            cameraServer.disconnect();
            ipServerText.setBackgroundResource(R.drawable.text_border_red);
            wifiStatusImage.setImageResource(R.drawable.icon_wifi_none);
        }
        if (cameraService == null) {
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(serviceStateReceiver);
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(connectionReceiver);
        }
        // saveSettings runs on every pause, so the choices persist in the "settings" preferences.
        saveSettings();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The receivers are registered and the setup screen restored only while no service is
        // bound, so a running service session keeps its layout. The settings screen may have
        // changed the port, max fps and camera API since.
        if (cameraService == null) {
            serverPort = settingsPrefs.getString("port", "2000");
            maxFpsSetting = settingsPrefs.getString("max_fps", "20");
            forceApi1 = settingsPrefs.getBoolean("force_api1", false);
            LocalBroadcastManager.getInstance(requireContext()).registerReceiver(serviceStateReceiver,
                    new IntentFilter(CameraSurfaceTextureAbstract.BROADCAST_ACTION));
            LocalBroadcastManager.getInstance(requireContext()).registerReceiver(connectionReceiver,
                    new IntentFilter(ServerNioTcpUdp.BROADCAST_ACTION));
            // With the Wi-Fi radio off the warning that onCreateView showed stays.
            if (updateWifiStatus()) {
                wifiWarningLayout.setVisibility(View.GONE);
                previewDisabledLayout.setEnabled(true);
                previewEnabledLayout.setEnabled(true);
                spinnerLayout.setEnabled(true);
                startCameraButton.setEnabled(true);
                cameraTypeLayout.setEnabled(true);
                // The camera type spinner stays disabled while the rest of the setup controls are
                // enabled. Each path here that enables the setup controls does the same.
                cameraTypeSpinner.setEnabled(false);
                freeVersionText.setVisibility(View.VISIBLE);
                previewDisabledLayout.setVisibility(View.VISIBLE);
                previewEnabledLayout.setVisibility(View.VISIBLE);
                spinnerLayout.setVisibility(View.VISIBLE);
                startCameraButton.setVisibility(View.VISIBLE);
                cameraTypeLayout.setVisibility(View.VISIBLE);
                bannerContainer.setVisibility(View.GONE);
                snapStatusImage.setVisibility(View.GONE);
                flashStatusImage.setVisibility(View.GONE);
                ipServerText.setVisibility(View.GONE);
                fpsPreviewText.setVisibility(View.GONE);
                fpsProText.setVisibility(View.GONE);
                screenSizeText.setVisibility(View.GONE);
                outputImage.setVisibility(View.GONE);
                wifiStatusImage.setVisibility(View.GONE);
                isoExposureText.setVisibility(View.GONE);
                // Clears the local controller's exposure lock flag before the setup screen
                // returns.
                if (localCamera != null) {
                    localCamera.sensorLocked = false;
                }
                textureView.setVisibility(View.GONE);
            }
            // The resolutions are listed again for the current camera type. This also checks the
            // camera permission again, in case it was granted while the fragment was paused.
            populateResolutions(cameraType);
        }
        // restoreSettings runs in both cases after the list is filled. It resets the preview boxes
        // and camera type to the saved choices.
        restoreSettings();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Returns the number of resolutions offered, or 0 without the camera permission or on error.
     * cameraPermissionGranted is only ever set to true in this code.
     */
    public int populateResolutions(int camType) {
        int rsp = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA);
        if (rsp == PackageManager.PERMISSION_GRANTED) {
            // When the permission is granted, the permission layout is hidden and start is
            // enabled. When it is not, start is disabled, the permission layout and a toast are
            // shown, and the method returns 0 below.
            cameraPermissionGranted = true;
            cameraPermissionLayout.setVisibility(View.GONE);
            startCameraButton.setEnabled(true);
        } else {
            startCameraButton.setEnabled(false);
            cameraPermissionLayout.setVisibility(View.VISIBLE);
            Toast.makeText(requireContext(), "CAMERA PERMISSION REQUIRED", Toast.LENGTH_LONG).show();
        }
        List<String> sizes = new ArrayList<>();
        try {
            int i = 0;
            if (!cameraPermissionGranted) {
                return 0;
            }
            // If the service's server is in Service mode, its camera controller is released before
            // the resolutions are queried.
            if (cameraService != null) {
                if (cameraService.tcpServer.mode == ConnectionHandler.ContextMode.Service) {
                    cameraService.cameraController.release();
                }
            }
            // camType indexes the camera id list: 0 is the first id and 1 the second. An index
            // past the end throws and is caught below, so the method returns 0. Only sizes up to
            // 1920 pixels wide are offered, so 1920x1080 is listed and 3840x2160 is dropped.
            List<Point> rs = CameraApi.getResolutions(requireContext(), ((CameraManager) requireContext().getSystemService(Context.CAMERA_SERVICE)).getCameraIdList()[camType], forceApi1);
            if (rs != null) {
                for (i = 0; i < rs.size(); i++) {
                    if (rs.get(i).x <= 1920) {
                        sizes.add(rs.get(i).x + "x" + rs.get(i).y);
                    }
                }
            }

        } catch (Exception e) {
            String errorMsg = e.getMessage();
            if (e.getMessage() == null) {
                errorMsg = "MainActivityFragment populateSpinner";
            }
            Log.e(TAG, errorMsg);
            crashLogger.log("E/MainActivityFragment: MainActivityFragment populateSpinner Camera P: " + cameraPermissionGranted);
            FirebaseCrashlytics.getInstance().recordException(e);
            return 0;
        }
        // An empty result leaves the spinner's previous adapter and selection in place.
        if (sizes.size() != 0) {
            String[] arrayResolution = new String[sizes.size()];
            int x = 0;
            for (String res : sizes) {
                arrayResolution[x] = res;
                x++;
            }
            ArrayAdapter<String> resolutionAdapter = new ArrayAdapter<String>(requireContext(), R.layout.spinner_item, arrayResolution);
            resolutionAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            resolutionSpinner.setAdapter(resolutionAdapter);
            String selectedResolution = settingsPrefs.getString("resolution", "640x480");
            // The saved resolution, default "640x480", is selected by its text, so it has to match
            // a listed entry exactly.
            resolutionSpinner.setSelection(((ArrayAdapter<String>) resolutionSpinner.getAdapter()).getPosition(selectedResolution));
        }
        return sizes.size();
    }

    /**
     * Applies the saved choices. "main_prev", default true, checks the preview-enabled box,
     * otherwise the disabled one, and the txt2/txt3 labels are swapped so txt2 marks the checked
     * box. "main_type", default "BACK", sets cameraType to 0 for "BACK" and 1 for anything else,
     * and that label is selected in the camera type spinner.
     */
    void restoreSettings() {
        boolean previewEnabledSaved = settingsPrefs.getBoolean("main_prev", true);
        String camTypeSaved = settingsPrefs.getString("main_type", "BACK");

        if (previewEnabledSaved) {
            previewEnabledCheck.setChecked(true);
            previewDisabledCheck.setChecked(false);
            previewEnabledText.setText(getString(R.string.txt2_activity_main));
            previewDisabledText.setText(getString(R.string.txt3_activity_main));
        } else {
            previewEnabledCheck.setChecked(false);
            previewDisabledCheck.setChecked(true);
            previewEnabledText.setText(getString(R.string.txt3_activity_main));
            previewDisabledText.setText(getString(R.string.txt2_activity_main));
        }
        if (camTypeSaved.equals("BACK")) {
            cameraType = 0;
        } else {
            cameraType = 1;
        }
        cameraTypeSpinner.setSelection(((ArrayAdapter<String>) cameraTypeSpinner.getAdapter()).getPosition(camTypeSaved));
    }

    /**
     * Writes the current choices back, using "BACK" and "640x480" when a spinner has no selection.
     * restoreSettings and populateResolutions read them on the next pass.
     */
    void saveSettings() {
        String cameraTypeSelected = "BACK";
        String resolutionSelected = "640x480";
        if (cameraTypeSpinner.getSelectedItem() != null) {
            cameraTypeSelected = cameraTypeSpinner.getSelectedItem().toString();
        }

        if (resolutionSpinner.getSelectedItem() != null) {
            resolutionSelected = resolutionSpinner.getSelectedItem().toString();
        }

        boolean previewEnabledSelected = previewEnabledCheck.isChecked();
        SharedPreferences.Editor editor = settingsPrefs.edit();
        editor.putBoolean("main_prev", previewEnabledSelected).apply();
        editor.putString("main_type", cameraTypeSelected).apply();
        editor.putString("resolution", resolutionSelected).apply();
    }

    /**
     * Callback from MainActivity. free true lists the resolutions again and enables the setup
     * controls, false disables them, and null only lists the resolutions again. visible true
     * resets to the setup screen and stops whichever camera path is running. startService true
     * then starts and binds the service. visible and startService are unboxed, so they must not be
     * null.
     */
    @Override
    public void onStateChange(Boolean free, Boolean visible, Boolean startService) {
        if (free != null) {
            if (free) {
                populateResolutions(cameraType);
                previewDisabledLayout.setEnabled(true);
                previewEnabledLayout.setEnabled(true);
                spinnerLayout.setEnabled(true);
                cameraTypeLayout.setEnabled(true);
                cameraTypeSpinner.setEnabled(false);
                freeVersionText.setVisibility(View.VISIBLE);
            } else {
                previewDisabledLayout.setEnabled(false);
                previewEnabledLayout.setEnabled(false);
                spinnerLayout.setEnabled(false);
                startCameraButton.setEnabled(false);
                cameraTypeLayout.setEnabled(false);
            }
        } else {
            populateResolutions(cameraType);
        }
        if (visible) {
            wifiWarningLayout.setVisibility(View.GONE);
            previewDisabledLayout.setEnabled(true);
            previewEnabledLayout.setEnabled(true);
            spinnerLayout.setEnabled(true);
            startCameraButton.setEnabled(true);
            cameraTypeLayout.setEnabled(true);
            cameraTypeSpinner.setEnabled(false);
            freeVersionText.setVisibility(View.VISIBLE);
            previewDisabledLayout.setVisibility(View.VISIBLE);
            previewEnabledLayout.setVisibility(View.VISIBLE);
            spinnerLayout.setVisibility(View.VISIBLE);
            startCameraButton.setVisibility(View.VISIBLE);
            cameraTypeLayout.setVisibility(View.VISIBLE);
            bannerContainer.setVisibility(View.GONE);
            snapStatusImage.setVisibility(View.GONE);
            flashStatusImage.setVisibility(View.GONE);
            ipServerText.setVisibility(View.GONE);
            fpsPreviewText.setVisibility(View.GONE);
            fpsProText.setVisibility(View.GONE);
            screenSizeText.setVisibility(View.GONE);
            outputImage.setVisibility(View.GONE);
            wifiStatusImage.setVisibility(View.GONE);
            isoExposureText.setVisibility(View.GONE);
            infoExpIsoLayout.setVisibility(View.GONE);
            if (cameraService != null) {
                cameraService.cameraController.sensorLocked = false;
            }
            if (localCamera != null) {
                localCamera.sensorLocked = false;
            }
            textureView.setVisibility(View.GONE);
            // The snap icon and flag go back to rec, the same state onCreateView starts from.
            snapStatusImage.setImageResource(R.drawable.ic_rec);
            snapActive = true;
            ipServerText.setBackgroundResource(R.drawable.text_border_red);
            wifiStatusImage.setImageResource(R.drawable.icon_wifi_none);
            // The local path is released and disconnected, and the service is unbound, shut down
            // and dropped. When startService is also true, a new bind starts right after this
            // teardown.
            if (localCamera != null) {
                releaseLocalCamera();
                cameraServer.disconnect();
            }
            if (cameraService != null) {
                unbindCameraService();
                cameraService.shutdown();
                cameraService = null;
            }
        }
        if (startService) {
            bindCameraService();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // This refreshes the rotation of whichever path is active. Errors are logged rather than allowed to
            // interrupt the configuration change.
            if (usingService) {
                if (cameraService != null) {
                    cameraService.cameraController.refreshRotation();
                }
            } else {
                if (localCamera != null) {
                    localCamera.refreshRotation();
                }
            }
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            if (e.getMessage() == null) {
                errorMsg = "MainActivityFragment refreshRotation";
            }
            Log.e(TAG, errorMsg);
            crashLogger.log("E/MainActivityFragment: MainActivityFragment refreshRotation");
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Container for the banner ad. It is shown when a network is up at creation and hidden each
     * time the setup screen is restored.
     */
    LinearLayout bannerContainer;
    /**
     * Banner view created in onCreateView when a network is up, and destroyed in onDestroy.
     */
    MaxAdView adView;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // The host activity must be MainActivity. The next step casts to it and registers this
        // fragment as its ActionCallback, through which onStateChange is called.
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        // Set the callback (to receive state change events from MainActivity)
        ((MainActivity) getActivity()).setActionCallback(this);
        textureView = rootView.findViewById(R.id.texture);
        snapStatusImage = rootView.findViewById(R.id.imageViewStatusSnap);
        flashStatusImage = rootView.findViewById(R.id.imageViewStatusFlash);
        ipServerText = rootView.findViewById(R.id.textViewIPserver);
        fpsPreviewText = rootView.findViewById(R.id.textViewShowFPS);
        fpsProText = rootView.findViewById(R.id.textViewShowFPSpro);
        screenSizeText = rootView.findViewById(R.id.textViewShowScreenSize);
        outputImage = rootView.findViewById(R.id.imageViewOutImage);
        wifiStatusImage = rootView.findViewById(R.id.imageViewStatusWifi);
        enableWifiButton = rootView.findViewById(R.id.buttonEnWIFI);
        wifiWarningLayout = rootView.findViewById(R.id.lineralayoutWifiWarning);
        cameraPermissionLayout = rootView.findViewById(R.id.lineralayoutCameraPermission);
        spinnerLayout = rootView.findViewById(R.id.linearLaySpinner);
        previewEnabledCheck = rootView.findViewById(R.id.checkBoxPreviewEn);
        previewEnabledLayout = rootView.findViewById(R.id.linearLayPreviewEn);
        previewEnabledText = rootView.findViewById(R.id.textViewPreviewEn);
        previewDisabledCheck = rootView.findViewById(R.id.checkBoxPreviewDis);
        previewDisabledLayout = rootView.findViewById(R.id.linearLayPreviewDis);
        previewDisabledText = rootView.findViewById(R.id.textViewPreviewDis);
        resolutionSpinner = rootView.findViewById(R.id.spinnerCameraResolution);
        startCameraButton = rootView.findViewById(R.id.buttonStartCamera);
        cameraTypeLayout = rootView.findViewById(R.id.linearLayType);
        cameraTypeSpinner = rootView.findViewById(R.id.spinnerCameraType);
        freeVersionText = rootView.findViewById(R.id.textViewFreeVersion);
        slidersContainer = rootView.findViewById(R.id.sliders_container);
        autoExposureSwitch = rootView.findViewById(R.id.switchAutoExp);
        manualExposureContainer = rootView.findViewById(R.id.manual_exposure_container);
        isoSeekBar = rootView.findViewById(R.id.iso_seekbar);
        exposureTimeSeekBar = rootView.findViewById(R.id.exposure_time_seekbar);
        isoSeekBarText = rootView.findViewById(R.id.iso_seekbar_text);
        exposureTimeSeekBarText = rootView.findViewById(R.id.exposure_time_seekbar_text);
        isoExposureText = rootView.findViewById(R.id.textViewISOEXPread);
        infoExpIsoLayout = rootView.findViewById(R.id.lineraLayoutInfoExpIso);
        closeImage = rootView.findViewById(R.id.imageClose);

        // Created here, before onResume registers the receivers whose states 3 and 13 use it.
        exposureHelper = new ExposureSteps();

        // The preferences are private to the app under the name "settings". The port, battery flag
        // and first-click flag are read now; resolution, max FPS and API forcing are read further
        // down.
        settingsPrefs = requireContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        serverPort = settingsPrefs.getString("port", "2000");
        sendBattery = settingsPrefs.getBoolean("send_battery", false);
        ipServerText.setText("0.0.0.0:" + serverPort);
        fpsPreviewText.setText("FPS PREV: 0");
        fpsProText.setText("FPS PRO: 0");
        screenSizeText.setText("");
        firstClickDone = settingsPrefs.getBoolean("firstclick", false);

        bannerContainer = rootView.findViewById(R.id.banner_container);
        // The ad SDK is set up only when a network is active. Its mediation provider is set before
        // initialisation. The banner is created with a listener that only logs, then added to
        // bannerContainer and loaded. Without a network adView stays null.
        if (isNetworkConnected()) {
            if (bannerContainer != null) {
                bannerContainer.setVisibility(View.VISIBLE);
            }
            // Initialize the AppLovin SDK
            AppLovinSdk.getInstance(requireContext()).setMediationProvider("max");
            AppLovinSdk.initializeSdk(requireContext(), new AppLovinSdk.SdkInitializationListener() {
                @Override
                public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                    Log.d("ADS", "AppLovin SDK is initialized, start loading ads");
                }
            });
            adView = new MaxAdView("YOUR_AD_UNIT_ID", requireContext());
            MaxAdViewAdListener adListener = new MaxAdViewAdListener() {
                @Override
                public void onAdExpanded(final MaxAd ad) {
                    Log.d("ADS", "onAdExpanded Max");
                }

                @Override
                public void onAdCollapsed(final MaxAd ad) {
                    Log.d("ADS", "onAdCollapsed Max");
                }

                @Override
                public void onAdLoaded(final MaxAd ad) {
                    Log.d("ADS", "onAdLoaded Max");
                }

                @Override
                public void onAdDisplayed(final MaxAd ad) {
                    Log.d("ADS", "onAdDisplayed Max");
                }

                @Override
                public void onAdHidden(final MaxAd ad) {
                    Log.d("ADS", "onAdHidden Max");
                }

                @Override
                public void onAdClicked(final MaxAd ad) {
                    Log.d("ADS", "onAdClicked Max");
                }

                @Override
                public void onAdLoadFailed(final String adUnitId, final MaxError error) {
                    Log.d("ADS", "onAdLoadFailed Max " + error.getMessage());
                }

                @Override
                public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
                    Log.d("ADS", "onAdDisplayFailed Max " + error.getMessage());
                }
            };
            adView.setListener(adListener);
            bannerContainer.addView(adView);
            // Load the banner
            adView.loadAd();
        }
        // With the radio off, the Wi-Fi warning is shown and every setup and running view is
        // hidden and disabled. Otherwise the setup screen is shown and the running indicators are
        // hidden.
        if (!updateWifiStatus()) {
            wifiWarningLayout.setVisibility(View.VISIBLE);
            previewDisabledLayout.setEnabled(false);
            previewEnabledLayout.setEnabled(false);
            spinnerLayout.setEnabled(false);
            startCameraButton.setEnabled(false);
            cameraTypeLayout.setEnabled(false);
            previewDisabledLayout.setVisibility(View.GONE);
            previewEnabledLayout.setVisibility(View.GONE);
            spinnerLayout.setVisibility(View.GONE);
            startCameraButton.setVisibility(View.GONE);
            cameraTypeLayout.setVisibility(View.GONE);
            snapStatusImage.setVisibility(View.GONE);
            flashStatusImage.setVisibility(View.GONE);
            ipServerText.setVisibility(View.GONE);
            fpsPreviewText.setVisibility(View.GONE);
            fpsProText.setVisibility(View.GONE);
            screenSizeText.setVisibility(View.GONE);
            outputImage.setVisibility(View.GONE);
            wifiStatusImage.setVisibility(View.GONE);
            textureView.setVisibility(View.GONE);
            isoExposureText.setVisibility(View.GONE);
            infoExpIsoLayout.setVisibility(View.GONE);
        } else {
            wifiWarningLayout.setVisibility(View.GONE);
            previewDisabledLayout.setEnabled(true);
            previewEnabledLayout.setEnabled(true);
            spinnerLayout.setEnabled(true);
            startCameraButton.setEnabled(true);
            cameraTypeLayout.setEnabled(true);
            cameraTypeSpinner.setEnabled(false);
            freeVersionText.setVisibility(View.VISIBLE);
            previewDisabledLayout.setVisibility(View.VISIBLE);
            previewEnabledLayout.setVisibility(View.VISIBLE);
            spinnerLayout.setVisibility(View.VISIBLE);
            startCameraButton.setVisibility(View.VISIBLE);
            cameraTypeLayout.setVisibility(View.VISIBLE);
            bannerContainer.setVisibility(View.GONE);
            snapStatusImage.setVisibility(View.GONE);
            flashStatusImage.setVisibility(View.GONE);
            ipServerText.setVisibility(View.GONE);
            fpsPreviewText.setVisibility(View.GONE);
            fpsProText.setVisibility(View.GONE);
            screenSizeText.setVisibility(View.GONE);
            outputImage.setVisibility(View.GONE);
            wifiStatusImage.setVisibility(View.GONE);
            textureView.setVisibility(View.GONE);
            isoExposureText.setVisibility(View.GONE);
            infoExpIsoLayout.setVisibility(View.GONE);
        }
        // Matches snapActive, which starts as true.
        snapStatusImage.setImageResource(R.drawable.ic_rec);
        // Fills the resolution list for cameraType 0, the field's initial value, before onResume
        // runs restoreSettings.
        populateResolutions(cameraType);

        // The two preview boxes exclude each other: checking one unchecks the other. The txt2
        // label marks the checked box and txt3 the other. Unchecking a box can leave both clear.
        previewEnabledCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (previewEnabledCheck.isChecked()) {
                    previewDisabledCheck.setChecked(false);
                    previewEnabledText.setText(getString(R.string.txt2_activity_main));
                    previewDisabledText.setText(getString(R.string.txt3_activity_main));
                } else {
                    previewEnabledText.setText(getString(R.string.txt3_activity_main));
                }
            }
        });

        // A tap on the row toggles its box the same way a tap on the box does.
        previewEnabledLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (previewEnabledCheck.isChecked()) {
                    previewEnabledCheck.setChecked(false);
                    previewEnabledText.setText(getString(R.string.txt3_activity_main));
                } else {
                    previewEnabledCheck.setChecked(true);
                    previewDisabledCheck.setChecked(false);
                    previewEnabledText.setText(getString(R.string.txt2_activity_main));
                    previewDisabledText.setText(getString(R.string.txt3_activity_main));
                }
            }
        });

        // Handles a tap on the preview-disabled box the same way, with the roles of the two boxes
        // swapped.
        previewDisabledCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (previewDisabledCheck.isChecked()) {
                    previewEnabledCheck.setChecked(false);
                    previewDisabledText.setText(getString(R.string.txt2_activity_main));
                    previewEnabledText.setText(getString(R.string.txt3_activity_main));
                } else {
                    previewDisabledText.setText(getString(R.string.txt3_activity_main));
                }

            }
        });

        previewDisabledLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (previewDisabledCheck.isChecked()) {
                    previewDisabledCheck.setChecked(false);
                    previewDisabledText.setText(getString(R.string.txt3_activity_main));
                } else {
                    previewDisabledCheck.setChecked(true);
                    previewEnabledCheck.setChecked(false);
                    previewDisabledText.setText(getString(R.string.txt2_activity_main));
                    previewEnabledText.setText(getString(R.string.txt3_activity_main));
                }
            }
        });

        // A label of "BACK" selects camera index 0 and any other label index 1. The resolution
        // list is then built again for that camera.
        cameraTypeSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view,
                                       int position, long id) {

                // The cast needs an adapter that holds strings, as the camera type spinner's does.
                String label = (String) cameraTypeSpinner.getItemAtPosition(position);

                if (label.equals("BACK")) {
                    cameraType = 0;
                } else {
                    cameraType = 1;
                }
                populateResolutions(cameraType);
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });
        // Read here so the start click below uses the saved values. onResume reads max FPS and API
        // forcing again.
        resolution = settingsPrefs.getString("resolution", "640x480");
        maxFpsSetting = settingsPrefs.getString("max_fps", "20");
        forceApi1 = settingsPrefs.getBoolean("force_api1", false);
        // Switches to the running layout, takes the spinner's resolution and saves the settings.
        // It then starts the local path when the preview-enabled box is checked, or the service
        // path when the preview-disabled box is checked. Last it shows the device's Wi-Fi address
        // with the port. Any failure is logged and reported.
        startCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    previewDisabledLayout.setVisibility(View.GONE);
                    previewEnabledLayout.setVisibility(View.GONE);
                    spinnerLayout.setVisibility(View.GONE);
                    startCameraButton.setVisibility(View.GONE);
                    cameraTypeLayout.setVisibility(View.GONE);
                    snapStatusImage.setVisibility(View.VISIBLE);
                    flashStatusImage.setVisibility(View.VISIBLE);
                    ipServerText.setVisibility(View.VISIBLE);
                    fpsPreviewText.setVisibility(View.VISIBLE);
                    fpsProText.setVisibility(View.VISIBLE);
                    screenSizeText.setVisibility(View.VISIBLE);
                    outputImage.setVisibility(View.GONE);
                    wifiStatusImage.setVisibility(View.VISIBLE);
                    textureView.setVisibility(View.VISIBLE);
                    // While resolution is non-empty, the spinner's current item replaces it. An
                    // empty value becomes "640x480".
                    if (!resolution.equals("")) {
                        resolution = resolutionSpinner.getSelectedItem().toString();
                    } else {
                        resolution = "640x480";
                    }
                    saveSettings();

                    if (resolutionSpinner != null && !resolution.equals("")) {
                        // Local path: the connection handler is created in Activity mode and
                        // connected before startLegacyPreview, which passes it to the camera
                        // controller.
                        if (previewEnabledCheck.isChecked()) {
                            outputImage.setVisibility(View.GONE);
                            usingService = false;
                            localCamera = new CameraManager2(requireContext());
                            cameraServer = new ConnectionHandler(requireContext());
                            cameraServer.mode = ConnectionHandler.ContextMode.Activity;
                            cameraServer.connect();
                            startLegacyPreview();
                        }
                        // Service path: the bind is asynchronous, and the rest of the setup
                        // happens in onServiceConnected. That callback runs on the main thread
                        // after this click handler returns, so usingService is already true when
                        // startPreview reads it.
                        if (previewDisabledCheck.isChecked()) {
                            bindCameraService();
                            outputImage.setVisibility(View.VISIBLE);
                            usingService = true;
                        }
                        try {
                            // Same address lookup as at the end of onCreateView, run again after
                            // the start.
                            WifiManager wm = (WifiManager) requireContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            if (wm != null) {
                                int ipAddress;
                                WifiInfo wifiInfo = wm.getConnectionInfo();
                                if (wm.isWifiEnabled()) {
                                    // WifiInfo.getIpAddress keeps the first octet in the low byte,
                                    // so on a little-endian device the bytes are reversed to put
                                    // the first octet first before conversion.
                                    ipAddress = wifiInfo.getIpAddress();
                                    if (java.nio.ByteOrder.nativeOrder().equals(java.nio.ByteOrder.LITTLE_ENDIAN)) {
                                        ipAddress = Integer.reverseBytes(ipAddress);
                                    }
                                    byte[] ipByteArray = BigInteger.valueOf(ipAddress).toByteArray();
                                    String hostAddress = InetAddress.getByAddress(ipByteArray).getHostAddress();
                                    ipServerText.setText(hostAddress + ":" + serverPort);
                                } else {
                                    ipServerText.setText("0.0.0.0:0:" + serverPort);
                                }
                            }
                        } catch (Exception e) {
                            ipServerText.setText("IPv4 not found");
                            String errorMsg = e.getMessage();
                            if (e.getMessage() == null) {
                                errorMsg = "MainActivityFragment buttonStartCamera";
                            }
                            Log.e(TAG, errorMsg);
                            crashLogger.log("E/MainActivityFragment: MainActivityFragment buttonStartCamera");
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                } catch (Exception e) {
                    String errorMsg = e.getMessage();
                    if (e.getMessage() == null) {
                        errorMsg = "MainActivityFragment buttonStartCamera2";
                    }
                    Log.e(TAG, errorMsg);
                    crashLogger.log("E/MainActivityFragment: MainActivityFragment buttonStartCamera2");
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

        // Only hides the slider panel.
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidersContainer.setVisibility(View.GONE);
            }
        });

        // From Android 6.0, a click sets the ISO seek bar maximum to the top of the active
        // controller's ISO range and labels both bars with their range's lower bound. It then
        // stores the first click and toggles the panel. Opening the panel loads the controller's
        // lock state, manual ISO and exposure step into the switch and bars. The controller's
        // ranges must already exist, as they do after the ready state.
        isoExposureText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (usingService) {
                        // For an ISO range of 100 to 3200 the bar runs from 0 to 3200 and the
                        // label shows 100. The seek bar listener clamps positions under 100 up to
                        // 100.
                        isoSeekBar.setMax(cameraService.cameraController.isoRange.getUpper().intValue());
                        isoSeekBarText.setText(getString(R.string.txt6_activity_main) + ": " + String.valueOf(cameraService.cameraController.isoRange.getLower()));
                        exposureTimeSeekBarText.setText(getString(R.string.txt7_activity_main) + ": " + String.valueOf(cameraService.cameraController.exposureRange.getLower()));
                    } else {
                        isoSeekBar.setMax(localCamera.isoRange.getUpper().intValue());
                        isoSeekBarText.setText(getString(R.string.txt6_activity_main) + ": " + String.valueOf(localCamera.isoRange.getLower()));
                        exposureTimeSeekBarText.setText(getString(R.string.txt7_activity_main) + ": " + String.valueOf(localCamera.exposureRange.getLower()));
                    }
                    infoExpIsoLayout.setVisibility(View.GONE);
                    if (!firstClickDone) {
                        settingsPrefs.edit().putBoolean("firstclick", true).apply();
                        firstClickDone = true;
                    }
                    sliderOpen = !sliderOpen;
                    if (sliderOpen) {
                        slidersContainer.setVisibility(View.VISIBLE);
                        if (usingService) {
                            int isoLower = cameraService.cameraController.isoRange.getLower().intValue();
                            // setChecked runs the switch listener when the value changes. The
                            // listener writes the same lock state back and applies or resets the
                            // exposure to match.
                            autoExposureSwitch.setChecked(cameraService.cameraController.sensorLocked);
                            // The ISO progress is clamped up to the lower bound because the seek
                            // bar starts at 0. Example: isoLower 100 with a stored 40 shows 100.
                            isoSeekBar.setProgress(Math.max(cameraService.cameraController.manualIso, isoLower));
                            isoSeekBarText.setText(getString(R.string.txt6_activity_main) + ": " + String.valueOf(cameraService.cameraController.manualIso));
                            // Both setProgress calls run their seek bar listeners when the
                            // position changes. With sliderOpen and viewReady both true, the
                            // listeners store the same ISO and step again.
                            exposureTimeSeekBar.setProgress(cameraService.cameraController.exposureStep);
                            long exposureValue = exposureHelper.getExposureAt(cameraService.cameraController.exposureStep);
                            String formattedExposure = exposureHelper.formatExposure(exposureValue);
                            exposureTimeSeekBarText.setText(getString(R.string.txt7_activity_main) + ": " + formattedExposure);
                        } else {
                            int isoLower = localCamera.isoRange.getLower().intValue();
                            autoExposureSwitch.setChecked(localCamera.sensorLocked);
                            isoSeekBar.setProgress(Math.max(localCamera.manualIso, isoLower));
                            isoSeekBarText.setText(getString(R.string.txt6_activity_main) + ": " + String.valueOf(localCamera.manualIso));
                            exposureTimeSeekBar.setProgress(localCamera.exposureStep);
                            long exposureValue = exposureHelper.getExposureAt(localCamera.exposureStep);
                            String formattedExposure = exposureHelper.formatExposure(exposureValue);
                            exposureTimeSeekBarText.setText(getString(R.string.txt7_activity_main) + ": " + formattedExposure);
                        }
                    } else {
                        slidersContainer.setVisibility(View.GONE);
                    }
                }
            }
        });
        // The lock state is written into the controller of the path selected by usingService.
        autoExposureSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (usingService) {
                    cameraService.cameraController.sensorLocked = isChecked;
                    // Checked means the sensor is locked to the manual values. The current
                    // exposure step and the manual ISO are applied immediately, and
                    // unchecking hands exposure back through resetExposure().
                    if (isChecked) {
                        isoExposureText.setBackgroundResource(R.drawable.text_border_green);
                        long exposure = exposureHelper.getExposureAt(cameraService.cameraController.exposureStep);
                        cameraService.cameraController.setExposure(exposure);
                        cameraService.cameraController.setIso(cameraService.cameraController.manualIso);
                    } else {
                        isoExposureText.setBackgroundResource(R.drawable.text_border_red);
                        cameraService.cameraController.resetExposure();
                    }
                } else {
                    // The local path performs the same steps on localCamera.
                    localCamera.sensorLocked = isChecked;
                    if (isChecked) {
                        isoExposureText.setBackgroundResource(R.drawable.text_border_green);
                        long exposure = exposureHelper.getExposureAt(localCamera.exposureStep);
                        localCamera.setExposure(exposure);
                        localCamera.setIso(localCamera.manualIso);
                    } else {
                        isoExposureText.setBackgroundResource(R.drawable.text_border_red);
                        localCamera.resetExposure();
                    }
                }
            }
        });
        // From Android 6.0, once the camera is ready and the panel is open, the position becomes
        // the manual ISO, clamped up to the range's lower bound. With a lower bound of 100,
        // position 60 shows and stores 100, and position 800 stores 800. The value reaches the
        // camera only while the sensor is locked.
        isoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (viewReady && sliderOpen) {
                        if (usingService) {
                            int isoLower = cameraService.cameraController.isoRange.getLower().intValue();
                            if (progress >= isoLower) {
                                isoSeekBarText.setText(getString(R.string.txt6_activity_main) + ": " + String.valueOf(progress));
                            } else {
                                isoSeekBarText.setText(getString(R.string.txt6_activity_main) + ": " + String.valueOf(isoLower));
                            }
                            cameraService.cameraController.manualIso = Math.max(progress, isoLower);
                            if (cameraService.cameraController.sensorLocked) {
                                cameraService.cameraController.setIso(cameraService.cameraController.manualIso);
                            }
                        } else {
                            int isoLower = localCamera.isoRange.getLower().intValue();
                            if (progress >= isoLower) {
                                isoSeekBarText.setText(getString(R.string.txt6_activity_main) + ": " + String.valueOf(progress));
                            } else {
                                isoSeekBarText.setText(getString(R.string.txt6_activity_main) + ": " + String.valueOf(isoLower));
                            }
                            localCamera.manualIso = Math.max(progress, isoLower);
                            if (localCamera.sensorLocked) {
                                localCamera.setIso(localCamera.manualIso);
                            }
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The position is an index into the exposure steps. getExposureAt turns it into an
        // exposure value for the label and, while the sensor is locked, for the camera. The step
        // is stored even when the sensor is not locked, so locking later applies it.
        exposureTimeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (viewReady && sliderOpen) {
                        long unit = exposureHelper.getExposureAt(progress);
                        String formatted = exposureHelper.formatExposure(unit);
                        exposureTimeSeekBarText.setText(getString(R.string.txt7_activity_main) + ": " + formatted);
                        if (usingService) {
                            cameraService.cameraController.exposureStep = progress;
                            if (cameraService.cameraController.sensorLocked) {
                                cameraService.cameraController.setExposure(unit);
                            }
                        } else {
                            localCamera.exposureStep = progress;
                            if (localCamera.sensorLocked) {
                                localCamera.setExposure(unit);
                            }
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Start drag
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Finish drag
            }
        });

        // Any earlier Wi-Fi receiver is unregistered, a new one listens for supplicant state
        // changes, and the system Wi-Fi picker opens. The receiver is registered before the picker
        // opens, so a connection made there is seen.
        enableWifiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    if (wifiReceiverRegistered)
                        requireContext().unregisterReceiver(wifiReceiver);
                    wifiReceiver = new WifiStateReceiver();
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
                    requireContext().registerReceiver(wifiReceiver, filter);
                    wifiReceiverRegistered = true;
                    Intent intent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
                    startActivity(intent);
                } catch (Exception e) {
                    String errorMsg = e.getMessage();
                    if (e.getMessage() == null) {
                        errorMsg = "MainActivityFragment buttonEnWIFI";
                    }
                    Log.e(TAG, errorMsg);
                    crashLogger.log("E/MainActivityFragment: MainActivityFragment buttonEnWIFI");
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
        try {
            // Get IP address of the local device
            WifiManager wm = (WifiManager) requireContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                int ipAddress;
                WifiInfo wifiInfo = wm.getConnectionInfo();
                if (wm.isWifiEnabled()) {
                    ipAddress = wifiInfo.getIpAddress();
                    if (java.nio.ByteOrder.nativeOrder().equals(java.nio.ByteOrder.LITTLE_ENDIAN)) {
                        ipAddress = Integer.reverseBytes(ipAddress);
                    }
                    byte[] ipByteArray = BigInteger.valueOf(ipAddress).toByteArray();
                    String hostAddress = InetAddress.getByAddress(ipByteArray).getHostAddress();
                    ipServerText.setText(hostAddress + ":" + serverPort);
                } else {
                    ipServerText.setText("0.0.0.0:0:" + serverPort);
                }
            }

        } catch (Exception e) {
            ipServerText.setText("IPv4 not found");
            String errorMsg = e.getMessage();
            if (e.getMessage() == null) {
                errorMsg = "MainActivityFragment WifiManager";
            }
            Log.e(TAG, errorMsg);
            crashLogger.log("E/MainActivityFragment: MainActivityFragment WifiManager");
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // The service is shut down before it is unbound. The local receivers are removed in any
        // case.
        if (cameraService != null) {
            cameraService.shutdown();
            unbindCameraService();
        }
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(serviceStateReceiver);
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(connectionReceiver);
        // adView exists only when a network was up at creation. Destroying it releases the banner.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
        // The Wi-Fi receiver is registered on the context returned by requireContext(), so it is unregistered
        // from that same context.
        if (wifiReceiverRegistered)
            requireContext().unregisterReceiver(wifiReceiver);
    }

    /**
     * Inner receiver, so it can reach the fragment's views. On a completed supplicant state, when
     * the device has joined a network, it restores the setup screen and hides the running
     * indicators.
     */
    public class WifiStateReceiver extends BroadcastReceiver {
        public boolean wifiStateCompleted = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            try {
                if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
                    SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                    // Only COMPLETED acts; any other state or an invalid one is ignored.
                    if (SupplicantState.isValidState(state) && state == SupplicantState.COMPLETED) {
                        wifiWarningLayout.setVisibility(View.GONE);
                        previewDisabledLayout.setVisibility(View.VISIBLE);
                        previewEnabledLayout.setVisibility(View.VISIBLE);
                        spinnerLayout.setVisibility(View.VISIBLE);
                        startCameraButton.setVisibility(View.VISIBLE);
                        cameraTypeLayout.setVisibility(View.VISIBLE);
                        bannerContainer.setVisibility(View.GONE);
                        // The start button is enabled only once the camera permission has been
                        // seen as granted. The other setup controls are enabled either way.
                        if (cameraPermissionGranted) {
                            startCameraButton.setEnabled(true);
                        }
                        previewDisabledLayout.setEnabled(true);
                        previewEnabledLayout.setEnabled(true);
                        spinnerLayout.setEnabled(true);
                        cameraTypeLayout.setEnabled(true);
                        cameraTypeSpinner.setEnabled(false);
                        freeVersionText.setVisibility(View.VISIBLE);
                        snapStatusImage.setVisibility(View.GONE);
                        flashStatusImage.setVisibility(View.GONE);
                        ipServerText.setVisibility(View.GONE);
                        fpsPreviewText.setVisibility(View.GONE);
                        fpsProText.setVisibility(View.GONE);
                        screenSizeText.setVisibility(View.GONE);
                        outputImage.setVisibility(View.GONE);
                        wifiStatusImage.setVisibility(View.GONE);
                        textureView.setVisibility(View.GONE);
                        isoExposureText.setVisibility(View.GONE);
                        infoExpIsoLayout.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                String errorMsg = e.getMessage();
                if (e.getMessage() == null) {
                    errorMsg = "MainActivityFragment onReceive WIFI";
                }
                Log.e(TAG, errorMsg);
                crashLogger.log("E/MainActivityFragment: MainActivityFragment onReceive WIFI");
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }
}
