/*
 * Stand-in for the IPMI library, which can't be had here: reads numbers out of reply data.
 */
package ni.ipmilib.utils;

public class ByteArrayUtil {

    public static int int1FromByteArray(byte[] data, int offset) {
        return data[offset] & 0xFF;
    }

    public static int int2FromByteArrayLsbFirst(byte[] data, int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8;
    }
}
