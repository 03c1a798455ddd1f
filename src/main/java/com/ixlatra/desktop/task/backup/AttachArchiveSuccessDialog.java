/*
 * Confirmation dialog opened after a successful attach. When the original archive details have
 * elements, it shows them in a compact read-only portlet and turns the buttons into Yes and No.
 * Yes then sends a delete request for that previous archive. Without such details only an OK
 * button is shown. Submit and cancel both close the dialog.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.service.CPText;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.utils.LangUtils;

import java.util.Properties;

import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class AttachArchiveSuccessDialog extends CPDialog implements FormEvent.Listener {

    private Properties originalArchiveDetails;

    private CPGridFormBuilder form;
    private BackupArchiveDetailsPortlet archiveDetailsPortlet;
    private SubmitForm submit;

    public AttachArchiveSuccessDialog(Shell parent, Properties originalArchiveDetails) {
        super(parent, "Backup.Attach.Success", 67632);
        this.originalArchiveDetails = originalArchiveDetails;
        this.setText(CPText.getString("Backup.Attach.Success.title"));

    }

    @Override
    public void createControls(AppComposite view) {

        // layout the dialog
        form = new CPGridFormBuilder(view);
        form.layout().spacing(15);
        form.addListeners(this);

        Label lbl = form.createLabel("Backup.Attach.Success.message");
        form.layout(lbl).fill(true, false);

        // This one flag picks the extra label, the portlet, the button names and the cancel mode;
        // submit checks the details again.
        boolean previousExists = LangUtils.hasElements(originalArchiveDetails);
        if (previousExists) {
            lbl = form.createLabel("Backup.Attach.Success.previousExists");
            form.layout(lbl).fill(true, false);

            // With editable false and compact true, the portlet uses a FileLink and has no owner
            // or computer rows. addFormListeners then adds nothing, since it forwards only to a
            // Location.
            archiveDetailsPortlet = new BackupArchiveDetailsPortlet(view, getId(), false, true);
            archiveDetailsPortlet.setArchive(originalArchiveDetails);
            form.layout(archiveDetailsPortlet).fill(true, false);
            archiveDetailsPortlet.addFormListeners(this);
        }

        lbl = form.skip();
        form.layout(lbl).fill(false, true);

        // Submit button(s)
        String okButtonName = previousExists ? "button.yes" : "button.ok";
        SubmitForm.CancelMode mode = previousExists ? SubmitForm.CancelMode.CANCEL : SubmitForm.CancelMode.NONE;
        submit = new SubmitForm(view, okButtonName, mode);
        if (previousExists) {
            submit.setCancelButtonName("button.no");
        }
        form.layout(submit).fill(true, false);
        submit.addListeners(this);
    }

    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        // if there is a previous archive, clicking Yes will delete it
        if (LangUtils.hasElements(originalArchiveDetails)) {
            // The delete request carries no response proxy, and the dialog closes right after
            // sending it.
            Services.getInstance().sendDeleteArchiveRequest(originalArchiveDetails);
        }
        close();
    }

    /**
     * Nothing here is editable, so modify events are ignored.
     */
    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {}

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
        // cancel will close the dialog
        close();
    }

}
