/*
 * Runs the app end to end with the API 1 camera over a loopback TCP socket and checks the binary
 * protocol. A grab command is echoed, then each picture arrives as an IMAGE frame followed by its
 * JPEG, and the next picture only after an ACK. A torch command is echoed and turns the flash on.
 * A bad header or a frame cut short gets no reply.
 */
package com.renvono.cameratcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Arrays;

import camera2.CameraSurfaceTextureAbstract;
import camera3.CameraManager2;

@RunWith(RobolectricTestRunner.class)
public class BinaryCommandTest {
    final Host host = new Host();
    final int port = Host.freePort();

    @After
    public void tearDown() {
        host.controller.pause().stop().destroy();
    }

    static byte[] frame(int tag, int type, int value) {
        return ByteBuffer.allocate(8).put((byte) 0xAA).put((byte) 0x01).put((byte) tag).put((byte) type).putInt(value).array();
    }

    @Test
    public void grabOverFramesSendsEachImageAfterTheClientsAck() throws Exception {
        // force_api1 makes the app open the API 1 camera, whose preview callback Host.frame feeds
        // while the client waits.
        host.set("port", port).set("force_api1", true).launch(true).tap("buttonStartCamera");
        try (Client client = new Client(host, port)) {
            // Waits for at least 16 bytes, the 8-byte echo of the 0x11 command and the 8-byte
            // IMAGE header; JPEG bytes may follow in the same read.
            byte[] data = client.send(frame(0, 0x01, 0x11)).receive(5000, 16);
            assertArrayEquals(frame(0xEE, 0x02, 0x11), Arrays.copyOf(data, 8));
            // Bytes 12 to 15 are the IMAGE frame's big-endian value, which is the JPEG length.
            int length = ByteBuffer.wrap(data, 12, 4).getInt();
            assertArrayEquals(frame(0xEE, 0x03, length), Arrays.copyOfRange(data, 8, 16));
            byte[] jpeg = Arrays.copyOfRange(data, 16, data.length);
            while (jpeg.length < length) {
                byte[] more = client.receive(5000, 1);
                jpeg = ByteBuffer.allocate(jpeg.length + more.length).put(jpeg).put(more).array();
            }
            assertEquals(1, Client.jpegs(jpeg));
            // A further second adds nothing past the announced length, because without an ACK no
            // second picture is sent.
            assertEquals(length, jpeg.length + client.receive(1000, 1).length);
            // An IMAGE_ACK with value 0x06 brings the next IMAGE frame; byte 3 of a frame is its
            // type.
            data = client.send(frame(0, 0x04, 0x06)).receive(5000, 8);
            assertEquals(0x03, data[3]);
            // Drains the rest of that picture so the next read starts at the torch reply.
            data = client.receive(3000, Integer.MAX_VALUE);
            // The reply carries the tag 0xEE, whatever tag the command had.
            assertArrayEquals(frame(0xEE, 0x02, 0x21), client.send(frame(7, 0x01, 0x21)).receive(3000, 8));
            assertEquals("torch", flashMode());
        }
    }

    String flashMode() {
        return ((CameraSurfaceTextureAbstract) Host.field(host.camera(), "camera")).camera.getParameters().getFlashMode();
    }

    @Test
    public void aWrongHeaderOrACutFrameGetsNoReply() throws Exception {
        // flashOn is static and outlives earlier tests, and start would turn the torch back on
        // from it.
        CameraManager2.flashOn = false;
        host.set("port", port).set("force_api1", true).launch(true).tap("buttonStartCamera");
        try (Client client = new Client(host, port)) {
            byte[] wrong = frame(0, 0x01, 0x21);
            wrong[1] = 0x02;
            // A second header byte of 0x02 is not a frame header, so the command is never parsed.
            assertEquals(0, client.send(wrong).receive(1000, 1).length);
            // Six bytes are fewer than FRAME_SIZE, so parseFrames reads no frame.
            assertEquals(0, client.send(Arrays.copyOf(frame(0, 0x01, 0x21), 6)).receive(1000, 1).length);
            assertFalse("torch".equals(flashMode()));
        }
    }
}
