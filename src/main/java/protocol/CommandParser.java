package protocol;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Binary protocol, one layout in both directions, 8 bytes a frame:
 * <pre>
 * 0xAA 0x01 | tag (1 byte) | type (1 byte) | value (4 bytes, big-endian)
 * </pre>
 * type: 0x01 CMD, 0x02 CMD_REPLY, 0x03 IMAGE, 0x04 IMAGE_ACK. A CMD's value holds the command
 * code in its low byte (0x10 snap, 0x11 start grab, 0x12 stop grab, 0x20/0x21 flash off/on,
 * 0x30/0x31 focus off/on); the server echoes it as a CMD_REPLY tagged 0xEE. An IMAGE frame's
 * value is the length of the JPEG that follows it. A CMD_REPLY or IMAGE_ACK with value 0x06
 * (ACK) asks for the next picture. Several frames may come in one read.
 */
public class CommandParser {
    public static final int FRAME_SIZE = 8;

    /**
     * Returns the bytes from the first frame header on, or none if there is no header.
     */
    public byte[] decodeFrame(byte[] data) {
        for (int i = 0; i + 1 < data.length; i++) {
            if (data[i] == (byte) 0xAA && data[i + 1] == (byte) 0x01) {
                byte[] frame = new byte[data.length - i];
                System.arraycopy(data, i, frame, 0, frame.length);
                return frame;
            }
        }
        return new byte[0];
    }

    /**
     * Reads whole frames one after another; it stops at a bad header, an unknown type or a frame
     * cut short.
     */
    public List<CommandFrame> parseFrames(byte[] data) {
        List<CommandFrame> frames = new ArrayList<>();
        ByteBuffer buf = ByteBuffer.wrap(data);
        while (buf.remaining() >= FRAME_SIZE && buf.get() == (byte) 0xAA && buf.get() == (byte) 0x01) {
            buf.get();
            CommandFrame.CommandType type = CommandFrame.CommandType.of(buf.get());
            if (type == null) {
                break;
            }
            frames.add(new CommandFrame(type, buf.getInt()));
        }
        return frames;
    }

    public static byte extractCommandCode(int value) {
        return (byte) value;
    }

    public byte[] buildFrame(byte[] tag, CommandFrame.CommandType type, int value) {
        return ByteBuffer.allocate(FRAME_SIZE).put((byte) 0xAA).put((byte) 0x01).put(tag[0]).put(type.code).putInt(value).array();
    }
}
