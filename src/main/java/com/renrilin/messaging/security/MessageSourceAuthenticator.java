package com.renrilin.messaging.security;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.Session;
import com.renrilin.utils.SystemProperties;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Checks received messages against the {@link MessageSources} allowed for their receiving method, caching the
 * allowed sources per method.
 */
public enum MessageSourceAuthenticator implements IMessageSourceAuthenticator {
    INSTANCE;

    private static final Logger log = LoggerFactory.getLogger(MessageSourceAuthenticator.class);

    /**
     * Configurable constants for tuning concurrency levels in the in-memory message source lookup cache
     */
    public static enum Config {
        MAP_INIT_SIZE("c42.messaging.messageSource.cache.size", 4096),
        MAP_CONCURRENCY("c42.messaging.messageSource.cache.concurrency", 4);

        private final String property;
        private final int val;

        private Config(String prop, int val) {
            property = prop;
            this.val = val;
        }

        public int getVal() {
            return SystemProperties.getOptionalInt(property, val);
        }
    }

    // Lookup map of receiving functions to valid message sources
    private final ConcurrentHashMap<Method, Set<PeerEntity>> msgSources;

    private MessageSourceAuthenticator() {
        // A high initial capacity saves us from potential resizes in the map
        final int mapInitSize = Config.MAP_INIT_SIZE.getVal();
        final int mapConcurrency = Config.MAP_CONCURRENCY.getVal();
        msgSources = new ConcurrentHashMap<>(mapInitSize, 0.75f, mapConcurrency);

    }

    @Override
    public void checkMessageSource(final Session session, final Method receiver) throws MessageSourceException {
        final PeerEntity remoteIdentity = session.getRemoteIdentity();

        // Direct sessions are not checked
        if (session.isDirect()) {
            return;
        }

        // Check to see whether or not one of the listed sources match the message's
        Set<PeerEntity> validSourceSet = msgSources.get(receiver);

        if (validSourceSet == null) {
            // Load and cache annotations
            loadSourcesForReceiver(receiver);
            validSourceSet = msgSources.get(receiver);
            // Should not happen, but do not let a null slip through
            if (validSourceSet == null) {
                throw new MessageSourceException("MSG_AUTH:: Failed to load valid sources for receiver " + receiver);
            }
        }

        if (!validSourceSet.contains(remoteIdentity)) {
            final String errMsg =
                String.format("Receiver %s targeted on unauthorized session %s. Valid sources = %s",
                    receiver, session, validSourceSet);
            throw new MessageSourceException(errMsg);
        }

    }

    @Override
    public void loadSourcesForReceiver(final Method receiver) {
        // Check for the MessageSource annotation. If it's not there the message can come from any source
        MessageSources sources = receiver.getAnnotation(MessageSources.class);
        // Build the set with all sources or only what was found
        final ImmutableSet<PeerEntity> entitySet;
        if (sources == null) {
            entitySet = Sets.immutableEnumSet(Arrays.asList(PeerEntity.values()));
        } else {
            entitySet = Sets.immutableEnumSet(Arrays.asList(sources.value()));
        }
        msgSources.put(receiver, entitySet);
        log.debug("MSG_AUTH:: Loaded sources ({}) for receiver {}", entitySet, receiver);
    }

    /**
     * Clears the message source cache. Used only in testing!
     */
    @VisibleForTesting
    public void clearSourceCache() {
        msgSources.clear();
    }

    /**
     * Gets the immutable set of valid message sources for the given method, or null if nothing is mapped to the
     * specified method. Used only in testing!
     *
     * @param method NON-null {@link Method} for which the valid message sources will be returned
     * @return An immutable {@link Set} of {@link PeerEntity}s for the valid sources that can target the specified
     *         Method, or null if none mapped.
     */
    @VisibleForTesting
    public Set<PeerEntity> getMsgSource(final Method method) {
        return msgSources.get(method);
    }

    /**
     * Returns an immutable map copy of all the current methods/valid sources mappings in this singleton instance. Used
     * only in testing!
     *
     * @return an immutable copy of the method to valid sources map
     */
    @VisibleForTesting
    public Map<Method, Set<PeerEntity>> getAllSources() {
        return ImmutableMap.copyOf(msgSources);
    }
}
