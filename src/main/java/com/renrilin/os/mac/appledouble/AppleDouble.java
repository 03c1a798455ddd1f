/*
 * Builds or updates the AppleDouble sidecar file and rewrites it whole on every change. Both
 * public methods read any existing sidecar into a set of entries, replace or insert the entry with
 * the given id, and write a fresh file. That file holds a header, one descriptor per entry and
 * then the entry bytes, all big-endian as ByteBuffer writes them. A new resource fork gets only a
 * descriptor with a length, and its content is then appended from the source file.
 */
package com.renrilin.os.mac.appledouble;

import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.ByteArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.TreeSet;

/**
 * Helper class for creating an AppleDouble file.
 * 
 * Ex. If original file is {@code  file1.src} the AppleDouble file is {@code  ._file1.src}.
 *
 */
public final class AppleDouble {

	private static final Logger log = LoggerFactory.getLogger(AppleDouble.class);
	
	public static final String DOT_UNDERSCORE_PREFIX = "._";
	private static final int MAGIC_NUMBER = 333319;
	private static final int VERSION_NUMBER = 131072;
	private static final byte[] FILLER = new byte[16];
	/**
	 * The header holds a 4-byte magic number, a 4-byte version, 16 filler bytes and a 2-byte entry
	 * count: 4+4+16+2 = 26.
	 */
	private static final int FILE_HEADER_LEN = 26;
	/**
	 * Each descriptor is three ints: the entry id, the offset and the length.
	 */
	private static final int ENTRY_HEADER_LEN = 12;

	public static File addEntry(File dataFile, int entryId, byte[] entryData) throws IOException {
		
		if (log.isTraceEnabled()) {
			log.trace("addEntry for dataFile=" + dataFile 
					+ ",  entryId=" + entryId 
					+ ", entryData.length=" + entryData.length
					);
		}
		
        // A Finder info entry must be exactly 32 bytes, and assert checks this only when
        // assertions are enabled.
        assert (entryId != EntryId.FINDER_INFO || entryData.length == 32);
		// The -1 is unused here, because an entry built from data takes its length from the array.
		return addEntry(dataFile, entryId, entryData, -1);
	}
	
	public static File addResouceData(File dataFile, File resourceData) throws IOException {
		
		if (log.isTraceEnabled()) {
			log.trace("addResouceData for dataFile=" + dataFile 
					+ ",  resourceData=" + resourceData + "; " 
					+ "length=" + resourceData.length()
					);
		}
		
		// Entry lengths are ints, so a file longer than Integer.MAX_VALUE cannot be described and
		// is rejected before anything is written.
		if (resourceData.length() > Integer.MAX_VALUE) {
			throw new RuntimeException("Resource data TOO LARGE" 
					+ " resourceData.length()=" + resourceData.length()
					+ "; " + resourceData
					);
		}

		// Writes the sidecar with a descriptor that has the file's length but no bytes, then
		// streams the file's content onto the end.
		File dotFile = addEntry(dataFile, EntryId.RESOURCE_FORK, null, (int) resourceData.length());
		appendData(resourceData, dotFile);
		return dotFile;
	}

	private static File addEntry(File dataFile, int entryId, byte[] entryData, int length) throws IOException {
		assert (entryId != EntryId.FINDER_INFO || entryData.length == 32);

		TreeSet<Entry> entries = new TreeSet<Entry>();
		File dotFile = getDotUnderscoreFile(dataFile);

		if (dotFile.exists()) {
			entries = readEntries(dotFile);
		}
		
		Entry entry;
		if (entryData != null) {
			entry = new Entry(entryId, entryData);
		} else {
			entry = new Entry(entryId);
			entry.length = length;
		}

		// compareTo looks only at the id, so an entry with the same id counts as equal and add
		// alone would keep the old one. Removing it first lets the new entry replace it.
		entries.remove(entry);
		entries.add(entry);

		write(dotFile, entries);
		return dotFile;
	}

	private static void write(File dotFile, TreeSet<Entry> entries) throws IOException {
		
		ByteBuffer header = ByteBuffer.allocate(FILE_HEADER_LEN);
		ByteBuffer entryHeader = ByteBuffer.allocate(ENTRY_HEADER_LEN);

		int outputLength = getOutputLength(entries);
		ByteBuffer bytesToWrite = ByteBuffer.allocate(outputLength);
		
		int numEntries = entries.size();
		
		header.putInt(MAGIC_NUMBER);
		header.putInt(VERSION_NUMBER);
		header.put(FILLER);
		header.putShort((short) numEntries);
        header.flip();
        bytesToWrite.put(header);

        // Data starts right after the descriptors. Example: Finder info (id 9, 32 bytes) and a new
        // resource fork (id 2) sort as 9 then 2. Their offsets are 26 + 2 × 12 = 50 and 50 + 32 =
        // 82, the buffer is 82 bytes, and the appended fork lands at 82.
        int offset = (FILE_HEADER_LEN + (numEntries * ENTRY_HEADER_LEN));
        
		for (Entry entry : entries) {
			entryHeader.clear();
			// Offsets are recomputed on every write and stored back on the entry, replacing the
			// offsets read from the old file.
			entry.offset = offset;
			entryHeader.putInt(entry.entryId);
			entryHeader.putInt(entry.offset);
			entryHeader.putInt(entry.length);
	        entryHeader.flip();
	        bytesToWrite.put(entryHeader);
	        offset += entry.length;
		}

		for (Entry entry : entries) {
			// A new resource fork entry has no data here, only a length. Its bytes are appended later
			// by appendData, and that stays correct only while it has the highest offset.
			if (entry.data != null) {
				bytesToWrite.put(entry.data);
			}
		}
		
        bytesToWrite.flip();
        dotFile.delete();
        FileUtility.writeBytes(dotFile.getAbsolutePath(), bytesToWrite);		
	}

	/**
	 * Appends the given file to an existing file.
	 * @param inputFile
	 * @param outputFile
	 * @throws IOException
	 */
	private static void appendData(File inputFile, File outputFile) throws IOException {
		FileInputStream fis = null;
        RandomAccessFile raf = null;
        
        try {
            fis = new FileInputStream(inputFile);
            raf = new RandomAccessFile(outputFile, "rw");
            
            FileChannel in = fis.getChannel();
            FileChannel out = raf.getChannel();
            
            // Moving to the current size makes the transfer append after the header and entry data
            // already written.
            out.position(out.size());
            
            long numBytes = in.transferTo(0, inputFile.length(), out);
            if (log.isTraceEnabled()) {
            	log.trace("Transferred numBytes=" + numBytes + " from " + inputFile + " to " + outputFile);
            }
        } finally {
            // The nested finally closes the output file even if closing the input throws.
            try {
                if (fis != null) {
                	fis.close();
                }
            } finally {
                if (raf != null) {
                	raf.close();
                }
            }
        }
	}
	
	private static TreeSet<Entry> readEntries(File dotFile) throws IOException {
		
		byte[] bytes = FileUtility.readBytes(dotFile.getAbsolutePath());
		
		ByteBuffer buf = ByteBuffer.wrap(bytes);
		
		int readMagicNumber = buf.getInt();
		if (readMagicNumber != MAGIC_NUMBER) {
			throw new RuntimeException("Invalid magicNumber!");
		}

		int readVersionNumber = buf.getInt();
		if (readVersionNumber != VERSION_NUMBER) {
			throw new RuntimeException("Invalid versionNumber!");
		}

		// Skips the filler without checking its content.
		buf.position(buf.position() + FILLER.length);
		int numEntries = buf.getShort();
		
		TreeSet<Entry> entries = new TreeSet<Entry>();
		for (int i = 0; i < numEntries; i++) {
			int entryId = buf.getInt();
			int offset = buf.getInt();
			int length = buf.getInt();
			Entry entry = new Entry(entryId, offset, length);
			entries.add(entry);
		}
		
		// Data is loaded for every entry, the resource fork included, so the next write keeps
		// its bytes along with its length.
		for (Entry entry : entries) {
			// Each entry's bytes are read at its stored offset. An offset or length past the end
			// of the file makes ByteBuffer throw.
			buf.position(entry.offset);
			byte[] data = new byte[entry.length];
			buf.get(data);
			entry.data = data;
		}
		
		return entries;
	}

	private static int getOutputLength(TreeSet<Entry> entries) {
		// Only entries that hold bytes add to the length, so a data-less resource fork adds its
		// descriptor but not its content, which is appended afterwards.
		int outputLenth = FILE_HEADER_LEN; // File Header
		outputLenth += (entries.size() * ENTRY_HEADER_LEN);
		
		for (Entry entry : entries) {
			if (entry.data != null) {
				outputLenth += entry.data.length;
			}
		}

		return outputLenth;
	}
	
	private static File getDotUnderscoreFile(File dataFile) {
		String dotUndPath = FileUtility.prepend(dataFile, DOT_UNDERSCORE_PREFIX);
		return new File(dotUndPath);
	}
	
	/**
	 * An entry of the AppleDouble file. Entries are ordered by descending entry id.
	 */
	private static class Entry implements Comparable<Entry> {
		int entryId;
		int offset;
		int length;
		byte[] data;
		
		public Entry(int entryId)
        {
			this.entryId = entryId;
		}
        
		public Entry(int entryId, byte[] data)
		{
			this.entryId = entryId;
			this.data = data;
			length = data.length;
		}
        
		public Entry(int entryId, int offset, int length) {
			this.entryId = entryId;
			this.offset = offset;
			this.length = length;
		}

		@Override
		public int compareTo(Entry o) {
			int first = entryId;
			int second = o.entryId;
			// Sorts by descending id using comparisons rather than subtraction, so ids 9 and 2 put
			// 9 first.
			return (second < first) ? -1 : ((second == first) ? 0 : 1);
		}
		
		@Override
		public String toString() {
			StringBuilder buffer = new StringBuilder();
			
			buffer.append(this.getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
			
			buffer.append("entryId = ").append(entryId);
			buffer.append(", offset = ").append(offset);
			buffer.append(", length = ").append(length);
			buffer.append(", data = ").append(ByteArray.toString(data));
			buffer.append("]");
			
			return buffer.toString();
		}
	}

	/**
	 * These ids are stored in each descriptor, and they also set the write order, highest first.
	 */
	public interface EntryId {
		 final int DATA_FORK = 0x0001;
		 final int RESOURCE_FORK = 0x0002;
		 final int FILE_NAME = 0x0003;
		 final int COMMENT = 0x0004;
		 final int BW_ICON = 0x0005;
		 final int COLOR_ICON = 0x0006;
		 final int FILE_DATES = 0x0008;
		 final int FINDER_INFO = 0x0009;
		 final int MAC_FILE_INFO = 0x000A;
		 final int PRODOS_FILE_INFO = 0x000B;
		 final int MSDOS_FILE_INFO = 0x000C;
		 final int AFP_SHORT_NAME = 0x000D;
		 final int AFP_FILE_INFO = 0x000E;
		 final int AFP_DIR_ID = 0x000F;
	}
}
