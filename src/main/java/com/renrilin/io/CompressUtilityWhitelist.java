package com.renrilin.io;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.zip.GZIPInputStream;

/**
 * Reads objects written by CompressUtility.compressObject, allowing only the classes of
 * C42WhitelistObjectInputStream.
 */
public class CompressUtilityWhitelist {

    public static Object uncompressObject(byte[] bytesToUncompress) throws CompressionIOException,
            ClassNotFoundException {
        try (ObjectInputStream in = new C42WhitelistObjectInputStream(new BufferedInputStream(new GZIPInputStream(
                new ByteArrayInputStream(bytesToUncompress)), CompressUtility.BUFFER_SIZE))) {
            return in.readObject();
        } catch (IOException e) {
            throw new CompressionIOException("IOException in uncompressObject", e);
        }
    }
}
