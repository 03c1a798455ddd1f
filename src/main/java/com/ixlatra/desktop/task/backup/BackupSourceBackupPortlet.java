/*
 * Shows one computer's backup status as a two-column label and value grid: a progress line and
 * space used, plus a read-only address field and a connection status for computers that are not
 * children. Widgets are created first and layout hints are applied afterwards, only to widgets
 * that exist. The portlet observes its computer model; each update sets the title from the display
 * name, refreshes the address text and lays out again, and a dispose listener removes the
 * observer.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.desktop.components.ConnectionStatus;
import com.ixlatra.desktop.components.SpaceUsed;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.util.SWTUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class BackupSourceBackupPortlet extends StyleableGroup implements IModelObserver {
    private final ComputerModel computer;

    private final CPGridFormBuilder form;
    private final BackupSourceLine progress;
    private final SpaceUsed spaceUsed;
    private final Text address;
    private final ConnectionStatus connectionStatus;

    /**
     * The progress label is kept in a field because it gets its own top alignment below.
     */
    private Label progressLabel;

    public BackupSourceBackupPortlet(AppComposite parent, final DestinationParent parentPanel, final ComputerModel lComputer) {
        super(parent, null, SWT.NONE);
        final BackupSourceBackupPortlet self = this;
        this.computer = lComputer;

        setTitleFont(CPFont.PORTLET_TITLE);
        setTitleColor(CPColor.PORTLET_TITLE);
        setBorderColor(CPColor.PORTLET_BORDER);
        setBorderWidth(1);
        setFillColor(CPColor._CommonColor.WHITE);

        form = new CPGridFormBuilder(this);
        form.layout().columns(2);
        progressLabel = form.createLabel("BackupPanel.BackupSourcePanel.BackupPortlet.progress");
        progress = new BackupSourceLine(this, parentPanel, lComputer, false);
        form.createLabel("BackupPanel.BackupSourcePanel.BackupPortlet.spaceUsedLabel");
        spaceUsed = new SpaceUsed(this, lComputer, false);
        // Child computers get neither an address nor a connection status; the final fields are
        // then null, so later code checks for null before using them.
        if (!computer.isChild()) {
            form.createLabel("BackupPanel.BackupSourcePanel.BackupPortlet.address");
            this.address = form.createTextInputReadOnly();
        }
        else {
            this.address = null;
        }
        if (!computer.isChild()) {
            form.createLabel("connection.status");
            this.connectionStatus = new ConnectionStatus(this, lComputer);
        }
        else {
            this.connectionStatus = null;
        }
        // Runs before the observer is registered, filling in the title and address once at
        // construction.
        handleModelUpdate(computer);
        form.layout().compact().margin(CPLayout.Portlet.MARGINS).spacing(8);
        // The progress label is top-aligned within its row instead of using the default vertical
        // alignment.
        form.layout(progressLabel).align(SWT.DEFAULT, SWT.TOP);
        form.layout(progress).fill(true, false);
        form.layout(spaceUsed).fill(true, false);
        if (this.address != null) {
            form.layout(this.address).fill(true, false);
        }
        if (this.connectionStatus != null) {
            form.layout(this.connectionStatus).fill(true, false);
        }

        layout(true, true);

        // Registration comes last, after every widget the update handler touches exists.
        computer.addObserver(this);
        this.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                self.computer.removeObserver(self);
            }
        });
    }

    public ComputerModel getComputer() {
        return computer;
    }

    @Override
    public void handleModelUpdate(ComputerModel model) {
        // An update whose model has a different guid is not for this computer, so the portlet
        // unregisters from that model and ignores the update; a null model still refreshes from
        // the portlet's own computer.
        if (model != null && model.getGuid() != computer.getGuid()) {
            model.removeObserver(this);
            return;
        }
        // The localized title is formatted with the computer's display name.
        String title = getString("BackupPanel.BackupSourcePanel.BackupPortlet.title", computer.getDisplayName());
        setTitle(title);
        if (this.address != null) {
            String addr = computer.getDisplayAddress();
            // The address field is updated only when it exists, which is only for computers that
            // are not children.
            SWTUtil.setText(this.address, addr);
        }
        layout(true, true);
    }
}
