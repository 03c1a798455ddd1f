package com.renrilin.os.win.io;

import com.renrilin.os.metadata.ResourceFile;

import java.io.File;
import java.io.IOException;
import java.net.URI;

/**
 * Provides and interface to a file named stream. The length for a named stream is not the same as the file, the last
 * modification and creation times are the same, aside from that, all operations are possible.
 * 
 * Eg "c:/file22.txt:stream3"
 * 
 *
 * If one of the component parts needs to have a colon, an ':' it should be escaped prior to the creation of this
 * object.
 */
public class NamedStreamFile extends ResourceFile
{
    static final long serialVersionUID = 6085167818120286058L;

    private static final char UNDERSCORE = '_';

    private long length;

    /**
     * Only this constructor and the canonical and absolute copies keep the stream length; the
     * other constructors leave it at zero.
     */
    public NamedStreamFile(String pathname, long length)
    {
        super(pathname);
        this.length = length;
    }

    public NamedStreamFile(File parent, String child)
    {
        super(parent, child);
    }

    public NamedStreamFile(String parent, String child)
    {
        super(parent, child);
    }

    public NamedStreamFile(String pathname)
    {
        super(pathname);
    }

    public NamedStreamFile(URI uri)
    {
        super(uri);
    }

    /**
     * @see File#getCanonicalFile()
     */
    @Override
    public File getCanonicalFile() throws IOException
    {
        // The stream length is carried over to the canonical copy.
        return new NamedStreamFile(getCanonicalPath(), length);
    }

    /**
     * Finds the actual file, resolves the canonical path and reattaches the named stream to that file. This ends up
     * looking like the following C:<actual canonical path>:stream
     * 
     * @see File#getCanonicalPath()
     */
    @Override
    public String getCanonicalPath() throws IOException
    {
        String absPath = super.getAbsolutePath();
        // The last colon splits the file path from the stream name, so stream names must not
        // contain a colon, while the drive colon stays in the file part.
        int colonInd = absPath.lastIndexOf(':');
        String namePart = absPath.substring(0, colonInd);
        String streamPart = absPath.substring(colonInd);
        // Only the file part is canonicalized; the ":stream" suffix, colon included, is appended
        // unchanged.
        namePart = new File(namePart).getCanonicalPath();
        return namePart + streamPart;
    }

    /**
     * @see File#getAbsoluteFile()
     */
    @Override
    public File getAbsoluteFile()
    {
        return new NamedStreamFile(super.getAbsolutePath(), length);
    }

    /**
     * Search for the specified, actual file of which this stream belongs.
     * 
     * @return the actual file of which this stream belongs
     */
    @Override
    public File getActualFile()
    {
        String absPath = super.getAbsolutePath();
        int colonInd = absPath.lastIndexOf(':');
        // Example "C:\dir\f.txt:s" gives "C:\dir\f.txt".
        String namePart = absPath.substring(0, colonInd);
        return new File(namePart);
    }

    /**
     * A Windows specific hack :) The stream has a ":" which can't exist in a path name term.
     * 
     * @return the same File but with all ":" replaced with "_".
     */
    public File getSafeOutputFile()
    {
        // Every colon is replaced, including the drive colon, so "c:/f.txt:s" becomes
        // "c_/f.txt_s", which is a relative path.
        String newPath = getPath().replace(':', UNDERSCORE);
        return new File(newPath);
    }

    @Override
    public long length()
    {
        // Reports the stream's length, not the containing file's.
        return length;
    }

}
