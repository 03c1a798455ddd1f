package com.ixlatra.common;

import com.renrilin.messaging.peer.PeerLayer;

/**
 * The peer controller as the application sees it.
 */
public interface ILegacyPeerController {

    public PeerLayer getPeerLayer();

    public void reconnect(long guid);
}
