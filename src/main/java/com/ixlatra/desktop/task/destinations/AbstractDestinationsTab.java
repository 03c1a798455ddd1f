/*
 * Provides the shared layout and editing flow of a destinations tab: a computer list at top left,
 * a subclass-built area at top right, a scrolling bottom area and a save/undo row. Selecting a
 * computer moves observation to that ComputerModel, refreshes the top right through updateTopRight
 * and rebuilds the bottom. The bottom shows a DestinationsBackupPortlet when the config lists the
 * computer as a backup destination, and a subclass help composite otherwise. Subclasses provide
 * editing through the isModified, validate, revert and save(Computer) hooks, and save sends a
 * cloned computer to Services. Config and selected-computer updates re-run the same update path.
 */
package com.ixlatra.desktop.task.destinations;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.components.ComputerList;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.layout.CPMigFormBuilder;
import com.ixlatra.desktop.layout.CPMigLayout;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.task.backup.DestinationParent;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.service.ui.message.SaveDestinationResponseMessage;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.renrilin.event.IEvent;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.MigFormBuilder;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public abstract class AbstractDestinationsTab extends AppComposite implements
    IModelObserver,
    ComputerList.SelectionListener,
    IDestinationsTab,
    FormEvent.Listener
{

    private static final Logger log = LoggerFactory.getLogger(AbstractDestinationsTab.class);

    /**
     * Reply target handed to Services.updateConfig in clickStartBackup.
     */
    protected final UIMessageReceiverProxy responseProxy = new UIMessageReceiverProxy(this, getDisplay());

    /**
     * Currently selected computer, or null. This tab observes it, so the observer link must be
     * dropped on reselection and on dispose.
     */
    private ComputerModel computer;

    private final CPGridFormBuilder form;

    private final MigFormBuilder listForm;
    private final ComputerList computers;
    protected final AppComposite topRight;
    private ScrolledComposite bottomScrolled;
    protected AppComposite bottom;
    /**
     * After updateBottom, only one of helpPortlet and backupPortlet is live. verticalSpacing is
     * the filler label created together with backupPortlet and disposed with it.
     */
    private AppComposite helpPortlet;
    private DestinationsBackupPortlet backupPortlet;
    private Label verticalSpacing;
    protected final SubmitForm submitForm;

    protected CPGridFormBuilder bottomForm;

    /**
     * Handed to each DestinationsBackupPortlet, which calls its layout() after rebuilding its set
     * rows.
     */
    private final DestinationParent destinationParent = new DestinationParent(this);

    public AbstractDestinationsTab(Composite parent, String id) {
        super(parent, id, 0);

        form = new CPGridFormBuilder(this);
        form.layout().spacing(0);

        if (SystemProperties.isOs(Os.Macintosh)) {
            this.setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
        }

        listForm = new CPMigFormBuilder(form.createChild());
        if (SystemProperties.isOs(Os.Macintosh)) {
            listForm.getComposite().setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
        }
        Label lbl = listForm.createLabel("listTitle");

        if (SystemProperties.isOs(Os.Macintosh)) {
            lbl.setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
        }

        computers = new ComputerList(listForm.getComposite());
        // The filter is set before the list is filled by handleModelUpdate at the end of the
        // constructor.
        computers.setFilter(getComputerListFilter());
        computers.addSelectionListener(this);

        topRight = form.createChild();
        topRight.setLayout(new FillLayout());
        if (SystemProperties.isOs(Os.Macintosh)) {
            topRight.setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
        }

        // This subclass hook runs while the constructor is still executing, so it must not rely on
        // fields assigned after this point, such as bottom or submitForm.
        createTopRight(topRight);

        // Don't allow bottom to overflow the right side of the topParent. Wrap it in a scrolledcomposite.
        bottomScrolled = new ScrolledComposite(this, SWT.V_SCROLL);
        bottom = new AppComposite(bottomScrolled, getId(), 0);
        bottomForm = new CPGridFormBuilder(bottom);
        if (SystemProperties.isOs(Os.Macintosh)) {
            this.bottomScrolled.setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
            this.bottom.setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
        }

        // Keeps the minimum content size in step with the viewport. Width hint 0 sets no
        // horizontal minimum, so with setExpandHorizontal the content never scrolls sideways.
        // Height -1 (SWT.DEFAULT) is the content's preferred height, so a taller bottom gets a
        // vertical scroll bar.
        bottomScrolled.addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent e) {
                AbstractDestinationsTab.this.bottomScrolled.setMinSize(AbstractDestinationsTab.this.bottom.computeSize(0, -1));
            }
        });

        bottomScrolled.setContent(bottom);
        bottomScrolled.setExpandVertical(true);
        bottomScrolled.setExpandHorizontal(true);

        // bottom form
        submitForm = form.createSubmitRow("button.save", SubmitForm.CancelMode.UNDO);
        // Registers this tab as the save row's FormEvent listener; submit leads to save and cancel
        // leads to _revert.
        submitForm.addListeners(this);

        // Both registrations are undone by the dispose listener below, which also drops the
        // selected computer's observer link.
        ConfigModel.getInstance().addObserver(this);
        Services.getInstance().addListener(getListener(), IEvent.class);

        addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                Services.getInstance().removeListener(getListener());
                ConfigModel.getInstance().removeObserver(AbstractDestinationsTab.this);
                if (computer != null) {
                    computer.removeObserver(AbstractDestinationsTab.this);
                }
            }
        });

        // Fills the list only once every field has been assigned.
        computers.handleModelUpdate(ComputerListModel.getInstance());
    }

    protected abstract void createTopRight(AppComposite topRight);

    protected abstract ComputerList.IComputerListFilter getComputerListFilter();

    @Override
    public boolean hasComputer(long guid) {
        return computers.hasComputer(guid);
    }

    @Override
    public void layout(boolean changed, boolean all) {
        super.layout(changed, all);
        // bottom is assigned partway through the constructor, so a layout pass before then skips
        // the scrolled part. The vertical minimum is reset from the content's preferred height so
        // the scroll range matches the current portlet.
        if (bottom != null) {
            bottom.layout(changed, all);
            bottomScrolled.layout(changed, all);
            int height = bottom.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
            bottomScrolled.setMinHeight(height);
        }
    }

    @Override
    public void layoutControls() {
        // Reapplies all layout data. It runs after every change to the bottom area, because
        // portlets are created and disposed there.
        form.layout().columns(2).margin(15, CPLayout.MARGIN_TOP_TABS, 15, 10);

        form.layout(listForm).align(SWT.LEFT, SWT.TOP);
        form.layout(topRight).align(SWT.RIGHT, SWT.TOP).fill(true, false);

        // Leave space between for bottom
        form.layout(bottomScrolled).span(2).fill(true, true);

        listForm.layout().set(CPMigLayout.createFreeForm().wrap("1").compact().spacing("8px")).fill(true, true).margin("0px", "0px", "10px", "0px");
        listForm.layout(computers).size("200px!", "85px!");

        bottomForm.layout().compact();

        // verticalSpacing exists only while a backup portlet is shown, and a disposed label must
        // not receive layout data.
        if (verticalSpacing != null && !verticalSpacing.isDisposed()) {
            bottomForm.layout(verticalSpacing).span(2).fill(false, true);
        }

        form.layout(submitForm).span(2).fill(true, false);

        layout(true, true);
        layout(true, true);
        redraw();
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // Layout is reapplied each time the tab becomes visible.
        if (visible) {
            layoutControls();
        }
    }

    protected ComputerModel getSelected() {
        return computer;
    }

    /**
     * Adds the selected computer as a destination in a copy of the config and sends that copy to
     * the service. Nothing is sent when addDestination returns false.
     */
    protected void clickStartBackup() {
        ComputerModel cm = computers.getSelected();
        // A null selection is treated as a caller error: it trips the assertion when assertions
        // are enabled, and otherwise returns quietly.
        if (cm == null) {
            assert false;
            return;
        }

        ServiceConfig sc = ConfigModel.getInstance().getConfigClone();
        boolean added = sc.serviceBackup.backup.backupSets.addDestination(cm.getGuid());
        if (added) {
            log.info("User clicked 'Start Backup' for guid=" + cm.getGuid());
            submitForm.setLoading();
            Services.getInstance().updateConfig(sc, responseProxy);
        }
    }

    /**
     * Reply to updateConfig. The tab may be disposed before the reply arrives, so widgets are
     * touched only while it lives. On success the returned config XML becomes the ConfigModel
     * config and the form is reset.
     */
    public void receiveMessage(UpdateConfigResponseMessage msg) {
        if (isDisposed()) {
            return;
        }
        if (msg.isSuccess()) {
            ConfigModel.getInstance().setConfig(msg.getConfigXml());
            submitForm.reset();
        } else {
            submitForm.showErrors(msg.getErrors());
        }
    }

    /**
     * React to a {@link SaveDestinationResponseMessage} for a save requested by this tab.
     */
    public void handleEvent(SaveDestinationResponseMessage msg) {
        if (isDisposed()) {
            return;
        }
        // Only replies whose context is this tab are handled, so a reply to a save started
        // elsewhere leaves this form alone.
        Object requestor = msg.getContext();
        if (requestor == this) {
            if (msg.isSuccess()) {
                submitForm.reset();
            } else {
                submitForm.showErrors(msg.getErrors());
            }
        }
    }

    @Override
    public void handleComputerSelected(ComputerModel lComputer) {
        if (lComputer != null) {
            log.info(this.getClass().getSimpleName() + ": User selected computer, guid=" + lComputer.getGuid());
        } else {
            log.info(this.getClass().getSimpleName() + ": User deselected computer.");
        }

        // The observer link moves from the old computer to the new one before the views update, so
        // the tab stops hearing from a computer it no longer shows.
        if (computer != null) {
            computer.removeObserver(this);
        }
        this.computer = lComputer;
        if (computer != null) {
            computer.addObserver(this);
        }

        // Order matters: the views are rebuilt for the new selection first, then _revert clears
        // pending edits and sets the save button against that selection, and then layout runs.
        updateTopRightAndBottom();
        _revert();

        layoutControls();
    }

    private void updateTopRightAndBottom() {
        updateTopRight(computer);
        updateBottom();
    }

    protected abstract void updateTopRight(ComputerModel computer);

    /**
     * Chooses the bottom content: a backup portlet when a computer is selected and the current
     * config lists it as a destination, otherwise a help composite. An existing portlet is kept
     * when it shows the same guid and replaced when the guid differs. Example: switching from
     * destination guid 5 to destination guid 7 disposes the guid-5 portlet and its spacer, then
     * builds a new pair.
     */
    private void updateBottom() {
        final ServiceConfig config = ConfigModel.getInstance().getConfig();
        boolean showBackupPortlet = computer != null && config.serviceBackup.backup.backupSets.isDestination(computer.getGuid());
        if (showBackupPortlet) {
            if (helpPortlet != null) {
                helpPortlet.dispose();
                helpPortlet = null;
            }
            if (backupPortlet != null && backupPortlet.getComputer().getGuid() != computer.getGuid()) {
                backupPortlet.dispose();
                // The spacer goes with its portlet; the field is reassigned just below.
                verticalSpacing.dispose();
                backupPortlet = null;
            }
            if (backupPortlet == null) {
                backupPortlet = new DestinationsBackupPortlet(bottom, destinationParent, computer, submitForm);
                verticalSpacing = bottomForm.createLabel();
                bottomForm.layout(backupPortlet).fill(true, false);
                bottomForm.layout(verticalSpacing).fill(false, true).span(2);
            }
        } else {
            if (backupPortlet != null) {
                backupPortlet.dispose();
                verticalSpacing.dispose();
                backupPortlet = null;
                verticalSpacing = null;
            }
            if (helpPortlet != null) {
                helpPortlet.dispose();
                helpPortlet = null;
            }
            // A fresh help composite is built on every pass through this branch, and computer may
            // be null here.
            helpPortlet = createHelpComposite(computer);
        }
        layoutControls();
    }

    abstract public AppComposite createHelpComposite(ComputerModel computer);

    @Override
    public void handleModelUpdate(ComputerModel model) {
        // Updates from the selected computer rebuild only the bottom; the top right is left as it
        // is.
        updateBottom();
    }

    @Override
    public void handleModelUpdate(ConfigModel model) {
        // Destination status is read from the config, so a config change refreshes both areas.
        updateTopRightAndBottom();
    }

    @Override
    public void selectComputer(long guid) {
        // Pending edits are discarded before the list selection changes.
        _revert();
        computers.selectComputer(guid);
    }

    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        // A submit is ignored while the save button is disabled.
        if (!submitForm.isSubmitEnabled()) {
            return;
        }
        save();
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        // Without a selection, edits cannot enable saving.
        if (computers.getSelected() != null) {
            submitForm.setEnabled(isModified());
            submitForm.reset();
        }
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
        _revert();
    }

    /**
     * Collects errors from validate, and any error stops the save and is shown. Otherwise
     * save(Computer) writes the subclass edits into the result of clone() rather than into the
     * model's own object, and that copy is sent with this tab as the requestor. cm is not
     * null-checked, so this relies on a selected computer. Through this class, submit is enabled
     * only while a computer is selected.
     */
    protected void save() {
        ComputerModel cm = computers.getSelected();
        Set<CPErrors.Error> errors = new HashSet<>();

        validate(errors);
        if (errors.size() > 0) {
            submitForm.showErrors(errors);
            return;
        }

        Computer c = (Computer) cm.getComputerObject().clone();
        save(c);

        submitForm.setLoading();
        Services.getInstance().saveDestination(c.getGuid(), c, null, this);
    }

    protected void _revert() {
        // Resets the form and the subclass fields, then enables saving only when a computer is
        // selected and isModified reports changes. With the default isModified, the button stays
        // disabled.
        submitForm.reset();
        revert();
        if (computers.getSelected() != null) {
            submitForm.setEnabled(isModified());
        } else {
            submitForm.setEnabled(false);
        }
    }

    /**
     * Default hooks report no edits, add no validation errors, and have nothing to revert or
     * write. A subclass must override them before the save row does anything.
     */
    protected boolean isModified() {
        return false;
    }

    protected void validate(Set<CPErrors.Error> errors) {
    }

    protected void revert() {
    }

    protected void save(Computer c) {

    }

    @Override
    public boolean hide() {
        // Returning false keeps the tab open. The first call with unsaved edits shows a warning
        // and blocks. A second call while the warning is showing discards the edits and allows
        // leaving. Example: edit, switch tab, see the warning and stay; switch again, and the
        // edits are reverted and the tab is left.
        if (isModified() && computers.getSelected() != null) {
            if (!submitForm.isWarning()) {
                submitForm.showWarning("save.warning");
                return false;
            }
            _revert();
        }
        return true;
    }
}
