package com.renrilin.bplusj;

import java.io.IOException;

/**
 * The index failed and was cleared.  Callers should be prepared
 * to build the index again.
 *
 */
public class BplusTreeCleared extends IOException {
    private static final long serialVersionUID = 391337169745050613L;
    
    public BplusTreeCleared( String msg ) {
        super( msg );
    }

    /**
     * Keeps the underlying failure reachable through getCause() while the message carries only the
     * caller's text.
     */
    public BplusTreeCleared( String msg, Throwable cause ) {
        super( msg );
        super.initCause( cause );
    }
}
