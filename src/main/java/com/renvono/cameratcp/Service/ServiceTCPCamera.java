/*
 * Bound service that holds the camera controller and the TCP connection handler and keeps the
 * process in the foreground while they run. Clients bind, obtain the instance through
 * TCPCameraBinder.getService and use the public tcpServer and cameraController fields directly.
 * shutdown stops both objects. onCreate, onStartCommand and shutdown share the foregroundStarted
 * flag, so the foreground notification is requested at most once per start cycle; it is posted
 * only on API 26 (O) and later.
 */
package com.renvono.cameratcp.Service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.renvono.cameratcp.MainActivity;
import com.renvono.cameratcp.free.R;

import camera3.CameraManager2;
import camera3.ConnectionHandler;

public class ServiceTCPCamera extends Service {
    // ===========================================================
    // Constants
    // ===========================================================
    private final String logTag = ServiceTCPCamera.class.getSimpleName();

    // ===========================================================
    // Fields
    // ===========================================================
    private final IBinder binder = new TCPCameraBinder();
    public ConnectionHandler tcpServer;
    public CameraManager2 cameraController;
    boolean foregroundStarted = false;

    // ===========================================================
    // Private
    // ===========================================================
    private void startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create an Intent that will open the main Activity if the user taps on the Notification
            Intent onNotificationTapIntent = new Intent(this, MainActivity.class);
            // The extra marks the launch as coming from the notification. CLEAR_TOP with
            // SINGLE_TOP delivers the intent to an existing MainActivity at the top of the stack
            // instead of creating a new one.
            onNotificationTapIntent.putExtra("NotificationMessage", true);
            onNotificationTapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int pendingIntentFlag;
            // From API 31 (S) a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is
            // added there. FLAG_UPDATE_CURRENT replaces the extras of any existing PendingIntent
            // with request code 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntentFlag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            } else {
                pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
            }
            PendingIntent onNotificationTapPendingIntent = PendingIntent.getActivity(this, 0, onNotificationTapIntent, pendingIntentFlag);

            // Create the notification channel
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            String channelID = "com.renvono.cameratcp.Service";
            NotificationChannel channel = new NotificationChannel(channelID, "Service", NotificationManager.IMPORTANCE_DEFAULT);
            // Creating a channel whose ID already exists does not add a second channel, so this
            // can run on every start.
            notificationManager.createNotificationChannel(channel);

            Notification notification = new Notification.Builder(this, channel.getId())
                    .setContentText("App running in background")
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setContentIntent(onNotificationTapPendingIntent)
                    .setSmallIcon(R.drawable.ic_easy_camera)
                    .build();
            // startForeground posts the notification and marks the service as foreground. This
            // instance's hash code serves as the notification ID.
            startForeground(this.hashCode(), notification);
        }
    }

    public void shutdown() {
        // The camera is stopped before the TCP server. On O and later the notification is also
        // removed, the service stops itself, and the flag is cleared so that a later start posts
        // the notification again.
        cameraController.stop();
        tcpServer.stop();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
            stopSelf();
            foregroundStarted = false;
        }
    }

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Start as foreground service once
        if (!foregroundStarted) {
            foregroundStarted = true;
            startForegroundNotification();
        }
        // Both objects are created after the foreground request and receive the service as their
        // context. The handler's mode is then set to Service.
        cameraController = new CameraManager2(this);
        tcpServer = new ConnectionHandler(this);
        tcpServer.mode = ConnectionHandler.ContextMode.Service;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Start as foreground service once
        if (!foregroundStarted) {
            foregroundStarted = true;
            startForegroundNotification();
        }

        // Returns the base Service result, which sets how the system treats the service if its
        // process is killed.
        return super.onStartCommand(intent, flags, startId);
    }

    // ===========================================================
    // Inner and Anonymous Classes
    // ===========================================================
    public class TCPCameraBinder extends Binder {
        public ServiceTCPCamera getService() {
            // Return this service instance so clients can call its public methods
            return ServiceTCPCamera.this;
        }
    }
}
