/*
 * Declares the operations every platform exposes: process identity, file ownership and mode
 * changes, links, stat and statvfs queries, uname, load averages and the open-files limit.
 */
package com.renrilin.jna;

import com.renrilin.jna.types.Rlimit;
import com.renrilin.jna.types.Stat;
import com.renrilin.jna.types.Statvfs;
import com.renrilin.jna.types.Utsname;

public interface Platform {
	
    int getuid() throws PlatformException;
    
    int getgid() throws PlatformException;
    
    int getpid() throws PlatformException;

    int chmod(String path, int mode) throws PlatformException;

    int chown(String path, int uid, int gid) throws PlatformException;

    int lchown(String path, int uid, int gid) throws PlatformException;
    
    int link(String existingPath, String newPath) throws PlatformException;

    String readlink(String path) throws PlatformException;

    int symlink(String target, String linkPath) throws PlatformException;
    
    int unlink(String path) throws PlatformException;

    Stat lstat(String path) throws PlatformException;

    Statvfs statvfs(String path) throws PlatformException;

    Utsname uname() throws PlatformException;
    
    double[] getLoadAverages() throws PlatformException;

    /**
     * The only member that declares no PlatformException; the implementations shown return null
     * when getrlimit fails.
     */
    Rlimit getOpenFilesLimit();
    
}
