package com.renrilin.os.mac.metadata;

import com.renrilin.os.metadata.ResourceFile;

import java.io.File;

/**
 * The resource fork of a Mac file, reached through the path form "file/..namedfork/rsrc". Off the
 * Mac it is restored to a safe output file "file.rsrc" beside the data file.
 */
public class ResourceForkFile extends ResourceFile {

    private static final long serialVersionUID = -5318245364815925087L;

    private static final String NAMED_FORK = "/..namedfork/rsrc";

    private static final String SAFE_SUFFIX = ".rsrc";

    public ResourceForkFile(String pathname) {
        super(pathname);
    }

    public static ResourceForkFile getInstance(File file) {
        return new ResourceForkFile(file.getPath() + NAMED_FORK);
    }

    @Override
    public File getActualFile() {
        String path = getPath();
        return new File(path.endsWith(NAMED_FORK) ? path.substring(0, path.length() - NAMED_FORK.length()) : path);
    }

    public File getSafeOutputFile() {
        return new File(getActualFile().getPath() + SAFE_SUFFIX);
    }

    /**
     * @return the data file of a safe output file, or null when the file is not one
     */
    public static File getActualFileFromSafeOutputFile(File safeOutputFile) {
        String path = safeOutputFile.getPath();
        if (!path.endsWith(SAFE_SUFFIX)) {
            return null;
        }
        return new File(path.substring(0, path.length() - SAFE_SUFFIX.length()));
    }
}
