package com.renrilin.io;

import static org.junit.jupiter.api.Assertions.*;

import com.ixlatra.common.OrgType;
import com.ixlatra.service.ui.message.ApplicationStatusMessage;

import org.junit.jupiter.api.Test;

/**
 * A message written by Message.toBytes and read back by fromBytes.
 */
class TinySerializerTest {

    @Test
    void enumAttributeComesBackWithTheAttributesAfterIt() {
        ApplicationStatusMessage sent = new ApplicationStatusMessage();
        sent.setOrgType(OrgType.BUSINESS);
        sent.setUsername("ann");
        ApplicationStatusMessage back = new ApplicationStatusMessage();
        back.fromBytes(sent.toBytes());
        assertEquals(OrgType.BUSINESS, back.getOrgType());
        assertEquals("ann", back.getUsername());
    }
}
