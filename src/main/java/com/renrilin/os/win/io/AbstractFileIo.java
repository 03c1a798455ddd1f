/*
 * Opens and closes Windows file handles through kernel32's CreateFile and CloseHandle, for
 * subclasses that query files with native calls. The constructor gets the kernel32 instance.
 * createFile opens an existing file or directory with access mode 0 and lets others read, write
 * and delete it. The caller must hand the returned handle to closeHandle, as FileStreams does in a
 * finally block.
 */
package com.renrilin.os.win.io;

import com.jniwrapper.Function;
import com.jniwrapper.Int;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.Str;
import com.jniwrapper.UInt32;
import com.jniwrapper.win32.FunctionName;
import com.jniwrapper.win32.Handle;
import com.jniwrapper.win32.system.Kernel32;

import java.io.File;
import java.io.FileNotFoundException;

public class AbstractFileIo
{
    private static final String FUNCTION_CLOSE_HANDLE = "CloseHandle";

    // File Access = Generic forms
    private static final int FILE_ACCESS_MODE = 0;
    private static final int FILE_SHARE_READ = 0x00000001;
    private static final int FILE_SHARE_WRITE = 0x00000002;
    private static final int FILE_SHARE_DELETE = 0x00000004;
    private static final int OPEN_EXISTING = 3;
    private static final int FILE_ATTRIBUTE_NORMAL = 0x00000080;
    private static final int FILE_FLAG_BACKUP_SEMANTICS = 0x02000000;

    /**
     * Compared with the long handle value after widening, so -1 matches an all-ones handle.
     */
    private static final int INVALID_HANDLE_VALUE = -1;

    private FunctionName functionCreateFileName;

    protected Kernel32 kernel32;

    public AbstractFileIo() throws Exception
    {
        try
        {
            kernel32 = Kernel32.getInstance();
            functionCreateFileName = new FunctionName("CreateFile");
        }
        catch (Throwable e)
        {
            throw new Exception("Exception initializing kernel32 library - e=" + e);
        }
    }

    protected Handle createFile(File file) throws FileNotFoundException
    {
        // make sure the file is available
        Handle fileHandle = new Handle();
        Function functionCreateFile = kernel32.getFunction(functionCreateFileName.toString());

        // Directories open only with FILE_FLAG_BACKUP_SEMANTICS, so the flag follows
        // file.isDirectory(). The two null pointers fill the security-attributes and template-file
        // arguments.
        functionCreateFile.invoke(fileHandle,
            new Parameter[] { new Str(file.getAbsolutePath()), new UInt32(FILE_ACCESS_MODE),
                    new UInt32(FILE_SHARE_READ | FILE_SHARE_WRITE | FILE_SHARE_DELETE), new Pointer(null, true),
                    new UInt32(OPEN_EXISTING),
                    new UInt32(file.isDirectory() ? FILE_FLAG_BACKUP_SEMANTICS : FILE_ATTRIBUTE_NORMAL),
                    new Pointer(null, true) });

        long handleValue = fileHandle.getValue();

        // Null and INVALID_HANDLE_VALUE results both become FileNotFoundException, so no unusable
        // handle is returned.
        if (fileHandle.isNull())
        {
            throw new FileNotFoundException("Could not open file...fileHandle is null" + file);
        }
        else if (handleValue == INVALID_HANDLE_VALUE)
        {
            throw new FileNotFoundException("Could not open file...handleValue is invalid " + file);
        }

        return fileHandle;
    }

    /**
     * CloseHandle's result is discarded, so a failed close goes unreported.
     */
    protected void closeHandle(Handle fileHandle)
    {
        Function functionCloseHandle = kernel32.getFunction(FUNCTION_CLOSE_HANDLE);
        functionCloseHandle.invoke(new Int(), fileHandle);
    }
}
