package protocol;

/**
 * One frame of the binary protocol (layout in CommandParser): its type and its 32-bit value.
 */
public class CommandFrame {
    public CommandType type;
    public int value;

    public CommandFrame(CommandType type, int value) {
        this.type = type;
        this.value = value;
    }

    /**
     * The type byte of a frame. IMAGE is sent by the server only: its value is the length of the
     * JPEG that follows it.
     */
    public enum CommandType {
        CMD(0x01), CMD_REPLY(0x02), IMAGE(0x03), IMAGE_ACK(0x04);

        public final byte code;

        CommandType(int code) {
            this.code = (byte) code;
        }

        static CommandType of(byte code) {
            for (CommandType t : values()) {
                if (t.code == code) {
                    return t;
                }
            }
            return null;
        }
    }

    /**
     * Values of CMD_REPLY and IMAGE_ACK frames sent by the client.
     */
    public static class AckType {
        public static final int ACK = 0x06;
    }
}
