package camera3;

import android.content.Context;

import network.ServerNioTcpUdp;

/**
 * Runs the TCP server for the camera: connect() listens on the "port" setting, send() writes to
 * the client, and the server's events arrive as ServerNioTcpUdp.BROADCAST_ACTION broadcasts.
 */
public class ConnectionHandler {
    /**
     * Where the session runs: None before it starts or after stop(), Activity for the preview in
     * the app, Service for the camera in ServiceTCPCamera.
     */
    public enum ContextMode {
        None,
        Activity,
        Service
    }

    public ContextMode mode = ContextMode.None;
    private final Context context;
    private final ServerNioTcpUdp server = new ServerNioTcpUdp();

    public ConnectionHandler(Context context) {
        this.context = context;
    }

    public void connect() {
        server.start(context);
    }

    public void disconnect() {
        server.stop();
    }

    public void stop() {
        server.stop();
        mode = ContextMode.None;
    }

    public void send(byte[] data) {
        server.send(data);
    }

    public boolean isConnected() {
        return server.isConnected();
    }

    /**
     * The port the server listens on.
     */
    public String getPort() {
        return server.getPortAsString();
    }
}
