/*
 * Dialog for choosing a backup archive location, looking up its details and attaching it. The
 * archive Properties are the shared state: they come from the constructor or from a
 * FindArchiveResponseMessage, and the OK button is enabled only while they are non-null. Find and
 * attach requests go through Services with responseProxy, and the two receiveMessage overloads
 * handle the matching responses. On first activation the dialog either opens the location browser
 * or shows the archive it was given. A successful attach opens AttachArchiveSuccessDialog, may run
 * ShowBackupAction, and closes.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.actions.ShowBackupAction;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.service.ui.message.AttachArchiveResponseMessage;
import com.ixlatra.service.ui.message.FindArchiveResponseMessage;
import com.renrilin.backup.manifest.BackupServerProperties;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.util.Properties;

import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class AttachArchiveDialog extends CPDialog implements FormEvent.Listener {

    // response proxy
    protected final UIMessageReceiverProxy responseProxy = new UIMessageReceiverProxy(this, Display.getCurrent());

    /**
     * Set on the first shell activation so the browse-or-show block runs once.
     */
    private boolean firstBrowse = false;

    /**
     * Null until details are known; modified() enables the OK button from this field alone.
     */
    private Properties archive;
    private final boolean showBackupOnSuccess;
    private final Long childGuid;

    private CPGridFormBuilder form;
    private BackupArchiveDetailsPortlet archiveDetailsPortlet;
    private SubmitForm submit;

    /**
     * childGuid is passed unchanged to the attach request and may be null.
     */
    public AttachArchiveDialog(Shell parent, Properties archive, boolean showBackupOnSuccess, Long childGuid) {
        super(parent, "Backup.Attach", 67632);
        this.archive = archive;
        this.showBackupOnSuccess = showBackupOnSuccess;
        this.childGuid = childGuid;
    }

    @Override
    public void createControls(AppComposite view) {
        final AttachArchiveDialog self = this;

        // layout the dialog
        form = new CPGridFormBuilder(view);
        form.layout().spacing(15).columns(2);
        form.addListeners(this);

        Label lbl = form.createLabel("Backup.Attach.message");
        form.layout(lbl).fill(true, false).span(2);

        archiveDetailsPortlet = new BackupArchiveDetailsPortlet(view, getId(), true, false);
        form.layout(archiveDetailsPortlet).fill(true, false).span(2);
        archiveDetailsPortlet.addFormListeners(this);

        lbl = form.skip();
        form.layout(lbl).span(2).fill(false, true);

        // Submit button(s)
        submit = new SubmitForm(view, "button.ok", SubmitForm.CancelMode.CANCEL);
        form.layout(submit).fill(true, false);
        submit.addListeners(this);

        // show the browse dialog when the shell is activated the first time
        getShell().addShellListener(new ShellAdapter() {

            @Override
            public void shellActivated(ShellEvent event) {
                // The flag is set before browse() runs, so any activation during or after browsing
                // skips this block.
                if (!self.firstBrowse) {
                    self.firstBrowse = true;
                    if (!LangUtils.hasElements(self.archive)) {
                        boolean somethingSelected = self.archiveDetailsPortlet.browse();
                        if (!somethingSelected) {
                            // if the user cancelled out the browse dialog then we are done!
                            self.close();
                        }
                    }
                    else {
                        // we have the archive details, make sure the UI updates with them
                        self.archiveDetailsPortlet.setArchive(self.archive);
                        self.submit.reset();
                        self.layout(true, true);
                    }
                }
            }
        });

        // initialize the button enabled state
        modified();
    }

    @Override
    public Point getDefaultSize() {
        return new Point(550, -1);
    }

    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        submit();
    }

    /**
     * Marks the button as loading before the request, and a response clears that state. With
     * assertions off, a null archive simply returns.
     */
    private void submit() {
        if (archive == null) {
            assert false : "Must have import details before we can submit.";
            return;
        }
        submit.setLoading();
        Services.getInstance().sendAttachArchiveRequest(archive, childGuid, responseProxy);
    }

    /**
     * Responses that arrive after the shell is disposed are dropped. On failure the errors are
     * shown and modified() runs again to restore the button state.
     */
    public void receiveMessage(AttachArchiveResponseMessage msg) {
        if (getShell().isDisposed()) {
            // view has already been closed
            return;
        }

        if (msg.isSuccess()) {
            // post some success info before closing
            final AttachArchiveSuccessDialog dlg = new AttachArchiveSuccessDialog(getShell(), msg.getOriginalArchive());
            dlg.open();

            if (showBackupOnSuccess) {
                ActionManager.run(new ShowBackupAction());
            }

            close();
        }
        else {
            submit.showErrors(msg.getErrors());
            modified();
        }
    }

    /**
     * Compares the parent directory of the current archive's location with the location the
     * portlet now reports. A previous location of /backups/51 gives /backups, and a find request
     * is sent only if the selection differs. With no archive yet, prevLocation is null, so any
     * selection that is not null sends a request.
     */
    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        String prevLocation = null;
        if (this.archive != null) {
            BackupServerProperties backupProps = new BackupServerProperties(this.archive);
            prevLocation = new File(backupProps.getLocation()).getParent();
        }
        String selectedLocation = archiveDetailsPortlet.getArchiveLocaiton();

        if (!LangUtils.equals(prevLocation, selectedLocation)) {
            submit.setLoading();
            Services.getInstance().sendFindArchiveRequest(selectedLocation, responseProxy);
        }
        modified();
    }

    private void modified() {
        // if we have some archive details, then the user can attach
        submit.setEnabled(archive != null);
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
        // cancel will close the dialog
        close();
    }

    /**
     * On success the found archive replaces the field and the portlet, and the layout is redone
     * because the labels change size. On failure the previous archive stays, so OK remains enabled
     * if one was found before.
     */
    public void receiveMessage(FindArchiveResponseMessage msg) {
        if (getShell().isDisposed()) {
            // view has already been closed
            return;
        }

        if (msg.isSuccess()) {
            this.archive = msg.getArchive();
            archiveDetailsPortlet.setArchive(this.archive);
            submit.reset();
            layout(true, true);
        }
        else {
            submit.showErrors(msg.getErrors());
        }
        modified();
    }
}
