/*
 * Decrypts and inflates backup blocks into two reusable heap buffers, one slot per operation, so
 * repeated calls allocate only when a slot is missing or too small. inflate drives one Inflater
 * that is reset per call and grows its output by doubling until the stream finishes; decrypt sizes
 * its buffer from the cipher's reported output size. A returned buffer stays owned here and is
 * cleared and overwritten by the next call of the same kind, so it must be consumed or copied
 * first. close() ends the Inflater, so inflate must not be used afterwards.
 */
package com.renrilin.backup.handler;

import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.blowfishj.BlowfishCBCWithPadding;
import com.renrilin.io.CompressionIOException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.SystemProperties;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.Inflater;

/**
 * Class for doing decryption and inflation.
 */
public final class BlockRestoreTool {
    // When true, an OutOfMemoryError during inflate is logged and rethrown as an IOException
    public static final String INFLATE_CATCH_OOM_PROP = "b42.restore.inflate.catch.oom";

	private static final Logger log = LoggerFactory.getLogger(BlockRestoreTool.class);

	/**
	 * Floor for every allocation in getBuffer, so a small request still gets at least 1 MB.
	 */
	private static final int DEFAULT_LOCAL_BUFFER_SIZE = 1024 * 1024; // 1 MB

    /**
     * Separate slots mean inflating a decrypt result reads one buffer while writing the other,
     * never overwriting its own input.
     */
    private static final int INFLATE_INDEX = 0;
    private static final int DECRYPT_INDEX = 1;

	private final ByteBuffer[] buffers = new ByteBuffer[2];

	private final Inflater inflater;

	public BlockRestoreTool() {
		inflater = new Inflater();
	}

	public final ByteBuffer inflate(ByteBuffer input) throws CompressionIOException {
		// Clears state left by the previous block so one Inflater serves each call; setInput reads
		// input.array(), so the input must be array-backed.
		inflater.reset();
		inflater.setInput(input.array(), input.position(), input.remaining());
		ByteBuffer result = null;
		int rem = 0;
		int resultLength = 0;
		int offset = 0;
		try {
			// Loops while input remains, or, once a buffer exists, while the stream is unfinished
			// because output filled the buffer. Example: 1000 compressed bytes ask for 4000,
			// raised to 1 MB by getBuffer; if that fills, offset becomes 1 MB, the buffer grows to
			// 2 MB, and inflate writes into the upper half.
			while ((rem = inflater.getRemaining()) > 0 || (result != null && !inflater.finished())) {
				if(result == null) {
					// First size guess is four times the remaining compressed bytes.
					result = getInflateBuffer(rem << 2);
					offset = 0;
				} else {
					// Appending after the full old buffer relies on expandBuffer having copied the
					// earlier output into the new array.
					offset = result.capacity();
					result = expandInflateBuffer(offset << 1);
				}
				try{
					// This line can theoretically throw an OOM
					int bytesDecompressed = inflater.inflate(result.array(), offset, result.capacity() - offset);
					// Inflater returns 0 when it needs more input or a dictionary; failing here
					// stops the loop from spinning with no progress.
					if(bytesDecompressed == 0) {
						throw new CompressionIOException("inflate() returned 0.");
					}
					resultLength += bytesDecompressed;
				}catch(java.lang.OutOfMemoryError e){
					// The OutOfMemoryError is converted only when the system property is true; the
					// IOException is then wrapped by the outer catch like any other failure.
					if (SystemProperties.getOptionalBoolean(INFLATE_CATCH_OOM_PROP, false)) {
						// This can mean that the input was corrupt and the input buffer's data doesn't
						// contain a valid compressed chunk.
						log.warn("Inflater.inflate() ran out of memory; input={}, result={}", input, result, e);
						throw new IOException("Inflater.inflate() ran out of memory", e);
					} else {
						throw e;
					}
				}
			}
			// All input consumed without reaching the end of the stream means the data was
			// truncated or invalid.
			if (!inflater.finished()) {
				throw new Exception("Inflate DID NOT FINISH! resultLength=" + resultLength);
			}
			// Position is still 0 from clear(), so limit alone marks the decompressed length.
			result.limit(resultLength);
			return result;
		} catch(Exception e) {
			throw new CompressionIOException("IOException in BackupHandler.inflate - "
					+ "rem=" + rem
					+ ", resultLength=" + resultLength
					+ ", offset=" + offset
					+ ", input=" + input
					+ ", result=" + result
					+ ", " + this, e);
		}
	}

	public final ByteBuffer decrypt(ICipherPair cipher, ByteBuffer toDecrypt)
					   throws BlowfishCBCWithPadding.InvalidPaddingException, CryptoException {
		int inputLength = toDecrypt.remaining();
		// The cipher's size gives the buffer capacity; the actual decrypted length comes back from
		// decrypt as numBytes.
		int outputSize = cipher.getDecryptOutputSize(inputLength);
		ByteBuffer output = getDecryptBuffer(outputSize);
		int outPos = output.position();
		int numBytes = cipher.decrypt(toDecrypt, output);
		// Rewinds to where decryption started so the caller reads from the first decrypted byte.
		output.position(outPos);
		try {
			// Since the buffer was just cleared, outPos is 0 and the limit equals the decrypted
			// length; a negative or too-large numBytes throws.
			output.limit(numBytes);
		} catch (RuntimeException e) {
			throw new RuntimeException("Decrypt output limit Exception! " +
									   "DEBUG INFO: " +
									   "toDecrypt=" + toDecrypt + ", " +
									   "inputLength=" + inputLength + ", " +
									   "outputSize=" + outputSize + ", " +
									   "output=" + output + ", " +
									   "numBytes=" + numBytes, e);
		}
		return output;
	}

	private final ByteBuffer getInflateBuffer(int size) {
		return getBuffer(INFLATE_INDEX, size);
	}

	private final ByteBuffer expandInflateBuffer(int size) {
		return expandBuffer(INFLATE_INDEX, size);
	}

	private final ByteBuffer getDecryptBuffer(int size) {
		return getBuffer(DECRYPT_INDEX, size);
	}

	private final ByteBuffer getBuffer(int index, int size) {
		ByteBuffer buf = buffers[index];
		if(buf == null || buf.capacity() < size) {
			if(log.isTraceEnabled()) {
				log.trace("Env buffer[" + index + "] " +
						  (buf == null ? "doesn't exist" : "isn't large enough for size=" + size + ", buf=" + buf));
			}
			// A new array replaces the slot; the old buffer's contents are not carried over here.
			buf = ByteBuffer.allocate(Math.max(DEFAULT_LOCAL_BUFFER_SIZE, size));
			buffers[index] = buf;
		}
		// clear() resets position and limit but leaves old bytes in place, so only bytes below the
		// set limit are meaningful.
		buf.clear();
		return buf;
	}

	private final ByteBuffer expandBuffer(int index, int size) {
		ByteBuffer buf = buffers[index];
		if(buf != null) {
			ByteBuffer old = buf;
			buf = getBuffer(index, size);
			// Copies only when getBuffer reallocated; put copies from the old position (0) to
			// capacity, then the position is restored.
			if(old != buf) {
				int pos = old.position();
				buf.put(old);
				buf.position(pos);
			}
		}else{
			buf = getBuffer(index, size);
		}
		return buf;
	}

	public final void close() {
		inflater.end();
	}

}
