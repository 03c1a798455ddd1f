/*
 * Tells OpenSolaris from other Solaris systems by the version field of uname. A non-Solaris OS
 * returns Other without any native call.
 */
package com.renrilin.jna;

import com.renrilin.jna.types.Utsname;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsVersion;

public class SolarisUtils {
    private static final Logger log = LoggerFactory.getLogger(SolarisUtils.class);

    public static OsVersion getOSVersion(Os os) throws PlatformException {
        if(os != Os.Solaris) {
            return OsVersion.Other;
        }
        
        // On Solaris this is always a SolarisPlatform, whose uname reads fixed slots from the
        // buffer.
        final Platform platform = PlatformFactory.getPlatform();
        final Utsname rv = platform.uname();
        // Lowercased, so prefixes such as "SNV" or "Generic" also match.
        final String version = rv.getVersion().toLowerCase();
        
        if(version.startsWith("snv")) {
            log.info("Detected OpenSolaris");
            return OsVersion.OpenSolaris;
        }
        if(version.startsWith("generic")) {
            log.info("Detected generic Solaris");
            return OsVersion.Solaris;
        }
        
        // Any unrecognised version, including an empty one, falls back to Solaris rather than
        // failing.
        log.info("Unexpected version string: " + version + ", returning generic Solaris");
        return OsVersion.Solaris;
    }
}
