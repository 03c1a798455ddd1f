/*
 * Asks the user to confirm a change of security key type or custom key by ticking one checkbox for
 * each consequence before OK is enabled. The constructor compares the requested type and key with
 * the current system type and this computer's private-key checksum to decide which warnings apply.
 * open skips the dialog and records confirmation when none apply. createControls adds a
 * checkbox-and-label row for each warning. Each modify event rechecks that every created checkbox
 * is ticked, and submit or cancel sets the confirmed flag that callers read through isConfirmed.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.Computer;
import com.ixlatra.common.User;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.service.CPText;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.config.BackupSetsConfigMap;
import com.renrilin.crypto.MD5Value;
import com.renrilin.i18n.Text;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ConfirmSecurityKeyDialog extends CPDialog implements FormEvent.Listener {

    /**
     * Set for a custom key when the type is changing; it adds two rows, about deleting all
     * archives and about visiting all machines.
     */
    private final boolean allArchivesDeleted;
    /**
     * Set when staying on a custom key whose checksum differs and this computer is a backup
     * destination.
     */
    private final boolean thisComputersArchivesDeleted;
    private final boolean privatePassword;
    private final boolean customKey;
    /**
     * True whenever the requested type differs from the current system type, in either direction.
     */
    private final boolean upgrade;
    private GridFormBuilder form;
    private Button allArchivesDeletedButton;
    private Button visitAllMachinesButton;
    private Button thisComputersArchivesDeletedButton;
    private Button privatePasswordUnableToRestore;
    private Button privatePasswordUnableToReset;
    private Button loseSecurityKeyButton;
    private Button downgradeButton;
    private SubmitForm submit;
    /**
     * Result for the caller: false until submit, or set true by open when no warning applies.
     */
    private boolean confirmed;

    public ConfirmSecurityKeyDialog(Shell parent, SecurityKeyType type, DataKey key) {
        super(parent, "Settings.Security.ConfirmKeyChange", SWT.APPLICATION_MODAL | SWT.BORDER | SWT.TITLE);
        this.privatePassword = type.equals(SecurityKeyType.PrivatePassword);
        this.customKey = type.equals(SecurityKeyType.CustomKey);
        // Checked only with assertions enabled; a null key with CustomKey and a stored checksum
        // would make the comparison below throw NullPointerException.
        assert (privatePassword || key != null) : "If CustomKey then we must provide PrivateKey.";
        // the key is changing if we are using a custom key and it doesn't match the existing one
        MD5Value checksum = SocialNetworkModel.getInstance().getMyComputer().getPrivateKeyChecksum();
        final SecurityKeyType currentType = AppModel.getInstance().getSystem().getSecurityKeyType();
        // if we are using a custom key, don't check equality until we're sure we are using a custom key
        final boolean keyChanging = customKey && (((checksum == null) || !checksum.equals(key.getChecksum())));
        final BackupSetsConfigMap sets = ConfigModel.getInstance().getConfig().serviceBackup.backup.backupSets;
        boolean archiveExists = false;
        // The destination lookup runs only when the key is changing, the only case that uses it.
        if (keyChanging) {
            // lookup if we are a destination
            archiveExists = sets.isDestination();
        }
        this.upgrade = !type.equals(currentType);
        this.allArchivesDeleted = customKey && (upgrade);
        // Example: current CustomKey and requested CustomKey with a different key on a destination
        // computer gives upgrade false and keyChanging true, so this flag is set and
        // allArchivesDeleted is not. Requesting CustomKey while the current type is
        // AccountPassword gives upgrade true, which sets allArchivesDeleted and clears this flag.
        this.thisComputersArchivesDeleted = keyChanging && archiveExists && customKey && !upgrade;
    }

    @Override
    public Point getDefaultSize() {
        return new Point(400, -1);
    }

    @Override
    public void open() {
        // Example: a CustomKey request matching the current type with a matching checksum leaves
        // all four flags false, so confirmed becomes true and nothing is shown. A private-password
        // request always opens the dialog.
        if (!allArchivesDeleted && !thisComputersArchivesDeleted && !upgrade && !privatePassword) {
            confirmed = true;
        } else {
            super.open();
        }
    }

    @Override
    public void createControls(AppComposite app) {
        form = new CPGridFormBuilder(app);
        // Two columns: the checkbox on the left and its explanation on the right.
        form.layout().columns(2).spacing(15).margin(15, 15, 15, 15);
        form.addListeners(this);

        Label lbl = form.createLabel("warning.message.title");
        lbl.setForeground(CPColor.ERROR_TEXT);
        lbl.setFont(CPFont.getBold("font.default"));
        form.layout(lbl).span(2);

        // This row and the next share one condition, so a change to a custom key needs both
        // ticked.
        if (allArchivesDeleted) {
            allArchivesDeletedButton = createButton();
            createLabel("Settings.Security.ConfirmKeyChange.allArchivesDeleted");
        }

        if (allArchivesDeleted) {
            visitAllMachinesButton = createButton();
            createLabel("Settings.Security.ConfirmKeyChange.visitAllMachines");
        }

        if (thisComputersArchivesDeleted) {
            thisComputersArchivesDeletedButton = createButton();
            createLabel("Settings.Security.ConfirmKeyChange.thisComputersArchivesDeletedButton");
        }

        if (privatePassword) {
            privatePasswordUnableToRestore = createButton();
            createLabel("Settings.Security.ConfirmKeyChange.privatePasswordUnableToRestore");

            privatePasswordUnableToReset = createButton();
            createLabel("Settings.Security.ConfirmKeyChange.privatePasswordUnableToReset");
        }

        // Same condition as allArchivesDeleted, so a change to a custom key from another type
        // shows four rows, counting the no-downgrade row below.
        if (customKey && upgrade) {
            loseSecurityKeyButton = createButton();
            createLabel("Settings.Security.ConfirmKeyChange.customKey");
        }

        // Any type change, including one to a private password, adds this row.
        if (upgrade) {
            downgradeButton = createButton();
            createLabel("Settings.Security.ConfirmKeyChange.noDowngrade");
        }

        submit = new SubmitForm(app, "button.ok", SubmitForm.CancelMode.CANCEL);
        form.layout(submit).span(2);
        submit.addListeners(this);
        // Stays disabled until the modify handler finds every created checkbox ticked.
        submit.setEnabled(false);

        // Re-lays the parent so the dialog fits the rows just added.
        getParent().layout(true, true);
    }

    private Button createButton() {
        // Rows that are not shown leave their button fields null.
        Button b = form.createCheckbox();
        form.layout(b).align(-1, 128);
        return b;
    }

    private void createLabel(String name) {
        Label lbl = form.createLabel(name);
        form.layout(lbl).fill(true, false);
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    private boolean isConfirmed(Button b) {
        // A null button is a row that was never created, so it does not block confirmation.
        if (b != null) {
            return b.getSelection();
        }
        return true;
    }

    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        this.confirmed = true;
        close();
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        // Example: a private-password request with no type change creates two checkboxes. With one
        // ticked, c ends false and OK stays disabled. With both ticked, every other button is null
        // and returns true, so OK is enabled.
        boolean c = true;
        c &= isConfirmed(allArchivesDeletedButton);
        c &= isConfirmed(visitAllMachinesButton);
        c &= isConfirmed(thisComputersArchivesDeletedButton);

        c &= isConfirmed(privatePasswordUnableToRestore);
        c &= isConfirmed(privatePasswordUnableToReset);

        c &= isConfirmed(loseSecurityKeyButton);
        c &= isConfirmed(downgradeButton);

        submit.setEnabled(c);
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
        // Cancel records a refusal before closing.
        this.confirmed = false;
        close();
    }

    // --------------------------------------------------------------------------
    // TEST
    // --------------------------------------------------------------------------

    public static void main(String[] args) {
        // Manual harness: each button sets the current system key type, then opens the dialog for
        // a requested type and key so that the warning combinations can be viewed.
        Text.setInstance(CPText.getTextInstance());

        final AppComposite app = AppComposite.createApp();

        final DataKey archiveKey = new DataKey();
        final AppModel model = new AppModel();
        
        // configure user
        final User user = new User();
        user.setUserId(2);
        user.setFirstName("Alex");
        user.setUsername("alex@mail.example");
        user.setOrgName("Example Org");
        user.setOffered(true);
        model.getSocial().getUsers().setMyUser(user);

        // configure computers
        model.getSocial().getComputers().setComputers(new Computer(1L, "Laptop", user.getUserId(), true, false, true, false, false, true),
                new Computer(2L, "Desktop", user.getUserId(), false, false, true, false, true, true));

        model.getSocial().getMyComputer().getComputerObject().setDataKeyChecksum(archiveKey.getChecksum());

        Button b = new Button(app, SWT.PUSH);
        b.setText("Private");
        b.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent event) {
                // Current AccountPassword with a private-password request gives the two
                // private-password rows plus the no-downgrade row.
                model.getSystem().setSecurityKey(SecurityKeyType.AccountPassword, true, true, null, archiveKey);
                final ConfirmSecurityKeyDialog dlg = new ConfirmSecurityKeyDialog(app.getShell(), SecurityKeyType.PrivatePassword, archiveKey);
                dlg.open();
            }
        });

        b = new Button(app, SWT.PUSH);
        b.setText("Custom (No Delete)");
        b.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent event) {
                model.getSystem().setSecurityKey(SecurityKeyType.AccountPassword, true, true, null, archiveKey);
                final ConfirmSecurityKeyDialog dlg = new ConfirmSecurityKeyDialog(app.getShell(), SecurityKeyType.CustomKey, archiveKey);
                dlg.open();
            }
        });

        b = new Button(app, SWT.PUSH);
        b.setText("Custom (Delete All)");
        b.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent event) {
                model.getSystem().setSecurityKey(SecurityKeyType.AccountPassword, true, true, null, archiveKey);
                final ConfirmSecurityKeyDialog dlg = new ConfirmSecurityKeyDialog(app.getShell(), SecurityKeyType.CustomKey, new DataKey());
                dlg.open();
            }
        });

        b = new Button(app, SWT.PUSH);
        b.setText("Custom (Delete This)");
        b.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent event) {
                // The current type is already CustomKey, so this case exercises a key change
                // without a type change.
                model.getSystem().setSecurityKey(SecurityKeyType.CustomKey, true, true, null, archiveKey);
                final ConfirmSecurityKeyDialog dlg = new ConfirmSecurityKeyDialog(app.getShell(), SecurityKeyType.CustomKey, new DataKey());
                dlg.open();
            }
        });

        app.getShell().setSize(400, 300);
        app.run();
    }

}
