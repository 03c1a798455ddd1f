/*
 * Presents a shadow-copy file under its live path name, and reads size and modification time from
 * the shadow copy.
 */
package com.renrilin.os.win.vss;

import java.io.File;

public class VolumeShadowFile extends File {

    private static final long serialVersionUID = 4830488171934279154L;
    
    private final File vssFile;
        
    /**
     * Inherited methods such as exists or delete still act on the live pathname; only length,
     * lastModified and toString consult the shadow file.
     */
    public VolumeShadowFile(String pathname, File volumeShadowFile) {
        super(pathname);
        this.vssFile = volumeShadowFile;
    }
    
    @Override
    public long length() {
        return vssFile.length();
    }
    
    @Override
    public long lastModified() {
        return vssFile.lastModified();
    }
    
    public File getVssFile() {
        return vssFile;
    }
    
    @Override
    public String toString() {
        return super.toString() + " {" + vssFile + "}";
    }
}
