/*
 * Provides the destinations tab for the user's own top-level computers. It has a list filter that
 * keeps own, non-child computers, a help panel whose start-backup button follows the current
 * selection, and a top-right form for renaming or deleting the selected computer. Selection
 * changes arrive through handleComputerSelected and updateTopRight, which rebind the name field to
 * the new ComputerModel and show or hide its controls. isModified, validate, save and revert let
 * the inherited form logic check and apply the name edit. Deletion sends a cloned Computer flagged
 * as deleted through Services after the user confirms.
 */
package com.ixlatra.desktop.task.destinations;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.components.CPMessageBox;
import com.ixlatra.desktop.components.ComputerList;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.SkinProperties;
import com.ixlatra.service.CPText;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.MessageBox;
import com.renrilin.swt.component.TextComposite;
import com.renrilin.swt.form.ModelFormFieldText;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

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
 * Destinations tab for own computers; the name field and delete button exist only after
 * createTopRight has run, so name is null before then.
 */
@SuppressWarnings("restriction")
public class DestinationsComputersTab extends AbstractDestinationsTab {

    private static final Logger log = LoggerFactory.getLogger(DestinationsComputersTab.class);

    /**
     * Built by createHelpComposite, so handleComputerSelected checks it for null and disposal
     * before touching it.
     */
    private Button startBackupButton;

    // top right
    private CPGridFormBuilder computerForm;
    private Label nameLabel;
    /**
     * Binds the name text box to a ComputerModel and reads its display name; the model starts as
     * null until updateTopRight sets one.
     */
    private ModelFormFieldText<ComputerModel> name;
    private Button deleteComputerButton;

    public DestinationsComputersTab(Composite parent) {
        super(parent, "Destinations.Computers");
    }

    @Override
    protected ComputerList.IComputerListFilter getComputerListFilter() {
        return new ComputerList.IComputerListFilter() {
            @Override
            public boolean isIncluded(ComputerModel c) {
                // Keeps a computer only when it is the user's own and not a child, so an own
                // computer whose isChild is true is excluded here. Child computers are the ones
                // DestinationsFoldersTab lists.
                return c.isOwn() && !c.isChild();
            }
        };
    }

    @Override
    public AppComposite createHelpComposite(ComputerModel selectedComputer) {
        // Captured so the anonymous listener below can call back into the tab, because a bare this
        // inside the adapter would mean the adapter.
        final DestinationsComputersTab self = this;
        AppComposite help = new AppComposite(bottom, getId(), SWT.NONE);

        CPGridFormBuilder lForm = new CPGridFormBuilder(help);
        Label lbl;

        // HelpTitle
        lbl = lForm.createLabel("helpTitle");
        // The grid has three columns (step number, step text, then a button or more text), so the
        // title spans all three.
        lForm.layout(lbl).fill(true, false).span(3);
        lbl.setFont(CPFont.TASK_TAB);
        final Color themeFontColor = SkinProperties.getInstance().getThemeFontColor();
        lbl.setForeground(themeFontColor);

        // Step 1
        lbl = lForm.createLabel("Global.list.one");
        // Top-aligned because the step text beside it spans two columns and may run to several
        // lines; step 3, which has a button, is centred instead.
        lForm.layout(lbl).align(SWT.DEFAULT, SWT.TOP);
        final String appName = CPText.getAppName();
        final String username = SocialNetworkModel.getInstance().getMyUser().getUsername();
        // Step 1 text is filled in with the application name and the signed-in user's username.
        TextComposite txt = lForm.createTextComposite("helpStep1", appName, username);
        lForm.layout(txt).fill(true, false).span(2);

        // Step 2
        lbl = lForm.createLabel("Global.list.two");
        lForm.layout(lbl).align(SWT.DEFAULT, SWT.TOP);
        lbl = lForm.createLabel("helpStep2", appName);
        lForm.layout(lbl).fill(true, false).span(2);

        // Step 3
        lbl = lForm.createLabel("Global.list.three");
        lForm.layout(lbl).align(SWT.DEFAULT, SWT.CENTER);
        lbl = lForm.createLabel("helpStep3");
        lForm.layout(lbl).align(SWT.DEFAULT, SWT.CENTER);
        startBackupButton = lForm.createButton("button.startBackup");
        // Enabled only for a selected computer that is not this machine and is an available
        // target; handleComputerSelected repeats the same test on every later selection change.
        startBackupButton.setEnabled(selectedComputer != null && !selectedComputer.isSelf() && selectedComputer.isAvailableTarget());
        startBackupButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                self.clickStartBackup();
            }
        });

        lForm.layout().compact().columns(3).spacing(4, 8);
        // layout(true, true) makes SWT discard cached sizes and lay out every descendant, so the
        // new help controls are measured.
        layout(true, true);

        return help;
    }

    @Override
    public void handleComputerSelected(ComputerModel lComputer) {
        super.handleComputerSelected(lComputer);

        // The help panel may not have been built yet, or its widgets may already be disposed, so
        // the button is touched only when it is live.
        if (startBackupButton != null && !startBackupButton.isDisposed()) {
            // enable the start backup button if something other than itself is selected
            startBackupButton.setEnabled(lComputer != null && !lComputer.isSelf() && lComputer.isAvailableTarget());
        }
    }

    @Override
    public void handleModelUpdate(ComputerModel model) {
        super.handleModelUpdate(model);
        // Re-reads the display name after a model change; revert calls the same method with true
        // when it discards edits.
        name.update(false);
    }

    // TOP RIGHT ===========================================================================================================

    @Override
    protected void createTopRight(AppComposite composite) {
        final DestinationsComputersTab self = this;

        computerForm = new CPGridFormBuilder(composite);

        // On macOS the form gets the settings background colour so that it matches the surrounding
        // panel.
        if (SystemProperties.isOs(Os.Macintosh)) {
            computerForm.getComposite().setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
        }
        computerForm.addListeners(this);
        nameLabel = computerForm.createLabel("Global.nameLabel");
        Text nameText = computerForm.createTextInput(200);
        // Limits the name typed by the user to 30 characters.
        new TextFilter(nameText).setMaxChars(30);
        name = new ModelFormFieldText<ComputerModel>(null, nameText) {
            @Override
            protected String getValueFromModel(ComputerModel model) {
                return model.getDisplayName();
            }
        };

        deleteComputerButton = computerForm.createButton("deleteComputer");
        deleteComputerButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                self.clickDeleteComputer();
            }
        });

        layoutTopRightControls();
    }

    private void layoutTopRightControls() {
        computerForm.layout().compact().columns(2).spacing(4).margin(45, 20, 0, 0);
        computerForm.layout(nameLabel).align(SWT.RIGHT, SWT.CENTER);
        computerForm.layout(name.getControl()).fill(true, false);
        // -1 is the value of SWT.DEFAULT, so the vertical alignment is left at its default while
        // the button sits at the right.
        computerForm.layout(deleteComputerButton).span(2).align(SWT.RIGHT, -1);

        layout(true, true);
    }

    @Override
    protected void updateTopRight(ComputerModel lComputer) {
        // A null selection unbinds the field and hides all three controls; the relayout afterwards
        // makes the grid pick up the visibility changes.
        name.setModel(lComputer);

        nameLabel.setVisible(lComputer != null);
        name.getControl().setVisible(lComputer != null);
        deleteComputerButton.setVisible(lComputer != null);
        layoutTopRightControls();
    }

    // FORM ================================================================================================================

    @Override
    protected boolean isModified() {
        // Reports no changes until createTopRight has built the name field.
        return name != null ? name.isModified() : false;
    }

    @Override
    protected void save(Computer c) {
        // Copies the edited name into the Computer object passed in by the caller.
        c.setName(name.getValue());
    }

    @Override
    protected void revert() {
        name.update(true);
    }

    @Override
    protected void validate(Set<CPErrors.Error> errors) {
        // A blank name adds a BLANK_NAME error to the set that the caller collects.
        if (name.isEmpty()) {
            errors.add(new CPErrors.Error(CPErrors.Global.BLANK_NAME));
        }
    }

    // DELETE COMPUTER =====================================================================================================

    protected void clickDeleteComputer() {
        // The delete button is hidden whenever nothing is selected, so a selection is expected
        // here. The guid is logged before the user confirms.
        final ComputerModel cm = getSelected();
        log.info("User clicked 'Delete Computer' for guid=" + cm.getGuid());
        String title = getString("warning.message.title");
        String msg = getString("removeMessage");
        String confirm = getString("Global.confirm");
        final CPMessageBox messageBox = new CPMessageBox(getShell());
        messageBox.setTitle(title).setMessage(msg).setConfirm(confirm).setButtonStyle(MessageBox.ButtonStyle.OKCANCEL);
        messageBox.open();
        MessageBox.ButtonId result = messageBox.getResult();
        // Any result other than OK, cancel included, leaves the computer as it is.
        if (result == MessageBox.ButtonId.OK) {
            // The deleted flag is set on the clone, not on the object held by the selected model.
            Computer c = (Computer) cm.getComputerObject().clone();
            c.setDeleted(true);
            submitForm.setLoading();
            // The flagged clone is saved under its own guid, with this tab passed as the last
            // argument.
            Services.getInstance().saveDestination(c.getGuid(), c, null, this);
        }
    }

}
