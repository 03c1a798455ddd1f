/*
 * Decides whether to ask the CPC to help connect to a disconnected remote peer, and which request
 * to send. connectInvite returns without sending unless the discovery client and peer layer exist,
 * the remote peer is disconnected and not a claimed server, the CPC is connected and logged in,
 * the peer maps to a known Computer, and it has a public location. It then chooses between a
 * port-based invite, waiting, or a wildcard invite, based on the peer's connect attempt count.
 */
package com.ixlatra.service.peer;

import com.ixlatra.common.Computer;
import com.ixlatra.common.cpc.message.CPCInviteRequestMessage;
import com.ixlatra.common.cpc.message.CPCSpecialInviteRequestMessage;
import com.ixlatra.common.net.ConnectionDiscoveryClient;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.peer.PeerLayer;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.utils.LangUtils;

public class CPCConnectInviteRules {

    private static final Logger log = LoggerFactory.getLogger(CPCConnectInviteRules.class);

    public static final void connectInvite(PeerController pc, RemotePeer remotePeer) {
        ConnectionDiscoveryClient cc = pc.getConnectionDiscoveryClient();
        PeerLayer peer = pc.getPeer();

        if (cc == null || peer == null) {
            // no discovery client or peer layer, do NOT ask
            return;
        }

        if (!remotePeer.isDisconnected() || remotePeer.isClaimedServer()) {
            // do NOT ask for connecting to connected or claimedServer
            return;
        }

        RemotePeer cpc = pc.getCPC();
        if (cpc != null && cpc.isConnected() && pc.isCPCLoggedIn()) {
            Computer c = pc.getComputer(remotePeer);
            if (c != null) {
                ILocation pubLoc = remotePeer.getPublicLocation();
                if (pubLoc == null) {
                    // can't ask
                    return;
                }

                int maxAttempts = peer.getPeerGroup().getMaxAttempts();
                int attempts = remotePeer.getConnectAttempts();
                // A public port of 0 is treated as NAT traversal, which on its own keeps the code
                // out of the wildcard branch.
                boolean natTraversal = (pubLoc.getPort() == 0);
                int validExternalPort = cc.getValidExternalPort();
                // The port-based invite is tried only on the first two counts (0 or 1), and only
                // when discovery knows an external port above zero and the computer is an
                // available target.
                if (attempts <= 1 && validExternalPort > 0 && c.isAvailableTarget()) {
                    // request a normal hole punch
                    try {
                        cpc.sendMessage(new CPCInviteRequestMessage(remotePeer.getGuid(), validExternalPort));
                    } catch (PeerException e) {
                        log.warn("Exception sending invite msg to CPC! validExternalPort=" + validExternalPort
                                + ", remotePeer=" + remotePeer);
                    }
                } else if (maxAttempts <= 0 || attempts < maxAttempts || natTraversal) {
                    // no hole punch and we still have attempts or are using NAT Traversal, just hope for the best
                } else {
                    // maxAttempts hit and no plausible port punch to try..
                    String publicAddress = c.getPublicAddress();
                    if (LangUtils.hasValue(publicAddress)) {
                        Location loc = new Location(publicAddress);
                        if (loc.getPort() > 0) {
                            // ask cpc for a wildcard hole punch
                            try {
                                cpc.sendMessage(new CPCSpecialInviteRequestMessage(remotePeer.getGuid()));
                            } catch (PeerException e) {
                                log.warn("Exception sending special invite msg to CPC! remotePeer=" + remotePeer);
                            }
                        }
                    }
                }
            }
        }
    }
}
