/*
 * Creates, maps and deletes Windows volume shadow copies through the WMI Win32_ShadowCopy class.
 * open connects to WMI, fetches the class object and its Create method, creates a ClientAccessible
 * shadow for each root volume, and stores each result in a map keyed by uppercase drive letter. It
 * then reports the shadow IDs to the VolumeShadowService and stamps the open time. The path
 * methods use that map to rewrite live paths onto shadow device paths, and they require the set to
 * be open. close deletes the recorded shadows by ID and always resets the state; isAvailable, open
 * and deleteShadowCopies each open their own WMI connection.
 */
package com.renrilin.os.win.vss;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.RootPaths;
import com.renrilin.os.Volume;
import com.renrilin.os.win.com.ComUtil;
import com.renrilin.os.win.wmi.ISWbemLocator;
import com.renrilin.os.win.wmi.ISWbemMethod;
import com.renrilin.os.win.wmi.ISWbemNamedValue;
import com.renrilin.os.win.wmi.ISWbemObject;
import com.renrilin.os.win.wmi.ISWbemObjectSet;
import com.renrilin.os.win.wmi.ISWbemServices;
import com.renrilin.os.win.wmi.SWbemLocator;
import com.renrilin.os.win.wmi.impl.ISWbemNamedValueImpl;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.jniwrapper.Int32;
import com.jniwrapper.win32.automation.Automation;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.ComFunctions;
import com.jniwrapper.win32.com.types.ClsCtx;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VssWmiSet implements IVolumeShadowSet {

    private static final Logger log = LoggerFactory.getLogger(VssWmiSet.class);

    /**
     * Receives the IDs of created and deleted shadows so it can track them beyond this set's
     * lifetime.
     */
    private final VolumeShadowService service;
    /**
     * Zero means closed; open sets it to the current time only after at least one shadow was
     * recorded, and close resets it to zero.
     */
    private long timestamp = 0;
    /**
     * Filled by createShadowCopy, read by getShadowVolume and close, and cleared by close; the
     * keys are uppercase letters because they come from getVolumeName.
     */
    private final Map<Character, Shadow> shadows = new HashMap<>();


    /**
     * One created shadow: its WMI ID in uppercase, its drive letter and the device object path
     * that replaces the drive root in mapped paths.
     */
    private static class Shadow {

        String id;
        char volume;
        String deviceObject;


        /**
         * @see Object#toString()
         */
        @Override
        public String toString() {
            // Produces text such as "Shadow@123[ C=<device>, id=<ID> ]".
            StringBuffer buffer = new StringBuffer();
            buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");

            buffer.append(volume);
            buffer.append("=").append(deviceObject);
            buffer.append(", id=").append(id);
            buffer.append(" ]");

            return buffer.toString();
        }

    }


    /**
     * Starts closed with an empty map; nothing touches WMI until a method is called.
     */
    protected VssWmiSet(VolumeShadowService service) {
        this.service = service;
    }


    /**
     * Initializes COM on the calling thread each time and connects to the root\cimv2 namespace. A
     * null server, user and password make WMI use the local machine and the current credentials. A
     * null locator or null connection becomes a RuntimeException rather than a ComException.
     */
    private ISWbemServices getWMIServices() {
        if (log.isTraceEnabled()) {
            log.trace("  COM Initialize.");
        }
        ComFunctions.coInitialize();

        // get the WMI locator object based on COM
        if (log.isTraceEnabled()) {
            log.trace("  Creating ISWbemLocator COM object (SWbemLocator.create).");
        }
        ISWbemLocator wmiLocator = SWbemLocator.create(ClsCtx.INPROC_SERVER);
        if (wmiLocator == null) {
            throw new RuntimeException("Failed to create a WMI locator COM object.");
        }

        // connect to the WMI server
        if (log.isTraceEnabled()) {
            log.trace("  Connecting to WMI server (ISWbemLocator.connectServer).");
        }
        BStr strServer = null;
        BStr strNamespace = new BStr("root\\cimv2");
        BStr strUser = null;
        BStr strPassword = null;
        BStr strLocale = null;
        BStr strAuthority = null;
        Int32 iSecurityFlags = new Int32(128);
        ISWbemNamedValue objWbemNamedValueSet = new ISWbemNamedValueImpl();
        ISWbemServices wmi = wmiLocator.connectServer(strServer,
                                                      strNamespace,
                                                      strUser,
                                                      strPassword,
                                                      strLocale,
                                                      strAuthority,
                                                      iSecurityFlags,
                                                      objWbemNamedValueSet);
        if (wmi == null) {
            throw new RuntimeException("Failed to connect to WMI server.");
        } else {
            return wmi;
        }
    }


    /**
     * Looks the method up by name in the class object's method collection; a null result is turned
     * into a RuntimeException so callers can rely on a non-null method.
     */
    private ISWbemMethod getShadowCopyCreateMethod(ISWbemObject shadowCopy) {

        // get the Win32_ShadowCopy.Create method
        if (log.isTraceEnabled()) {
            log.trace("  Get the Win32_ShadowCopy.Create method.");
        }
        BStr methodName = new BStr("Create");
        ISWbemMethod createMethod = shadowCopy.getMethods_().item(methodName, new Int32(0));
        if (createMethod == null) {
            throw new RuntimeException("Failed to get Win32_ShadowCopy.Create method from WMI.");
        } else {
            return createMethod;
        }
    }


    /**
     * Fetches the class definition rather than an instance; the same object supplies the Create
     * method and is the target of execMethod_.
     */
    private ISWbemObject getShadowCopy(ISWbemServices wmi) {
        // get the Win32_ShadowCopy class
        if (log.isTraceEnabled()) {
            log.trace("  Look up the Win32_ShadowCopy class object.");
        }
        BStr strObjectPath = new BStr("Win32_ShadowCopy");
        ISWbemNamedValue objWbemNamedValueSet = new ISWbemNamedValueImpl();
        ISWbemObject shadowCopy = wmi.get(strObjectPath, new Int32(0), objWbemNamedValueSet);
        if (shadowCopy == null) {
            throw new RuntimeException("Failed to get Win32_ShadowCopy class from WMI.");
        } else {
            return shadowCopy;
        }
    }


    /**
     * Builds an object path of the form Win32_ShadowCopy.ID='<id>' and returns whatever WMI gives
     * back, which may be null; unlike the class lookup, callers here must check for null
     * themselves.
     */
    private ISWbemObject getShadowCopy(ISWbemServices wmi, String shadow) {
        BStr strObjectPath = new BStr("Win32_ShadowCopy.ID='" + shadow + "'");
        ISWbemNamedValue objWbemNamedValueSet = new ISWbemNamedValueImpl();
        return wmi.get(strObjectPath, new Int32(0), objWbemNamedValueSet);
    }


    /**
     * Translates a raw string (such as C:\ ) to uppercase volume letter (C:\).
     */
    private String getVolumeName(String volume) {
        // Only the first character matters, so "d:\data\x" yields "D:\".
        return getVolumeName(volume.charAt(0));
    }


    private String getVolumeName(char volume) {
        // Appends ":\" to the letter and uppercases the whole string, for example 'c' becomes
        // "C:\".
        return ("" + volume + ":\\").toUpperCase();
    }


    @Override
    public boolean isAvailable() {
        log.debug("VSS verify is enabled/available using WMI.");
        try {
            ISWbemServices wmi = getWMIServices();

            // try a couple of WMI operations, they will fail if
            // the WMI provider for VSS is not available.
            ISWbemObject shadowCopy = getShadowCopy(wmi);

            // The result is discarded; the call only has to succeed, since a missing Create method
            // throws.
            getShadowCopyCreateMethod(shadowCopy);

            // query for volumes that support shadow copies
            ISWbemNamedValue objWbemNamedValueSet = new ISWbemNamedValueImpl();
            ISWbemObjectSet results = wmi.execQuery(new BStr("SELECT * FROM Win32_ShadowVolumeSupport"),
                                                    new BStr("WQL"),
                                                    new Int32(0),
                                                    objWbemNamedValueSet);
            // A null result set or zero rows from Win32_ShadowVolumeSupport means no volume can be
            // shadowed.
            if (results == null || results.getCount().getValue() == 0) {
                log.info("VSS NOT available using WMI. No supported volumes.");
                return false;
            } else {
                log.info("VSS available using WMI.");
                return true;
            }
        } catch (ComException ce) {
            String errorMsg = ComUtil.getComExceptionErrorMessage(ce);
            // This HRESULT is also seen when running under App-V with VSS disabled
            if (ce.getHResult() == -2147217404) {
                log.warn("VSS available using WMI. Unable to determine if VSS is available. Assume it is because if App-V is the cause then backup will continue to work."
                         + errorMsg);
                return true;
            } else {
                log.warn("VSS NOT available. " + errorMsg);
                return false;
            }
        }
    }


    @Override
    public boolean isOpen() {
        return timestamp > 0;
    }


    @Override
    public long getTimestamp() {
        return timestamp;
    }


    @Override
    public boolean open(String... volumes) {
        return open(Arrays.asList(volumes));
    }


    @Override
    public boolean open(Collection<String> volumes) {
        if (isOpen()) {
            return true;
        }
        // The passed volumes are only checked for being non-empty; the shadows are made for every
        // root volume that RootPaths.getRootFiles returns.
        if (!LangUtils.hasElements(volumes)) {
            throw new RuntimeException("Unable to create volume shadow snapshot, no volumes.");
        }

        log.debug("Opening VSS...");
        try {
            ISWbemServices wmi = getWMIServices();

            ISWbemObject shadowCopy = getShadowCopy(wmi);

            ISWbemMethod createMethod = getShadowCopyCreateMethod(shadowCopy);

            List<Volume> rootFiles = RootPaths.getRootFiles();
            for (Volume v : rootFiles) {
                // createShadowCopy swallows its own failures, so a volume that cannot be shadowed
                // is simply absent from the map and the loop continues.
                createShadowCopy(wmi, shadowCopy, createMethod, v.getRootDir().getAbsolutePath());
            }

            // When every volume failed, the method returns false with the timestamp still zero, so
            // the set stays closed.
            if (!LangUtils.hasElements(shadows.values())) {
                if (log.isDebugEnabled()) {
                    log.debug("Unable to open VSS using " + getClass().getSimpleName() + ", no volumes added.");
                }
                return false;
            }

            Set<String> shadowGuids = new HashSet<>();
            for (Shadow shadow : shadows.values()) {
                shadowGuids.add(shadow.id);
            }
            // The service is told about the new IDs before the timestamp is set.
            service.handleShadowsCreated(shadowGuids);

            log.info("OPEN VSS");
            // Setting the timestamp last means isOpen only turns true once shadows exist and the
            // service was notified.
            this.timestamp = System.currentTimeMillis();
            return true;

        } catch (Throwable e) {
            // Any failure first resets the recorded state through close, then is rethrown wrapped
            // with the COM error text as its debug argument.
            close();
            String errorMsg = ComUtil.getComExceptionErrorMessage(e);
            throw new DebugRuntimeException("Unable to open VSS, " + errorMsg, e, new Object[] { errorMsg });
        }
    }


    @Override
    public void close() {

        log.info("Closing VSS...");
        try {
            // Shadows are only deleted when open; closing a never-opened set just resets and logs.
            if (isOpen()) {
                Set<String> deletedShadowGuids = new HashSet<>();
                for (Shadow shadow : shadows.values()) {
                    deletedShadowGuids.add(shadow.id);
                }
                deleteShadowCopies(deletedShadowGuids);
            }
        } finally {
            this.timestamp = 0;
            shadows.clear();
            log.info("CLOSE VSS");
        }
    }


    /**
     * @see IVolumeShadowSet#deleteShadowCopies(Set)
     */
    @Override
    public void deleteShadowCopies(Set<String> guids) {
        // A null or empty set returns without connecting to WMI or notifying the service.
        if (!LangUtils.hasElements(guids)) {
            return;
        }

        try {
            ISWbemServices wmi = getWMIServices();

            if (log.isTraceEnabled()) {
                log.trace("  Deleting snapshots (Win32_ShadowCopy._delete)");
            }
            for (String guid : guids) {
                // Each ID is handled on its own, so one failed lookup or delete is logged and the
                // remaining IDs are still processed.
                try {
                    ISWbemObject shadowObject = getShadowCopy(wmi, guid);
                    if (shadowObject != null) {
                        ISWbemNamedValue objWbemNamedValueSet = new ISWbemNamedValueImpl();
                        shadowObject.delete_(new Int32(0), objWbemNamedValueSet);
                        log.debug("  Deleted VSS snapshot, " + guid);
                    } else if (log.isTraceEnabled()) {
                        log.trace("  No shadow found for  " + guid);
                    }

                } catch (Throwable e) {
                    String errorMsg = ComUtil.getComExceptionErrorMessage(e);
                    log.warn("Error while attempting to delete " + guid + ", " + errorMsg, e);
                }
            }

            // The service receives the full set passed in, including IDs that were not found or
            // whose deletion failed.
            this.service.handleShadowsDeleted(guids);
        } catch (ComException ce) {
            String errorMsg = ComUtil.getComExceptionErrorMessage(ce);
            DebugRuntimeException de = new DebugRuntimeException(errorMsg, ce, new Object[] { errorMsg });
            log.warn("Unable to close WMI volume shadow service, " + de.getMessage(), de);
        }
    }


    @Override
    public File getFile(File file) {
        String path = file.getAbsolutePath();
        String newPath = getPath(path);
        return newPath != null ? new File(newPath) : null;
    }


    @Override
    public String getPath(String file) {
        // With assertions disabled, calling this on a closed set returns null instead of failing.
        if (!isOpen()) {
            assert false : "Must first open the volume shadow.";
            return null;
        }

        file = FileUtility.fixSeparatorsToOs(file, Os.Windows);
        String shadowVolume = getShadowVolume(file);
        if (shadowVolume == null) {
            return null;
        }
        // Drops the first three characters, the "C:\" root, so "C:\data\a.txt" with device path
        // <device> becomes "<device>\data\a.txt".
        String stripped = file.substring(3);
        String path = shadowVolume + "\\" + stripped;
        return path;
    }


    @Override
    public String getShadowVolume(String path) {
        if (!isOpen()) {
            assert false : "Must first open the volume shadow.";
            return null;
        }
        // A null or empty path has no drive letter to look up, so it maps to null.
        if (!LangUtils.hasValue(path)) {
            return null;
        }
        // Shadows are keyed by the uppercase drive letter that getVolumeName produces, so this
        // lookup uppercases the path's first character. A path starting with a
        // lowercase letter, such as "c:\x", finds the same shadow as "C:\x".
        Shadow shadow = shadows.get(Character.toUpperCase(path.charAt(0)));
        if (shadow != null) {
            return shadow.deviceObject;
        }

        return null;
    }


    @Override
    public VolumeShadowFile getVolumeShadowFile(File file) {
        File vssFile = getFile(file);
        return vssFile != null ? new VolumeShadowFile(file.getAbsolutePath(), vssFile) : null;
    }


    /**
     * Creates one shadow for the drive of the given path and records it in the map, using the
     * Create method's input parameters. Every failure is caught and logged, so the caller sees
     * only whether the map gained an entry.
     */
    private void createShadowCopy(ISWbemServices wmi, ISWbemObject shadowCopy, ISWbemMethod createMethod, String volume) {
        try {
            volume = getVolumeName(volume);
            // create the shadow
            ISWbemObject createMethodInParams = createMethod.getInParameters();
            // Create's input parameters are a class definition; spawning an instance gives a
            // writable object whose Volume and Context properties can be set.
            ISWbemObject inParams = createMethodInParams.spawnInstance_(new Int32(0));
            Variant volumeVariant = new Variant(new BStr(volume));
            inParams.getProperties_().item(new BStr("Volume"), new Int32(0)).setValue(volumeVariant);

            Variant contextVariant = new Variant(new BStr("ClientAccessible"));
            inParams.getProperties_().item(new BStr("Context"), new Int32(0)).setValue(contextVariant);

            ISWbemNamedValue objWbemNamedValueSet = new ISWbemNamedValueImpl();
            // The method is executed on the class object and returns an output-parameter object,
            // whose ShadowID is read through Automation.
            ISWbemObject outParams = shadowCopy.execMethod_(createMethod.getName(), inParams, new Int32(0), objWbemNamedValueSet);
            Automation outProperties = new Automation(outParams);

            Shadow shadow = new Shadow();
            shadow.volume = volume.charAt(0);
            shadow.id = outProperties.getProperty("ShadowID").getBstrVal().getValue().toUpperCase(); // normalize the ID to uppercase
            // The new shadow is looked up again by ID because the device object path is a property
            // of the shadow instance, not of Create's output.
            ISWbemObject shadowObject = getShadowCopy(wmi, shadow.id);
            if (shadowObject != null) {
                Automation shadowProperties = new Automation(shadowObject);
                shadow.deviceObject = shadowProperties.getProperty("DeviceObject").getBstrVal().getValue();
                // The key is the drive letter taken from the uppercased name; a second root with
                // the same letter would replace the earlier entry.
                shadows.put(volume.charAt(0), shadow);
                log.info("  VSS shadow created, " + shadow);
            } else {
                // Create succeeded but the instance was not found, so no entry is recorded and
                // open will not report this ID to the service.
                log.warn("Volume not supported: " + volume);
            }
        } catch (Throwable e) {
            log.warn("Volume not supported: " + volume);
            // The stack trace is logged only at trace level; otherwise just the volume name is
            // reported.
            if (log.isTraceEnabled()) {
                log.warn("Volume not supported: " + volume + ". " + e.getMessage(), e);
            }
        }
    }


    /**
     * Builds a set around the shared service and closes it; since the timestamp starts at zero,
     * nothing is deleted before the process exits.
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        VolumeShadowService service = VolumeShadowService.getInstance();
        VssWmiSet wmi = new VssWmiSet(service);
        wmi.close();
        System.exit(0);
    }

}
