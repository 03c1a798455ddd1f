/*
 * Keeps a serializable, most-recent-first list of primary/secondary authority address pairs. The
 * String overload of addFallback parses "host:port" text with Guava's HostAndPort and passes the
 * result to the object overload. That overload removes the first equal entry before inserting at
 * the head, so re-adding an entry moves it to the front. Matching depends on AuthorityFallback's
 * equals.
 */
package com.ixlatra.service;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.google.common.net.HostAndPort;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * List of authority fallback locations.
 *
 * Ignores duplicates.
 * Prioritizes most recently added (First).
 *
 */
public class AuthorityFallbacks implements Serializable {

    private static final long serialVersionUID = -7326791036941907330L;
    
    private static final Logger log = LoggerFactory.getLogger(AuthorityFallbacks.class);

    private LinkedList<AuthorityFallback> fallbacks = new LinkedList<AuthorityFallback>();

    /**
     * Returns the internal list itself, so changes made through it alter this object directly.
     */
    public synchronized List<AuthorityFallback> getFallbacks() {
        return fallbacks;
    }

    public synchronized void setFallbacks(LinkedList<AuthorityFallback> fallbacks) {
        this.fallbacks = fallbacks;
    }

    /**
    * Add to the top of the list, removing any duplicates.
    *
    * @param primaryAddressAndPort host and port of the primary authority
    * @param secondaryAddressAndPort host and port of the secondary authority, may be empty
    */
    public synchronized void addFallback(String primaryAddressAndPort, String secondaryAddressAndPort) {
        if (!LangUtils.hasValue(primaryAddressAndPort)) {
            log.warn("Invalid primary address, not adding to fallbacks; primaryAddress={}", primaryAddressAndPort);
        } else {
            try {
                // Malformed text makes fromString throw, which is caught below and logged, leaving
                // the list unchanged.
                HostAndPort primary      = HostAndPort.fromString(primaryAddressAndPort);
                HostAndPort secondary    = null;
                // An empty secondary leaves it null instead of failing to parse.
                if (LangUtils.hasValue(secondaryAddressAndPort)) {
                    secondary = HostAndPort.fromString(secondaryAddressAndPort);
                }
                addFallback(new AuthorityFallback(primary, secondary));
            } catch (Exception e) {
                log.error("Couldn't add fallback to fallbacks list; primaryAddress={}, secondaryAddress={}", primaryAddressAndPort, secondaryAddressAndPort, e);
            }
        }
    }

    public synchronized void addFallback(AuthorityFallback fallback) {
        log.debug("Adding authority fallback location to fallbacks list; fallback={}", fallback);
        // For example, adding B to [A, B] gives [B, A].
        fallbacks.remove(fallback);
        fallbacks.addFirst(fallback);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("AuthorityFallbacks=");
        sb.append(fallbacks);
        return sb.toString();
    }
}
