package com.ixlatra.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CPServiceRestartTest {

    @Test
    void restartBringsTheServiceBackWithTheHeapSetByJavaMx() throws Exception {
        try (ServiceProcess service = new ServiceProcess()) {
            assertEquals("1536m", service.command("java mx 1536").getResult());
            final long first = service.pid;
            final String guid = service.guid;
            service.command("restart");
            service.awaitReady();
            assertNotEquals(first, service.pid);
            assertEquals(guid, service.guid);
            final String commandLine = ProcessHandle.of(service.pid).orElseThrow().info().commandLine().orElse("");
            assertTrue(commandLine.contains(" -Xmx1536m "), commandLine);
        }
    }
}
