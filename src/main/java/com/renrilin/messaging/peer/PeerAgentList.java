/*
 * Keeps at most one agent per concrete class, each tagged as DMZ or regular, and starts or tears
 * them down for a session. Registration rejects a second agent of an already registered class.
 * Startup walks the map and runs only agents whose tag matches the requested kind and whose class
 * is not excluded. Regular agents start only after the session has completed authentication; DMZ
 * agents have no such check. Startup and teardown run in hash-map order, not registration order.
 */
package com.renrilin.messaging.peer;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.Session;
import com.renrilin.peer.exception.AgentExistsException;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.AgentTearDownException;
import com.renrilin.utils.Pair;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class PeerAgentList {

    private static final Logger log = LoggerFactory.getLogger(PeerAgentList.class);

    /**
     * Keyed by the agent's runtime class; the Boolean is true for DMZ agents and false for regular
     * ones.
     */
    private ConcurrentMap<Class<?>, Pair<IPeerAgent, Boolean>> agents = new ConcurrentHashMap<Class<?>, Pair<IPeerAgent, Boolean>>();

    void addRegularAgent(IPeerAgent agent) throws AgentExistsException {
        addAgent(agent, false);
    }

    void addDMZAgent(IPeerAgent agent) throws AgentExistsException {
        addAgent(agent, true);
    }

    private void addAgent(IPeerAgent agent, boolean dmz) throws AgentExistsException {
        Pair<IPeerAgent, Boolean> agentInfo = new Pair<IPeerAgent, Boolean>(agent, dmz);
        // putIfAbsent makes the duplicate check atomic: the first registration of a class stays,
        // and any later one gets the exception.
        Pair<IPeerAgent, Boolean> previous = agents.putIfAbsent(agent.getClass(), agentInfo);
        if (previous != null) {
            throw new AgentExistsException(agent.getClass() + " already registered.");
        }
    }

    void startUpDMZAgents(Session session) {
        startUpAgents(session, true, Collections.<Class<? extends IPeerAgent>> emptySet());
    }

    void startUpDMZAgents(Session session, Set<Class<? extends IPeerAgent>> excludes) {
        startUpAgents(session, true, excludes);
    }

    void startUpRegularAgents(Session session) {
        // Guava throws IllegalArgumentException here, so no regular agent is started for an
        // unauthenticated session.
        Preconditions.checkArgument(session.hasCompletedAuthentication(),
                "Session has not authenticated, refusing to add more message agents");
        startUpAgents(session, false, Collections.<Class<? extends IPeerAgent>> emptySet());
    }

    void startUpRegularAgents(Session session, Set<Class<? extends IPeerAgent>> excludes) {
        Preconditions.checkArgument(session.hasCompletedAuthentication(),
                "Session has not authenticated, refusing to add more message agents");
        startUpAgents(session, false, excludes);
    }

    private void startUpAgents(Session session, boolean startDMZ, Set<Class<? extends IPeerAgent>> excludes) {
        log.debug("startUpAgents. startDMZ={}, session={}", startDMZ, session);
        for (Pair<IPeerAgent, Boolean> agentInfo : this.agents.values()) {

            boolean isDMZ = agentInfo.getTwo();
            if (isDMZ != startDMZ) {
                continue;
            }

            IPeerAgent agent = agentInfo.getOne();
            // Matches the exact runtime class only, so a subclass of an excluded class still
            // starts.
            if (excludes.contains(agent.getClass())) {
                log.debug("Not starting excluded agent={}", agent.getClass().getName());
                continue;
            }

            try {
                log.debug("startUp() agent={} session={}", agent.getClass().getName(), session);
                agent.sessionStartUp(session);
            } catch (AgentStartUpException e) {
                log.warn("{} failed to start (dmz = {})", agent.getClass().getName(), isDMZ, e);
            }
        }
    }

    void tearDownAgents(Session session) {
        // Ignores the DMZ flag and excludes, so agents that were never started for this session
        // are torn down too.
        for (Pair<IPeerAgent, Boolean> agentInfo : this.agents.values()) {
            IPeerAgent agent = agentInfo.getOne();
            try {
                agent.sessionTearDown(session);
            } catch (AgentTearDownException e) {
                log.warn("{} failed to tear down (dmz = {})", agent.getClass().getName(), agentInfo.getTwo(), e);
            }
        }
    }

}
