/*
 * Picks a working snapshot backend on first use and records the identifiers of shadow copies it
 * created in a plain file, so copies left behind by an earlier run can be removed.
 * VssCoordinatorSet calls handleShadowsCreated after opening and handleShadowsDeleted after
 * deleting. The file is then rewritten with the remaining identifiers, or removed once none
 * remain. cleanup reads that file and asks the backend to delete every listed copy; with
 * VssCoordinatorSet that deletion trims the file again. Unavailability warnings are logged once
 * until a later check succeeds.
 */
package com.renrilin.os.win.vss;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Utf8;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class VolumeShadowService {
    
    private static final Logger log = LoggerFactory.getLogger(VolumeShadowService.class);
    /**
     * Shared instance, handed to each backend so it can report created and deleted shadows back to
     * this service.
     */
    private static VolumeShadowService self;


    /**
     * Record file path; the default is relative, so File resolves it against the working
     * directory. It is read by cleanup and handleShadowsDeleted, and written by both handlers.
     */
    private String filename = ".shadows";
    /**
     * Static, so once a backend is found, every later createVolumeShadowSet call reuses it.
     */
    private static IVolumeShadowSet volumeShadowSet = null;
    /**
     * Suppresses repeated unavailability warnings until isAvailable next succeeds.
     */
    private boolean unavailableAlreadyLogged = false;
    
    private VolumeShadowService() {
        // nothing here
    }
    
    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static final VolumeShadowService getInstance() {
        return self == null ? (self = new VolumeShadowService()) : self;
    }
    
    public void setFilename(String filename) {
        this.filename = filename;
    }
    
    /**
     * Tries VssWmiSet first and falls back to VssCoordinatorSet, keeping the first whose
     * isAvailable returns true. If neither is available it throws and leaves the field null, so
     * the next call probes both again.
     */
    public IVolumeShadowSet createVolumeShadowSet() {
        if (volumeShadowSet == null) {
            // This local variable hides the field; only a candidate that reports itself available
            // is stored in the field.
            IVolumeShadowSet volumeShadowSet = new VssWmiSet(self);
            if (volumeShadowSet.isAvailable()) {
                this.volumeShadowSet = volumeShadowSet;
            } else {
                volumeShadowSet = new VssCoordinatorSet(self);
                if (volumeShadowSet.isAvailable()) {
                    this.volumeShadowSet = volumeShadowSet; 
                }
            }
            if (this.volumeShadowSet == null) {
                throw new DebugRuntimeException("VSS is NOT available for "+SystemProperties.getOs().toString());
            }
            log.info("VSS using {}", this.volumeShadowSet.getClass().getSimpleName());
        }
        
        return this.volumeShadowSet;
    }
    
    protected void handleShadowsCreated(Collection<String> shadowGuids) {
        try {
            // An empty set means nothing is outstanding, so the record file is removed instead of
            // being written empty.
            if (shadowGuids.isEmpty()) {
                boolean deleted = new File(filename).delete();
                if (deleted) {
                    if (log.isDebugEnabled()) {
                        log.debug("VSS Deleted shadows file. {}", filename);
                    }
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("VSS Unable to delete shadows file. {}", filename);
                    }
                }
            } else {
                String flat = LangUtils.toString(shadowGuids);
                FileUtility.writeBytes(filename, Utf8.getBytes(flat));
            }
        } catch (Exception e) {
            log.warn("VSS {}", e.toString(), e);
        }
    }
    
    protected void handleShadowsDeleted(Collection<String> shadowGuids) {
        // When hasElements finds no identifiers, the record file is left untouched.
        if (!LangUtils.hasElements(shadowGuids)) {
            return;
        }
        try {
            byte[] bytes = FileUtility.readBytes(filename);
            String flat = Utf8.newString(bytes);
            Set<String> guids = new HashSet<String>();
            // Parses the stored text back into a set using the same LangUtils format that toString
            // wrote.
            LangUtils.toCollection(flat, guids);
            // Example: the file holds a and b, and a and c are deleted; this leaves b, which is
            // written back. Deleting a and b leaves nothing, so the file is removed. Identifiers
            // that are not in the file are ignored.
            for (String guid : shadowGuids) {
                guids.remove(guid);
            }
            if (guids.isEmpty()) {
                boolean deleted = new File(filename).delete();
                if (deleted) {
                    if (log.isDebugEnabled()) {
                        log.debug("VSS Deleted shadows file. {}", filename);
                    }
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("VSS Unable to delete shadows file. {}", filename);
                    }
                }
            } else {                
                flat = LangUtils.toString(guids);
                FileUtility.writeBytes(filename, Utf8.getBytes(flat));
            }
        } catch (Exception e) {
            log.warn("VSS {}", e.toString(), e);
        }
    }
    
    /**
     * Deletes shadow copies recorded by an earlier session. If readBytes reports
     * FileNotFoundException there is nothing to clean, and it is silently ignored.
     */
    public void cleanup() {
        try {
            byte[] bytes = FileUtility.readBytes(filename);
            String flat = Utf8.newString(bytes);
            Set<String> guids = new HashSet<String>();
            LangUtils.toCollection(flat, guids);
            
            // If VSS is unavailable this throws; the general catch below then logs it.
            IVolumeShadowSet set = createVolumeShadowSet();
            set.deleteShadowCopies(guids);
        
        } catch (FileNotFoundException e) {
            // ignore
            
        } catch (Exception e) {
            log.warn("VSS unable to cleanup. {}", e.toString(), e);
        }
    }
    
    /**
     * Returns false instead of throwing when no backend can be created. The warning is logged
     * every time at trace level, and otherwise once until a later success resets the flag.
     */
    public boolean isAvailable() {
        try {
            log.debug("VSS isAvailable...");
            IVolumeShadowSet service = createVolumeShadowSet();

            boolean available = service.isAvailable();
            if(available) {
                unavailableAlreadyLogged = false;
            }
            return available;
        } catch (Throwable e) {
            if (log.isTraceEnabled()) {
                log.warn("VSS is NOT available. {}", e.toString(), e);
            } else {
                if (!unavailableAlreadyLogged) {
                    log.warn("VSS is NOT available. {}", e.toString(), e);
                    unavailableAlreadyLogged = true;
                }
            }
        }

        return false;
    }
    
    // ==========================================================================
    //    main
    
    public static void main(String[] args) throws IOException, InterruptedException {
        
        VolumeShadowService service = VolumeShadowService.getInstance();
        
        boolean available = service.isAvailable();
        System.out.println("available="+available);
        if (!available) {
            System.exit(0);
            return;
        }
        
        // Removes copies left from an earlier run before new ones are opened.
        service.cleanup();
        
        IVolumeShadowSet set = service.createVolumeShadowSet();
        try {
            // The finally block closes the set even when open throws.
            boolean opened = set.open("C:\\","D:\\", "E:\\");
            System.out.println("opened="+opened);
        } finally {
            set.close();
        }
    
        System.exit(0);
    }
}
