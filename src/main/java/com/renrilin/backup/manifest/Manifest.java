package com.renrilin.backup.manifest;

import java.io.Serializable;

public class Manifest {
    
    /**
     * Represents an item that needs to be processed again later because it requires a parent that didn't exist.
     */
    public static final class MissingParentItem implements Serializable {

        /**
         * Fixed so that serialized instances stay compatible while the class shape is unchanged.
         */
        private static final long serialVersionUID = 790354594337128425L;
        private final SecureFileVersion secureFileVersion;
        private final VersionData versionData;
        
        public MissingParentItem(SecureFileVersion version, VersionData data) {
            this.secureFileVersion = version;
            this.versionData = data;
        }

        public SecureFileVersion getSecureFileVersion() {
            return secureFileVersion;
        }

        public VersionData getVersionData() {
            return versionData;
        }
        
    }
    
}
