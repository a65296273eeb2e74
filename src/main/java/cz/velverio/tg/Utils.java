package cz.velverio.tg;

import java.io.UnsupportedEncodingException;

/**
 * Conversions between values and the byte arrays kept in record stores, and small helpers.
 * Numbers are big-endian; the byte array readers return null for a null array, which is how a
 * setting that was never stored, or was emptied, reads back.
 */
public class Utils {
    /**
     * Strings are written and read in this one encoding, so a stored string reads back unchanged.
     */
    private static final String ENCODING = "UTF-8";

    public static byte[] stringToByteArray(String value) {
        try {
            // Unlike the readers below, a null value is not passed through; calling getBytes on
            // null throws.
            return value.getBytes(ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(ENCODING + " not supported");
        }
    }

    public static String byteArrayToString(byte[] array) {
        if (array == null) {
            return null;
        }
        try {
            return new String(array, ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(ENCODING + " not supported");
        }
    }

    /**
     * Big-endian, highest byte first: 258 becomes {0, 0, 1, 2}.
     */
    public static byte[] intToByteArray(int value) {
        return new byte[] {
                (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    /**
     * Reads the first 4 bytes; a longer array, such as a record with an id prefix, is allowed.
     */
    public static int byteArrayToPrimitiveInt(byte[] array) {
        // The & 0xff stops a byte such as 0x80 from sign-extending into the higher bytes. An array
        // shorter than 4 throws.
        return (array[0] & 0xff) << 24 | (array[1] & 0xff) << 16 | (array[2] & 0xff) << 8
                | (array[3] & 0xff);
    }

    public static Integer byteArrayToInt(byte[] array) {
        if (array == null) {
            return null;
        }
        return new Integer(byteArrayToPrimitiveInt(array));
    }

    public static byte[] longToByteArray(long value) {
        byte[] array = new byte[8];
        // Filled from the end, so the low byte lands at index 7, the order byteArrayToLong reads
        // back.
        for (int i = 7; i >= 0; i--) {
            array[i] = (byte) value;
            value >>>= 8;
        }
        return array;
    }

    public static Long byteArrayToLong(byte[] array) {
        if (array == null) {
            return null;
        }
        long value = 0;
        // Reads exactly 8 bytes; a shorter array throws.
        for (int i = 0; i < 8; i++) {
            value = (value << 8) | (array[i] & 0xff);
        }
        return new Long(value);
    }

    public static byte[] booleanToByteArray(boolean value) {
        return new byte[] {(byte) (value ? 1 : 0)};
    }

    public static Boolean byteArrayToBoolean(byte[] array) {
        if (array == null) {
            return null;
        }
        // Any non-zero first byte reads as true.
        return array[0] != 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    public static int stringToInt(String value) {
        return Integer.parseInt(value);
    }

    /**
     * Returns early when the thread is interrupted.
     */
    public static void sleep(long millis) {
        // Thread.sleep clears the interrupt flag when it throws, and the flag is not set again
        // here.
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // woken up early
        }
    }
}
