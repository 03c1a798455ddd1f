/*
 * Static entry points that pick a platform implementation from the operating system reported by
 * SystemProperties. Each call builds a new instance, which loads libc again, and returns null when
 * the OS does not match. The Solaris and OpenSolaris getters ask SolarisUtils to classify the
 * system; that classification itself calls getPlatform and uname, so detection needs a working
 * SolarisPlatform.
 */
package com.renrilin.jna;

import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsVersion;
import com.renrilin.utils.SystemProperties;

public class PlatformFactory {
    private static final Logger log = LoggerFactory.getLogger(PlatformFactory.class);

	/**
	 * On Solaris this always returns SolarisPlatform, even on OpenSolaris. Any OS outside the
	 * three cases yields null.
	 */
	public static Platform getPlatform() {
        Os os = SystemProperties.getOs();
        switch(os) {
        	case Linux:
                return new LinuxPlatform();
            case Macintosh:
                return new DarwinPlatform();
            case Solaris:
                return new SolarisPlatform();
            default:
                return null;
        }
	}

    public static LinuxPlatform getLinuxPlatform() {
        return SystemProperties.getOs() == Os.Linux ? new LinuxPlatform() : null;
    }

    /**
     * Any Throwable raised while loading DarwinPlatform is logged and
     * null is returned.
     */
    public static DarwinPlatform getDarwinPlatform() {
		try {
			return SystemProperties.getOs() == Os.Macintosh ? new DarwinPlatform() : null;
		} catch (Throwable e) {
		    DebugException d = new DebugException("Exception loading DarwinPlatform " + e, e);
			log.warn(d.getMessage(), d);
			return null;
		}
    }

    /**
     * Returns null when the version check throws, after logging at info. On a non-Solaris OS
     * getOSVersion returns Other, so the result is also null.
     */
    public static SolarisPlatform getSolarisPlatform() {
        SolarisPlatform rv = null;
        try {
            if(SolarisUtils.getOSVersion(SystemProperties.getOs()).equals(OsVersion.Solaris)) {
                rv = new SolarisPlatform();
            }
        } catch (PlatformException pe) {
            log.info("Exception determining Solaris version", pe);
        }
        
        return rv;
    }
    /**
     * Mirrors getSolarisPlatform but matches OsVersion.OpenSolaris.
     */
    public static OpenSolarisPlatform getOpenSolarisPlatform() {
        OpenSolarisPlatform rv = null;
        try {
            if(SolarisUtils.getOSVersion(SystemProperties.getOs()).equals(OsVersion.OpenSolaris)) {
                rv = new OpenSolarisPlatform();
            }
        } catch (PlatformException pe) {
            log.info("Exception determining Solaris version", pe);
        }
        
        return rv;
    }

}
