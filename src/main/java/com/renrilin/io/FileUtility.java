package com.renrilin.io;

import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.SecureRandomUtil;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.twmacinta.util.MD5;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang.StringUtils;

/**
 * A helper class to assist with common File operations.
 */
public class FileUtility
{
    private static final Logger log = LoggerFactory.getLogger(FileUtility.class);

    /**
     * The file path separator - a forward slash.
     */
    public static final char SEP_CHAR = '/';
    public static final String SEP = "/";

    public static final char DOT_CHAR = '.';
    public static final String DOT = ".";

    public static final char COLON_CHAR = ':';
    public static final String COLON = ":";
    public static final char LOWER_A_CHAR = 'a';

    public static final String EMPTY = "";

    public static final String DRIVE = "//";

    public static final String MAC_DEFAULT_VOLUME_NAME = "Macintosh HD";

    public static final String[] MAC_BUNDLE_EXTENSIONS = new String[] {
            ".oo3", ".rtfd", ".app", ".pages", ".service", ".pkg", ".mpkg",
            ".bundle", ".component", ".kext", ".clr", ".slidesaver", ".key",
            ".graffle", ".bnz", ".svxsite"
    };

    /**
     * An array of file extensions that are typically windows bundles, which contain a "directory" full of files that act as
     * a single file.
     * Each extension should include the '.'
     */
    public static final String[] WIN_BUNDLE_EXTENSIONS = new String[] {
    };

    public static final String WINDOWS_SHORTCUT_EXT = ".lnk";

    private static final long MAX_FILE_TRANSFER_BLOCK_SIZE = 10 * 1024 * 1024; // 10MB

    public static final String VOLUMES = "/Volumes/";

    private static final int MAX_SINGLE_PASS_SIZE = 5 * 1024 * 1024; // 5MB

    /**
     * A file path separator used for representing a directory in a zip file.
     */
    public static final String ZIP_DIR_TERMINATOR = SEP;

    public static final Function<String, String>
                                                FIX_SEPARATORS_FUNCTION =
                                                        new Function<String, String>()
                                                        {
                                                            @Override
                                                            public String apply(
                                                                String input)
                                                            {
                                                                return fixSeparators(input);
                                                            }
                                                        };

    public static boolean ensurePath(
        String path)
    {
        return ensurePath(new File(path));
    }

    /**
     * Ensure a directory is created on the local file system. Uses <tt>File.mkdirs()</tt> under the hood.
     * 
     * @param path
     *            The path of the directory to ensure.
     * @return True if the directory exists or was successfully created, false otherwise.
     */
    public static boolean ensureDir(
        String path)
    {
        return ensureDir(new File(path));
    }

    /**
     * Ensure the directory structure is created on the local file system for the given file.
     * 
     * @param file
     *            The file whose path needs to be ensured.
     * @return True if the directory exists or was successfully created, false otherwise.
     */
    public static boolean ensurePath(
        File file)
    {
        return ensurePath(file, false);
    }

    public static boolean ensurePath(
        File file,
        boolean useParentPermissions)
    {
        return ensureDir(file.getParentFile(), useParentPermissions);
    }

    /**
     * Ensure the directory is created on the local file system.
     * 
     * @param dir
     *            The file representing the directory.
     * @return True if the directory exists or was successfully created, false otherwise.
     */
    public static boolean ensureDir(
        File dir)
    {
        return ensureDir(dir, false);
    }

    public static boolean ensureDir(
        File dir,
        boolean useParentPermissions)
    {
        if (dir != null && !dir.exists())
        {
            return mkdirs(dir, useParentPermissions);
        }

        return true;
    }

    /**
     * Ensure a file exists on the local file system.
     * 
     * @param file
     *            The file that should exist.
     * @param dir If true, this is a dir, otherwise it is a file.
     */
    public static void ensureExists(
        final File file,
        final boolean dir)
        throws IOException
    {
        if (file == null)
        {
            throw new IOException(
                    "FileUtility.ensureExists(): File reference was null; can't complete operation");
        }

        if (!file.exists())
        {
            if (dir)
            {
                mkdirs(file);
            }
            else
            {
                file.createNewFile();
            }
        }

        if ((dir && file.isFile()) || (!dir && file.isDirectory()))
        {
            throw new IOException(
                    "FileUtility.ensureExists(): File reference was not expected type; file="
                            + file.getAbsolutePath() + "; dir=" + dir);
        }
    }

    /**
     * Ensure a file exists on the local filesystem, writing it with random bytes.
     * 
     * @param file
     *            The file which should exist
     * @param numBytes
     *            Number of bytes the file should contain
     * @return the given file
     */
    public static File ensureFile(
        final File file,
        final int numBytes)
        throws IOException
    {
        ensureExists(file, false);

        final byte[] bytes = new byte[numBytes];
        SecureRandomUtil.nextBytes(bytes);
        final int numBytesWritten = writeBytes(file.getPath(), bytes);

        if (numBytesWritten != numBytes)
        {
            throw new IOException("FileUtilitiy.ensureFile(...): "
                    + "Incorrect number of bytes written; file=" + file + ", numBytes="
                    + numBytes + ", numBytesWritten=" + numBytesWritten);
        }

        return file;
    }

    public static boolean mkdirs(
        File file)
    {
        return mkdirs(file, false);
    }

    /**
     * Attempts to transplant the permissions of parent directory chain to the child directory, recursively
     *
     * @param file
     * @param useParentPermissions
     * @return true if succeeded, false if unable
     */
    public static boolean mkdirs(
        File file,
        boolean useParentPermissions)
    {
        switch (SystemProperties.getOs())
        {
            case Windows:
                return mkdirsOnWindows(file, useParentPermissions);

            case Macintosh:
                return mkdirsOnMac(file, useParentPermissions);

            case Linux:
                return mkdirsOnLinux(file, useParentPermissions);

            default:
                // code needs to be maintained to support new operating systems
                if (useParentPermissions)
                {
                    log.warn("Requested parent permissions be used to create directory={} on unsupported OS={}",
                        file, SystemProperties.getOs());
                }
                return file.mkdirs();
        }
    }

    private static boolean mkdirsOnMac(
        File file,
        boolean useParentPermissions)
    {
        // Volume paths are never created; when requested, the parent's owner and POSIX permissions are copied
        if (file.exists())
        {
            return false;
        }
        try
        {
            file = file.getCanonicalFile();
        }
        catch (IOException e)
        {
            return false;
        }
        if (isSafePathAVolume(fixSeparators(file.getAbsolutePath())))
        {
            return false;
        }

        final File parent = file.getParentFile();
        if (parent != null &&
            (mkdirsOnMac(parent, useParentPermissions) || parent.exists()) && file.mkdir())
        {
            if (useParentPermissions)
            {
                try
                {
                    final Path parentPath = parent.toPath();
                    final Path childPath = file.toPath();
                    final UserPrincipal owner = Files.getOwner(parentPath);
                    final Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(parentPath);
                    log.debug("MAC set owner={} permissions={}", owner, permissions);
                    Files.setOwner(childPath, owner);
                    Files.setPosixFilePermissions(childPath, permissions);
                }
                catch (IOException e)
                {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private static boolean mkdirsOnWindows(
        File file,
        boolean useParentPermissions)
    {
        if (useParentPermissions)
        {
            if (file.exists())
            {
                return false;
            }
            File canonFile = null;
            try
            {
                canonFile = file.getCanonicalFile();
            }
            catch (IOException e)
            {
                return false;
            }
            File parent = canonFile.getParentFile();
            if (parent != null && (mkdirs(parent, useParentPermissions) || parent.exists()) && canonFile.mkdir())
            {
                final Path parentPath = parent.toPath();
                final Path childPath = canonFile.toPath();
                try
                {
                    AclFileAttributeView parentView = Files.getFileAttributeView(parentPath,
                        AclFileAttributeView.class);
                    AclFileAttributeView childView = Files.getFileAttributeView(childPath, AclFileAttributeView.class);
                    if (parentView != null && childView != null)
                    {
                        List<AclEntry> parentAcls = parentView.getAcl();
                        if (parentAcls != null)
                        {
                            log.debug("Set ACLs={} for path={}", parentAcls, childPath);
                            childView.setAcl(parentAcls);
                            return true;
                        }
                        else
                        {
                            log.debug("parentAcls is null, unable to set ACLs for path={}", childPath);
                        }
                    }
                    else
                    {
                        log.debug(
                            "Unable to retrieve required ACL file attribute views for item at path={} and/or its parent, parentView={} childView={}",
                            childPath, parentView, childView);
                    }
                }
                catch (IOException e)
                {
                    log.debug("Exception occurred attempting to set ACLs for path={}", childPath, e);
                    return false;
                }
            }
            return false;
        }
        else
        {
            return file.mkdirs();
        }
    }

    private static boolean mkdirsOnLinux(
        File file,
        boolean useParentPermissions)
    {
        if (useParentPermissions)
        {
            if (file.exists())
            {
                return false;
            }
            File canonFile = null;
            try
            {
                canonFile = file.getCanonicalFile();
            }
            catch (IOException e)
            {
                return false;
            }
            File parent = canonFile.getParentFile();
            if (parent != null && (mkdirs(parent, useParentPermissions) || parent.exists()) && canonFile.mkdir())
            {
                final Path parentPath = parent.toPath();
                final Path childPath = canonFile.toPath();
                try
                {
                    UserPrincipal owner = Files.getOwner(parentPath);
                    Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(parentPath);
                    log.debug("Set owner={} permissions={} for path={}", owner, permissions, childPath);
                    Files.setOwner(childPath, owner);
                    Files.setPosixFilePermissions(childPath, permissions);
                    return true;
                }
                catch (IOException e)
                {
                    return false;
                }
            }
            return false;
        }
        return file.mkdirs();
    }

    /**
     * Wrapper for mkdir that guards against creating a volume path on a Mac.
     * 
     * @param file The directory to create
     * @return true if the creation succeeded, false if not.
     */
    public static boolean mkdir(
        File file)
    {
        if (SystemProperties.isOs(Os.Macintosh))
        {
            return mkdirOnMac(file);
        }
        return file.mkdir();
    }

    private static boolean mkdirOnMac(
        File file)
    {
        // Volume paths are never created
        if (file.exists())
        {
            return false;
        }
        try
        {
            file = file.getCanonicalFile();
        }
        catch (IOException e)
        {
            return false;
        }
        if (isSafePathAVolume(fixSeparators(file.getAbsolutePath())))
        {
            return false;
        }
        return file.mkdir();
    }

    public static boolean isDirectory(
        File file)
    {
        if (file == null)
        {
            return false;
        }

        try
        {
            File trueFile = file.getCanonicalFile();
            if (!trueFile.exists())
                return false;
            if (trueFile.getParentFile() == null)
                return true;
            return file.isDirectory();
        }
        catch (IOException e)
        {
            return false;
        }
    }

    public static boolean isSymlink (File file)
    {
        if (file == null)
        {
            throw new NullPointerException("File object cannot be null");
        }
        File canonicalFile;
        try
        {
            if (file.getParent() == null)
            {
                canonicalFile = file;
            }
            else
            {
                File canonicalParentDir = file.getParentFile().getCanonicalFile();
                canonicalFile = new File(canonicalParentDir, file.getName());
            }
            return !canonicalFile.getCanonicalFile().equals(canonicalFile.getAbsoluteFile());
        }
        catch (IOException e)
        {
            throw new DebugRuntimeException("Error checking symlink", e);
        }
    }

    public static boolean isDirectoryEmpty(
        File file)
    {
        return isDirectory(file) && file.list().length == 0;
    }

    /**
     * Returns the name of the directory, which corresponds to the string between the last slash and the second last
     * slash. NOTE: the param must be PATH string separated by SEP (OR MAYBE ZIP_DIR_TERMINATOR??).
     */
    public static String getDirectoryName(
        String path)
    {
        if (path.length() == 1)
        {
            return path;
        }
        // for directories, we need to lob off the directory delineator first
        if (path.endsWith(SEP))
        {
            path = path.substring(0, path.length() - 1);
        }
        // POSSIBLE: use File.getName instead?
        // find the last '/'
        int pos = path.lastIndexOf(SEP_CHAR);
        if (pos == -1)
        {
            return path;
        }
        // remove now the directory portion of the entry name
        path = path.substring(pos + 1, path.length());
        return path;
    }

    /**
     * Ensure that the file exists on the local system with the exact name given.
     * 
     * @param file
     *            The file to check the name of.
     * @return True if the file exists with the exact name provided, false otherwise.
     */
    public static boolean existsWithExactName(
        File file)
    {
        if (!file.exists())
        {
            return false;
        }

        try
        {
            String givenPath = fixSeparators(file.getAbsolutePath());
            String realPath = fixSeparators(file.getCanonicalPath());
            return givenPath.equals(realPath);
        }
        catch (IOException e)
        {
            log.warn("{}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Returns true if a file object is accessed by something else in a conflicting way, or
     * it's open for writing by something else.
     * 
     * Must return false for files we can open in multiple modes
     * (e.g. if we have it open for writing, we can't ask if it's locked _from us_, since we can read/write to it fine).
     * 
     * @param file
     *            File to check
     * @return true if locked
     * 
     */
    public static boolean isLocked(
        final File file)
    {
        boolean locked = false;
        if (file.exists())
        {
            RandomAccessFile raf = null;
            try
            {

                // Attempt to open the file with read-write access.
                raf = new RandomAccessFile(file, "rw");

                // Gotta fetch the channel to do file locks
                final FileChannel fc = raf.getChannel();
                // tryLock instead of lock as it doesn't block.
                final FileLock lock = fc.tryLock();

                // if the lock is null, the file has to already be locked.
                locked = lock == null;

                if (lock != null)
                {
                    lock.release();
                }
            }
            catch (final Throwable e)
            {
                return isLockedException(file, e);
            }
            finally
            {
                /*
                 * Close the random access file. This will release any locks that we have on the file as well as
                 * any locks other processes had on it... but if they're still alive, locks will be reaquired very
                 * shortly.
                 */
                if (raf != null)
                {
                    try
                    {
                        raf.close();
                    }
                    catch (Throwable ignore)
                    {
                    }
                }
            }
        }
        return locked;
    }

    public static boolean isLockedException(
        final File file,
        final Throwable e)
    {
        /*
         * Initially we assume the file isn't locked.
         */
        boolean locked = false;

        /*
         * Check our exception class types and log any and all
         * exception messages just in case we have some oddball
         * case that presents itself as an exception in the way
         * we treat it.
         */
        if (e instanceof FileNotFoundException && file.exists())
        {
            locked = true;
        }
        else if (e instanceof IOException)
        {
            /*
             * Grab the exception message and check it for "lock".
             * This is how I suspect we'll get notified of VSS
             * file locks.
             */
            String msg = e.getMessage();
            if (LangUtils.hasValue(msg) && msg.toLowerCase().contains("lock"))
            {
                // File lock found. Don't assume deletion.
                locked = true;
                log.debug("File locked (VSS)", file, e);
            }
            else if (e.getCause() != null)
            {
                msg = e.getCause().getMessage();
                if (LangUtils.hasValue(msg) && msg.toLowerCase().contains("lock"))
                {
                    // File lock found. Don't assume deletion.
                    locked = true;
                    log.debug("File locked (VSS)", file, e);
                }
            }
        }

        if (locked == false)
        {
            log.debug("File not locked (VSS)", file, e);
        }
        return locked;
    }

    /**
     * Check an exact case of a file on disk even if OS supports case insensitive filesystems.
     * Windows is the only OS with issues here, so non-Windows OS (or if file doesn't exist)
     * this is the equivalent of File.getAbsolutePath()
     */
    public static String getSafePath(
        File file)
    {
        return getSafePath(file, SystemProperties.getOs());
    }

    /**
     * @param file
     * @param os
     * @return the case on disk
     */
    public static String getSafePath(
        File file,
        Os os)
    {
        String path = null;
        if (Os.Windows.equals(os) && file.exists())
        {
            try
            {
                Path realPath = file.toPath().toRealPath(LinkOption.NOFOLLOW_LINKS);
                path = fixSeparators(realPath.toString());
            }
            catch (final IOException e)
            {
                log.info("Unable to fetch case on disk for file: {}", file, e);
            }
            catch (final InvalidPathException e)
            {
                /**
                 * If an alternate data stream is passed to us,
                 * getSafePath() may fail.
                 *
                 * Pass the ADS path off to a helper method which
                 * determines the "real" path of the target file and
                 * grafts the name of the ADS onto the end of the path.
                 */
                log.debug("Attempting to get alternate data stream case on disk for file: {}", file);
                path = getAlternateDataStreamCaseOnDisk(file);
            }
        }
        if (path == null)
        {
            path = fixSeparators(file.getAbsolutePath());
        }
        //Do not convert volume name to upper case for non-Windows OS
        if (Os.Windows.equals(os) && path.charAt(0) >= LOWER_A_CHAR)
        {
            path = path.substring(0, 1).toUpperCase() + path.substring(1);
        }
        return path;
    }

    private static String getAlternateDataStreamCaseOnDisk(
        final File file)
    {
        return getAlternateDataStreamCaseOnDisk(file, SystemProperties.getOs());
    }

    /**
     * Alternate helper method to get properly cased path for alternate data stream.
     *
     * Requires Windows as the operating system. Returns null if the path is not an alternate data stream path or
     * can't be resolved.
     *
     * @param file
     * @return
     */
    @VisibleForTesting
    public static String getAlternateDataStreamCaseOnDisk(
        final File file,
        final Os os)
    {
        Preconditions.checkNotNull(file);
        Preconditions.checkArgument(os.equals(Os.Windows));

        String path = null;

        try
        {
            final String alternateDataStreamPath = file.toString();
            // Check for two ":", one for the drive letter and again for the ADS.
            if (StringUtils.countMatches(alternateDataStreamPath, COLON) == 2)
            {
                final int adsStartIndex = alternateDataStreamPath.lastIndexOf(COLON_CHAR);
                final String regularFilePath = alternateDataStreamPath.substring(0, adsStartIndex);
                final String adsPathComponent = alternateDataStreamPath.substring(adsStartIndex);
                log.debug(
                    "Attempting to determine path for alternate data stream for file={} "
                        + " Derived regular file path={}, adsPathComponent={}",
                        file, regularFilePath, adsPathComponent);

                final Path realPathForFile =
                        Paths.get(regularFilePath).toRealPath(LinkOption.NOFOLLOW_LINKS);
                path = fixSeparators(realPathForFile.toString().concat(adsPathComponent));
                log.debug("Properly cased recontructed path={}", path);
            }
        }
        catch (IOException | InvalidPathException exception)
        {
            log.info("Failed to determine case on disk for possible alternate data stream={}", file, exception);
        }

        return path;
    }

    /** Simple function for sorting paths regardless of platform */
    public static int compareSafePaths(
        String p1,
        String p2)
    {
        return fixSeparators(p1).compareTo(fixSeparators(p2));
    }

    /**
     * Fixes a string representing a file path on the file system so that it uses SEP on any file system.
     * 
     * @param path
     *            The path to fix.
     * @return The fixed path.
     */
    public static String fixSeparators(
        String path)
    {
        if (path == null)
        {
            return null;
        }
        return SystemProperties.isOs(Os.Windows) ? path.replace('\\', SEP_CHAR) : path;
    }

    /**
     * utility to replace back slashes with forward slashes
     * 
     * @param path
     * @return new string with slashes swapped
     */
    public static String replaceBackSlashes(
        final String path)
    {
        if (path == null)
        {
            return null;
        }
        return path.replace('\\', SEP_CHAR);
    }

    /**
     * Fixes a string representing a file path on the file system so that it uses the correctly deliminted characters for
     * the given OS. Note: func works for full or partial path, but (if relevant) the drive character needs to be
     * upper case
     * 
     * @param path
     *            The path to fix.
     * @return The fixed path.
     */
    public static String fixSeparatorsToOs(
        String path,
        Os os)
    {
        if (os.equals(Os.Windows))
        { // replace unix with windows separators
            return path.replace('/', '\\');
        }
        // replace windows with unix separator
        return path.replace('\\', '/');
    }

    /**
     * Returns the path relative to the root of its volume: separators are fixed, the first colon (the drive letter
     * separator) is removed, and a leading "//" or "/" is stripped.
     * 
     * <pre>
     * e.g.
     * full path: C:/dir/app.jar
     *    result: Cdir/app.jar
     * </pre>
     */
    public static String nonAbsolute(
        String path)
    {
        path = fixSeparators(path);
        path = path.replaceFirst(COLON, EMPTY); // get rid of drive letter
        if (path.indexOf(DRIVE) == 0)
        {
            path = path.substring(2);
        }
        if (path.indexOf(SEP_CHAR) == 0)
        {
            path = path.substring(1);
        }
        return path;
    }

    /**
     * Determine if one file is the parent of another. Both files do not have to exist on the disk, nor does the parent
     * file have to be a directory.
     * 
     * @param parentPath The path of the parent
     * @param childPath The path of the child
     * @return True if one is the parent of the other, false otherwise.
     */
    public static boolean isParent(
        File parentPath,
        File childPath)
    {
        return isParent(parentPath.getAbsolutePath(), childPath.getAbsolutePath());
    }

    /**
     * Determine if one file is the parent of another. Both files do not have to exist on the disk, nor does the parent
     * file have to be a directory.
     * 
     * @param parentPath The path of the parent
     * @param childPath The path of the child
     * @return True if one is the parent of the other, false otherwise.
     */
    public static boolean isParent(
        String parentPath,
        String childPath)
    {
        String parent = fixSeparators(parentPath);
        if (!parent.endsWith(SEP))
            parent += SEP_CHAR;

        String child = fixSeparators(childPath);

        return child.length() > parent.length() && child.startsWith(parent);
    }

    /**
     * Copy a list of files into a directory.
     * 
     * @param toDir
     *            The directory to copy files into.
     * @param files
     *            The files to copy into the directory.
     */
    public static void copyFiles(
        File toDir,
        File... files)
        throws IOException
    {
        mkdirs(toDir);

        if (!(toDir.exists() && toDir.isDirectory()))
        {
            log.warn("copyFiles: toDir must be a valid directory!");
            return;
        }

        for (File f : files)
        {
            try
            {
                copyFile(f, toDir);
            }
            catch (IOException e)
            {
                log.warn("File could not be copied: {}", f.getAbsolutePath());
                throw e;
            }
        }
    }

    /**
     * Copy a file. If copy is an existing directory then the file is copied into that directory using the same file
     * name as the orig file.
     * 
     * @param orig
     * @param copy
     * @return The copied file.
     * @throws IOException
     */
    public static File copyFile(
        File orig,
        File copy)
        throws IOException
    {
        // make sure orig exists
        ensurePath(orig);
        orig.createNewFile();

        // make sure copy parent dir exists
        ensurePath(copy);
        File copyFile = copy;
        if (copy.exists() && copy.isDirectory())
        { // construct copy file from copy and orig
            copyFile = new File(copy.getAbsolutePath() + SEP + orig.getName());
        }

        FileInputStream fis = null;
        FileOutputStream fos = null;
        try
        {
            fis = new FileInputStream(orig);
            fos = new FileOutputStream(copyFile);
            final FileChannel origChannel = fis.getChannel();
            final FileChannel copyChannel = fos.getChannel();

            long position = 0;
            long numTransferred;
            do
            {
                numTransferred = origChannel.transferTo(position, MAX_FILE_TRANSFER_BLOCK_SIZE, copyChannel);
                position += numTransferred;
            }
            while (numTransferred > 0);
        }
        finally
        {
            IOUtil.close(fis);
            IOUtil.close(fos);
        }

        return copyFile;
    }

    /**
     * Determine if the file or directory is empty of other directories and files. The file or directory must physically
     * exist on disk.
     * 
     * @param file
     *            The file or directory to check.
     * @return True if the file exists and is empty. False if it does not exist or has contents.
     */
    public static boolean isEmptyDirectory(
        File file)
    {
        if (file.isDirectory())
        {
            String[] files = file.list();
            return files == null || files.length == 0;
        }
        return false;
    }

    /**
     * Delete all files and directories recursively starting at the file provided.
     * 
     * @param file
     *            The file or directory to delete.
     * @return True if and only if the file or directory is successfully deleted, otherwise false.
     */
    public static boolean deleteAll(
        File file)
    {
        return deleteAll(file, true); // remove directories
    }

    /**
     * Delete all files recursively starting at the file provided, and optionally delete directories as well.
     * 
     * @param file
     *            The file or directory to delete.
     * @param removeDir
     *            True to remove directories as well. False to leave them.
     * @return True if and only if the file or directory is successfully deleted, otherwise false.
     */
    public static boolean deleteAll(
        File file,
        boolean removeDir)
    {
        return deleteAll(file, removeDir, true);
    }

    /**
     * Delete all files recursively starting at the file provided, and optionally delete directories and the top level
     * file as well.
     * 
     * @param file
     *            The file or directory to delete.
     * @param removeDirs
     *            True to remove directories as well. False to leave them.
     * @param removeTop
     *            False to leave the top level file at it's current name. This will leave an empty directory, for
     *            example.
     * @return True if and only if the file or directory is successfully deleted, otherwise false.
     */
    public static boolean deleteAll(
        File file,
        boolean removeDirs,
        boolean removeTop)
    {
        if (isDirectory(file) && !isSymlink(file))
        {
            final File[] files = file.listFiles();
            if (files != null)
            {
                for (int i = 0; i < files.length; i++)
                {
                    if (!deleteAll(files[i], removeDirs, true))
                    {
                        return false;
                    }
                }
            }
        }
        return removeTop ? isDirectory(file) && !removeDirs ? true : file.delete() : true;
    }

    /**
     * Delete all the files that match a given regex within the specified directory.
     * 
     * @param directory
     *            The directory containing the files to delete.
     * @param patternRegex
     *            The regex with which to search for files. The regex is applied to the filename for determining if
     *            the file matches this pattern or not.
     * @return The number of files that were deleted.
     */
    public static int deleteFiles(
        final File directory,
        final String patternRegex)
    {
        int numDeleted = 0;
        File[] files = directory.listFiles(new PatternFileFilter(patternRegex));
        if (files != null && files.length > 0)
        {
            for (File file : files)
            {
                if (file.delete())
                {
                    numDeleted++;
                }
            }
        }
        return numDeleted;
    }

    /**
     * Generates a checksum value for a file using the MD5 algorithm.
     * 
     * @param file
     *            is the File that will have the checksum generated on it
     * @return an MD5Value instance representing the File's checksum
     * @throws FileNotFoundException
     *             if the File does not exist
     * @throws IOException
     *             if something went wrong trying to read the File
     */
    public static MD5Value generateFileChecksum(
        File file)
        throws FileNotFoundException, IOException
    {
        if (isDirectory(file))
        {
            MD5 md5 = new MD5();
            md5.update(file.getPath());
            return new MD5Value(md5.getValue());
        }
        return new MD5Value(MD5.getHash(file));
    }

    /**
     * Verify that two files have the same checksum value. Checksums are generated using the MD5 algorithm.
     * 
     * @param fileOne
     *            is the first File to compare
     * @param fileTwo
     *            is the second File to compare
     * @return the comparison of the two MD5 checksums
     * @throws FileNotFoundException
     *             if one of the files does not exist
     * @throws IOException
     *             if something went wrong trying to read the files
     */
    public static boolean verifyFileChecksum(
        File fileOne,
        File fileTwo)
        throws IOException
    {
        final MD5Value fileOneChecksum = generateFileChecksum(fileOne);
        return verifyFileChecksum(fileOneChecksum, fileTwo);
    }

    /**
     * Verify that a given checksum and a file's checksum are the same.
     * Checksums are generated using the MD5 algorithm.
     * 
     * @param checksum
     *            to compare against the file's checksum
     * @param file
     *            to generate and compare a checksum against the given checksum value
     * @return the comparison of the two MD5 checksums
     * @throws IOException
     *             if something went wrong trying to read the file
     */
    public static boolean verifyFileChecksum(
        MD5Value checksum,
        File file)
        throws IOException
    {
        final MD5Value otherChecksum = generateFileChecksum(file);
        return verifyFileChecksum(checksum, otherChecksum);
    }

    /**
     * Verify that two checksum values are the same.
     * 
     * @param checksumOne
     *            is the first MD5Value to compare
     * @param checksumTwo
     *            is the second MD5Value to compare
     * @return the comparison of the two MD5 checksums
     */
    public static boolean verifyFileChecksum(
        MD5Value checksumOne,
        MD5Value checksumTwo)
    {
        final String checksumOneStringUppercase = checksumOne.asHex().toUpperCase();
        final String checksumTwoStringUppercase = checksumTwo.asHex().toUpperCase();
        return checksumOneStringUppercase.equals(checksumTwoStringUppercase);
    }

    /**
     * Zip up a single file into a .zip file with the same path as the source file.
     * 
     * @param sFile
     *            The file to zip.
     * @return The zip file referenced.
     */
    public static File zip(
        File sFile)
        throws IOException
    {

        return zip(new File[] { sFile }, new File(sFile.getAbsolutePath() + ".zip"), null, null);
    }

    /**
     * Zip up a single file into a .zip file with the same path as the source file.
     * 
     * @param sFile
     *            The file to zip.
     * @return The zip file referenced.
     */
    public static File zip(
        File sFile,
        IZipCallBack callback)
        throws IOException
    {
        return zip(sFile, new File(sFile.getAbsolutePath() + ".zip"), callback);
    }

    /**
     * Zip up a single file into a .zip file at the given path.
     * 
     * @param sFile
     *            The file to zip.
     * @param archiveName
     *            THe name of the zip file to create.
     * @return The zip file referenced.
     */
    public static File zip(
        File sFile,
        File archiveName,
        IZipCallBack callback)
        throws IOException
    {
        return zip(new File[] { sFile }, archiveName, null, callback);
    }

    public static File zip(
        File sFile,
        File archiveName)
        throws IOException
    {
        return zip(new File[] { sFile }, archiveName, null, null);
    }

    public static File zip(
        File[] sFiles,
        File archiveName)
        throws IOException
    {
        return zip(sFiles, archiveName, null, null);
    }

    /**
     * Zip up a set of files into a .zip file at the given path.
     * 
     * @param sFiles
     *            The files to zip.
     * @param archiveName
     *            THe name of the zip file to create.
     * @return The zip file referenced.
     */
    public static File zip(
        File[] sFiles,
        File archiveName,
        FileFilter filter,
        IZipCallBack callback)
        throws IOException
    {
        final C42ZipOutputStream zos =
                new C42ZipOutputStream(new BufferedOutputStream(new FileOutputStream(archiveName)), callback);
        zos.setMethod(ZipOutputStream.DEFLATED);

        try
        {
            for (File sFile : sFiles)
            {
                zip(zos, sFile, null, filter, callback);
            }
        }
        finally
        {
            if (zos != null)
            {
                try
                {
                    zos.close(); // tells zip to finish writing entries
                }
                catch (final IOException e)
                {
                    // can't do much about it.
                }
            }
        }

        return archiveName;
    }

    /**
     * Zip up a file into the designated ZipOutputStream. If sFile is a directory then all of its sub-files and
     * directories will also be zipped.
     * 
     * @param zos
     *            The ZipOutputStream to add the file to.
     * @param sFile
     *            The file to zip.
     * @param parentName
     *            The path minus the filename to use. For example, if the file is /Users/me/test/file.txt, then the path
     *            is "Users/me/test/"
     * @param filter
     *            A FileFilter which indicates which files should be accepted in the zip.
     * @param callback
     *            An optional callback which will be called for each file as soon as it is processed.
     */
    private static void zip(
        ZipOutputStream zos,
        File sFile,
        String parentName,
        FileFilter filter,
        IZipCallBack callback)
        throws IOException
    {
        final String adjustedParentName = (parentName != null ? parentName + ZIP_DIR_TERMINATOR : EMPTY);

        zipFile(zos, sFile, adjustedParentName);

        if (callback != null)
        {
            callback.fileStarted(sFile);
        }

        if (sFile.isDirectory())
        { // will handle sFile being file types NOT part of
          // filtering if sFile is the initial file (the one with
          // no parent name)
            log.trace("DIRECTORY; file={}", sFile.getAbsolutePath());
            // Always return if a directory no matter it's content is.
            // we don't recursively walk the directory to see if any children
            // match, we do what the filter asks by passing it all child,
            // 
            final File[] children = sFile.listFiles(filter);

            for (final File child : children != null ? children : new File[0])
            {
                zip(zos, child, adjustedParentName + sFile.getName(), filter, callback);
            }
        }
        else
        {
            log.trace("GOOD FILE; file={}", sFile.getAbsolutePath());
        }

    }

    /**
     * Zip up a file into the designated ZipOutputStream. If the file is a directory then a single directory entry is
     * added for the directory.
     * 
     * @param zos
     *            The ZipOutputStream to add the file to.
     * @param file
     *            The file to zip.
     * @param parentName
     *            The path minus the filename to use. For example, if the file is /Users/me/test/file.txt, then the path
     *            is "Users/me/test/"
     */
    private static void zipFile(
        ZipOutputStream zos,
        File file,
        String parentName)
        throws IOException
    {
        try
        {
            if (file.isDirectory())
            {
                // only write directories without children (otherwise
                // write files and their full path with children
                if (file.listFiles() == null || file.listFiles().length == 0)
                {
                    final ZipEntry entry = new ZipEntry(parentName + file.getName() + ZIP_DIR_TERMINATOR);
                    entry.setMethod(ZipOutputStream.DEFLATED);
                    zos.putNextEntry(entry);
                }
            }
            else
            {
                // Write the file to the zip output stream.
                final CRC32 crc = new CRC32();

                parentName = (parentName != null && parentName.endsWith(ZIP_DIR_TERMINATOR) ? parentName : parentName +
                        ZIP_DIR_TERMINATOR);

                final ZipEntry entry = new ZipEntry(parentName + file.getName());
                entry.setMethod(ZipOutputStream.DEFLATED);
                entry.setSize(file.length());

                if (file.length() < MAX_SINGLE_PASS_SIZE)
                {
                    // Just read the bytes in all at once.
                    byte[] byteArray = readBytes(file.getAbsolutePath());
                    int byteArraySize = byteArray.length;
                    crc.update(byteArray, 0, byteArraySize);
                    entry.setCrc(crc.getValue());

                    zos.putNextEntry(entry);
                    zos.write(byteArray, 0, byteArraySize);
                }
                else
                {
                    BufferedInputStream fis = new BufferedInputStream(new FileInputStream(file));
                    byte[] byteArray = new byte[2048];
                    try
                    {

                        int bytesRead = fis.read(byteArray);
                        while (bytesRead >= 0)
                        {
                            crc.update(byteArray, 0, bytesRead);
                            bytesRead = fis.read(byteArray);
                        }
                        entry.setCrc(crc.getValue());

                        zos.putNextEntry(entry);

                        fis.close();
                        fis = new BufferedInputStream(new FileInputStream(file));
                        bytesRead = fis.read(byteArray);
                        while (bytesRead >= 0)
                        {
                            zos.write(byteArray, 0, bytesRead);
                            bytesRead = fis.read(byteArray);
                        }
                    }
                    finally
                    {
                        if (fis != null)
                        {
                            fis.close();
                        }
                    }
                }
            }
        }
        catch (final Throwable t)
        {
            final ZipEntry entry = new ZipEntry(parentName + file.getName());
            entry.setMethod(ZipOutputStream.DEFLATED);
            entry.setSize(file.length());
            zos.putNextEntry(entry);
        }
        finally
        {
            if (zos != null)
            {
                // tell zip we're done writing this entry
                zos.closeEntry();
            }
        }
    }

    /**
     * Unzip an input file into an output folder.
     * 
     * @param inputFile
     *            The .zip file to extract files from.
     * @param outputFolder
     *            The path to extract the files into.
     * @throws IOException
     */
    public static void unzip(
        final File inputFile,
        final File outputFolder)
        throws IOException
    {
        assert inputFile.canRead() && inputFile.isFile();
        assert outputFolder.canWrite() && isDirectory(outputFolder) && outputFolder.exists();
        int BUFFER = 2048;
        BufferedOutputStream dest = null;
        final FileInputStream fis = new FileInputStream(inputFile);
        final ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
        try
        {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null)
            {
                /*
                 * Only extract non-directories. Extracting a file will automatically cause the parent directory to be
                 * created.
                 */
                if (!entry.isDirectory())
                {
                    int count;
                    byte[] data = new byte[BUFFER];

                    /*
                     * Use the the given outputFolder as the target of the extracted file.
                     */
                    File outputFile = getDescendentPath(outputFolder, entry.getName());
                    boolean mkdirs = ensurePath(outputFile);
                    if (!mkdirs)
                    {
                        throw new RuntimeException(
                                "Unable to extract files, failed to mkdirs. file=" + outputFile);
                    }

                    FileOutputStream fos = new FileOutputStream(outputFile);
                    dest = new BufferedOutputStream(fos, BUFFER);
                    while ((count = zis.read(data, 0, BUFFER)) != -1)
                    {
                        dest.write(data, 0, count);
                    }
                    dest.flush();
                    dest.close();
                }
            }
        }
        finally
        {
            if (fis != null)
            {
                fis.close();
            }
            if (zis != null)
            {
                zis.close();
            }
        }
    }

    /**
     * Mitigates path traversal attacks.
     * 
     * Calculates and returns a File relative to the given directory.
     * 
     * If the file is relative and attempts to traverse "upwards" of the relative
     * directory (via "../"), an exception is thrown.
     * 
     * No effort is made to prevent traversal to absolute paths, such as "/".
     * 
     * @param directory
     * @param relativePath
     * @return
     * @throws PathTraversalException
     */
    public static File getDescendentPath(File directory, String relativePath)
            throws PathTraversalException
    {
        // Tokenize and search for ".."
        String separatorRegex = SystemProperties.isOs(Os.Windows) ? "[/\\\\]" : SEP;

        String[] components = relativePath.split(separatorRegex);

        if (LangUtils.in("..", components))
        {
            throw new PathTraversalException(directory, relativePath);
        }
        return new File(directory, relativePath);
    }

    public static class PathTraversalException extends IOException
    {
        private static final long serialVersionUID = 1L;

        public PathTraversalException(File directory, String relativePath)
        {
            super("Path traversal detected! directory=" + directory + ", relativePath=" + relativePath);
        }
    }

    /**
     * gzip/gunzip methods.
     */
    public static void gzip(
        File inputFile,
        File outputFile)
        throws CompressionIOException
    {
        gzip(inputFile, outputFile, null);
    }

    public static void gzip(
        File inputFile,
        File outputFile,
        Control control)
        throws CompressionIOException
    {
        try
        {
            InputStream in = new FileInputStream(inputFile);
            GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(outputFile), 16384);
            transfer(in, out, control);
            in.close();
            out.close();
        }
        catch (IOException e)
        {
            throw new CompressionIOException("IOException in gzip", e);
        }
    }

    public static void gunzip(
        File inputFile,
        File outputFile)
        throws CompressionIOException
    {
        gunzip(inputFile, outputFile, null);
    }

    public static void gunzip(
        File inputFile,
        File outputFile,
        Control control)
        throws CompressionIOException
    {
        try
        {
            InputStream in = new GZIPInputStream(new FileInputStream(inputFile), 16384);
            OutputStream out = new FileOutputStream(outputFile);
            transfer(in, out, control);
            in.close();
            out.close();
        }
        catch (IOException e)
        {
            throw new CompressionIOException("IOException in gunzip", e);
        }
    }

    private static void transfer(
        InputStream in,
        OutputStream out,
        Control control)
        throws IOException
    {
        byte[] buf = new byte[8 * 1024];
        int len;
        int total = 0;
        int checkSize = 512 * 1024;
        int controlCheck = checkSize;
        while ((len = in.read(buf)) > 0)
        {
            out.write(buf, 0, len);
            if (control != null)
            {
                total += len;
                if (total > controlCheck)
                {
                    controlCheck = total + checkSize;
                    control.check();
                }
            }
        }
    }

    /**
     * Inject string into the name of provided file, before the extension
     * If there is no extension, put at end of name
     * 
     * @param path
     * @return
     */
    public static String inject(
        String path,
        String str)
    {
        int lastIndexOf = path.lastIndexOf(DOT_CHAR);
        if (lastIndexOf > -1)
        {
            return path.substring(0, lastIndexOf) + str + path.substring(lastIndexOf);
        }
        return path + str;
    }

    public static String prepend(
        final File path,
        final String str)
    {
        String parent = path.getParent();
        return (parent != null ? parent + SEP : EMPTY) + str + path.getName();
    }

    /**
     * Writes bytes to the given path name and again at 1 second intervals until 3 retries have failed.
     * Suitable for writing small amounts of data. Throws an IOException if all retry attempts fail.
     */
    public static void writeBytesParanoid(
        String path,
        byte[] bytesToWrite)
        throws FileNotFoundException, IOException
    {

        if (!LangUtils.hasValue(path))
        {
            return;
        }
        if (!LangUtils.hasValue(path))
        {
            return;
        }

        final int attempts = 3;
        final int delayBetweenAttempts = 1000;

        try
        {
            boolean success = false;
            int bytesWritten = 0;
            for (int i = 0; i < 3; i++)
            {

                bytesWritten = writeBytesDurable(path, ByteBuffer.wrap(bytesToWrite));

                if (bytesWritten == bytesToWrite.length)
                {
                    byte[] bytes = readBytes(path);

                    if (ByteArray.equals(bytesToWrite, bytes))
                    {
                        success = true;
                        break;
                    }
                    else
                    {
                        log.warn("Unable to write bytes, verify mismatch. file={}", path);
                    }
                }
                else
                {
                    log.warn("Unable to write bytes, not all bytes written. file={}", path);
                }

                Thread.sleep(delayBetweenAttempts);
            }

            if (!success)
            {
                throw new IOException("Unable to write bytes, failed after " + attempts +
                    " attempts. file=" + path);
            }
        }
        catch (InterruptedException e)
        {
            throw new IOException("Unable to write bytes, interrupted during retry. file=" + path);
        }
    }

    public static int writeBytes(
        String path,
        byte[] bytesToWrite)
        throws FileNotFoundException, IOException
    {
        return writeBytes(path, ByteBuffer.wrap(bytesToWrite), false);
    }

    /**
     * Writes bytes to the given path path name. Suitable for writing small amounts of data.
     * 
     * @return number of bytes written.
     */
    public static int writeBytes(
        String path,
        ByteBuffer bytesToWrite)
        throws FileNotFoundException, IOException
    {
        return writeBytes(path, bytesToWrite, false);
    }

    /**
     * Writes bytes to the given path path name. Suitable for writing small amounts of data.
     * 
     * @return number of bytes written.
     */
    public static int writeBytesDurable(
        String path,
        byte[] bytesToWrite)
        throws FileNotFoundException, IOException
    {
        return writeBytes(path, ByteBuffer.wrap(bytesToWrite), true);
    }

    /**
     * Writes bytes to the given path path name and forces the fsync(). Suitable for writing small amounts of data.
     * 
     * @return number of bytes written.
     */
    public static int writeBytesDurable(
        String path,
        ByteBuffer bytesToWrite)
        throws FileNotFoundException, IOException
    {
        return writeBytes(path, bytesToWrite, true);
    }

    /**
     * Writes bytes to the given path path name. Suitable for writing small amounts of data.
     * 
     * @return number of bytes written.
     */
    private static int writeBytes(
        String path,
        ByteBuffer bytesToWrite,
        boolean force)
        throws FileNotFoundException, IOException
    {
        FileUtility.ensurePath(path);
        FileOutputStream fos = new FileOutputStream(path);
        final FileChannel fc = fos.getChannel();
        try
        {
            int bytesWritten;
            int totalBytesWritten = 0;

            do
            {
                bytesWritten = fc.write(bytesToWrite);
                totalBytesWritten += bytesWritten;
            }
            while (bytesToWrite.hasRemaining() && bytesWritten > 0);
            return totalBytesWritten;
        }
        finally
        {
            if (force)
            {
                fc.force(true);
            }
            IOUtil.close(fos);
        }
    }

    /**
     * Read all bytes fro the given file path name. Suitable for reading small amounts of data.
     * 
     * @return the bytes read.
     */
    public static byte[] readBytes(
        String path)
        throws FileNotFoundException, IOException
    {
        final FileInputStream fis = new FileInputStream(path);
        final FileChannel chan = fis.getChannel();
        try
        {
            final int len = (int)chan.size();
            final ByteBuffer buf = ByteBuffer.allocate(len);
            chan.read(buf);
            return buf.array();
        }
        finally
        {
            IOUtil.close(fis);
        }
    }

    /**
     * Method readTextFile ...
     * 
     * @param path of type String
     * @return String
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static String readTextFile(
        String path)
        throws FileNotFoundException, IOException
    {
        File f = new File(path);
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = new BufferedReader(new FileReader(f));
        try
        {

            String line = reader.readLine();

            while (line != null)
            {
                builder.append(line).append("\n"); //$NON-NLS-1$
                line = reader.readLine();
            }
        }
        finally
        {
            reader.close();
        }

        return builder.toString();
    }

    /**
     * Method isValidFilenameCharacter ...
     * 
     * @param c of type char
     * @param os of type Os
     * @return boolean
     */
    public static boolean isValidFilenameCharacter(
        char c,
        Os os)
    {
        if (Os.Windows.equals(os))
        {
            return c > 0x1F && c != '<' && c != '>' && c != '"' && c != '/' && c != '\\' && c != '|' && c != ':' &&
                    c != '*' && c != '?';
        }
        else
        {
            return c > 0x1F && c != '/';
        }
    }

    /**
     * Logs information about a file.
     * 
     * @param file
     */
    public static void log(
        File file)
    {
        try
        {
            log.info("{}", file); //$NON-NLS-1$
            log.info("+ length={}", file.length()); //$NON-NLS-1$
            log.info("+ isAbsolute={}", file.isAbsolute()); //$NON-NLS-1$
            log.info("+ isDirectory={}", isDirectory(file)); //$NON-NLS-1$
            log.info("+ isFile={}", file.isFile()); //$NON-NLS-1$
            log.info("+ isHidden={}", file.isHidden()); //$NON-NLS-1$
            log.info("+ getParent={}", file.getParent()); //$NON-NLS-1$
            log.info("+ getName={}", file.getName()); //$NON-NLS-1$
            log.info("+ getPath={}", file.getPath()); //$NON-NLS-1$
            log.info("+ getAbsolutePath={}", file.getAbsolutePath()); //$NON-NLS-1$
            File absFile = file.getAbsoluteFile();
            log.info("+ absFile={}", absFile); //$NON-NLS-1$
            log.info("+ absFile={}", absFile.getAbsoluteFile()); //$NON-NLS-1$
            log.info("+ getCanonicalPath={}", file.getCanonicalPath()); //$NON-NLS-1$
            log.info("+ getSafePath={}", getSafePath(file)); //$NON-NLS-1$
            log.info("+ nonAbsolute={}", nonAbsolute(file.getPath())); //$NON-NLS-1$
            log.info("+ nonAbsolute safePath={}", nonAbsolute(getSafePath(file))); //$NON-NLS-1$

            File[] files = file.listFiles();
            log.info("+ files={}", files != null ? "" + Arrays.asList(files) : EMPTY); //$NON-NLS-1$
        }
        catch (IOException e)
        {
            log.warn("Exception logging file info {}", e.toString(), e); //$NON-NLS-1$
        }
    }

    /**
     * Gets the volume name from the provided full path.
     * 
     * @param name The path
     * @return The name of the volumn or null if it is not located on a volume
     */
    public static String getVolumeName(
        String name)
    {
        // Take out windows separators
        name = fixSeparators(name);
        if (!LangUtils.hasValue(name))
        {
            return null;
        }
        if (name.startsWith(DRIVE))
        {
            if (name.length() > 2)
            {
                int index = name.indexOf(SEP_CHAR, 2);
                if (index > 2)
                {
                    return name.substring(2, index);
                }
                return name.substring(2);
            }
        }
        else if (name.startsWith(SEP))
        {
            String volName = getMacVolumeName(name);
            if (volName != null)
            {
                return volName;
            }
            return SEP;
        }
        else if (name.length() >= 2 && name.charAt(1) == COLON_CHAR)
        {
            // Must be windows
            return name.substring(0, 1);
        }
        log.warn("Unable to determine volume name, maybe its not a fully qualified path. path={}", name);
        return SEP; // Default to root if there are any unforeseen surprises.
    }

    public static String getMacVolumeName(
        String name)
    {
        if (name.startsWith(VOLUMES))
        {
            int endIndex = name.indexOf(SEP_CHAR, VOLUMES.length());
            if (endIndex > VOLUMES.length())
            {
                return name.substring(VOLUMES.length(), endIndex);
            }
            else if (name.length() > VOLUMES.length())
            {
                return name.substring(VOLUMES.length());
            }
        }
        return null;
    }

    /**
     * Returns the current name of the Mac OS X boot volume.
     * 
     * @return Name of boot volume, or null if there was an error.
     */
    public static String getMacRootVolumeName()
    {
        if (SystemProperties.isOs(Os.Macintosh))
        {
            // Check contents of /Volumes
            final File[] volumes = new File(VOLUMES).listFiles(new FileFilter()
            {
                @Override
                // Only return visible directories. Ignore other files in /Volumes
                public boolean accept(
                    File pathname)
                {
                    return pathname.isDirectory() && pathname.exists() && !pathname.isHidden();
                }
            });
            for (File f : volumes)
            {
                try
                {
                    if (f.getCanonicalPath().equals(SEP))
                    {
                        // Found ya
                        return f.getName();
                    }
                }
                catch (IOException e)
                {
                    log.warn("{}", e.getMessage(), e);
                }
            }
        }
        return null;
    }

    /**
     * Returns true if safePath seems to indicate that the path is representing a volume.
     * think drive letters on Windows but only a path '/'
     */
    public static boolean isSafePathAVolume(
        final String safePath)
    {

        if (safePath.equals(SEP))
        {
            return true;
        }
        if (safePath.length() <= 3 && safePath.length() > 1 && safePath.charAt(1) == COLON_CHAR)
        {
            return true;
        }
        if (safePath.startsWith(VOLUMES) && safePath.length() > VOLUMES.length())
        {
            final int sepInd = safePath.indexOf('/', VOLUMES.length());
            return sepInd == -1 || //
            sepInd == safePath.length() - 1;
        }
        return false;
    }

    public static boolean isSafePathAValidPath(
        final String safePath,
        Os os)
    {
        if (Os.Windows.equals(os))
        {
            return (safePath.length() > 1 && safePath.charAt(1) == COLON_CHAR);
        }
        else
        {
            return (safePath.length() > 0 && safePath.charAt(0) == SEP_CHAR);

        }
    }

    /**
     * Returns true if such a path could be confused as a bundle. Usually a
     * path must start and terminate with '/'. We test for partial match, as
     * this may be used to speedup processes innumerable bundles.
     */
    public static boolean isBundle(
        final String path)
    {
        if (SystemProperties.isOs(Os.Macintosh))
        {
            for (String ext : MAC_BUNDLE_EXTENSIONS)
            {
                if (path.toLowerCase().endsWith((ext + SEP_CHAR).toLowerCase()))
                {
                    return true;
                }
            }
        }
        else if (SystemProperties.isOs(Os.Windows))
        {
            for (String ext : WIN_BUNDLE_EXTENSIONS)
            {
                if (path.toLowerCase().endsWith(ext + SEP_CHAR))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * safePath(url) only ... not volume .
     *
     * Or path with trailing '/'
     */
    public static boolean isWindowsRoot(
        final String safePath)
    {
        return safePath.length() == 3 && //
               safePath.charAt(1) == COLON_CHAR && //
               safePath.charAt(2) == SEP_CHAR; //
    }

    /**
     * Calculate how much space is taken up by the file or directory.
     * 
     * @param file of file to calculate
     * @returns the total number of bytes
     */
    public static long calcDiskUsage(
        File file)
    {
        long byteCount = 0;

        if (file != null && file.exists())
        {
            if (file.isFile())
            {
                byteCount = file.length();
            }
            else if (file.isDirectory())
            {
                final String[] contents = file.list();

                if (contents != null)
                {
                    for (final String element : contents)
                    {
                        byteCount += calcDiskUsage(new File(file, element));
                    }
                }
            }
        }

        return byteCount;
    }

    /** Static class containing stats for logFiles method. */
    private static final class LogStats
    {
        int  numFiles;
        int  numDirs;
        int  numOther; // should _always_ be zero
        long numBytes;
    }

    /**
     * Logs all files contained in the tree rooted at the given directory (similar to NUnix/Windows find). Posts stats
     * about find files after the log.
     */
    public static void logFiles(
        File file)
    {
        LogStats stats = new LogStats();
        logFiles(file, stats);

        log.info(
            file + "{}: numDirs={}, numFiles={}, numBytes={}, {}", //$NON-NLS-1$
            stats.numDirs,
            stats.numFiles,
            stats.numBytes,
            // Log "other" number only if there was one ...
            // ... which there _never_ should be:-)
            stats.numOther > 0 ? ", numOther=" + stats.numOther : "" //$NON-NLS-1$
        );
    }

    /**
     * Internal logFiles helper that maintains state.
     * 
     * @param file
     * @param stats
     */
    private static void logFiles(
        File file,
        LogStats stats)
    {
        if (file != null && file.exists())
        {
            if (file.isFile())
            { // a file
                long len = file.length();
                ++stats.numFiles;
                stats.numBytes += len; // sum bytes

                log.info(len + "{} {} {} ", len, new Date(file.lastModified()), file.getAbsolutePath());
            }
            // potential normal and symlinked directories
            else if (file.isDirectory())
            {
                ++stats.numDirs;
                // protect against a null return from listFiles
                File[] children = file.listFiles();

                if (children != null && children.length > 0)
                {
                    for (final File child : children)
                    {
                        logFiles(child, stats);
                    }
                }
            }
            else
            {
                ++stats.numOther;
            }
        }
    }

    /**
     * Returns the next sequence for a file by adding a number to the name of a file (e.g. c:/test.txt would become
     * c:/test_1.txt and c:/test.txt would become c:/test_2.txt and so on).
     * 
     * @param file of file to get next sequence
     * @returns newFile
     */
    public static File getNextFile(
        File file)
    {
        File newFile = null;

        if (file != null)
        {
            File parent = file.getParentFile();

            String parentPath = (parent != null ? parent.getAbsolutePath() : "");
            String filename = file.getName();
            String basename = filename;
            String extension = "";

            int index = filename.lastIndexOf(DOT);

            if (index > 0)
            {
                basename = filename.substring(0, index);
                extension = DOT + filename.substring(index + 1);
            }

            Integer nextSequence = getNextSequence(file);
            newFile = new File(parentPath + File.separator + basename + "_" + nextSequence + extension);
        }

        return newFile;
    }

    /**
     * Get the next sequence a file to be appended to the file name.
     * 
     * @param file of file to get next sequence
     * @returns nextSequence
     */
    public static Integer getNextSequence(
        final File file)
    {
        Integer nextSequence = null;

        if (file != null)
        {
            File newFile = null;
            int counter = 0;

            File parent = file.getParentFile();

            String parentPath = (parent != null ? parent.getAbsolutePath() : "");
            String filename = file.getName();
            String basename = filename;
            String extension = "";

            int index = filename.lastIndexOf(DOT);

            if (index > 0)
            {
                basename = filename.substring(0, index);
                extension = DOT + filename.substring(index + 1);
            }

            newFile = new File(parentPath + File.separator + basename + "_" + ++counter + extension);

            while (newFile.exists())
            {
                newFile = new File(parentPath + File.separator + basename + "_" + ++counter + extension);
            }

            nextSequence = Integer.valueOf(counter);
        }

        return nextSequence;
    }

    /**
     * Creates File objects from the given strings and calls <tt>equals()</tt> on the File objects.
     * 
     * @param pathA
     * @param pathB
     * @return {@code true} if and only if the argument is not <tt>null</tt> and is a <tt>File</tt> object that
     *         represents the same abstract pathname as this object.
     */
    static public boolean equals (
        final String pathA,
        final String pathB)
    {
        return new File(pathA).equals(new File(pathB));
    }

    /**
     * Creates File objects from the given strings and calls <tt>compareTo()</tt> on the File objects.
     * 
     * @param pathA
     * @param pathB
     * @return zero if the argument is equal to this abstract pathname, a value less than zero if this abstract
     *         pathname is lexicographically less than the argument, or a value greater than zero if this abstract
     *         pathname is lexicographically greater than the argument
     */
    static public int compareTo (
        final String pathA,
        final String pathB)
    {
        return new File(pathA).compareTo(new File(pathB));
    }

    /**
     * Checks whether two file objects are on the same volume, specifically if they are both on the same drive if we're
     * on windows. This does not use {@link File#getPath()} or anything like that because the content or format of the
     * path may depend on how the {@link File} object was created, regardless of the fact that it represents the same
     * path, i.e. two files might be using different separators as a result of casting or not.
     * 
     * @param file1
     *            a reference to the first {@link File} object to compare
     * @param file2
     *            a reference to the second {@link File} object to compare
     * @return {@code true} if the File objects are on the same volume; {@code false} otherwise
     * @throws IOException
     *             thrown from {@link File#getCanonicalPath()}
     * @see File#getCanonicalPath()
     */
    public static boolean isSameVolume(
        final File file1,
        final File file2)
        throws IOException
    {
        boolean sameVolume = true;
        if (SystemProperties.isOs(Os.Windows))
        {
            char srcDrive = file1.getCanonicalPath().charAt(0);
            char dstDrive = file2.getCanonicalPath().charAt(0);
            if (srcDrive != dstDrive)
            {
                sameVolume = false;
            }
        }
        return sameVolume;
    }

    /**
     * Writes a file contingent on the given id. If the file already exists, no changes are made. Otherwise, a file is
     * created whose name is the same as the {@link Long#toString()} equivalent of the given id.
     * 
     * @param folder
     *            the folder to mark
     * @param id
     * @throws IOException
     * @return
     *         {@code true} if the file did not already exist and {@code false} if the file already existed.
     */
    public static boolean tagFolder(
        final File folder,
        final long id)
        throws IOException
    {
        if (!folder.isDirectory()) { return false; }

        final String idStr = "" + id;
        final File idPath = new File(folder, idStr);
        if (idPath.exists()) { return false; }
        FileOutputStream out = null;
        try
        {
            out = new FileOutputStream(idPath);
            out.write(idStr.getBytes());
            out.flush();
            return true;
        }
        finally
        {
            if (out != null)
            {
                out.close();
            }
        }
    }

    /**
     * Holds read, write and execute permissions as separate flags.
     * Allows us to simplify our translations for lightweight ACLs.
     */
    public static class SimpleFilePermissions
    {
        private boolean read;
        private boolean write;
        private boolean execute;


        public SimpleFilePermissions setRead(boolean read)
        {
            this.read = read;
            return this;
        }


        public SimpleFilePermissions setWrite(boolean write)
        {
            this.write = write;
            return this;
        }


        public SimpleFilePermissions setExecute(boolean execute)
        {
            this.execute = execute;
            return this;
        }


        public boolean isRead()
        {
            return read;
        }


        public boolean isWrite()
        {
            return write;
        }


        public boolean isExecute()
        {
            return execute;
        }


        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            sb.append("read=").append(read);
            sb.append(", write=").append(write);
            sb.append(", execute=").append(execute);
            return sb.toString();
        }
    }

    /**
     * Converts specified simplePermissions into corresponding OS specific ACLs for the owner of the specified
     * file and applies these permissions. Any ACL entries for the owner that perform another/contradictory action
     * will be removed during operation. Allow entries for accounts that are not the owner of the file are removed;
     * their deny entries are left unchanged.
     *
     * @param path the file to apply permissions to
     * @param simpleFilePermissions permissions
     * @param failIfUnable fail if unable to alter permissions. ignore otherwise.
     * @throws IOException fail if the OS does not support ACLs or POSIX permissions
     */
    public static void setFileOwnerPermissions(Path path, SimpleFilePermissions simpleFilePermissions,
                                               boolean failIfUnable) throws IOException
    {
        try
        {
            AclFileAttributeView aclFileAttributes = Files.getFileAttributeView(path, AclFileAttributeView.class);
            if (aclFileAttributes != null)
            {
                // ACL type operating system (Window/Solaris)
                setACLFileOwnerPermissions(path, aclFileAttributes, simpleFilePermissions);
            }
            else
            {
                // POSIX type operating system (Linux/Mac)
                setPosixFileOwnerPermissions(path, simpleFilePermissions);
            }
            log.debug("Restrictive file owner permissions successfully applied to {}", path);
        }
        catch (IOException e)
        {
            // some systems can't mange this even with their default permissions
            log.warn("Unable to apply owner file permissions to {}; {}", path, simpleFilePermissions);
            if (failIfUnable)
            {
                throw e;
            }
        }
    }


    private static void setACLFileOwnerPermissions(Path path, AclFileAttributeView aclFileAttributes,
                                                   SimpleFilePermissions simpleFilePermissions) throws IOException
    {
        UserPrincipal fileOwner = Files.getOwner(path);
        List<AclEntry> aclList = aclFileAttributes.getAcl();
        for (AclEntry aclEntry : new ArrayList<>(aclList))
        {
            // allow entries are dropped and rebuilt for the owner only
            if (aclEntry.type() == AclEntryType.ALLOW)
            {
                aclList.remove(aclEntry);
                if (fileOwner.equals(aclEntry.principal()))
                {
                    Set<AclEntryPermission> aclEntryPermissions = aclEntry.permissions();
                    if (simpleFilePermissions.isRead())
                    {
                        aclEntryPermissions.add(AclEntryPermission.READ_DATA);
                    }
                    else
                    {
                        aclEntryPermissions.remove(AclEntryPermission.READ_DATA);
                    }
                    if (simpleFilePermissions.isWrite())
                    {
                        aclEntryPermissions.add(AclEntryPermission.WRITE_DATA);
                        aclEntryPermissions.add(AclEntryPermission.DELETE);
                    }
                    else
                    {
                        aclEntryPermissions.remove(AclEntryPermission.WRITE_DATA);
                        aclEntryPermissions.remove(AclEntryPermission.DELETE);
                    }
                    if (simpleFilePermissions.isExecute())
                    {
                        aclEntryPermissions.add(AclEntryPermission.EXECUTE);
                    }
                    else
                    {
                        aclEntryPermissions.remove(AclEntryPermission.EXECUTE);
                    }
                    AclEntry.Builder builder = AclEntry.newBuilder(aclEntry);
                    builder.setPermissions(aclEntryPermissions);
                    aclList.add(builder.build());
                }
            }
            else if (aclEntry.type() == AclEntryType.DENY)
            {
                // we're about to allow permissions so clear out anything that was explicitly denied
                if (fileOwner.equals(aclEntry.principal()))
                {
                    aclList.remove(aclEntry);
                }
            }
        }
        aclFileAttributes.setAcl(aclList);
    }

    private static void setPosixFileOwnerPermissions(Path path, SimpleFilePermissions simpleFilePermissions)
            throws IOException
    {
        Set<PosixFilePermission> permissions = new HashSet<>();
        if (simpleFilePermissions.isRead())
        {
            permissions.add(PosixFilePermission.OWNER_READ);
        }
        if (simpleFilePermissions.isWrite())
        {
            permissions.add(PosixFilePermission.OWNER_WRITE);
        }
        if (simpleFilePermissions.isExecute())
        {
            permissions.add(PosixFilePermission.OWNER_EXECUTE);
        }
        Files.setPosixFilePermissions(path, permissions);
    }
}
