/*
 * Builds a shadow-copy set through the VSS coordinator COM interface. open starts a snapshot set,
 * adds each supported drive, creates the snapshot, waits for it, and stores each drive's shadow
 * device path. While the set is open, getShadowVolume, getPath, getFile and getVolumeShadowFile
 * rewrite a live path to that device path, chosen by drive letter. close deletes the created
 * snapshots and clears all state. Deletion reports back to VolumeShadowService so its record file
 * matches what still exists. The timestamp set by a successful open also serves as the open flag.
 */
package com.renrilin.os.win.vss;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.win.com.ComUtil;
import com.renrilin.os.win.vss.com.IVssAsync;
import com.renrilin.os.win.vss.com.IVssCoordinator;
import com.renrilin.os.win.vss.com.VSSCoordinator;
import com.renrilin.os.win.vss.com._VSS_OBJECT_TYPE;
import com.renrilin.os.win.vss.com._VSS_SNAPSHOT_PROP;
import com.renrilin.os.win.vss.com.impl.IVssAsyncImpl;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.jniwrapper.Int32;
import com.jniwrapper.Pointer;
import com.jniwrapper.WideString;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.ComFunctions;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.GUID;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VssCoordinatorSet implements IVolumeShadowSet {

    private static final Logger log = LoggerFactory.getLogger(VssCoordinatorSet.class);

    private final VolumeShadowService service;

    /**
     * Out parameter filled by startSnapshotSet; the same object is passed again on each open of
     * this instance.
     */
    private final GUID snapshotSetId = new GUID();
    // key=volume
    private final Map<Character, GUID> originalVolumes = new HashMap<Character, GUID>();
    /**
     * Shadow device path per uppercase drive letter, filled after the snapshot completes, and used
     * as the lookup for path translation. It sits beside originalVolumes, which maps each added
     * drive letter to its snapshot id.
     */
    private final Map<Character, String> snapshotVolumes = new HashMap<Character, String>();
    /**
     * Drive letters already confirmed as supported, so repeat checks skip the COM call; close
     * clears it.
     */
    private final List<Character> supportedVolumes = new ArrayList<Character>();

    /**
     * Zero means closed. A successful open sets it to the current time in milliseconds, and close
     * resets it to zero.
     */
    private long timestamp;

    // ==========================================================================
    //    Initialization

    protected VssCoordinatorSet(VolumeShadowService service) {
        this.service = service;
    }

    /**
     * COM is initialized on the calling thread before the coordinator is created in a local server
     * process, so both steps run on every use.
     */
    private IVssCoordinator getVssCoordinator() {
        if (log.isTraceEnabled()) {
            log.trace("  COM Initialize.");
        }
        ComFunctions.coInitialize();

        if (log.isTraceEnabled()) {
            log.trace("  Creating IVssCoordinator COM object (VSSCoordinator.create).");
        }
        return VSSCoordinator.create(ClsCtx.LOCAL_SERVER);
    }

    // ==========================================================================
    //    IVolumeShadowSet

    public boolean isAvailable() {
        // Here available means only that COM initializes and a coordinator can be created. The
        // coordinator is discarded, and any failure is logged and turned into false.
        log.debug("VSS verify is enabled/available using VssCoordinator.");

        try {
            // Start the COM layer on this thread.
            if (log.isTraceEnabled()) {
                log.trace("  COM Initialize.");
            }
            ComFunctions.coInitialize();

            // Create a shadow coordinator
            if (log.isTraceEnabled()) {
                log.trace("  Creating IVssCoordinator COM object (VSSCoordinator.create).");
            }
            VSSCoordinator.create(ClsCtx.LOCAL_SERVER);

            log.info("VSS available using VssCoordinator.");
            return true;

        } catch (Throwable e) {
            String errorMsg = ComUtil.getComExceptionErrorMessage(e);
            log.warn("VSS NOT available. " + errorMsg);
        }

        return false;
    }

    /**
     * Normalizes the argument to its drive root, so d:\data becomes D:\, and asks the coordinator
     * only once per letter; a failure of any kind yields false.
     */
    private boolean isVolumeSupported(IVssCoordinator vss, String volume) {
        if (log.isTraceEnabled()) {
            log.trace("  Is volume " + volume + " supported?");
        }

        try {
            // We take in either the volume or the volume path, get the
            // volume from the path and use that.

            if (!LangUtils.hasValue(volume)) {
                return false;
            }

            // a volume should be a single character, A-Z (case-insensitive)
            volume = getVolumeName(volume);

            // Uppercasing makes the supported-volume cache case-insensitive.
            String volumeName = (volume.charAt(0) + "").toUpperCase();

            // Rejects input whose first character is not a letter, such as 1:\ or \\server. The
            // exception is caught below and logged, so the method returns false.
            if (!volumeName.matches("[A-Z]"))
                throw new Exception("invalid volume - " + volumeName);

            // Already known to be supported
            if (supportedVolumes.contains(volumeName.charAt(0))) {
                return true;
            }

            // Make sure the volume is supported
            if (log.isTraceEnabled()) {
                log.trace("    Make sure the volume is supported (IVssCoordinator.isVolumeSupported). Volume=" + volume);
            }
            Int32 supported = new Int32();
            // A zero in the out value means the coordinator reports the volume as unsupported.
            vss.isVolumeSupported(GUID.GUID_NULL, new WideString(volume), supported);
            if (supported.getValue() == 0) {
                log.warn("  Volume " + volume + " not supported.");
                return false;
            }

            // A letter is cached only after a positive answer, so unsupported volumes are queried
            // again next time.
            supportedVolumes.add(volumeName.charAt(0));

            return true;

        } catch (Throwable e) {
            String errorMsg = ComUtil.getComExceptionErrorMessage(e);
            log.warn("  Volume " + volume + " not supported. " + errorMsg);
        }
        return false;
    }

    /**
     * Keeps only the first character and appends a colon and a backslash, so c:\Users gives C:\.
     * The string must be non-empty.
     */
    private String getVolumeName(String volume) {
        return (volume.charAt(0) + ":\\").toUpperCase();
    }

    
    /**
     * An unsupported volume is skipped by returning false, but a failure while adding a supported
     * one throws and aborts open.
     */
    private boolean addVolume(IVssCoordinator vss, String v) {
        log.debug("  ADD volume "+v);
        boolean supported = isVolumeSupported(vss, v);
        if (!supported) {
            return false;
        }

        v = getVolumeName(v);

        try {
            if (log.isTraceEnabled()) {
                log.trace("    Adding volume to snapshot set, volume=" + v + " (IVssCoordinator.addToSnapshotSet)");
            }
            GUID snapshotID = new GUID();
            vss.addToSnapshotSet(new WideString(v),
                GUID.GUID_NULL,
                snapshotID);

            // The snapshot id written by addToSnapshotSet is stored under the drive letter; adding
            // the same drive twice keeps only the last id.
            originalVolumes.put(v.charAt(0), snapshotID);
            return true;
        } catch (Throwable e) {
            String errorMsg = ComUtil.getComExceptionErrorMessage(e);
            throw new DebugRuntimeException("Unable to add volume to volume shadow, " + errorMsg, e, errorMsg);
        }
    }

    public boolean open(String... volumes) {
        return open(Arrays.asList(volumes));
    }
    
    /**
     * If the set is already open this returns true at once and does not add the new volumes.
     */
    public boolean open(Collection<String> volumes) {
        
        if (isOpen()) {
            return true;
        }
        
        // An empty collection is an error, whereas a list whose drives are all unsupported yields
        // false further down.
        if (!LangUtils.hasElements(volumes)) {
            throw new RuntimeException("Unable to create volume shadow snapshot, no volumes.");
        }
        
        log.debug("Opening VSS...");
     
        
        try {
            IVssCoordinator vss = getVssCoordinator();

            // Start making the snapshot set
            if (log.isTraceEnabled()) {
                log.trace("  Starting snapshot set (IVssCoordinator.startSnapshotSet).");
            }
            vss.startSnapshotSet(snapshotSetId);

            // Add volumes
            for (String v : volumes) {
                // The result is not checked; unsupported drives simply never reach
                // originalVolumes.
                addVolume(vss, v);
            }

            // Make the snapshot set
            if (log.isTraceEnabled()) {
                log.trace("  DO snapshot set (IVssCoordinator.doSnapshotSet).");
            }
            IVssAsync async = new IVssAsyncImpl();
            // No callback object is passed; completion is awaited below with invokeWait.
            vss.doSnapshotSet((IDispatch) null, async);

            // Wait for the async to be done
            if (log.isTraceEnabled()) {
                log.trace("  Waiting for snapshot set (IVssAsync.invokeWait).");
            }
            // Snapshot properties are read only after this wait, once the snapshot set has been
            // created.
            async.invokeWait();

            // Find out the path of the new device in the shadow.
            if (log.isTraceEnabled()) {
                log.trace("  Get snapshot properties (IVssCoordinator.getSnapshotProperties).");
            }
            for(char volume : originalVolumes.keySet()) {
                GUID snapshotId = originalVolumes.get(volume);
                
                _VSS_SNAPSHOT_PROP pProps = new _VSS_SNAPSHOT_PROP();
                vss.getSnapshotProperties(snapshotId, pProps);
                
                // The device object pointer refers to a wide string holding the shadow device
                // path, which getPath later uses as its prefix.
                Pointer p = pProps.getM_pwszSnapshotDeviceObject();
                WideString deviceStr = (WideString)p.getReferencedObject();
                String snapshotVolume = deviceStr.toString();
                
                snapshotVolumes.put(volume, snapshotVolume);
                
                log.info("  VSS shadow created, "+volume+" = "+snapshotVolume);
            }
            
            // With no supported drive, open reports false and the timestamp stays zero, so the set
            // remains closed.
            if(!LangUtils.hasElements(originalVolumes.values())) {
                if(log.isDebugEnabled()) {
                    log.debug("Unable to open VSS using VssCoordinator, no volumes added.");
                }
                return false;
            }
            
            Set<String> shadowGuids = new HashSet<String>();
            for(GUID shadowGuid : originalVolumes.values()) {
                shadowGuids.add(shadowGuid.toString());
            }
            
            // The ids go to the service's record file so cleanup can remove them in a later run if
            // close is never reached.
            service.handleShadowsCreated(shadowGuids);
            
            log.info("OPEN VSS");
            // The timestamp is set last, so the set counts as open only after every step
            // succeeded.
            timestamp = System.currentTimeMillis();
            return true;
            
        } catch (Throwable e) {
            // On failure close runs first; the timestamp is still zero at that point, so it only
            // clears the maps and deletes nothing.
            close();
            String errorMsg = ComUtil.getComExceptionErrorMessage(e);
            throw new DebugRuntimeException("Unable to open VSS, " + errorMsg, e, errorMsg);
        }
    }
    
    public boolean isOpen() {
        return timestamp > 0;
    }
    
    public long getTimestamp() {
        return timestamp;
    }
    
    public void close() {
        log.info("Closing VSS...");
        
        try { 
            // Snapshots are deleted only after a fully successful open. The finally block resets
            // state either way, so close can be called repeatedly.
            if(isOpen()) {
                Set<String> deletedShadowGuids = new HashSet<String>();
                for(GUID guid : originalVolumes.values()) {
                    deletedShadowGuids.add(guid.toString());
                }
                
                deleteShadowCopies(deletedShadowGuids);
            }
        } catch (Throwable e) {
            log.warn("Unable to close volume shadow, " + e.getMessage(), e);
        } finally {
            timestamp = 0;
            supportedVolumes.clear();
            originalVolumes.clear();
            snapshotVolumes.clear();
            
            log.info("CLOSE VSS");
        }
    }
    
    /**
     * Takes ids as strings, so it also serves cleanup with ids read from the record file. Each id
     * is deleted in its own try, so one failure does not stop the rest.
     */
    public void deleteShadowCopies(Set<String> guids) {
        if (!LangUtils.hasElements(guids)) {
            return;
        }
        try {
            IVssCoordinator vss = getVssCoordinator();

            // Delete each snapshot by its id.
            if (log.isTraceEnabled()) {
                log.trace("Deleting snapshots (IVssCoordinator.deleteSnapshots).");
            }
            
            for(String guid : guids) {
                try {
                    Int32 forceDelete = new Int32(1);
                    _VSS_OBJECT_TYPE type = new _VSS_OBJECT_TYPE(_VSS_OBJECT_TYPE.VSS_OBJECT_SNAPSHOT);

                    Int32 deleted = new Int32(1);
                    GUID nonDeletedSnapshotID = new GUID();
                    // Each string is parsed back into a GUID. If the coordinator leaves zero in
                    // deleted after the call, it is logged as a failure to delete.
                    vss.deleteSnapshots(GUID.string2GUID(guid),
                        type,
                        forceDelete,
                        deleted,
                        nonDeletedSnapshotID);
                    if (deleted.getValue() != 0) {
                        if (log.isTraceEnabled()) {
                            log.trace("  Deleted VSS snapshot, " + guid);
                        }
                    } else {
                        log.warn("Unable to delete snapshot - "+guid);
                    }
                } catch (Throwable e) {
                    boolean alreadyLogged = false;
                    if(e instanceof ComException) {
                        ComException ce = (ComException)e;
                        // A snapshot that no longer exists is logged at info level instead of as a
                        // warning.
                        if(ce.getHResult() == -2147212536) { // object not found
                            String errorMsg = ComUtil.getComExceptionErrorMessage(e);
                            log.info("Unable to delete snapshot - "+errorMsg);
                            alreadyLogged = true;
                        }
                    }
                    if(!alreadyLogged) {
                        String errorMsg = ComUtil.getComExceptionErrorMessage(e);
                        log.warn("Error while attempting to delete shadow "+guid+", " + errorMsg, e);
                    }
                }
            }
            
            // Every requested id is reported to the service, including ones that failed to delete,
            // so all of them are dropped from the record file.
            service.handleShadowsDeleted(guids);
        } catch (Throwable e) {
            log.warn("Unable to delete snapshots, " + e.getMessage(), e);
        }
    }
    
    /**
     * A closed set returns null, or fails the assertion when assertions are enabled. A drive that
     * was not snapshotted also yields null.
     */
    public String getShadowVolume(String path) {
        if (!isOpen()) {
            assert false : "Must first open the volume shadow.";
            return null;
        }
        if(!LangUtils.hasValue(path)) {
            return null;
        }
        // Only the first character is used as the key, so it must be the drive letter; it is
        // uppercased to match the keys.
        return snapshotVolumes.get(Character.toUpperCase(path.charAt(0)));
    }
   
    
    /**
     * Converts separators to Windows form, then swaps the drive root for the shadow device path.
     * For example, C:\dir\a.txt becomes the device path, a backslash, then dir\a.txt.
     */
    public String getPath(String file) {
        if (!isOpen()) {
            assert false : "Must first open the volume shadow.";
            return null;
        }

        file = FileUtility.fixSeparatorsToOs(file, Os.Windows);
        String shadowVolume = getShadowVolume(file);
        if(shadowVolume == null) {
            return null;
        }
        // Expects the path to begin with a drive root such as C:\; its first three characters are
        // dropped.
        String stripped = file.substring(3);
        String path = shadowVolume + "\\" + stripped;
        return path;
    }
    
    /**
     * The absolute path is used, so a relative file is resolved against the working directory
     * before translation. Returns null when its drive has no shadow.
     */
    public File getFile(File file) {
        String path = file.getAbsolutePath();
        String newPath = getPath(path);
        return newPath != null ? new File(newPath) : null;
    }
    
    /**
     * The returned file keeps the live absolute path as its name, while its size and time come
     * from the shadow copy.
     */
    public VolumeShadowFile getVolumeShadowFile(File file) {
        File vssFile = getFile(file);
        return vssFile != null ? new VolumeShadowFile(file.getAbsolutePath(), vssFile) : null;
    }
}
