package com.renrilin.io;

import java.io.OutputStream;
import java.util.zip.ZipOutputStream;

/**
 * The zip stream that FileUtility writes archives with.
 */
public class C42ZipOutputStream extends ZipOutputStream {

    public C42ZipOutputStream(OutputStream out, IZipCallBack callback) {
        super(out);
    }
}
