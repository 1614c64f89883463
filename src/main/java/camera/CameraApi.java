/*
 * Static helpers that apply manual exposure, ISO, focus and flash settings to a camera2
 * CaptureRequest.Builder, read sensor values and ranges back from capture results and camera
 * characteristics, and list the supported JPEG or picture sizes, with matching methods for the
 * older Camera API. The builder methods write into the builder the caller passes and return that
 * same object, or null when the device is below API 23 or a step throws. setExposureTime and
 * setIso clamp their input through getExposureTimeRange and getIsoRange, and switchFlash checks
 * hasFeature first. Every method except hasFeature catches any exception, logs it under logTag and
 * reports it to Crashlytics instead of rethrowing.
 */
package camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Build;
import android.util.Log;
import android.util.Range;
import android.util.Size;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

public class CameraApi {
    
    /**
     * Tag used by the Log.e call in each catch block below.
     */
    private static String logTag = "CameraAPI";

    /**
     * set exposure time to cameraRequest
     * @param newExposure new exposure (in nanoseconds)
     * @param cameraRequest the capture request builder to change
     * @param cameraChars given camera characteristics
     * @return
     * CaptureRequest.Builder - change the cameraRequest that you get as
     * parameter
     * null - Changing exposure isn't supported
     */
    public static CaptureRequest.Builder setExposureTime(
            long newExposure,
            CaptureRequest.Builder cameraRequest,
            CameraCharacteristics cameraChars) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // CONTROL_MODE stays AUTO so the separate 3A modes still apply, and AE alone is
                // turned off, which manual SENSOR_EXPOSURE_TIME needs; these keys are written
                // before the range check, so they stay on the builder even when null is returned.
                cameraRequest.set(CaptureRequest.CONTROL_MODE,
                        CameraMetadata.CONTROL_MODE_AUTO);
                cameraRequest.set(CaptureRequest.CONTROL_AE_MODE,
                        CameraMetadata.CONTROL_AE_MODE_OFF);
                Range<Long> rangeExp = getExposureTimeRange(cameraChars);
                // getExposureTimeRange gives null when the key is missing or reading it failed;
                // that case skips the write and falls through to the null return.
                if (rangeExp != null) {
                    long maxExp = rangeExp.getUpper();
                    // Clamps into the sensor range: with a range of [100000, 500000000] ns, a
                    // request of 1000000000 becomes 500000000 and 50000 becomes 100000.
                    newExposure = Math.min(Math.max(newExposure,
                            rangeExp.getLower()), maxExp);
                    cameraRequest.set(CaptureRequest.CONTROL_AE_MODE,
                            CaptureRequest.CONTROL_AE_MODE_OFF);
                    cameraRequest.set(CaptureRequest
                            .SENSOR_EXPOSURE_TIME, newExposure);
                    return cameraRequest;
                }
            }
        } catch (Exception exc) {
            // Failures such as a null builder or null characteristics end here; Logcat gets the
            // exception message or a fixed fallback, and the method returns null like the
            // unsupported case.
            String message = exc.getMessage() == null
                    ? "CameraAPI changeExposure"
                    : exc.getMessage();
            Log.e(logTag, message);
            // Crashlytics receives a fixed breadcrumb line plus the exception itself.
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("E/CameraAPI: LIB CameraAPI changeExposure");
            crashlytics.recordException(exc);
        }
        return null;
    }

    /**
     * Same flow as setExposureTime but for SENSOR_SENSITIVITY: turns AE off, clamps newISO into
     * getIsoRange and returns the same builder, or null below API 23, when the range is missing,
     * or on any exception.
     */
    public static CaptureRequest.Builder setIso(int newISO,
                                                CaptureRequest.Builder cameraRequest,
                                                CameraCharacteristics cameraChars) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // As in setExposureTime, these keys are written before the range is known, so a
                // null return can still leave AE off on the builder.
                cameraRequest.set(CaptureRequest.CONTROL_MODE,
                        CameraMetadata.CONTROL_MODE_AUTO);
                cameraRequest.set(CaptureRequest.CONTROL_AE_MODE,
                        CameraMetadata.CONTROL_AE_MODE_OFF);
                Range<Integer> rangeISO = getIsoRange(cameraChars);
                if (rangeISO != null) {
                    int maxISO = rangeISO.getUpper();
                    // Example: with a range of [100, 3200], 6400 becomes 3200 and 50 becomes 100.
                    newISO = Math.min(Math.max(newISO,
                            rangeISO.getLower()), maxISO);
                    cameraRequest.set(CaptureRequest
                            .SENSOR_SENSITIVITY, newISO);
                    return cameraRequest;
                }
            }
        } catch (Exception exc) {
            String message = exc.getMessage() == null ? "CameraAPI changeISO" : exc.getMessage();
            Log.e(logTag, message);
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("E/CameraAPI: LIB CameraAPI changeISO");
            crashlytics.recordException(exc);
        }
        return null;
    }

    /**
     * Check camera features
     *
     * @param context The application context
     * @param feature The feature to check
     * @return
     * true - if featurea is supported
     */
    public static boolean hasFeature(Context context, String feature) {
        // No try/catch here, so a null context throws to the caller; the result is
        // PackageManager.hasSystemFeature for the given feature string.
        if (context.getPackageManager().hasSystemFeature(feature)) {
            return true;
        }
        return false;
    }

    /**
     * get exposure time
     *
     * @param result the CaptureResult from the camera
     * @return
     * long exposureTime
     */
    public static long getExposureTime(TotalCaptureResult result) {
        // Callers get 0 below API 23 or when reading fails, so 0 also means the value is unknown.
        long exposureTime = 0;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The key's Long is unboxed; if the result lacks the key, the unboxing throws, the
                // catch runs and 0 is returned.
                exposureTime = result.get(CaptureResult
                        .SENSOR_EXPOSURE_TIME);
            }
        } catch (Exception exc) {
            String message = exc.getMessage() == null
                    ? "CameraAPI getExposure"
                    : exc.getMessage();
            Log.e(logTag, message);
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("E/CameraAPI: LIB CameraAPI getExposure");
            crashlytics.recordException(exc);
        }
        return exposureTime;
    }

    /**
     * Reads SENSOR_SENSITIVITY from a finished capture the same way getExposureTime reads
     * exposure, returning 0 below API 23, when the key is absent, or on failure.
     */
    public static int getIso(TotalCaptureResult result) {
        int iso = 0;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                iso = result.get(CaptureResult
                        .SENSOR_SENSITIVITY);
            }
        } catch (Exception exc) {
            String message = exc.getMessage() == null ? "CameraAPI getISO" : exc.getMessage();
            Log.e(logTag, message);
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("E/CameraAPI: LIB CameraAPI getISO");
            crashlytics.recordException(exc);
        }
        return iso;
    }

    /**
     * Get exposure time range
     *
     * @param cameraChars the camera characteristics
     * @return
     * Range<Long/Integer> - Range of supported values
     * null - if changin exposure is not supported
     */
    public static Range<Long> getExposureTimeRange(CameraCharacteristics cameraChars) {
        // Stays null below API 23, when the device doesn't report the key, or when reading throws;
        // setExposureTime treats null as unsupported.
        Range rangeExp = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                rangeExp = cameraChars.get(CameraCharacteristics
                        .SENSOR_INFO_EXPOSURE_TIME_RANGE);
            }
        } catch (Exception exc) {
            String message = exc.getMessage() == null ? "CameraAPI getRangeExposure" : exc.getMessage();
            Log.e(logTag, message);
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("E/CameraAPI: LIB CameraAPI getRangeExposure");
            crashlytics.recordException(exc);
        }
        return rangeExp;
    }

    /**
     * Counterpart of getExposureTimeRange for SENSOR_INFO_SENSITIVITY_RANGE, used by setIso; null
     * below API 23, when unreported, or on failure.
     */
    public static Range<Integer> getIsoRange(CameraCharacteristics cameraChars) {
        Range rangeISO = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                rangeISO = cameraChars.get(CameraCharacteristics
                        .SENSOR_INFO_SENSITIVITY_RANGE);
            }
        } catch (Exception exc) {
            String message = exc.getMessage() == null ? "CameraAPI getRangeISO" : exc.getMessage();
            Log.e(logTag, message);
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("E/CameraAPI: LIB CameraAPI getRangeISO");
            crashlytics.recordException(exc);
        }
        return rangeISO;
    }

    /**
     * Get supported resolution
     *
     * @param context the application context
     * @param mCameraId id of the camera to query
     * @param useOldApi true to query through the old Camera API
     * @return
     * List<Point> - supported resolutions
     */
    public static List<Point> getResolutions(Context context,
                                             String mCameraId,
                                             boolean useOldApi) {
        // Three outcomes: a filled list on success, an empty list when the old API finds no
        // camera, and null when opening fails or any later step throws.
        List<Point> resolutions = new ArrayList<>();
        try {
            // camera2 is used only from API 23 and when useOldApi is false; otherwise the old
            // Camera path runs, and that path ignores mCameraId.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !useOldApi) {
                CameraManager manager = (CameraManager) context
                        .getSystemService(Context.CAMERA_SERVICE);
                CameraCharacteristics cameraChars = null;
                // Linear scan for the requested id; if none matches, cameraChars stays null, the
                // next statement throws, and the outer catch returns null.
                for (String camID : manager.getCameraIdList()) {
                    if (camID.equals(mCameraId)) {
                        cameraChars = manager.getCameraCharacteristics(camID);
                    }
                }
                // Sizes offered for JPEG output by the stream configuration map, each turned into
                // a Point of width and height.
                Size[] sizes = cameraChars.get(CameraCharacteristics
                        .SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(
                        ImageFormat.JPEG);
                for (int i = 0; i < sizes.length; i++) {
                    resolutions.add(new Point(sizes[i].getWidth(),
                            sizes[i].getHeight()));
                }
                return resolutions;
            } else {
                Camera tempCamera;
                try {
                    // Camera.open() opens the first back-facing camera; a failure here returns
                    // null at once, skipping the logging in the outer catch.
                    tempCamera = Camera.open();
                } catch (Exception e) {
                    return null;
                }
                // A null camera, meaning no back-facing camera, yields the still-empty list.
                if (tempCamera == null) {
                    return resolutions;
                }
                try {
                    // Picture sizes come from the opened camera's parameters and are copied into
                    // Points in the order the camera lists them.
                    List<Camera.Size> resolutionsList = tempCamera
                            .getParameters().getSupportedPictureSizes();
                    for (int i = 0; i < resolutionsList.size(); i++) {
                        resolutions.add(new Point(resolutionsList.get(i).width,
                                resolutionsList.get(i).height));
                    }
                } finally {
                    // Release only after the picture sizes have been read, or reading them failed,
                    // so the device is free for the next opener.
                    tempCamera.release();
                }
                return resolutions;
            }
        } catch (Exception exc) {
            String message = exc.getMessage() == null
                    ? "CameraAPI getResolution"
                    : exc.getMessage();
            Log.e(logTag, message);
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("E/CameraAPI: LIB CameraAPI getResolution");
            crashlytics.recordException(exc);
        }
        return null;
    }

    /**
     * Linear search of REQUEST_AVAILABLE_CAPABILITIES for cap; false below API 23, when cap is
     * absent, or when reading fails, for example when the array is missing.
     */
    public static boolean supportsCapability(CameraCharacteristics cameraChars, int cap) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int[] caps = cameraChars.get(CameraCharacteristics
                        .REQUEST_AVAILABLE_CAPABILITIES);
                for (int i : caps) {
                    if (i == cap) {
                        return true;
                    }
                }
            }
        } catch (Exception exc) {
            String message = exc.getMessage() == null
                    ? "CameraAPI getSupportedCapabilities"
                    : exc.getMessage();
            Log.e(logTag, message);
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("E/CameraAPI: LIB CameraAPI getSupportedCapabilities");
            crashlytics.recordException(exc);
        }
        return false;
    }

    /**
     * Focus choices shared by the camera2 and old-API switchers: CONTINUOUS maps to
     * continuous-picture focus and AUTO to single-shot auto focus.
     */
    public enum FocusMode {
        CONTINUOUS,
        AUTO
    }

    /**
     * Writes CONTROL_AF_MODE for the chosen mode and returns the same builder; below API 23, or
     * when the builder is null, it returns null.
     */
    public static CaptureRequest.Builder switchAutoFocus(FocusMode fMode,
                                                         CaptureRequest.Builder cameraRequest) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (fMode == FocusMode.CONTINUOUS) {
                    cameraRequest.set(CaptureRequest.CONTROL_AF_MODE,
                            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                }
                if (fMode == FocusMode.AUTO) {
                    cameraRequest.set(CaptureRequest.CONTROL_AF_MODE,
                            CaptureRequest.CONTROL_AF_MODE_AUTO);
                }
                return cameraRequest;
            }
        } catch (Exception exc) {
            String message = exc.getMessage() == null
                    ? "CameraAPI switchAutoFocus"
                    : exc.getMessage();
            Log.e(logTag, message);
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("E/CameraAPI: LIB CameraAPI switchAutoFocus");
            crashlytics.recordException(exc);
        }
        return null;
    }

    /**
     * getParameters returns a separate Parameters object, so nothing takes effect until
     * setParameters is called.
     */
    @Deprecated
    public static void switchAutoFocusOldApi(FocusMode fMode,
                                                              Camera mCameraOld) {
        try {
            // A failure in getParameters or setParameters is only logged and reported; nothing
            // reaches the caller.
            Camera.Parameters params = mCameraOld.getParameters();
            if (fMode == FocusMode.CONTINUOUS) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            if (fMode == FocusMode.AUTO) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            mCameraOld.setParameters(params);
        } catch (Exception exc) {
            String message = exc.getMessage() == null ? "CameraAPI switchAutoFocusOldAPI" : exc.getMessage();
            Log.e(logTag, message);
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("E/CameraAPI: CameraAPI switchAutoFocusOldAPI");
            crashlytics.recordException(exc);
        }
    }

    /**
     * ON is sent as torch mode, a steady light, in both the camera2 and old-API switchers.
     */
    public enum FlashMode {
        OFF,
        ON,
        AUTO
    }

    /**
     * Applies flash only from API 23 and when the device declares FEATURE_CAMERA_FLASH; otherwise
     * returns null without touching the builder.
     */
    public static CaptureRequest.Builder switchFlash(Context context, FlashMode fMode,
                                                                      CaptureRequest.Builder cameraRequest) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && hasFeature(context, PackageManager.FEATURE_CAMERA_FLASH)) {
                // AUTO has no branch here, so FLASH_MODE keeps whatever the builder already holds,
                // yet the builder is still returned.
                if (fMode == FlashMode.OFF) {
                    cameraRequest.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                }
                if (fMode == FlashMode.ON) {
                    cameraRequest.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                }

                return cameraRequest;
            }
        } catch (Exception exc) {
            String message = exc.getMessage() == null ? "CameraAPI switchFlash" : exc.getMessage();
            Log.e(logTag, message);
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("E/CameraAPI: LIB CameraAPI switchFlash");
            crashlytics.recordException(exc);
        }
        return null;
    }

    /**
     * Old-API flash switch: reads the camera's parameters, sets off, torch or auto flash, and
     * writes them back; failures are logged and reported, never thrown.
     */
    @Deprecated
    public static void switchFlashOldApi(FlashMode fMode, Camera mCameraOld) {
        try {
            Camera.Parameters params = mCameraOld.getParameters();
            if (fMode == FlashMode.OFF) {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
            if (fMode == FlashMode.ON) {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            }
            if (fMode == FlashMode.AUTO) {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
            }
            mCameraOld.setParameters(params);
        } catch (Exception exc) {
            String message = exc.getMessage() == null
                    ? "CameraAPI switchFlashOldAPI"
                    : exc.getMessage();
            Log.e(logTag, message);
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("E/CameraAPI: CameraAPI switchFlashOldAPI");
            crashlytics.recordException(exc);
        }
    }

}
