/*
 * Reads and changes Windows file attribute flags through JNIWrapper's FileSystem, using stateless
 * static helpers. setReadOnly and setHidden read the current set, flip one bit, and write it back
 * only when it differs. They return whether a write happened.
 */
package com.renrilin.os.win.io;

import com.renrilin.io.FileUtility;
import com.renrilin.test.TestLibPath;
import com.jniwrapper.win32.io.FileSystem;

import java.io.File;

/**
 * Retrieves and sets various file attributes (readonly, hidden, etc).
 */
public class FileAttributes
{
    public static long getFileAttributeFlags(File file)
    {
        FileSystem.FileAttributes attrs = FileSystem.getFileAttributes(file);
        return attrs.getFlags();
    }

    /**
     * Does not read the current attributes first; flags is passed on as the whole set.
     */
    public static void setFileAttributes(File file, long flags)
    {
        FileSystem.FileAttributes attrs = new FileSystem.FileAttributes(flags);
        setFileAttributes(file, attrs);

    }

    public static void setFileAttributes(File file, FileSystem.FileAttributes attrs)
    {
        FileSystem.setFileAttributes(file, attrs);
    }

    public static boolean isReadOnly(File file)
    {
        FileSystem.FileAttributes attrs = FileSystem.getFileAttributes(file);
        return attrs.isReadOnly();
    }

    /**
     * For a file that is already read-only, setReadOnly(file, true) returns false without writing.
     * The read and the write are separate calls.
     */
    public static boolean setReadOnly(File file, boolean readOnly)
    {
        boolean changed = false;
        FileSystem.FileAttributes attrs = FileSystem.getFileAttributes(file);

        // only change the value if it's different
        if (attrs.isReadOnly() != readOnly)
        {
            changed = true;
            if (readOnly)
            {
                attrs.add(1L); // FILE_ATTRIBUTE_READONLY
            }
            else
            {
                attrs.remove(1L); // FILE_ATTRIBUTE_READONLY
            }
            FileSystem.setFileAttributes(file, attrs);
        }
        return changed;
    }

    public static boolean setHidden(File file, boolean hidden)
    {
        boolean changed = false;
        FileSystem.FileAttributes attrs = FileSystem.getFileAttributes(file);

        // only change the value if it's different
        if (((attrs.getFlags() & 2L) != 0) != hidden)
        {
            changed = true;
            if (hidden)
            {
                attrs.add(2L); // FILE_ATTRIBUTE_HIDDEN
            }
            else
            {
                attrs.remove(2L); // FILE_ATTRIBUTE_HIDDEN
            }
            FileSystem.setFileAttributes(file, attrs);
        }
        return changed;
    }

    /**
     * Writes a fixed test file, sets read-only twice, then clears it twice; a fresh file prints
     * true, false, true, false.
     */
    public static void main(String[] args)
    {
        try
        {
            TestLibPath.addTestDir();
            File file = new File("c:/testfiles/test.txt");
            FileUtility.writeBytes(file.getAbsolutePath(), "asdf".getBytes());
            System.out.println("true(true)=" + setReadOnly(file, true));
            System.out.println("true(false)=" + setReadOnly(file, true));
            System.out.println("false(true)=" + setReadOnly(file, false));
            System.out.println("false(false)=" + setReadOnly(file, false));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
