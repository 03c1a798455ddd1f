package com.renrilin.os.mac.util;

import com.renrilin.jna.mac.VolumeEnumeratorLib;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.Volume;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The mounted Mac volumes, from the native enumerator.
 */
public class VolumeEnumerator {

    private static final Logger log = LoggerFactory.getLogger(VolumeEnumerator.class);

    /**
     * @return the volumes sorted, or an empty list when they cannot be enumerated
     */
    public static List<Volume> getVolumes() {
        List<Volume> volumes = new ArrayList<Volume>();
        try {
            PointerByReference paths = new PointerByReference();
            PointerByReference count = new PointerByReference();
            int rv = VolumeEnumeratorLib.INSTANCE.c42_fetch_volumes(paths, count);
            if (rv != 0) {
                log.warn("Unable to enumerate volumes, rv={}", rv);
                return volumes;
            }
            Pointer array = paths.getValue();
            int length = count.getPointer().getInt(0);
            try {
                for (String path : array.getStringArray(0, length)) {
                    File root = new File(path);
                    volumes.add(new Volume(getName(root), root));
                }
            } finally {
                VolumeEnumeratorLib.INSTANCE.c42_free_cstring_array(array, length);
            }
        } catch (Throwable t) {
            log.warn("Unable to enumerate volumes", t);
        }
        Collections.sort(volumes);
        return volumes;
    }

    /**
     * True when the folder is the root of a mounted volume.
     */
    public static boolean isValidVolume(File volume) {
        try {
            File canonical = volume.getCanonicalFile();
            for (Volume v : getVolumes()) {
                if (v.getRootDir().getCanonicalFile().equals(canonical)) {
                    return true;
                }
            }
        } catch (IOException e) {
            log.debug("Unable to resolve volume={}", volume, e);
        }
        return false;
    }

    /**
     * The boot volume "/" takes the name of its link under /Volumes.
     */
    private static String getName(File root) throws IOException {
        if (root.getParentFile() != null) {
            return root.getName();
        }
        File[] mounts = new File("/Volumes").listFiles();
        if (mounts != null) {
            for (File mount : mounts) {
                if (mount.getCanonicalPath().equals("/")) {
                    return mount.getName();
                }
            }
        }
        return root.getPath();
    }
}
