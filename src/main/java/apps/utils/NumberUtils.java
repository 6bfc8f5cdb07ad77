package apps.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Byte, hex and number conversions used to build and read the watch frames, and timestamp
 * formatting for logs.
 *
 * The watch sends and takes multi-byte numbers low byte first. intToByteArray gives the bytes high
 * byte first, so callers copy [3], [2], [1], [0] into a frame; byteReverseToInt reads frame bytes
 * with the first byte as the lowest.
 */
public class NumberUtils {

    /**
     * Four bytes, high byte first: 0x12345678 gives {0x12, 0x34, 0x56, 0x78}, so [3] is the low
     * byte.
     */
    public static byte[] intToByteArray(int value) {
        byte[] result = new byte[4];
        result[0] = (byte) ((value >> 24) & 0xFF);
        result[1] = (byte) ((value >> 16) & 0xFF);
        result[2] = (byte) ((value >> 8) & 0xFF);
        result[3] = (byte) (value & 0xFF);
        return result;
    }

    /**
     * Reads up to four bytes with b[0] as the lowest byte: {0x10, 0x27} gives 10000. Each byte is
     * taken unsigned.
     */
    public static int byteReverseToInt(byte[] b) {
        int value = 0;
        for (int i = b.length - 1; i >= 0; i--) {
            value = (value << 8) | (b[i] & 0xFF);
        }
        return value;
    }

    /**
     * Reads bytes high byte first, each taken unsigned. A single byte gives 0 to 255, so a height
     * of 170 cm or a heart rate of 200 stays positive.
     */
    public static int byteToInt(byte[] b) {
        int value = 0;
        for (int i = 0; i < b.length; i++) {
            value = (value << 8) | (b[i] & 0xFF);
        }
        return value;
    }

    /**
     * Two upper-case hex digits per byte with no separator: {0x6E, 0x01, 0x8F} gives "6E018F". A
     * null array gives "".
     */
    public static String bytes2HexString(byte[] b) {
        StringBuilder ret = new StringBuilder();
        if (b != null) {
            for (int i = 0; i < b.length; i++) {
                String hex = Integer.toHexString(b[i] & 0xFF);
                if (hex.length() == 1) {
                    hex = '0' + hex;
                }
                ret.append(hex.toUpperCase());
            }
        }
        return ret.toString();
    }

    /**
     * Hex for logs, bytes separated by a space: {0x6E, 0x01, 0x8F} gives "6E 01 8F". A null array
     * gives "".
     */
    public static String binaryToHexString(byte[] b) {
        StringBuilder ret = new StringBuilder();
        if (b != null) {
            for (int i = 0; i < b.length; i++) {
                if (i > 0) {
                    ret.append(' ');
                }
                String hex = Integer.toHexString(b[i] & 0xFF);
                if (hex.length() == 1) {
                    hex = '0' + hex;
                }
                ret.append(hex.toUpperCase());
            }
        }
        return ret.toString();
    }

    /**
     * Eight '0'/'1' characters per byte, highest bit first: 0x41 gives "01000001".
     */
    public static String bytes2BinaryStr(byte[] b) {
        StringBuilder ret = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            String bits = Integer.toBinaryString(b[i] & 0xFF);
            for (int j = bits.length(); j < 8; j++) {
                ret.append('0');
            }
            ret.append(bits);
        }
        return ret.toString();
    }

    /**
     * Inverse of bytes2BinaryStr. The string is padded with '0' on the left to a whole number of
     * bytes and read highest bit first, so the 7-day week string "0000011" gives the one byte 0x03.
     */
    public static byte[] binaryStr2Bytes(String s) {
        StringBuilder bits = new StringBuilder();
        int pad = (8 - s.length() % 8) % 8;
        for (int i = 0; i < pad; i++) {
            bits.append('0');
        }
        bits.append(s);
        byte[] result = new byte[bits.length() / 8];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(bits.substring(i * 8, i * 8 + 8), 2);
        }
        return result;
    }

    /**
     * Seconds since the epoch as local date and time, e.g. "2015-09-01 09:23:50" at UTC+8 for
     * 1441070630.
     */
    public static String timeStamp2format(long timeStamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(new Date(timeStamp * 1000L));
    }

    /**
     * Seconds since the epoch as UTC date and time, e.g. "2015-09-01 01:23:50" for 1441070630.
     */
    public static String utcTimeStamp2format(long timeStamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date(timeStamp * 1000L));
    }
}
