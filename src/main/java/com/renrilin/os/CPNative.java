/*
 * Forwards queries to a native library through JNA: battery state and charge, the current wireless
 * SSID and MAC, visible SSIDs, proxy autoconfig URLs, Windows binary signature checks and idle
 * detection. The constructor decides once whether the library is loaded, and the lib field is the
 * only state the accessors share. Each accessor is synchronized, so native calls on one instance
 * run one at a time. main is a console diagnostic that enables the library, extends the native
 * search path, builds an instance and prints each result.
 */
package com.renrilin.os;

import com.renrilin.lang.NativeLibraryLoader;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.WString;

import java.util.Arrays;

/**
 * Use this class to interface with CPNative.
 *
 */
public class CPNative {
    private static final Logger log = LoggerFactory.getLogger(CPNative.class);

    /**
     * JNA binds each method to the exported native function of the same name, so these names and
     * signatures, including the capitalised IsIdle, must match the library's exports.
     */
    private static interface _Library extends Library {
        boolean isRunningOnBattery();
        String[] currentSSIDAndMAC();
        String[] networkSSIDs();
        int batteryCharge();
        String[] getProxyAutoconfigURLs();
        boolean verifyBinary(WString sourcefile, WString signer);
        boolean IsIdle();
    }

    /**
     * Null when the library is disabled, the OS is unsupported or loading failed; every accessor
     * checks it before calling native code.
     */
    private _Library lib;

    public CPNative() {
        // The property disables the native library on every OS. Every accessor then falls back to
        // a fixed default: false, 0, an empty array, or for verifyWindowsBinary false on Windows
        // and true elsewhere.
        boolean disabled = SystemProperties.getOptionalBoolean("cp.native.disabled", false);
        if (disabled) {
            log.warn("CPNative DISABLED via property.");
            this.lib = null;
            return;
        }

        Os os = SystemProperties.getOs();
        
        // Only Windows and Mac attempt a load.
        if (!(os == Os.Windows || os == Os.Macintosh)) {
            //NOOP other OSes
            this.lib = null;
            return;
        }

        if (os == Os.Macintosh && SystemProperties.isMacPowerPC()) {
            log.warn("CPNative DISABLED for Mac PowerPC");
            this.lib = null;
            return;
        }

        try {
            // 64-bit Windows uses a separately named library
            String lib = "cpnative";
            // For example, 64-bit Windows loads "cpnative64", while Mac and 32-bit Windows load
            // "cpnative"; JNA maps the base name to the platform's file name.
            if (os == Os.Windows && SystemProperties.isArch64bit()) {
                lib += "64";
            }
            this.lib = (_Library) Native.loadLibrary(lib, _Library.class);
        } catch (Throwable e) {
            this.lib = null;
            System.out.println(e);
            log.warn("Unable to load cpnative.", e);
        }
    }

    public synchronized boolean isRunningOnBattery() {
        return (lib != null ? lib.isRunningOnBattery() : false);
    }

    public synchronized int getBatteryCharge() {
        return (lib != null ? lib.batteryCharge() : 0);
    }

    public synchronized String[] currentSSIDAndMAC() {
        String[] data = (lib != null ? lib.currentSSIDAndMAC() : new String[0]);
        // The native call may return null; it is turned into an empty array so callers can iterate
        // without a null check.
        if (data == null) {
            data = new String[0];
        }
        return data;
    }

    public synchronized String[] networkSSIDs() {
        String[] networks = (lib != null ? lib.networkSSIDs() : new String[0]);
        if (networks == null) {
            networks = new String[0];
        }
        // Sorts in place ignoring case, so ["beta", "Alpha"] becomes ["Alpha", "beta"].
        Arrays.sort(networks, String.CASE_INSENSITIVE_ORDER);
        return networks;
    }
    
    public synchronized String[] proxyAutoConfigUrls() {
        // The assertion is evaluated only when the JVM runs with assertions enabled.
        assert SystemProperties.isOs(Os.Macintosh) ;
        return (lib != null ? lib.getProxyAutoconfigURLs() : new String[0]);
    }

    public synchronized boolean verifyWindowsBinary(String sourceFile, String signer) {
        if (SystemProperties.isOs(Os.Windows)) {
            // WString passes both strings to native code as wide-character strings.
            return lib != null && lib.verifyBinary(new WString(sourceFile), new WString(signer));
        }
        // Returns true on any non-Windows OS; on Windows, false when the library is not loaded.
        return true;
    }

    public synchronized boolean isIdle() {
        // Any other OS returns false, even when the library is loaded.
        if (SystemProperties.isOs(Os.Windows) && lib != null) {
            return lib.IsIdle();
        }
        return false;
    }

    public static void main(String[] args) {

        //Ensure that CP native is on.
        boolean nativeEnabledStartState = SystemProperties.getOptionalBoolean("cp.native.disabled", false);
        SystemProperties.setProperty("cp.native.disabled", Boolean.toString(false)); //set to enabled

        // The search path must be extended before the constructor runs, because the constructor
        // performs the library load.
        NativeLibraryLoader.appendToPath();
        if (SystemProperties.isOs(Os.Windows)) {
            NativeLibraryLoader.appendToPath("../lib/win");
        }

        CPNative cpn = new CPNative();
        System.out.println("==================== Test Native Diagnostics ==================");
        System.out.println("Running On Battery:" + cpn.isRunningOnBattery());
        System.out.println("Battery Charge:" + cpn.getBatteryCharge());
        System.out.println("SSID/MAC:" + Arrays.toString(cpn.currentSSIDAndMAC()));
        System.out.println("Network SSIDs:" + Arrays.toString(cpn.networkSSIDs()));

        if (SystemProperties.isOs(Os.Macintosh)) {
            System.out.println("ProxyAutoConfig Urls:" + Arrays.toString(cpn.proxyAutoConfigUrls()));
        }
        if (SystemProperties.isOs(Os.Windows)) {
            System.out.println("isIdle:" + cpn.isIdle());
        }

        SystemProperties.setProperty("cp.native.disabled", Boolean.toString(nativeEnabledStartState)); //set back to start state
    }
}
