package com.ixlatra.desktop.task.restore;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ixlatra.desktop.model.BackupStatsCollection;
import com.ixlatra.desktop.model.RestoreJobQueueModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.service.CPText;
import com.renrilin.i18n.Text;
import com.renrilin.swt.component.AppComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class RestoringPortletTest {

    @Test
    void disposingThePortletStopsObservingTheRestoreQueue() {
        assumeTrue(System.getenv("DISPLAY") != null, "no display");
        Text.setInstance(CPText.getTextInstance());
        final Display display = new Display();
        try {
            final RestoreJobQueueModel queue = new RestoreJobQueueModel();
            final RestoringPortlet portlet = new RestoringPortlet(new AppComposite(new Shell(display), "RestorePanel", SWT.NONE),
                    new UserModel(), queue, new BackupStatsCollection());
            assertTrue(queue.isObservers());
            portlet.dispose();
            assertFalse(queue.isObservers());
        } finally {
            display.dispose();
        }
    }
}
