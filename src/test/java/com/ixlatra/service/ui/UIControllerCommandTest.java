package com.ixlatra.service.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.ServiceProcess;

import org.junit.jupiter.api.Test;

class UIControllerCommandTest {

    @Test
    void consoleCommandRunsInTheService() throws Exception {
        try (ServiceProcess service = new ServiceProcess()) {
            final CommandResult result = service.command("version");
            assertNotNull(result, "no reply");
            assertTrue(result.isSuccess(), result.toString());
            assertEquals(CPVersion.asString(), result.getResult());
        }
    }
}
