/*
 * A dialog that shows the details of a conflicting archive and uses two radio buttons to ask
 * whether to keep it or delete it. The OK button is enabled only once a choice is checked.
 * Submitting stores the chosen CopyJob option and closes the dialog, while cancelling closes it
 * and leaves the result null. main builds a sample archive and opens the dialog from a button, as
 * a standalone harness.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.desktop.CPDesktop;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.renrilin.backup.manifest.BackupServerProperties;
import com.renrilin.io.CopyJob;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.ButtonGroup;
import com.renrilin.utils.Time;

import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * This is a {@link CPDialog} that asks the user
 * whether to keep or delete a conflicting archive.
 */
public class DeleteBackupArchiveDialog extends CPDialog implements FormEvent.Listener {

    /**
     * The properties of the archive shown in the details portlet. They are set in the constructor,
     * before createControls runs.
     */
    private final Properties conflictArchive;
    private CPGridFormBuilder form;
    private BackupArchiveDetailsPortlet archiveDetailsPortlet;
    /**
     * Maps each radio button to a CopyJob option. getSelection gives the option of the checked
     * button, or null when none is checked.
     */
    private final ButtonGroup<Button, CopyJob.Option> conflictButtonGroup = new ButtonGroup<Button, CopyJob.Option>();
    private SubmitForm submit;
    /**
     * Null until a submit and remains null after a cancel.
     */
    private CopyJob.Option result;

    public DeleteBackupArchiveDialog(Shell parent, String id, Properties conflictArchive) {
        super(parent, id);
        this.conflictArchive = conflictArchive;
    }

    @Override
    public void createControls(AppComposite view) {

        form = new CPGridFormBuilder(view);
        form.layout().spacing(15);
        form.addListeners(this);

        Label lbl = form.createLabel("message");
        form.layout(lbl).fill(true, false);

        // The details portlet is created with no parent panel and both flags false.
        archiveDetailsPortlet = new BackupArchiveDetailsPortlet(view, null, false, false);
        archiveDetailsPortlet.setArchive(conflictArchive);
        form.layout(archiveDetailsPortlet).fill(true, false);

        lbl = form.createLabel("prompt");
        form.layout(lbl).fill(true, false);

        Button b = form.createRadioButton();
        b.setText(form.getString("keep"));
        // "Keep" maps to the rename-destination conflict option, and "delete" below maps to
        // overwrite.
        conflictButtonGroup.add(b, CopyJob.Option.CONFLICT_RENAME_DST);

        b = form.createRadioButton();
        b.setText(form.getString("delete"));
        conflictButtonGroup.add(b, CopyJob.Option.CONFLICT_OVERWRITE);

        // An empty cell that takes the spare vertical space, which pushes the submit row to the
        // bottom.
        lbl = form.skip();
        form.layout(lbl).fill(false, true);

        submit = new SubmitForm(view, "button.ok", SubmitForm.CancelMode.CANCEL);
        form.layout(submit).fill(true, false);

        submit.addListeners(this);
        // Starts disabled because no radio button is checked yet.
        submit.setEnabled(conflictButtonGroup.getSelection() != null);
    }

    @Override
    public Point getDefaultSize() {
        return new Point(500, 350);
    }

    /**
     * Meaningful only after open returns; it is null if the dialog was cancelled.
     */
    public CopyJob.Option getResult() {
        return result;
    }

    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        // OK is enabled only while a choice exists, so a submit stores a non-null option.
        result = conflictButtonGroup.getSelection();
        close();
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        // Each form modification checks the radio selection again to enable or disable OK.
        submit.setEnabled(conflictButtonGroup.getSelection() != null);
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
        close();
    }

    public static void main(String[] args) {
        CPDesktop.setupTestApp();

        final AppComposite app = AppComposite.createApp();

        Properties props = new Properties();
        props.setProperty("location", "/backups/51");
        props.setProperty("username", "testuser");
        props.setProperty("email", "test@mail.example");
        props.setProperty("guid", "1234123412341234");
        props.setProperty("size", "12341234");
        // one week ago
        String dateStr = Time.getTimeString(Time.getNowInMillis() - 604800000L);
        props.setProperty("lastBackupTimestamp", dateStr);
        final BackupServerProperties conflictArchive = new BackupServerProperties(props);

        final Button b = new Button(app, SWT.BORDER);
        b.setText("Show Dialog");
        b.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent event) {
                DeleteBackupArchiveDialog dlg = new DeleteBackupArchiveDialog(app.getShell(), "Backup.MoveConflict",
                        conflictArchive);
                dlg.open();
                // Shows the name of the chosen option on the launching button.
                b.setText(dlg.getResult().name());
                app.layout(true, true);
            }
        });

        app.getShell().setSize(400, 300);
        app.run();
    }

}
