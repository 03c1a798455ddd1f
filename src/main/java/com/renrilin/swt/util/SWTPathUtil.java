package com.renrilin.swt.util;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.lang.ClassPathHacker;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility for dynamically adding SWT to the classpath at runtime. NOTE this will only work with the Java Classloader.
 * This will not work with other classloaders used in services - this is only for adding swt to the jar when you lauch
 * an application using java.exe
 */
public class SWTPathUtil {

    private static final Logger log = LoggerFactory.getLogger(SWTPathUtil.class);
    private static final String DEFAULT_LIB = "lib/";

    /**
     * Checks the platform specific locations under the c42.library.path system property and a default location
     * for a user ("lib/")
     *
     * throws a <code>DebugRuntimeException</code> if no jar file is found.
     */
    public static final void addSwtToPath() {
        addSwtToPath(null);
    }

    /**
     * Checks the following locations for the swt jar:
     * <p/>
     * <ul>
     * <li>first, if not null e.g. "src/excecutables/<code>"</li>
     * <li>second, if not null e.g. /from/system/property/c42.library.path
     * "/from/system/property/c42.library.path/<code>"</li>
     * <li>lastly a standard user location "lib/"</li>
     * </ul>
     *
     * throws a <code>DebugRuntimeException</code> if no jar file is found.
     */
    public static final void addSwtToPath(final String swtLibPath) {
        List<String> paths = new ArrayList<String>();
        // first look for swt jar in the given path:
        if (LangUtils.hasValue(swtLibPath)) {
            paths.add(swtLibPath);
        }

        String c42LibPath = SystemProperties.getOptional("c42.library.path");
        if (LangUtils.hasValue(c42LibPath)) {
            List<String> propPaths = LangUtils.split(c42LibPath);
            for (String propPath : propPaths) {
                File libPath = new File(propPath);
                if (libPath.exists() && libPath.isDirectory()) {
                    Os os = SystemProperties.getOs();
                    // Each library directory is searched under a subfolder named by the OS code.
                    String path = libPath.getAbsolutePath() + File.separator + os.getCode() + File.separator;
                    paths.add(path);
                } else {
                    throw new DebugRuntimeException("SWTPathUtil:: c42.library.path does not exists! " +
                            "c42LibPath=" + c42LibPath);
                }
            }
        }

        paths.add(DEFAULT_LIB);
        for (String path : paths) {
            // 64-bit JVMs look for swt-64.jar, all others for swt.jar.
            File jarFile = new File(path + (SystemProperties.isArch64bit() ? "swt-64.jar" : "swt.jar"));
            if (jarFile.exists()) {
                log.info("Found and loading " + jarFile);
                ClassPathHacker.addFile(jarFile);
                return;
            }
            log.debug("SWT not found in " + path);
        }

        // throw a run time exception if we can't find swt:
        throw new DebugRuntimeException("SWTPathUtils:: unable to find SWT in " + paths);
    }
}
