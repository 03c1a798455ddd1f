package com.renrilin.io;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.MathUtils;

import java.nio.ByteBuffer;

/**
 * Java does not distinguish between Binary and Decimal versions of Kilo, Mega, etc., so they are included in this
 * class. <a href="http://en.wikipedia.org/wiki/Kilobyte">Binary vs Decimal abbreviations reference</a>
 * 
 */
public class Byte {

    private static final Logger log = LoggerFactory.getLogger(Byte.class);

    public static final byte FALSE = 0;
    public static final byte TRUE = 1;

    public static interface Decimal {

        public static final int KILOBYTE = 1000;
        public static final int MEGABYTE = 1000 * 1000;
        /**
         * Computed in int arithmetic, which still fits (10^9 is below 2^31) before widening to
         * long.
         */
        public static final long GIGABYTE = 1000 * 1000 * 1000;
        public static final long TERABYTE = 1000L * 1000 * 1000 * 1000;
        public static final long PETABYTE = 1000L * 1000 * 1000 * 1000 * 1000;
        public static final long EXABYTE = 1000L * 1000 * 1000 * 1000 * 1000 * 1000;
    }

    public static interface Binary {

        public static final int KILOBYTE = 1024;
        public static final int MEGABYTE = 1024 * 1024;
        public static final long GIGABYTE = 1024L * 1024 * 1024;
        public static final long TERABYTE = 1024L * 1024 * 1024 * 1024;
        public static final long PETABYTE = 1024L * 1024 * 1024 * 1024 * 1024;
        public static final long EXABYTE = 1024L * 1024 * 1024 * 1024 * 1024 * 1024;
    }

    public static enum Type {
        Binary,
        Decimal;
    }

    public static String NA = "NA";

    /**
     * Computes the compression ratio from the little and big values passed in to parameters of the method
     * If either value are zero, return 0.0% (you can't compress 0!)
     */
    public static double getCompressionRatio(double little, double big) {
        // A result of 0.0 covers zero inputs and output larger than input.
        if (little > big || big == 0.0 || little == 0.0)
            return 0.0;
        return 1.0 - MathUtils.getRatio(little, big);
    }

    /**
     * Converts true to {@link #TRUE} and false to {@link #FALSE}.
     */
    public static byte fromBoolean(boolean value) {
        return value ? TRUE : FALSE;
    }

    /**
     * Only {@link #TRUE} is true; any other value is false.
     */
    public static boolean toBoolean(byte b) {
        return b == TRUE;
    }

    /**
     * Largest value in 3 unsigned bytes: 2^24 - 1.
     */
    private static final int MAX_REDUCED_INT = 16777215;
    public static final int REDUCED_INT_SIZE = 3; // 3 bytes = 0 - 16,777,215 max;

    public static byte[] toReducedInt(int value) {
        if (value < 0 || value > MAX_REDUCED_INT)
            throw new DebugRuntimeException("toReducedInt(): Invalid value=" + value);
        byte[] reduced = new byte[REDUCED_INT_SIZE];
        for (int i = 0; i < reduced.length; i++) {
            // Little-endian: the low byte goes first. Example: 1234 = 0x04D2 gives {0xD2, 0x04,
            // 0x00}.
            reduced[i] = (byte) (value >> (8 * i) & 0xFF);
        }
        return reduced;
    }

    public static int fromReducedInt(byte[] reduced) {
        int value = 0;
        for (int i = 0; i < REDUCED_INT_SIZE; i++) {
            // The mask reads each byte as unsigned 0 to 255, so the sum never goes negative and
            // needs exactly 3 bytes.
            value += (0xFF & ((long) reduced[i])) << (8 * i);
        }
        if (value < 0 || value > MAX_REDUCED_INT)
            log.warn("fromReducedInt(): Invalid value=" + value);
        return value;
    }

    /**
     * Reads the first 8 bytes big-endian; fewer than 8 bytes throws, unlike the little-endian
     * reduced int.
     */
    public static long toLong(byte[] bytes) {
        // Wrap a byte array using ByteBuffer
        ByteBuffer buf = ByteBuffer.wrap(bytes);

        return buf.getLong();
    }

    public static byte[] fromLong(long value) {
        // First create a byte array sized to hold a long (8 bytes)
        ByteBuffer buf = ByteBuffer.allocate(8);

        // Write the long to the byte array
        buf.putLong(value);

        return buf.array();
    }

    public static int fromReducedInt(ByteBuffer buf) {
        byte[] tmp = new byte[REDUCED_INT_SIZE];
        // Advances the buffer position by 3 bytes.
        buf.get(tmp);
        return fromReducedInt(tmp);
    }

    public static void main(String[] args) {
        testReducedInt(0);
        testReducedInt(1234);
        testReducedInt((int) Math.pow(2, 23));
        testReducedInt(Short.MAX_VALUE);
    }

    private static void testReducedInt(int test) {
        byte[] reducedInt = toReducedInt(test);
        int result = fromReducedInt(reducedInt);
        System.out.println(test + ": match=" + (test == result));
    }
}
