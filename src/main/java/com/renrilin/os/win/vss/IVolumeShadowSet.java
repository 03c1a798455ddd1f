/*
 * Defines a snapshot set that opens point-in-time shadow copies of given volumes, translates live
 * paths and files into their shadow copies while open, and then closes them or deletes shadow
 * copies by identifier.
 */
package com.renrilin.os.win.vss;

import java.io.File;
import java.util.Collection;
import java.util.Set;

public interface IVolumeShadowSet {

    public boolean open(Collection<String> volumes);
    
    public boolean open(String... volumes);
    
    public boolean isOpen();
    
    public long getTimestamp();
    
    public void close();

    public String getShadowVolume(String path);

    public String getPath(String pathname);
    
    public File getFile(File file);
    
    public VolumeShadowFile getVolumeShadowFile(File srcFile);

    public boolean isAvailable();

    public void deleteShadowCopies(Set<String> guids);
}
