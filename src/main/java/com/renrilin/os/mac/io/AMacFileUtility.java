package com.renrilin.os.mac.io;

import com.jniwrapper.AnsiString;
import com.jniwrapper.Function;
import com.jniwrapper.Int32;
import com.jniwrapper.Library;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Base of the Mac native file utilities: the system library their functions are looked up in,
 * File Manager references and File Manager times.
 */
public abstract class AMacFileUtility {

    /**
     * Seconds from the File Manager epoch, 1904-01-01, to the Java epoch, 1970-01-01.
     */
    private static final long MAC_EPOCH_OFFSET = 2082844800L;

    protected static final Library library = new Library("/System/Library/Frameworks/CoreServices.framework/CoreServices");

    /**
     * @return the reference of an existing file, or null when FSPathMakeRef fails
     */
    protected FSRef getFSRef(File file) {
        // OSStatus FSPathMakeRef(const UInt8 *path, FSRef *ref, Boolean *isDirectory)
        Function f = library.getFunction("FSPathMakeRef");
        Int32 status = new Int32();
        FSRef fsRef = new FSRef();
        f.invoke(status, new Parameter[] {
                new AnsiString(file.getAbsolutePath().getBytes(StandardCharsets.UTF_8)),
                new Pointer(fsRef),
                new Pointer(null, true),
        });
        return status.getValue() == 0 ? fsRef : null;
    }

    protected Date getDateFromUTCDateTime(UTCDateTime utcDateTime) {
        long value = utcDateTime.get64BitValue();
        long seconds = (value >>> 16) - MAC_EPOCH_OFFSET;
        long millis = ((value & 0xFFFF) * 1000) >> 16;
        return new Date(seconds * 1000 + millis);
    }

    protected UTCDateTime getUTCDateTimeFromDate(Date date) {
        long millis = date.getTime();
        long seconds = Math.floorDiv(millis, 1000L) + MAC_EPOCH_OFFSET;
        long fraction = (Math.floorMod(millis, 1000L) << 16) / 1000;
        UTCDateTime utcDateTime = new UTCDateTime();
        utcDateTime.set64BitValue((seconds << 16) | fraction);
        return utcDateTime;
    }
}
