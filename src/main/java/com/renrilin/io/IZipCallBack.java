package com.renrilin.io;

import java.io.File;

/**
 * Told about each file as FileUtility adds it to a zip.
 */
public interface IZipCallBack {

    void fileStarted(File file);
}
