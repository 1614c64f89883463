/*
 * Runs a non-blocking TCP server (or a UDP channel when protocol is not TCP) on a background
 * thread and reports events to the app through local broadcasts. start reads the port from shared
 * preferences and launches ServerThread, which opens a Selector, binds the listening channel and
 * loops, sending accept, read and write readiness to the private handlers. send can be called from
 * other threads: it queues a PendingChange asking for OP_WRITE plus the data, then wakes the
 * selector so the loop applies the change before the next select. Broadcast states used here are 1
 * on accept, 2 on disconnect, 12 with received bytes and 3 on a loop error.
 */
package network;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import transport.TransportType;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ServerNioTcpUdp {

    /**
     * Action string of every intent sent by sendBroadcast; receivers register for it through
     * LocalBroadcastManager.
     */
    public static final String BROADCAST_ACTION = ServerNioTcpUdp.class.getName() + "Broadcast";
    private final String tag = ServerNioTcpUdp.class.getSimpleName();
    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    Context context;
    SharedPreferences settings;
    ServerThread serverThread;
    Selector selector;
    private int port;
    ServerSocketChannel serverChannel;
    /**
     * Most recently accepted client; send always targets this channel, so a later accept replaces
     * the target.
     */
    private SocketChannel clientChannel;
    /**
     * Interest-op changes queued by send; the server thread applies and clears them under a lock
     * on this list before each select.
     */
    private List pendingChanges = new LinkedList();
    /**
     * Maps each SocketChannel to its list of ByteBuffers waiting to be written; every access
     * synchronizes on this map.
     */
    private Map channelBuffers = new HashMap();
    /**
     * One buffer reused for every read, so a single read delivers at most 8192 bytes.
     */
    private ByteBuffer readBuffer = ByteBuffer.allocate(8192);
    boolean connected = false;
    boolean closed = false;
    TransportType protocol = TransportType.TCP;
    boolean listening = false;

    /**
     * The client is switched to non-blocking before register, which a selector requires. On
     * failure it only logs and returns, so no state 1 broadcast is sent and connected is left
     * unchanged.
     */
    private void acceptConnection(ServerSocketChannel sc, SelectionKey key) {
        try {
            clientChannel = sc.accept();
            clientChannel.configureBlocking(false);
            clientChannel.register(selector, SelectionKey.OP_READ);
        } catch (Exception e) {
            String msg = (e.getMessage() == null) ? "ServerNIOTcpUdp acceptTCP" : e.getMessage();
            Log.e(tag, msg);
            crashlytics.log("E/ServerNIOTcpUdp: LIB ServerNIOTcpUdp acceptTCP");
            crashlytics.recordException(e);
            return;
        }
        sendBroadcast(1, "".getBytes());
        connected = true;
    }

    /**
     * Performs one read per readiness event. For example, 5 bytes read are copied into a new
     * 5-byte array and broadcast as state 12. A read exception or -1 (peer closed) tears the
     * connection down and broadcasts state 2.
     */
    private void readFromChannel(SelectionKey key) throws IOException {
        SocketChannel sc = ((SocketChannel) key.channel());
        readBuffer.clear();
        int numBytes;
        try {
            numBytes = sc.read(readBuffer);
        } catch (Exception e) {
            key.cancel();
            sc.close();
            sendBroadcast(2, "".getBytes());
            connected = false;
            return;
        }
        if (numBytes == -1) {
            key.channel().close();
            key.cancel();
            // selectNow flushes the cancelled key out of the selector right away.
            selector.selectNow();
            sc.close();
            sendBroadcast(2, "".getBytes());
            connected = false;
            return;
        }
        byte[] buf = new byte[numBytes];
        System.arraycopy(readBuffer.array(), 0, buf, 0, numBytes);
        sendBroadcast(12, buf);
    }

    /**
     * Writes queued buffers in order. If the socket takes only part of a buffer, that buffer stays
     * at the head with its position advanced and the loop stops. Example: two 100-byte buffers and
     * room for 150 bytes leaves the second with 50 remaining and OP_WRITE still set. Once the
     * queue is empty, interest drops back to OP_READ so writability stops being reported.
     */
    private void writeToChannel(SelectionKey key) throws IOException {
        SocketChannel sc = (SocketChannel) key.channel();
        try {
            synchronized (channelBuffers) {
                List queue = (List) channelBuffers.get(sc);
                while (!queue.isEmpty()) {
                    ByteBuffer buf = (ByteBuffer) queue.get(0);
                    sc.write(buf);
                    if (buf.remaining() > 0)
                        break;
                    queue.remove(0);
                }
                if (queue.isEmpty())
                    key.interestOps(SelectionKey.OP_READ);
            }
        } catch (IOException e) {
            // A write IOException is handled as a lost connection, with the same teardown as
            // end-of-stream.
            key.channel().close();
            key.cancel();
            selector.selectNow();
            sc.close();
            sendBroadcast(2, "".getBytes());
            connected = false;
        } catch (Exception e) {
            String msg = (e.getMessage() == null) ? "ServerNIOTcpUdp writeTCP" : e.getMessage();
            Log.e(tag, msg);
            crashlytics.log("E/ServerNIOTcpUdp: LIB ServerNIOTcpUdp writeTCP");
            crashlytics.recordException(e);
        }
    }

    public String getPortAsString() {
        return String.valueOf(port);
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Locks pendingChanges and then channelBuffers, in that order. ByteBuffer.wrap does not copy,
     * so changing the array after this call changes the bytes that are sent.
     */
    public void send(byte[] data) {
        synchronized (pendingChanges) {

            pendingChanges.add(new PendingChange(clientChannel, PendingChange.CHANGEOPS, SelectionKey.OP_WRITE));

            synchronized (channelBuffers) {
                List queue = (List) channelBuffers.get(clientChannel);
                if (queue == null) {
                    queue = new ArrayList();
                    channelBuffers.put(clientChannel, queue);
                }
                queue.add(ByteBuffer.wrap(data));
            }
        }

        // wakeup makes a blocked select return, so the loop applies the queued OP_WRITE change
        // without waiting for other traffic.
        if (selector != null) {
            selector.wakeup();
        } else Log.e(tag, "selectot = null");
    }

    /**
     * An empty port string falls back to 2000, and a non-numeric one throws from Integer.parseInt.
     * Example: stored "8080" while running on 2000 stops the old thread and starts one that binds
     * 8080. With the same port, a running thread is kept.
     */
    public void start(Context context) {
        this.context = context;
        Log.i(tag, "Start ServerNIOTcpUdp  Id:" + this.hashCode());
        settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        String portStr = settings.getString("port", "2000");
        int port = (!portStr.equals("")) ? Integer.parseInt(portStr) : 2000;
        if (port != this.port && serverThread != null)
            stop();
        this.port = port;
        if (serverThread == null) {
            serverThread = new ServerThread();
            serverThread.start();
        }
    }

    /**
     * Clearing listening and interrupting ends the loop. The client key is cancelled before the
     * channel is closed. Any exception skips the remaining closes and is only logged.
     */
    public void stop() {
        try {
            connected = false;
            listening = false;
            if (serverThread != null) {
                serverThread.interrupt();
            }
            serverThread = null;

            if (clientChannel != null) {
                SelectionKey key = clientChannel.keyFor(selector);
                if (key != null) {
                    key.cancel();
                }
                clientChannel.close();
            }

            if (serverChannel != null) {
                serverChannel.close();
                serverChannel = null;
            }
            if (selector != null) {
                selector.close();
            }
        } catch (Exception e) {
            String msg = (e.getMessage() == null) ? "ServerNIOTcpUdp stopServer" : e.getMessage();
            Log.e(tag, msg);
            crashlytics.log("E/ServerNIOTcpUdp: LIB ServerNIOTcpUdp stopServer");
            crashlytics.recordException(e);
        }
    }

    private class ServerThread extends Thread {

        @Override
        public void run() {
            try {
                selector = Selector.open();
                // Rewrites the outer port field, so getPortAsString reports 2000 after an
                // out-of-range value.
                if (port <= 0 || port > 65535)
                    port = 2000;
                if (protocol == TransportType.TCP) {
                    serverChannel = ServerSocketChannel.open();
                    serverChannel.configureBlocking(false);
                    serverChannel.socket().bind(new InetSocketAddress(port));
                    serverChannel.register(selector, SelectionKey.OP_ACCEPT);
                } else {
                    // The datagram channel is registered for reads only and is kept in no field.
                    DatagramChannel sc = DatagramChannel.open();
                    sc.configureBlocking(false);
                    sc.socket().bind(new InetSocketAddress(port));
                    sc.register(selector, SelectionKey.OP_READ);
                }
                listening = true;
            } catch (Exception e) {
                String msg = (e.getMessage() == null) ? "ServerNIOTcpUdp ServerThread" : e.getMessage();
                Log.e(tag, msg);
                crashlytics.log("E/ServerNIOTcpUdp: LIB ServerNIOTcpUdp ServerThread");
                crashlytics.recordException(e);
                // A setup failure leaves listening false, so the loop below never runs.
                listening = false;
            }
            while (listening && !isInterrupted()) {
                try {
                    // Apply interest-op changes queued by send() before selecting
                    synchronized (pendingChanges) {
                        Iterator changes = pendingChanges.iterator();
                        while (changes.hasNext()) {
                            PendingChange change = (PendingChange) changes.next();
                            switch (change.operation) {
                                case PendingChange.CHANGEOPS:
                                    SelectionKey key = change.channel.keyFor(selector);
                                    key.interestOps(change.interestOps);
                            }
                        }
                        pendingChanges.clear();
                    }
                    // Blocks until a key is ready, wakeup is called or the selector is closed.
                    selector.select();
                    Iterator<SelectionKey> selectedKeys = selector.selectedKeys().iterator();
                    while (selectedKeys.hasNext()) {
                        SelectionKey key = selectedKeys.next();
                        // Removing the key from the selected set is required, or it would be
                        // handled again on the next pass.
                        selectedKeys.remove();
                        if (!key.isValid())
                            continue;
                        // Only one handler runs per key per pass, and accept is checked first.
                        if (key.isAcceptable()) {
                            acceptConnection(serverChannel, key);
                        } else if (key.isReadable()) {
                            readFromChannel(key);
                        } else if (key.isWritable()) {
                            writeToChannel(key);
                        }
                    }
                } catch (Exception e) {
                    // Any failure drops the queued interest changes and broadcasts state 3. The
                    // loop keeps running while listening stays true, and the data buffers stay
                    // queued.
                    pendingChanges.clear();
                    crashlytics.log("E/ServerNIOTcpUdp: LIB ServerNIOTcpUdp ServerThread2");
                    String msg = (e.getMessage() == null) ? "ServerThread NIO FAIL" : e.getMessage();
                    Log.e(tag, msg);
                    // Exceptions without a message are only logged locally.
                    if (e.getMessage() != null)
                        crashlytics.recordException(e);
                    sendBroadcast(3, "".getBytes());
                }
            }
        }
    }

    /**
     * Uses the context stored by start, so it needs start to have run first.
     */
    private void sendBroadcast(Integer state, byte[] msg) {
        Intent intent = new Intent(BROADCAST_ACTION);
        intent.putExtra("extra_state", state);
        intent.putExtra("extra_msg", msg);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * A request from send to change a channel's interest ops; CHANGEOPS is the only operation the
     * loop handles.
     */
    private class PendingChange {
        public static final int CHANGEOPS = 2;

        public SocketChannel channel;
        public int operation;
        public int interestOps;


        public PendingChange(SocketChannel channel, int operation, int interestOps) {
            this.channel = channel;
            this.operation = operation;
            this.interestOps = interestOps;
        }
    }
}
