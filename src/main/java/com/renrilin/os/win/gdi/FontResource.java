/*
 * Registers and unregisters font files with Windows by calling gdi32's AddFontResource and
 * RemoveFontResource through JNIWrapper. The constructor must succeed first: it loads gdi32 and
 * prepares both function names. Each add or remove call then looks the function up by name and
 * passes it the file's absolute path. A failed add throws, while a failed removal only logs a
 * warning.
 */
package com.renrilin.os.win.gdi;

import com.renrilin.crypto.MD5Value;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.test.TestLibPath;
import com.jniwrapper.Function;
import com.jniwrapper.Library;
import com.jniwrapper.Parameter;
import com.jniwrapper.Str;
import com.jniwrapper.win32.FunctionName;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Adds and removes fonts on Windows through the gdi32 functions AddFontResource and RemoveFontResource.
 */
public class FontResource
{
    private static final Logger log = LoggerFactory.getLogger(FontResource.class);

    private static final String FUNCTION_ADD_FONT = "AddFontResource";
    private static final String FUNCTION_REMOVE_FONT = "RemoveFontResource";

    /**
     * Loaded once in the constructor and shared by addFont and removeFont.
     */
    protected Library gdi32;
    private FunctionName functionNameAddFont;
    private FunctionName functionNameRemoveFont;

    public FontResource() throws Exception
    {
        try
        {
            gdi32 = new Library("gdi32");
            gdi32.load();
            functionNameAddFont = new FunctionName(FUNCTION_ADD_FONT);
            functionNameRemoveFont = new FunctionName(FUNCTION_REMOVE_FONT);
        }
        catch (Throwable e)
        {
            // Any Throwable while loading, including linkage errors, is rethrown as a checked
            // Exception that keeps only its text.
            throw new Exception("Exception initializing kernel32 or gdi32 library - e=" + e);
        }
    }

    public void addFont(File fontFile) throws FileNotFoundException, Exception
    {
        Function functionAddFont = gdi32.getFunction(functionNameAddFont.toString());
        com.jniwrapper.Int ret = new com.jniwrapper.Int();
        functionAddFont.invoke(ret, new Parameter[] { new Str(fontFile.getAbsolutePath()) });

        // The native result counts the fonts added, so zero means nothing was registered.
        if (ret.getValue() > 0)
        {
            // The checksum only feeds the log line, and computing it can throw
            // FileNotFoundException after the font has already been added.
            MD5Value checksum = FileUtility.generateFileChecksum(fontFile);
            log.info("Successfully added " + ret.getValue() + " font(s) from file=" + fontFile + ", checksum="
                    + checksum.toString());
        }
        else
        {
            throw new Exception("Failed to add the font(s)! - file=" + fontFile);
        }
    }

    public void removeFont(File fontFile) throws FileNotFoundException
    {
        Function functionRemoveFont = gdi32.getFunction(functionNameRemoveFont.toString());
        com.jniwrapper.Bool ret = new com.jniwrapper.Bool();
        functionRemoveFont.invoke(ret, new Parameter[] { new Str(fontFile.getAbsolutePath()) });

        // A false result is logged rather than thrown, so the caller cannot tell from the call
        // whether removal worked.
        if (ret.getValue())
        {
            log.info("Successfully removed font(s) from file=" + fontFile);
        }
        else
        {
            log.warn("Failed to remove the font(s)! - file=" + fontFile);
        }
    }

    /**
     * Manual check that adds and then removes a font file resolved against the working directory.
     */
    public static void main(String[] args)
    {
        TestLibPath.addTestDir();
        try
        {
            FontResource fr = new FontResource();

            File fontFile = new File("FuturaStd-Medium.otf");

            fr.addFont(fontFile);
            fr.removeFont(fontFile);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
