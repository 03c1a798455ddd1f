/*
 * Provides the destinations tab for folder destinations, which the list shows as child
 * ComputerModels. The help panel lets the user pick a remote directory, which is sent to
 * Services.sendCreateFolder, and start a backup once a folder is selected. The reply arrives in
 * receiveMessage(CreateFolderArchiveResponseMessage), which selects the new folder or runs an
 * AttachArchiveAction. The top-right form shows the folder's name and a BackupSourceLocation
 * pointing at this computer's manifest file, and revert re-reads both whenever the selection or
 * config changes. Deletion sends a cloned Computer flagged as deleted, and the save reply either
 * resets the submit form or shows its errors.
 */
package com.ixlatra.desktop.task.destinations;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.actions.AttachArchiveAction;
import com.ixlatra.desktop.components.BackupSourceLocation;
import com.ixlatra.desktop.components.CPMessageBox;
import com.ixlatra.desktop.components.ComputerList;
import com.ixlatra.desktop.components.RemoteDirectoryDialog;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.SkinProperties;
import com.ixlatra.service.ui.message.CreateFolderArchiveResponseMessage;
import com.ixlatra.service.ui.message.SaveDestinationResponseMessage;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.MessageBox;
import com.renrilin.swt.form.ModelFormFieldText;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Destinations tab for folder destinations; like the computers tab, its top-right fields stay null
 * until createTopRight runs.
 */
public class DestinationsFoldersTab extends AbstractDestinationsTab {

    private static final Logger log = LoggerFactory.getLogger(DestinationsFoldersTab.class);

    private Button attachButton;
    private Button startBackupButton;

    // top right
    private CPGridFormBuilder computerForm;
    private Label nameLabel;
    private ModelFormFieldText<ComputerModel> name;
    /**
     * Shows where this machine's backup files for the selected folder are kept, together with the
     * pair of computer guids involved.
     */
    private BackupSourceLocation location;
    private Button deleteComputerButton;

    public DestinationsFoldersTab(Composite parent) {
        super(parent, "Destinations.Folder");
    }

    @Override
    protected ComputerList.IComputerListFilter getComputerListFilter() {
        return new ComputerList.IComputerListFilter() {
            @Override
            public boolean isIncluded(ComputerModel c) {
                // Lists only child computers, which are exactly the ones the computers tab leaves
                // out.
                return c.isChild();
            }
        };
    }

    @Override
    public AppComposite createHelpComposite(ComputerModel lComputer) {
        final DestinationsFoldersTab self = this;
        AppComposite help = new AppComposite(bottom, getId(), SWT.NONE);

        CPGridFormBuilder lForm = new CPGridFormBuilder(help);
        Label lbl;

        // HelpTitle
        lbl = lForm.createLabel("Destinations.Folder.helpTitle");
        // Same three-column help grid as the computers tab, so the title spans every column.
        lForm.layout(lbl).fill(true, false).span(3);
        lbl.setFont(CPFont.TASK_TAB);
        Color themeFontColor = SkinProperties.getInstance().getThemeFontColor();
        lbl.setForeground(themeFontColor);

        // Step 1
        lbl = lForm.createLabel("Global.list.one");
        lForm.layout(lbl).align(SWT.DEFAULT, SWT.CENTER);
        lbl = lForm.createLabel("Destinations.Folder.helpStep1");
        lForm.layout(lbl).align(SWT.DEFAULT, SWT.CENTER);
        // Unlike start backup, the select button is always enabled, since attaching a folder needs
        // no current selection.
        attachButton = lForm.createButton("button.select");
        attachButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                self.clickAttach();
            }
        });

        // Step 2
        lbl = lForm.createLabel("Global.list.two");
        lForm.layout(lbl).align(SWT.DEFAULT, SWT.TOP);
        lbl = lForm.createLabel("Destinations.Folder.helpStep2");
        lForm.layout(lbl).fill(true, false).span(2);

        // Step 3
        lbl = lForm.createLabel("Global.list.three");
        lForm.layout(lbl).align(SWT.DEFAULT, SWT.CENTER);
        lbl = lForm.createLabel("Destinations.Folder.helpStep3");
        lForm.layout(lbl).align(SWT.DEFAULT, SWT.CENTER);
        startBackupButton = lForm.createButton("button.startBackup");
        startBackupButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                self.clickStartBackup();
            }
        });
        // Enabled for any selected folder, without the self and available-target checks that the
        // computers tab applies.
        startBackupButton.setEnabled(lComputer != null);

        lForm.layout().compact().columns(3).spacing(4, 8);
        layout(true, true);

        return help;
    }

    protected void clickAttach() {
        RemoteDirectoryDialog dialog = new RemoteDirectoryDialog(getShell(), "Destinations.Folder.browse", null);
        dialog.open();
        String selectedDirectory = dialog.getResult();
        // With a null result no directory was chosen, and no request is sent.
        if (selectedDirectory != null) {
            // The form is put into its loading state before the request. receiveMessage for the
            // create-folder response later resets it or shows errors.
            submitForm.setLoading();
            Services.getInstance().sendCreateFolder(selectedDirectory, responseProxy);
        }

    }

    // TOP RIGHT ===========================================================================================================

    @Override
    protected void createTopRight(AppComposite composite) {
        final DestinationsFoldersTab self = this;

        computerForm = new CPGridFormBuilder(composite);

        if (SystemProperties.isOs(Os.Macintosh)) {
            computerForm.getComposite().setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
        }
        computerForm.addListeners(this);
        nameLabel = computerForm.createLabel("Global.nameLabel");
        Text nameText = computerForm.createTextInput(200);
        new TextFilter(nameText).setMaxChars(30);
        name = new ModelFormFieldText<ComputerModel>(null, nameText) {
            @Override
            protected String getValueFromModel(ComputerModel model) {
                return model.getDisplayName();
            }
        };
        // Created directly on the composite, not through computerForm, but layoutTopRightControls
        // still places it, spanning both grid columns.
        location = new BackupSourceLocation(composite);

        deleteComputerButton = computerForm.createButton("Destinations.Folder.deleteComputer");
        deleteComputerButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                self.clickDeleteComputer();
            }
        });

        layoutTopRightControls();
    }

    private void layoutTopRightControls() {
        computerForm.layout().compact().columns(2).spacing(4).margin(15, 20, 0, 0);
        // Here the name label is left-aligned, whereas the computers tab aligns it to the right.
        computerForm.layout(nameLabel).align(SWT.LEFT, SWT.CENTER);
        computerForm.layout(name.getControl()).fill(true, false);
        computerForm.layout(location).fill(true, false).span(2);
        computerForm.layout(deleteComputerButton).span(2).align(SWT.RIGHT, -1);

        layout(true, true);
    }

    @Override
    protected void updateTopRight(ComputerModel lComputer) {
        // Order matters: the model is bound first so that revert reads the new folder's name, and
        // the backup computers are set before revert recomputes the file path. Because revert runs
        // on every selection, unsaved name edits are dropped when the selection changes.
        name.setModel(lComputer);

        if (lComputer != null) {
            // The pair is this machine's guid followed by the selected folder's guid.
            long myGuid = SocialNetworkModel.getInstance().getMyComputer().getGuid();
            location.setBackupComputers(myGuid, lComputer.getGuid());
        }
        revert();

        nameLabel.setVisible(lComputer != null);
        name.getControl().setVisible(lComputer != null);
        location.setVisible(lComputer != null);
        deleteComputerButton.setVisible(lComputer != null);
        layoutTopRightControls();
    }

    /**
     * On success the form is reset, and a returned guid selects the new folder. Otherwise
     * non-empty archive properties start an AttachArchiveAction. With neither, only the reset
     * happens. On failure the response errors are shown on the form.
     */
    public void receiveMessage(CreateFolderArchiveResponseMessage msg) {
        if (msg.isSuccess()) {
            submitForm.reset();
            if (msg.getGuid() != null) {
                selectComputer(msg.getGuid());
            } else if (LangUtils.hasElements(msg.getArchiveProperties())) {
                ActionManager.run(new AttachArchiveAction(msg.getArchiveProperties(), null));
            }
        } else {
            submitForm.showErrors(msg.getErrors());
        }
    }

    // EVENT HANDLING ======================================================================================================

    @Override
    public void handleComputerSelected(ComputerModel lComputer) {
        super.handleComputerSelected(lComputer);

        if (startBackupButton != null && !startBackupButton.isDisposed()) {
            // enable the start backup button whenever a folder is selected
            startBackupButton.setEnabled(lComputer != null);
        }
    }

    @Override
    public void handleModelUpdate(ComputerModel model) {
        super.handleModelUpdate(model);
        name.update(false);
    }

    @Override
    public void handleModelUpdate(ConfigModel model) {
        super.handleModelUpdate(model);
        // A config change can change the manifest path, so the location is recomputed without
        // touching the name field.
        revertLocation();
    }

    // FORM ================================================================================================================

    @Override
    protected boolean isModified() {
        return name != null ? name.isModified() : false;
    }

    @Override
    protected void save(Computer c) {
        c.setName(name.getValue());
    }

    @Override
    protected void revert() {
        // Discards name edits by reloading from the model, then rebuilds the location path.
        name.update(true);
        revertLocation();
    }

    private void revertLocation() {
        // Builds the path as manifestPath, a slash and this machine's guid, made absolute. For
        // example, manifest "/data/m" and guid 42 give "/data/m/42", and a relative manifest path
        // is resolved against the working directory. With no selection, or a null or empty
        // manifest path, the location is cleared with null.
        boolean locationSet = false;
        ComputerModel selected = getSelected();
        if (selected != null) {
            String manifestPath = ConfigModel.getInstance().getManifestPath(selected);
            if (LangUtils.hasValue(manifestPath)) {
                long myGuid = SocialNetworkModel.getInstance().getMyComputer().getGuid();
                String file = new File(manifestPath + "/" + myGuid).getAbsolutePath();
                location.setFile(file);
                locationSet = true;
            }
        }
        if (!locationSet) {
            location.setFile(null);
        }
    }

    @Override
    protected void validate(Set<CPErrors.Error> errors) {
        if (name.isEmpty()) {
            errors.add(new CPErrors.Error(CPErrors.Global.BLANK_NAME));
        }
    }

    // DELETE COMPUTER =====================================================================================================

    protected void clickDeleteComputer() {
        final ComputerModel cm = getSelected();
        // The delete button is hidden with no selection, so a selected folder is expected here.
        log.info("User clicked 'Delete' for guid=" + cm.getGuid());
        String title = getString("warning.message.title");
        String msg = getString("Destinations.Folder.removeMessage");
        String confirm = getString("Global.confirm");
        final CPMessageBox messageBox = new CPMessageBox(getShell());
        messageBox.setTitle(title).setMessage(msg).setConfirm(confirm).setButtonStyle(MessageBox.ButtonStyle.OKCANCEL);
        messageBox.open();
        MessageBox.ButtonId result = messageBox.getResult();
        // Only OK proceeds; cancelling leaves the folder as it is.
        if (result == MessageBox.ButtonId.OK) {
            Computer c = (Computer) cm.getComputerObject().clone();
            c.setDeleted(true);
            submitForm.setLoading();
            // The flagged clone is saved through responseProxy, and its reply reaches
            // receiveMessage(SaveDestinationResponseMessage) below.
            Services.getInstance().saveDestination(c.getGuid(), c, null, responseProxy);
        }
    }

    /**
     * Clears the loading state on success; on failure it puts the returned errors on the submit
     * form.
     */
    public void receiveMessage(SaveDestinationResponseMessage msg) {
        if (msg.isSuccess()) {
            submitForm.reset();
        } else {
            submitForm.showErrors(msg.getErrors());
        }
    }

}
