package com.renvono.cameratcp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * A TCP client of the app on this machine; while it waits, the host keeps the camera and the app
 * running.
 */
public class Client implements AutoCloseable {
    private final Host host;
    private final Socket socket;

    public Client(Host host, int port) throws IOException, InterruptedException {
        this.host = host;
        Socket connected = null;
        for (int i = 0; connected == null; i++) {
            try {
                connected = new Socket(InetAddress.getLoopbackAddress(), port);
            } catch (IOException e) {
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        socket = connected;
        host.idle();
    }

    public Client send(String text) throws IOException {
        return send(text.getBytes());
    }

    public Client send(byte[] data) throws IOException {
        socket.getOutputStream().write(data);
        return this;
    }

    /**
     * What the app sends within ms, or until it has sent at least bytes.
     */
    public byte[] receive(long ms, int bytes) throws IOException, InterruptedException {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        InputStream in = socket.getInputStream();
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end && got.size() < bytes) {
            host.frame();
            host.idle();
            Thread.sleep(30);
            byte[] buf = new byte[in.available()];
            got.write(buf, 0, in.read(buf, 0, buf.length));
        }
        return got.toByteArray();
    }

    /**
     * The number of JPEGs in data, which must end with a whole one.
     */
    public static int jpegs(byte[] data) {
        int count = 0;
        for (int i = 0; i + 2 < data.length; i++) {
            if ((data[i] & 0xff) == 0xff && (data[i + 1] & 0xff) == 0xd8 && (data[i + 2] & 0xff) == 0xff) {
                count++;
            }
        }
        boolean whole = data.length > 1 && (data[data.length - 2] & 0xff) == 0xff && (data[data.length - 1] & 0xff) == 0xd9;
        return whole ? count : -1;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
