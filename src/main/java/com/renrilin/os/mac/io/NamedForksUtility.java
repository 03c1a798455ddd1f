/*
 * Lists, creates, opens, reads, writes and closes the named forks of a file by calling native
 * functions looked up through the inherited library. getNamedForks turns a File into NamedFork
 * values that carry its FSRef, fork name and size, and the other calls take such a value. openFork
 * must run before readFork, writeFork or closeFork, since those use only the reference number
 * openFork stores in the NamedFork. Failures are logged, not thrown, so callers see them only as
 * an empty list, an empty array or an unset reference number.
 */
package com.renrilin.os.mac.io;

import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.test.TestLibPath;
import com.renrilin.utils.LangUtils;
import com.jniwrapper.Function;
import com.jniwrapper.Int16;
import com.jniwrapper.Int64;
import com.jniwrapper.Int8;
import com.jniwrapper.LongInt;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.PrimitiveArray;
import com.jniwrapper.ShortInt;
import com.jniwrapper.Structure;
import com.jniwrapper.UInt16;
import com.jniwrapper.UInt32;
import com.jniwrapper.UnicodeString;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NamedForksUtility extends AMacFileUtility {

    private static final Logger log = LoggerFactory.getLogger(NamedForksUtility.class);
    
    /**
     * Single shared instance behind getInstance; the test drivers below build their own instances
     * from inside the class.
     */
    private static final NamedForksUtility instance = new NamedForksUtility();
    
    private NamedForksUtility() { }
    
    public static NamedForksUtility getInstance() {
        return instance; 
    }
    
    /**
     * Iteration state for FSIterateForks; it starts zeroed and one instance is passed to every
     * call of an enumeration so each call continues where the last stopped.
     */
    private static class CatPositionRec extends Structure {

        private final LongInt initialize = new LongInt(0);
        private final PrimitiveArray priv = new PrimitiveArray(new ShortInt(), 6);
    
        public CatPositionRec() {
    		// The order of this array sets the native field order: initialize first, then the six
    		// shorts.
    		super.init(new Parameter[] {
    		    initialize, 
    		    priv, 
    		});
        }
        
    }
    
    /**
     * Calls the native iterator until the status is no longer 0 and returns each fork whose name
     * has a value, with its logical size. A null FSRef gives an empty list, not null, and every
     * NamedFork returned shares the same FSRef object.
     */
    public List<NamedFork> getNamedForks(File file) {
        List<NamedFork> namedForks = new ArrayList<NamedFork>();
        FSRef fsRef = getFSRef(file);
        if (fsRef == null) {
            return namedForks;
        }
        
        Function fsIterateForks = library.getFunction("FSIterateForks");
    	Int16 osErr = new Int16();
        // Created once, outside the loop, so every call advances the same state; a new iterator
        // per pass would start over each time.
        CatPositionRec forkIterartor = new CatPositionRec();
        Pointer forkIterartorPtr = new Pointer(forkIterartor);
        do {
            // Fresh output buffers per pass keep a previous fork's name or size from being read
            // again.
            HFSUniStr255 forkName255 = new HFSUniStr255();
            Int64 forkSize = new Int64();
            Int64 forkPhysicalSize = new Int64();
            fsIterateForks.invoke(osErr, new Parameter[] {
                    new Pointer(fsRef),
                    forkIterartorPtr,
                    new Pointer(forkName255),
                    new Pointer(forkSize),
                    new Pointer(forkPhysicalSize),
                });
            // -1417 (errFSNoMoreItems) marks the end of the iteration
            if (osErr.getValue() != -1417) {
                // Only status 0 keeps the loop going; after the end marker the loop condition sees
                // a nonzero status and stops.
                String forkName = forkName255.getUnicodeString();
                log.debug("osErr=" + osErr + ", forkName=" + forkName + ", forkSize=" + forkSize.getValue() + ", forkName255.len=" + forkName255.length());
                log.debug("namedFork.length=" + forkName.length());                
                // Names that LangUtils.hasValue rejects are dropped, so the list can be shorter
                // than the native count.
                if (LangUtils.hasValue(forkName)) {
                    NamedFork namedFork = new NamedFork(fsRef, forkName, forkSize.getValue());
                    namedForks.add(namedFork);
                }
            }
        } while (osErr.getValue() == 0);
        
        return namedForks;
    }
    
    /**
     * Adds a fork with namedFork's name to the file behind its FSRef, passing the name's Java char
     * count as its length. The status is only logged, so the caller cannot tell whether the fork
     * was made.
     */
    public void createFork(NamedFork namedFork) {
        Function fsCreateFork = library.getFunction("FSCreateFork");
    	Int16 osErr = new Int16();
        String forkName = namedFork.getForkName();
        
        fsCreateFork.invoke(osErr,
        	new Parameter[] {
                new Pointer(namedFork.getFsRef()),
                new UInt32(forkName.length()),
        		new Pointer(new UnicodeString(forkName)),
			}
		);
        log.debug("osErr=" + osErr);
    }
    
    /**
     * Opens read-only when readOnly is true, else read/write, and only on status 0 stores the
     * returned reference number in namedFork. On any other status the NamedFork keeps its earlier
     * number, 0 if it was never opened.
     */
    public void openFork(NamedFork namedFork, boolean readOnly) {
        Function fsOpenFork = library.getFunction("FSOpenFork");
    	Int16 osErr = new Int16();
    	Int16 forkRefNum = new Int16();
        String forkName = namedFork.getForkName();
        
        fsOpenFork.invoke(osErr,
        	new Parameter[] {
                new Pointer(namedFork.getFsRef()),
                new UInt32(forkName.length()),
        		new Pointer(new UnicodeString(forkName)),
        		new Int8(readOnly ? FileAccessPermission.fsRdPerm : FileAccessPermission.fsRdWrPerm),
        		new Pointer(forkRefNum),
			}
		);
        log.debug("osErr=" + osErr + ", forkRefNum=" + forkRefNum);
        if (osErr.getValue() == 0) {
            namedFork.setOpenForkRefNum((short) forkRefNum.getValue());
        }
    }
    
    /**
     * Reads from offset 0 into a buffer sized by getLength, the size recorded when the NamedFork
     * was built. If the count read differs, an empty array is returned rather than null: a 10-byte
     * fork yielding 7 bytes gives byte[0].
     */
    public byte[] readFork(NamedFork namedFork) {
        Function fsReadFork = library.getFunction("FSReadFork");
    	Int16 osErr = new Int16();
        PrimitiveArray data = new PrimitiveArray(new byte[(int) namedFork.getLength()]);
        UInt32 actualCount = new UInt32();
        
        fsReadFork.invoke(osErr,
        	new Parameter[] {
                new Int16(namedFork.getOpenForkRefNum()),
        		new UInt16(PositionMode.fsFromStart), 
        		new Int64(0),
        		new UInt32(namedFork.getLength()),
        		new Pointer(data),
        		new Pointer(actualCount),
			}
		);
        log.debug("osErr=" + osErr + ", actualCount=" + actualCount);
        if (actualCount.getValue() != namedFork.getLength()) {
            log.warn("Error reading named fork data! - namedFork=" + namedFork);
            return new byte[0];
        }        
        return data.getBytes();
    }
    
    /**
     * Writes all of data from offset 0 of the open fork; a short write is only logged, and
     * namedFork's recorded length is not updated, so a later readFork on it uses the old size.
     */
    public void writeFork(NamedFork namedFork, byte[] data) {
        Function fsWriteFork = library.getFunction("FSWriteFork");
    	Int16 osErr = new Int16();
        UInt32 actualCount = new UInt32();
        int requestCount = data.length;
        
        fsWriteFork.invoke(osErr,
        	new Parameter[] {
                new Int16(namedFork.getOpenForkRefNum()),
        		new UInt16(PositionMode.fsFromStart), 
        		new Int64(0),
        		new UInt32(requestCount),
        		new Pointer(new PrimitiveArray(data)),
        		new Pointer(actualCount),
			}
		);
        log.debug("osErr=" + osErr + ", actualCount=" + actualCount);
        if (actualCount.getValue() != requestCount) {
            log.warn("Error writing named fork data! - namedFork=" + namedFork);
        }
    }
    
    /**
     * Closes by the stored reference number, which stays in namedFork afterward until openFork
     * sets a new one.
     */
    public void closeFork(NamedFork namedFork) {
        Function fsCloseFork = library.getFunction("FSCloseFork");
    	Int16 osErr = new Int16();
        
        fsCloseFork.invoke(osErr, 
        	new Parameter[] {
                new Int16(namedFork.getOpenForkRefNum()),
			}
		);
        log.debug("osErr=" + osErr);
    }

    /**
     * One fork of a file: FSRef and name identify it, length is its size when listed.
     * openForkRefNum is the only mutable field, 0 until openFork succeeds.
     */
    public static class NamedFork {
        private final FSRef fsRef;
        private final String forkName;
        private final long length;
        private short openForkRefNum;

        public NamedFork(FSRef fsRef, String forkName, long length) {
            this.fsRef = fsRef;
            this.forkName = forkName;
            this.length = length;
        }

        public FSRef getFsRef() {
            return fsRef;
        }
        
        public String getForkName() {
            return forkName;
        }

        public long getLength() {
            return length;
        }
        
        public short getOpenForkRefNum() {
            return openForkRefNum;
        }

        public void setOpenForkRefNum(short openForkRefNum) {
            this.openForkRefNum = openForkRefNum;
        }
        
        @Override
        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("NamedFork[");
            buffer.append("fsRef = ").append(fsRef);
            buffer.append(", forkName = ").append(forkName);
            buffer.append(", length = ").append(length);
            buffer.append(", openForkRefNum = ").append(openForkRefNum);
            buffer.append("]");
            return buffer.toString();
        }
        
    }

    /**
     * Only fsFromStart is used here, always with an offset of 0.
     */
    private interface PositionMode {
        int fsAtMark = 0;
        int fsFromStart = 1;
        int fsFromLEOF = 2;
        int fsFromMark = 3;
    }
    
    /**
     * openFork chooses only between fsRdPerm and fsRdWrPerm.
     */
    private interface FileAccessPermission {
        byte fsCurPerm = 0;		// permissions at current setting
        byte fsRdPerm = 1;		// read permissions at open
        byte fsWrPerm = 2;		// write permissions at open
        byte fsRdWrPerm = 3;	// read/write permissions at open
        byte fsRdWrShPerm = 4;	// allow other to read/write while open
        byte fsRdDenyPerm = 16;	// deny other read permission
        byte fsWrDenyPerm = 32;	// deny other write permission
    }

    /**
     * TestLibPath.addTestDir runs before the create-fork driver.
     */
    public static void main(String[] args) throws Exception {
        TestLibPath.addTestDir();
        testCreateFork(new File("/tmp/test.txt"));
    }
    
    /**
     * Creates a fork "test" with recorded length 0, logs the fork list, then opens this locally
     * built NamedFork read/write, writes "test data" and closes it; the listed entries are not
     * used.
     */
    static void testCreateFork(File file) throws Exception {
        NamedForksUtility util = new NamedForksUtility();
        FSRef fsRef = util.getFSRef(file);
        NamedFork testFork = new NamedFork(fsRef, "test", 0);
        util.createFork(testFork);

        List<NamedFork> namedForks = util.getNamedForks(file);
        log.info("orig: namedForks=" + namedForks);
        
        util.openFork(testFork, false);
        util.writeFork(testFork, "test data".getBytes());
        util.closeFork(testFork);
    }
    
    static void testGetForks(File file) throws Exception {
        NamedForksUtility util = new NamedForksUtility();

        List<NamedFork> namedForks = util.getNamedForks(file);
        log.info("orig: namedForks=" + namedForks);
    }
    
    /**
     * Copies a file, then reads the first fork of the original and writes its bytes into the first
     * fork of the copy. If either list is empty, get(0) throws IndexOutOfBoundsException.
     */
    static void testCopy() throws Exception {
        File orig = new File("/tmp/test.txt alias");
        File copy = new File("/tmp/copy-test.txt alias");
        FileUtility.copyFile(orig, copy);
                
        NamedForksUtility util = new NamedForksUtility();

        List<NamedFork> namedForks = util.getNamedForks(orig);
        log.info("orig: namedForks=" + namedForks);
        NamedFork namedFork = namedForks.get(0);
        util.openFork(namedFork, true);

        byte[] data = util.readFork(namedFork);

        util.closeFork(namedFork);
        
        namedForks = util.getNamedForks(copy);
        log.info("copy: namedForks=" + namedForks);
        namedFork = namedForks.get(0);
        util.openFork(namedFork, false);

        util.writeFork(namedFork, data);

        util.closeFork(namedFork);        
    }

    /**
     * Copies the file's data and then its resource fork through the /..namedfork/rsrc path, as two
     * plain file copies.
     */
    static void testRegularCopy() throws Exception {
        FileUtility.copyFile(
                new File("/tmp/test.txt"), 
                new File("/tmp/copy-test.txt"));

        FileUtility.copyFile(
                new File("/tmp/test.txt/..namedfork/rsrc"), 
                new File("/tmp/copy-test.txt/..namedfork/rsrc"));
    }
}
