/*
 * Builds a SecurePathSet holding one SecurePath for each path in a PathSet. Each path's components
 * are replaced by hex file ids, and the path's selected flag is kept.
 */
package com.renrilin.io.path;

import java.util.Collection;

public class SecurePathSetBuilder
{
    public static SecurePathSet buildSecurePathSet(PathSet pathSet)
    {
        SecurePathSet secureSet = new SecurePathSet();
        Collection<Path> paths = pathSet.getAllPaths();
        for (Path path : paths)
        {
            String secureString = secure(path);
            SecurePath securePath = new SecurePath(secureString, path.isSelected());
            secureSet.addSecurePath(securePath);
        }

        return secureSet;
    }

    public static String secure(Path path)
    {
        return secure(path, true);
    }

    /**
     * Recurses up the parent chain until getParentPath returns null, joining the hex ids with "/".
     * Only the outermost call adds a trailing slash, and only for a directory. For example, a
     * directory c under a/b gives hex(a)/hex(b)/hex(c)/.
     */
    private static String secure(Path path, boolean endOfPath)
    {
        // Get the file id
        FileId id = path.getFileId();
        String result = id.asHex();
        
        // do the same for the parent path
        String parentPath = path.getParentPath();
        if (parentPath != null)
        {
            // Parents are wrapped as directory Paths, but passing false keeps their slash from
            // being added twice.
            result = secure(new Path(parentPath, true), false) + "/" + result;
        }
        
        // Keep the trailing slash for directories
        if (endOfPath && path.isDirectory())
        {
            result += "/";
        }
        
        return result;
    }
}
