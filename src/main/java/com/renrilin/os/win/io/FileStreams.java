package com.renrilin.os.win.io;

import com.renrilin.exception.InvalidParamException;
import com.renrilin.io.LittleEndian;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.test.TestLibPath;
import com.jniwrapper.Function;
import com.jniwrapper.Int;
import com.jniwrapper.Int32;
import com.jniwrapper.Library;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.PrimitiveArray;
import com.jniwrapper.Structure;
import com.jniwrapper.UInt32;
import com.jniwrapper.ULongInt;
import com.jniwrapper.Union;
import com.jniwrapper.win32.Handle;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * A class used to get a list of named streams for a particular file, e.g. (C:\File.txt:asdf:$DATA) --> (asdf is our
 * stream name).
 */
public class FileStreams extends AbstractFileIo
{
    private static final Logger log = LoggerFactory.getLogger(FileStreams.class);

    private static final char COLON = ':';

    private static final String FUNCTION_QUERY_INFORMATION_FILE = "NtQueryInformationFile";
    /**
     * FileStreamInformation class number for NtQueryInformationFile.
     */
    private static final int FILE_STREAM_INFORMATION_CLASS = 22;
    /**
     * A single 1024-byte buffer is used; stream lists that do not fit are not read in pieces.
     */
    private static final int BUF_SIZE = 1024;
    /**
     * NTSTATUS returned for volumes without stream support; handled as "no streams".
     */
    private static final int STREAMS_NOT_SUPPORTED = 0xC000000D;

    private Library ntdll;

    public FileStreams() throws Exception
    {
        try
        {
            // ntdll is the source of NtQueryInformationFile; kernel32 comes from the superclass
            // constructor, which runs first.
            ntdll = new Library("ntdll");
        }
        catch (Throwable e)
        {
            throw new Exception("Exception initializing ntdll library - e=" + e);
        }
    }

    /**
     * Get a list of named streams backed up by the local file. Note that a {@link NamedStreamFile} will return the
     * length of the stream, not the length of the file itself.
     * 
     * @param file
     *            the file for which we want all named streams
     * @return an array of named streams. null if no streams could be read.
     * @throws FileNotFoundException
     *             if the file can not be opened
     */
    public NamedStreamFile[] getNamedStreams(File file) throws FileNotFoundException
    {
        // Throws FileNotFoundException before anything is allocated if the file cannot be opened.
        Handle fileHandle = super.createFile(file);
        List<StreamWrapper> streams = new ArrayList<StreamWrapper>();
        try
        {
            streams = queryInformationFile(fileHandle);
        }
        catch (InvalidParamException e)
        {
            e.addObjects(file);
            log.debug("Unable to get named stream for " + file.getAbsolutePath() + ", " + e);
            // A failed query returns null, but the finally block still closes the handle first.
            return null;
        }
        finally
        {
            // Closed on every path so the handle never leaks, even when parsing throws.
            super.closeHandle(fileHandle);
        }
        // Null, not an empty array, means no streams; callers must check for it.
        if (streams.size() == 0)
        {
            return null;
        }
        // Must run before sizing the array, because it removes entries and renames the kept ones.
        pruneToNamedStreamsOnly(streams);
        NamedStreamFile[] namedStreams = new NamedStreamFile[streams.size()];

        int i = 0;
        String absPath = file.getAbsolutePath();
        Iterator<StreamWrapper> iter = streams.iterator();
        while (iter.hasNext())
        {
            StreamWrapper stream = iter.next();

            // Builds "C:\dir\file.txt:asdf" from a pruned name "asdf".
            String path = absPath + COLON + stream.getName();
            long length = stream.getLength();
            namedStreams[i] = new NamedStreamFile(path, length);
            i++;
        }
        return namedStreams;
    }

    /**
     * Helper method to query the Windows API for info about a file's streams.
     * 
     * @param fileHandle
     *            an open handle to the file
     * @return the streams of the file; empty if the query is rejected as an invalid parameter.
     */
    private List<StreamWrapper> queryInformationFile(Handle fileHandle) throws InvalidParamException
    {
        ArrayList<StreamWrapper> streams = new ArrayList<StreamWrapper>();
        // allocate a pretty big one so that we don't need multiple reads
        IoStatusBlock ioStatusBlock = new IoStatusBlock();
        PrimitiveArray fileStreamInformation = new PrimitiveArray(new byte[BUF_SIZE]);

        Int32 returnVal = new Int32();
        Function functionQueryInfo = ntdll.getFunction(FUNCTION_QUERY_INFORMATION_FILE.toString());
        functionQueryInfo.invoke(returnVal, new Parameter[] { fileHandle, new Pointer(ioStatusBlock),
                new Pointer(fileStreamInformation), new UInt32(fileStreamInformation.getLength()),
                new Int(FILE_STREAM_INFORMATION_CLASS) });

        // Zero is STATUS_SUCCESS; any other status except the unsupported one is thrown.
        if (returnVal.getValue() == 0)
        {
            ByteBuffer buf = ByteBuffer.wrap(fileStreamInformation.getBytes());
            int currentPos = 0;
            // we need to pull 8 bytes as a long
            while (buf.hasRemaining())
            {
                // read off of the buffer
                int nextEntryOffset = LittleEndian.getInt(buf);
                // A zero offset marks the last entry; it is still read before the loop ends.
                int streamNameLength = LittleEndian.getInt(buf);
                long streamSize = LittleEndian.getLong(buf);
                // skip the stream allocation size
                LittleEndian.getLong(buf);
                // allocate characters instead of bytes
                int charLen = streamNameLength / 2;
                CharBuffer cb = CharBuffer.allocate(charLen);
                for (int i = 0; i < charLen; i++)
                {
                    cb.put(LittleEndian.getChar(buf));
                }
                streams.add(new StreamWrapper(new String(cb.array()), streamSize));
                if (nextEntryOffset == 0)
                {
                    break;
                }

                // move the buffer on to the next one if there is one.
                // also, note the offset of position does NOT start over after
                // moving to a different "next" offset.
                buf.position(currentPos + nextEntryOffset);
                currentPos += nextEntryOffset;
            }
            return streams;
        }
        else if (returnVal.getValue() == STREAMS_NOT_SUPPORTED)
        {
            return new ArrayList<StreamWrapper>();
        }
        throw new InvalidParamException("NtQueryInformationFile failed, error=" + returnVal.getValue(),
                                        "method=NtQueryInformationFile", "error=" + returnVal.getValue());
    }

    /**
     * Remove named streams that are not real named streams. For example, if a name is <code>""</code> or
     * <code>":asdf"</code> it will be removed from the list. Only named streams with the format
     * <code>:name:$DATA</code> will be allowed (where 'name' is the 'name' part that remains).
     * 
     * @param streams
     *            the streams to prune; kept streams are renamed to their name part
     */
    private void pruneToNamedStreamsOnly(List<StreamWrapper> streams)
    {
        Iterator<StreamWrapper> iter = streams.iterator();

        while (iter.hasNext())
        {
            StreamWrapper stream = iter.next();
            boolean remove = true;
            String name = stream.getName();
            // get the index of the first colon
            int firstColon = name.indexOf(COLON);

            // set the start of the second colon
            int nextStart = (firstColon == -1) ? 0 : (firstColon + 1 < name.length()) ? firstColon + 1 : firstColon;
            int secondColon = name.indexOf(COLON, nextStart);

            // do some checks on the validity of the colons
            if (firstColon > -1 && secondColon > -1 && secondColon > firstColon)
            {
                // the first part should be the name (which can't be blank)
                name = name.substring((firstColon + 1), secondColon);

                // Whitespace-only names are also dropped.
                if (name.trim().length() > 0)
                {
                    // everything is good, so set the new name.
                    remove = false;
                    stream.setName(name);
                }
            }

            if (remove)
            {
                // this isn't a 'name' stream or at least doesn't conform
                iter.remove();
            }
        }
    }

    /**
     * Windows structure IO_STATUS_BLOCK from NtQueryInformationFile.
     */
    private static class IoStatusBlock extends Structure
    {

        /**
         * Status or pointer union; with the ULongInt it gives the 64-bit layout described below.
         */
        private final Union u; // + this union is 8 byte aligned on 64 bit
        private final ULongInt information; // + 8 byte aligned

        /*
         * If a one 8 byte value is removed, this error occurs. Please check used alignment or contact JniWrapper
         * developers for additional information. Object name: com.jniwrapper.Union Type: union Size of element in bytes:
         * 8 Needed size of user defined alignment in bytes: 4 Currently set alignment in bytes: 8 Inherited alignment in
         * byte: 8
         */

        public IoStatusBlock()
        {

            u = new Union(new Parameter[] { new Int32(), new Pointer.Void() });
            information = new ULongInt();

            // Field order must match the native IO_STATUS_BLOCK, union first, then Information.
            super.init(new Parameter[] { u, information });
        }

        @Override
        public String toString()
        {
            StringBuffer buffer = new StringBuffer();

            buffer.append("IoStatusBlock[");
            buffer.append("u = ").append(u);
            buffer.append(", information = ").append(information);
            buffer.append("]");

            return buffer.toString();
        }
    }

    /**
     * A stream wrapper...a non Windows class (can't be constructed using JNI).
     */
    private static class StreamWrapper
    {
        private String name;
        private final long length;

        public StreamWrapper(String name, long length)
        {
            this.name = name;
            this.length = length;
        }

        public long getLength()
        {
            return length;
        }

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        @Override
        public String toString()
        {
            StringBuffer buffer = new StringBuffer();

            buffer.append(name);
            buffer.append(":").append(length);

            return buffer.toString();
        }

    }

    public static void main(String[] args)
    {
        TestLibPath.addTestDir();
        try
        {
            test1();
            test2();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private static void test1() throws Exception
    {
        FileStreams fs = new FileStreams();
        NamedStreamFile[] streams = fs.getNamedStreams(new File("C:/Documents and Settings/testuser/My Documents/Samples/rc.firewall.common"));
        System.out.println("namedStreams=" + ((streams != null) ? "" + Arrays.asList(streams) : "NONE"));
    }

    private static void test2() throws Exception
    {
        FileStreams fs = new FileStreams();
        List<StreamWrapper> testList = new ArrayList<StreamWrapper>();
        testList.add(new StreamWrapper("", 0));
        testList.add(new StreamWrapper(":asdf:", 0));
        testList.add(new StreamWrapper(":asdf", 0));
        testList.add(new StreamWrapper("asdf:", 0));
        testList.add(new StreamWrapper("asdf:asdf:", 0));

        fs.pruneToNamedStreamsOnly(testList);
        System.out.println("testList=" + testList);
    }

}
