/*
 * Checks CommandParser framing. decodeFrame followed by parseFrames turns bytes into CommandFrame
 * objects, and buildFrame makes bytes that read back the same way. Incomplete, foreign or unknown
 * input must give no frame. The arrays are literal frames compared exactly as written.
 */
package protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

public class CommandParserTest {
    final CommandParser parser = new CommandParser();

    @Test
    public void severalFramesInOneReadAreEachParsed() {
        byte[] data = {(byte) 0xAA, 0x01, 0x00, 0x01, 0x00, 0x00, 0x00, 0x11,
                (byte) 0xAA, 0x01, 0x05, 0x04, 0x00, 0x00, 0x00, 0x06};
        // Two frames back to back in one array give two results, in order.
        List<CommandFrame> frames = parser.parseFrames(parser.decodeFrame(data));
        assertEquals(2, frames.size());
        assertEquals(CommandFrame.CommandType.CMD, frames.get(0).type);
        // extractCommandCode of the first frame's value gives 0x11.
        assertEquals(0x11, CommandParser.extractCommandCode(frames.get(0).value));
        assertEquals(CommandFrame.CommandType.IMAGE_ACK, frames.get(1).type);
        assertEquals(CommandFrame.AckType.ACK, frames.get(1).value);
    }

    @Test
    public void aBuiltFrameReadsBackAfterLeadingGarbage() {
        byte[] frame = parser.buildFrame(new byte[]{(byte) 0xEE}, CommandFrame.CommandType.CMD_REPLY, 0x0121);
        // The built bytes must match exactly; the value 0x0121 reads back whole, and
        // extractCommandCode keeps 0x21.
        assertArrayEquals(new byte[]{(byte) 0xAA, 0x01, (byte) 0xEE, 0x02, 0x00, 0x00, 0x01, 0x21}, frame);
        // data[2] stays 0, so the frame starts at offset 3. The parser must skip three leading
        // bytes, one of which equals the frame's first byte.
        byte[] data = new byte[frame.length + 3];
        data[0] = 0x55;
        data[1] = (byte) 0xAA;
        System.arraycopy(frame, 0, data, 3, frame.length);
        List<CommandFrame> frames = parser.parseFrames(parser.decodeFrame(data));
        assertEquals(1, frames.size());
        assertEquals(CommandFrame.CommandType.CMD_REPLY, frames.get(0).type);
        assertEquals(0x0121, frames.get(0).value);
        assertEquals(0x21, CommandParser.extractCommandCode(frames.get(0).value));
    }

    @Test
    public void partialOrForeignBytesGiveNoFrame() {
        byte[] whole = {(byte) 0xAA, 0x01, 0x00, 0x01, 0x00, 0x00, 0x00, 0x10};
        // Only the first five bytes of a frame give nothing.
        assertTrue(parser.parseFrames(parser.decodeFrame(new byte[]{(byte) 0xAA, 0x01, 0x00, 0x01, 0x00})).isEmpty());
        // Plain text command bytes give no frame.
        assertTrue(parser.parseFrames(parser.decodeFrame("singleSNAP".getBytes())).isEmpty());
        byte[] unknownType = whole.clone();
        // Only the fourth byte changes, and that alone must make the frame rejected.
        unknownType[3] = 0x7F;
        // Here parseFrames is called on the raw bytes, with no decodeFrame step.
        assertTrue(parser.parseFrames(unknownType).isEmpty());
        byte[] cutSecond = new byte[12];
        System.arraycopy(whole, 0, cutSecond, 0, 8);
        System.arraycopy(whole, 0, cutSecond, 8, 4);
        // One whole frame plus the first 4 bytes of a copy, 8 + 4 = 12 bytes, gives exactly one
        // frame.
        assertEquals(1, parser.parseFrames(cutSecond).size());
    }
}
