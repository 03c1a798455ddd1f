package com.renrilin.lang;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.jniwrapper.DefaultLibraryLoader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

/**
 * Adds native library directories to the paths used by JNIWrapper, JNA and raw JNI.
 */
public class NativeLibraryLoader {

    private static final Logger log = LoggerFactory.getLogger(NativeLibraryLoader.class);

    /**
     * Directories used when c42.library.path is not set.
     */
    private static final String[] DEFAULT_LIB_DIRS = new String[] {".", "lib"};

    public static final String appendToPath() {
        final String c42LibPath = SystemProperties.getOptional("c42.library.path");
        return appendToPath(c42LibPath);
    }

    public static final String appendToPath(final String c42LibPath) {
        final StringBuilder sb = new StringBuilder();
        sb.append("\nCustom Native Library Paths:\n");
        if (LangUtils.hasValue(c42LibPath)) {
            final List<String> paths = LangUtils.split(c42LibPath);
            for (final String path : paths) {
                final File libPath = new File(path);
                // A path that is missing or not a directory is an error; the default directories
                // are used only when the property is empty.
                if (libPath.exists() && libPath.isDirectory()) {
                    // Find and setup appropriate OS directories first
                    final String osCode = SystemProperties.getOs().getCode();
                    // OS and architecture directories are added before the base path, so they are
                    // searched first.
                    NativeLibraryLoader.addOSAndArchSpecificDirs(libPath, osCode, sb);
                    NativeLibraryLoader.append(sb, libPath);
                    NativeLibraryLoader.append(sb, new File(libPath, osCode));
                } else {
                    throw new DebugRuntimeException("c42.library.path does not exist! path={}", path);
                }

            }
        } else {
            for (final String libDirPath : DEFAULT_LIB_DIRS) {
                append(sb, libDirPath);
            }
        }

        // Report the resulting library paths
        sb.append("  java.library.path=" + SystemProperties.getOptional("java.library.path"));
        sb.append("  jna.library.path=" + SystemProperties.getOptional("jna.library.path"));

        return sb.toString();
    }

    /**
     * Look for any dirs that match this OS and add.
     *
     * @param c42LibDir
     * @param osCode
     * @param sb
     */
    private static void addOSAndArchSpecificDirs(final File c42LibDir, final String osCode, final StringBuilder sb) {
        // Underscores become hyphens so the arch can be compared against the part after the single
        // "_" in names such as osCode_arch.
        final String arch = SystemProperties.getArch().replace('_', '-');
        final File[] groupDirs = c42LibDir.listFiles();
        if (groupDirs == null) {
            // Not a directory, bail
            return;
        }
        for (final File groupDir : groupDirs) {
            final File[] libraryDirs = groupDir.listFiles();
            if (libraryDirs != null) {
                for (final File libraryDir : libraryDirs) {
                    // If the directory name ends with "-" plus the OS code, just add it
                    if (libraryDir.getName().endsWith("-" + osCode)) {
                        append(sb, libraryDir);
                    } else {
                        // Else look for "os_arch" directories
                        final File[] archDirs = libraryDir.listFiles();
                        if (archDirs != null) {
                            for (final File osArchDir : archDirs) {
                                final String[] parts = osArchDir.getName().split("_");
                                // Both the OS and the architecture must match
                                if (parts.length == 2 && osCode.equals(parts[0]) && arch.equals(parts[1])) {
                                    append(sb, osArchDir);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private static void append(final StringBuilder sb, final File libDir) {
        append(sb, libDir.getPath());
    }

    private static void append(final StringBuilder sb, final String libDirPath) {
        appendForJNIWrapper(libDirPath);
        appendForJNA(libDirPath);
        appendForRawJNI(libDirPath);
        sb.append("  * " + libDirPath + "\n");
    }

    /**
     * Mac and Windows need an update of the JNIWrapper library path.
     *
     * @param libDirPath
     */
    private static void appendForJNIWrapper(final String libDirPath) {
        if (SystemProperties.isOs(Os.Macintosh) || SystemProperties.isOs(Os.Windows)) {
            DefaultLibraryLoader.getInstance().addPath(libDirPath);
        }
    }

    /**
     * Appends the canonical path to the <code>jna.library.path</code> System property.
     *
     * @param libDirPath
     */
    private static void appendForJNA(final String libDirPath) {
        try {
            appendPathToSystemProperty("jna.library.path", new File(libDirPath).getCanonicalPath());
        } catch (IOException e) {
            log.warn("Failed to get canonical path for file={}", libDirPath, e);
        }
    }

    /**
     * Adds the path to the ClassLoader's private <code>usr_paths</code> field via reflection, and to the
     * <code>java.library.path</code> System property.
     *
     * @param libDirPath
     */
    private static void appendForRawJNI(final String libDirPath) {
        try {
            // usr_paths is a private JDK field; where it is missing or access is denied, only a
            // warning is logged and java.library.path is left unchanged.
            final Field field = ClassLoader.class.getDeclaredField("usr_paths");
            field.setAccessible(true);
            final String[] paths = (String[])field.get(null);
            for (final String element : paths) {
                // A duplicate returns early, so the system property is not appended twice either.
                if (libDirPath.equals(element)) {
                    // already there, don't add it
                    return;
                }
            }

            // append to the end of the current array
            final String[] tmp = new String[paths.length + 1];
            System.arraycopy(paths, 0, tmp, 0, paths.length);
            tmp[paths.length] = libDirPath;
            field.set(null, tmp);
            appendPathToSystemProperty("java.library.path", libDirPath);
        } catch (IllegalAccessException e) {
            log.warn("Failed to get permissions to set library path; libDirPath={}", libDirPath);
        } catch (NoSuchFieldException e) {
            log.warn("Failed to get field handle to set library path; libDirPath={}", libDirPath);
        }
    }

    /**
     * Appends the given path to the same system property with {@link java.io.File#pathSeparator}.
     *
     * @param key
     * @param path
     */
    private static void appendPathToSystemProperty(final String key, final String path) {
        String existing = SystemProperties.getOptional(key);
        // Without this check an empty property would gain a leading separator.
        existing = LangUtils.hasValue(existing) ? existing + File.pathSeparator : "";
        final String newValue = existing + path;
        System.setProperty(key, newValue);
        log.info("Added {} to {}.  New value:{}", path, key, newValue);
    }
}
