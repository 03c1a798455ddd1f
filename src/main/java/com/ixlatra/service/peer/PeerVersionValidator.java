package com.ixlatra.service.peer;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.CPVersionUtil;
import com.ixlatra.common.peer.message.IVersionMessage;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.Session;

/**
 * Central location for handling version checks betwen two peers (either remote peers or remote and local).
 */
public class PeerVersionValidator
{
    private static final Logger log = LoggerFactory.getLogger( PeerVersionValidator.class );

    /**
     * Check given message for versions and set the relevant state info in the message's session.
     * 
     * @param msg
     *            message containing version info
     * @param otherConditions
     *            any additional conditions to filter on (only applied when the message has a session)
     * @return validity of peer version(s)
     */
    public static boolean validate( long remoteGuid, IVersionMessage msg, boolean... otherConditions )
    {
        return validate( remoteGuid, msg.getVersion(), msg.getMinimumVersion(), msg.getSession(), otherConditions );
    }

    /**
     * Check given versions and set the relevant state info in the given passed in session.
     * 
     * @param remoteVersion
     *            remote's version
     * @param remoteMinVersion
     *            remote's minimum version
     * @param session
     *            optional message's session in which to set the relevant state info (no state saved if null)
     * @param otherConditions
     *            any additional conditions to filter on
     * @return validity of peer version(s)
     */
    public static boolean validate( long remoteGuid, long remoteVersion, long remoteMinVersion, Session session, boolean... otherConditions )
    {
        // Extra conditions below are ANDed in only when a session exists; without one the plain
        // version check is returned.
        boolean valid = checkVersions( remoteGuid, remoteMinVersion, remoteVersion );

        if( session != null ) {
            if( otherConditions.length > 0 ) {

                for( Boolean otherCondition : otherConditions ) {
                    valid &= otherCondition;
                }
            }

            // session values
            session.put( "PAC.VALID", valid );
            // Stored with the session so later handling can read the peer's validity and version
            // without checking again.
            session.put( "PAC.VERSION", Long.valueOf( remoteVersion ));
        }

        return valid;
    }

    /**
     * This is the current logic for PAC versions.
     */
    private static boolean checkVersions( long remoteGuid, long remoteMinVersion, long remoteVersion )
    {
        long localVersion = CPVersion.getVersion();
        long localMinimumVersion = CPVersion.getMinimumVersion();

        if( localVersion != remoteVersion ) {
            if( localVersion < remoteVersion ) {
                log.info( "WE have an old version, localVersion={}, remoteVersion={}, remoteGuid={}", CPVersionUtil.asString( localVersion ), CPVersionUtil.asString( remoteVersion ), remoteGuid );
            } else {
                log.info( "THEY have an old version, localVersion={}, remoteVersion={}, remoteGuid={}", CPVersionUtil.asString( localVersion ), CPVersionUtil.asString( remoteVersion ), remoteGuid );
            }
            if( remoteVersion < localMinimumVersion || localVersion < remoteMinVersion ) {
                log.info( "DIFFERENT MINIMUM VERSIONS!, localMinVersion={}, remoteMinVersion={}, remoteGuid={}", CPVersionUtil.asString( localMinimumVersion ), CPVersionUtil.asString( remoteMinVersion ), remoteGuid );
                return false;
            }
        } else if( log.isTraceEnabled() ) {
            log.trace( "Versions Match, version={}", CPVersionUtil.asString( localVersion ) );
        }

        return true;
    }
}
