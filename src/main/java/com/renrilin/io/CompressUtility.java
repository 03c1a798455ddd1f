/*
 * Detects and converts between raw bytes and GZIP or ZLIB compressed forms, and also writes and
 * reads Java objects through a GZIP stream. The GZIP methods work on byte arrays through java.io
 * stream wrappers, while the ZLIB methods drive Deflater and Inflater directly on the backing
 * array of a ByteBuffer. The isGzip and isZlib checks only peek at leading bytes, so callers can
 * use them to choose a decompressor. Every IOException, and in the ZLIB methods any Exception, is
 * wrapped in CompressionIOException so callers deal with one checked type.
 */
package com.renrilin.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;

public class CompressUtility {
    /**
     * Buffer size passed to the GZIP stream and the BufferedInputStream wrappers below.
     */
    static final int BUFFER_SIZE = 16384;
    /**
     * The two GZIP header bytes as a little-endian short: the low byte (byte) 0x8b1f is 0x1f and
     * comes first, and the high byte 0x8b comes second.
     */
    private static final int GZIP_MAGIC = 0x8b1f;
    
    /**
     * Compares the first two bytes with the low and high bytes of GZIP_MAGIC. The array must hold
     * at least two bytes, or the index throws.
     */
    public static boolean isGzip(byte[] bytes) {
        return bytes[0] == (byte) (GZIP_MAGIC) && bytes[1] == (byte) (GZIP_MAGIC >> 8);
    }

    /**
     * Uses absolute get at the current position, so the buffer's position is left unchanged for
     * the caller's later read.
     */
    public static boolean isGzip(ByteBuffer buf) {
        int pos = buf.position();
        return buf.get(pos) == (byte) (GZIP_MAGIC) && buf.get(pos + 1) == (byte) (GZIP_MAGIC >> 8);
    }

    public static boolean isZlib(byte[] bytes) {
        byte firstByte = bytes[0];

        // 0-3 = Compression Method (CM), which will usually be 8
        // 4-7 = CMINFO - the window size for Deflate compression
        // CMF = CMINFO << 4 | CM
        boolean isZlib = firstByte <= 120 && (firstByte & 0xf) == 8;

        return isZlib;
    }

    public static boolean isZlib(ByteBuffer buf) {
        // Absolute read at the current position, so the buffer is not consumed.
        byte firstByte = buf.get(buf.position());

        // 0-3 = Compression Method (CM), which will usually be 8
        // 4-7 = CMINFO - the window size for Deflate compression
        // CMF = CMINFO << 4 | CM
        boolean isZlib = firstByte <= 120 && (firstByte & 0xf) == 8;

        return isZlib;
    }

    /**
     * Decompresses GZIP data.
     * 
     * @param bytesToDecompress
     * @throws CompressionIOException
     */
    public static byte[] decompressGzip(byte[] bytesToDecompress) throws CompressionIOException {
        return decompressGzip(bytesToDecompress, 0, bytesToDecompress.length);
    }

    public static byte[] decompressGzip(byte[] bytesToDecompress, int offset, int length) throws CompressionIOException {
        try {
            // Starts the output at four times the compressed length (1000 input bytes gives 4000),
            // and the stream grows it if the data expands further.
            ByteArrayOutputStream baOut = new ByteArrayOutputStream(length << 2);
            InputStream in = new BufferedInputStream(new GZIPInputStream(new ByteArrayInputStream(bytesToDecompress,
                    offset, length)), CompressUtility.BUFFER_SIZE);

            byte[] buffer = new byte[8 * 1024];

            int len;
            // read returns -1 at end of stream, which ends the loop.
            while ((len = in.read(buffer)) > 0) {
                baOut.write(buffer, 0, len);
            }
            in.close();
            return baOut.toByteArray();
        } catch (IOException e) {
            throw new CompressionIOException("IOException in uncompress", e);
        }
    }

    /**
     * Compresses data with GZIP.
     * 
     * @param bytesToCompress
     * @throws CompressionIOException
     */
    public static byte[] compressGzip(byte[] bytesToCompress) throws CompressionIOException {
        return compressGzip(bytesToCompress, 0, bytesToCompress.length);
    }

    public static byte[] compressGzip(byte[] bytesToCompress, int offset, int length) throws CompressionIOException {
        try {
            ByteArrayOutputStream baOut = new ByteArrayOutputStream(bytesToCompress.length);
            // Closing this stream below writes the GZIP trailer into baOut, so toByteArray must
            // come after close or the result is incomplete.
            OutputStream out = new GZIPOutputStream(baOut, BUFFER_SIZE);
            out.write(bytesToCompress, offset, length);
            out.close();
            return baOut.toByteArray();
        } catch (IOException e) {
            throw new CompressionIOException("IOException in compress", e);
        }
    }

    /**
     * Decompresses ZLIB data.
     * 
     * @param bytesToDecompress
     * @throws CompressionIOException
     */
    public static ByteBuffer decompressZlib(ByteBuffer bytesToDecompress) throws CompressionIOException {
        try {
            // Decompress the bytes
            Inflater decompresser = new Inflater();
            int lengthToInflate = bytesToDecompress.remaining();
            decompresser.setInput(bytesToDecompress.array(), bytesToDecompress.position(), lengthToInflate);

            // Loop until all the input has been consumed
            byte[] result = null;
            int rem = 0;
            int resultLength = 0;
            int offset = 0;
            // Keeps going while input is unread, or, once output exists, until the inflater
            // reports the end of the stream, which covers output that outgrew the buffer after all
            // input was taken in.
            while ((rem = decompresser.getRemaining()) > 0 || (result != null && !decompresser.finished())) {
                // Allocate or grow the result array
                if (result == null) {
                    // The first allocation is four times the remaining input (100 bytes gives
                    // 400), and each later pass doubles it and copies what was already inflated,
                    // so 400 becomes 800.
                    result = new byte[rem << 2];
                    offset = 0;
                } else {
                    byte[] old = result;
                    offset = old.length;
                    result = new byte[offset << 1];
                    System.arraycopy(old, 0, result, 0, offset);
                }

                // Try to fill remaining space
                int bytesDecompressed = decompresser.inflate(result, offset, result.length - offset);
                // Zero output with space free means the inflater cannot progress, for instance on
                // truncated input or a preset dictionary, so the method fails instead of looping
                // forever.
                if (bytesDecompressed == 0) {
                    throw new CompressionIOException("inflate() returned 0.");
                }
                resultLength += bytesDecompressed;
            }
            // Reached when the loop ends without the stream's end marker; the generic Exception is
            // caught below and wrapped.
            if (!decompresser.finished()) {
                throw new Exception("Inflate DID NOT FINISH! resultLength=" + resultLength);
            }
            decompresser.end();

            // The wrapped buffer has position 0 and limit resultLength, while its capacity may be
            // larger than the data.
            return ByteBuffer.wrap(result, 0, resultLength);
        } catch (Exception e) {
            throw new CompressionIOException("inflate() Exception! bytesToDecompress=" + bytesToDecompress + ", e=" + e, e);
        }
    }

    /**
     * Compresses data with ZLIB.
     * 
     * @param bytesToCompress
     * @throws CompressionIOException
     */
    public static ByteBuffer compressZlib(ByteBuffer bytesToCompress) throws CompressionIOException {
        return compressZlib(bytesToCompress, Deflater.DEFAULT_COMPRESSION);
    }

    public static ByteBuffer compressZlibWithBestSpeed(ByteBuffer bytesToCompress) throws CompressionIOException {
        return compressZlib(bytesToCompress, Deflater.BEST_SPEED);
    }

    public static ByteBuffer compressZlibWithBestCompression(ByteBuffer bytesToCompress) throws CompressionIOException {
        return compressZlib(bytesToCompress, Deflater.BEST_COMPRESSION);
    }

    public static ByteBuffer compressZlib(ByteBuffer bytesToCompress, int level) throws CompressionIOException {
        try {
            // Compress the bytes
            int lengthToDeflate = bytesToCompress.remaining();
            // The output is sized once, and a single deflate call must fit into it; otherwise
            // finished() stays false and the method throws.
            int outputLength = getDeflateOutputLength(lengthToDeflate);
            byte[] output = new byte[outputLength];

            Deflater compresser = new Deflater(level);
            compresser.setInput(bytesToCompress.array(), bytesToCompress.position(), lengthToDeflate);
            compresser.finish();
            int compressedDataLength = compresser.deflate(output);
            if (!compresser.finished()) {
                throw new Exception("Deflate DID NOT FINISH! lengthToDeflate=" + lengthToDeflate + ", compressedDataLength="
                        + compressedDataLength);
            }
            compresser.end();

            return ByteBuffer.wrap(output, 0, compressedDataLength);
        } catch (Exception e) {
            throw new CompressionIOException("deflate() Exception! bytesToCompress=" + bytesToCompress + ", e=" + e, e);
        }
    }

    /**
     * Compresses data with ZLIB and returns it as an array.
     * 
     * @param bytesToCompress
     * @throws CompressionIOException
     */
    public static byte[] compressZlibToArray(ByteBuffer bytesToCompress) throws CompressionIOException {
        return compressZlibToArray(bytesToCompress, Deflater.DEFAULT_COMPRESSION);
    }

    public static byte[] compressZlibWithBestSpeedToArray(ByteBuffer bytesToCompress) throws CompressionIOException {
        return compressZlibToArray(bytesToCompress, Deflater.BEST_SPEED);
    }

    public static byte[] compressZlibWithBestCompressionToArray(ByteBuffer bytesToCompress) throws CompressionIOException {
        return compressZlibToArray(bytesToCompress, Deflater.BEST_COMPRESSION);
    }

    /**
     * compressZlib returns a buffer positioned at 0 with limit equal to the compressed length, so
     * remaining() is exactly the bytes to copy.
     */
    public static byte[] compressZlibToArray(ByteBuffer bytesToCompress, int level) throws CompressionIOException {
        ByteBuffer buffer = compressZlib(bytesToCompress, level);

        byte[] out = new byte[buffer.remaining()];
        buffer.get(out);

        return out;
    }

    public static int getDeflateOutputLength(int lengthToDeflate) {
        // Calculate the output buffer size
        int overflow = Math.max(64, (lengthToDeflate >> 5));
        return lengthToDeflate + overflow;
    }

    /**
     * Deserializes a GZIP compressed object.
     * 
     * @param bytesToUncompress
     * @throws CompressionIOException
     * @throws ClassNotFoundException
     */
    @Deprecated
    public static Object uncompressObject(byte[] bytesToUncompress) throws CompressionIOException, ClassNotFoundException {
        // IOException is wrapped, while ClassNotFoundException from readObject passes through to
        // the caller unchanged.
        try {
            ObjectInputStream serIn = new ObjectInputStream(new BufferedInputStream(new GZIPInputStream(
                    new ByteArrayInputStream(bytesToUncompress)), CompressUtility.BUFFER_SIZE));
            Object obj = serIn.readObject();
            serIn.close();
            return obj;
        } catch (IOException e) {
            throw new CompressionIOException("IOException in uncompressObject", e);
        }
    }

    /**
     * Serializes an object and compresses it with GZIP.
     * 
     * @param objectToCompress
     * @throws CompressionIOException
     */
    public static byte[] compressObject(Object objectToCompress) throws CompressionIOException {
        try {
            ByteArrayOutputStream baOut = new ByteArrayOutputStream();
            ObjectOutputStream serOut = new ObjectOutputStream(new BufferedOutputStream(new GZIPOutputStream(baOut,
                    CompressUtility.BUFFER_SIZE)));
            serOut.writeObject(objectToCompress);
            // Closing flushes the BufferedOutputStream and finishes the GZIP trailer before baOut
            // is read; skipping it would return truncated data.
            serOut.close();
            return baOut.toByteArray();
        } catch (IOException e) {
            throw new CompressionIOException("IOException in compressObject", e);
        }
    }

}
