package com.ixlatra.desktop.messageitems;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ixlatra.desktop.model.ComputerModel;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class CpcVersionErrorMessageTest {

    @Test
    void disposingTheMessageStopsObservingTheComputer() {
        assumeTrue(System.getenv("DISPLAY") != null, "no display");
        final Display display = new Display();
        try {
            final ComputerModel cpc = new ComputerModel();
            final CpcVersionErrorMessage message = new CpcVersionErrorMessage(new Shell(display), cpc, null);
            assertTrue(cpc.isObservers());
            message.dispose();
            assertFalse(cpc.isObservers());
        } finally {
            display.dispose();
        }
    }
}
