package com.renrilin.peer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PeerLocationTest {

    @Test
    void coreStructureRoundTripRestoresAddressAndPort() throws Exception {
        PeerLocation location = new PeerLocation(42L, "127.0.0.1", 4242);

        PeerLocation restored = new PeerLocation();
        restored.fromCoreStructure(location.toCoreStructure());

        assertEquals(42L, restored.getPeerId());
        assertEquals("127.0.0.1", restored.getAddress());
        assertEquals(4242, restored.getPort());
    }
}
