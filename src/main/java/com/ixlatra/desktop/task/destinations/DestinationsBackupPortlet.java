/*
 * Shows one destination computer as a titled group. It lists rows for each ready backup set that
 * uses the computer, sorted by priority, followed by space given, space used, an optional address,
 * an optional connection status and a remove button. The portlet observes ConfigModel, its own
 * ComputerModel and each listed BackupSetConfigModel. Computer updates refresh the title and text
 * fields, and config or set updates also run refresh, which rebuilds the set rows only when their
 * id sequence changes. Removing sends a changed config copy to Services, and the reply is reported
 * on the save row shared with the owning tab.
 */
package com.ixlatra.desktop.task.destinations;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.util.CPClientRule;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.components.CPMessageBox;
import com.ixlatra.desktop.components.ConnectionStatus;
import com.ixlatra.desktop.components.SpaceUsed;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPGridLayoutDataBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.BackupSetConfigModel;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.task.backup.BackupSetDestinationComposite;
import com.ixlatra.desktop.task.backup.DestinationParent;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.BackupSetsConfigMap;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.MessageBox;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.Formatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

public class DestinationsBackupPortlet extends StyleableGroup implements IModelObserver {

    private static final Logger log = LoggerFactory.getLogger(DestinationsBackupPortlet.class);

    /**
     * Reply target for the updateConfig sent by the remove button.
     */
    protected final UIMessageReceiverProxy responseProxy = new UIMessageReceiverProxy(this, getDisplay());

    /**
     * Fixed for the portlet's whole life; the tab builds a new portlet when the guid to show
     * changes.
     */
    private final ComputerModel computer;

    private final CPGridFormBuilder form;
    private final GridFormBuilder setsForm;

    /**
     * Asked to lay out after the set rows change.
     */
    private final DestinationParent layoutParent;

    /**
     * This list holds the progress bars for each backup set using this destination, ordered by set priority.
     */
    private final List<BackupSetDestinationComposite> backupSetDestinations = new ArrayList<>();

    private final Text spaceGiven;
    private final SpaceUsed spaceUsed;
    private final Text address;
    private final ConnectionStatus connectionStatus;
    private final Button removeDestinationButton;
    /**
     * Save row owned by the tab. This portlet sets it loading or shows errors for the remove
     * request, and resets it on dispose.
     */
    private final SubmitForm submitForm;

    public DestinationsBackupPortlet(AppComposite parent, DestinationParent layoutParent, ComputerModel lComputer, SubmitForm submitForm) {
        super(parent, "Destinations.BackupPortlet", 0); //$NON-NLS-1$

        this.layoutParent = layoutParent;
        this.computer = lComputer;

        this.setTitleFont(CPFont.PORTLET_TITLE);
        this.setTitleColor(CPColor.PORTLET_TITLE);
        this.setBorderColor(CPColor.PORTLET_BORDER);
        this.setBorderWidth(1);
        this.setFillColor(CPColor._CommonColor.WHITE);

        form = new CPGridFormBuilder(this);
        setsForm = form.createForm(1);
        setsForm.getComposite().setBackground(CPColor._CommonColor.WHITE);
        // The sets area takes no space until refresh finds at least one set.
        form.layout(setsForm).include(false);

        // given
        form.createLabel("spaceGiven"); //$NON-NLS-1$
        spaceGiven = form.createTextInputReadOnly();

        // used
        form.createLabel("spaceUsedLabel"); //$NON-NLS-1$
        spaceUsed = new SpaceUsed(form.getComposite(), lComputer, true);

        // address
        boolean showAddress = CPClientRule.isShowDestinationAddress(computer.getComputerObject(), AppModel.getInstance().getOrgType());
        if (showAddress) {
            form.createLabel("address"); //$NON-NLS-1$
            address = form.createTextInputReadOnly();
        } else {
            address = null;
        }

        // connection
        if (!computer.isChild()) {
            form.createLabel("connection.status"); //$NON-NLS-1$
            connectionStatus = new ConnectionStatus(form.getComposite(), lComputer);
        } else {
            connectionStatus = null;
        }

        // remove destination button
        form.skip();
        removeDestinationButton = form.createButton("removeBackupDestinationButton"); //$NON-NLS-1$
        removeDestinationButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                clickRemoveDestinationButton();
            }
        });

        this.submitForm = submitForm;

        // Fills the title and fields before layout data is set; observers are added only
        // afterwards.
        handleModelUpdate(computer);

        form.layout().columns(2).spacing(4).margin(CPLayout.Portlet.MARGINS);
        setsForm.layout().compact();
        form.layout(setsForm).fill(true, false).span(2);
        form.layout(spaceGiven).fill(true, false);
        if (address != null) {
            form.layout(address).fill(true, false);
        }
        form.layout(spaceUsed).fill(true, false);
        if (connectionStatus != null) {
            form.layout(connectionStatus).fill(true, false);
        }
        layout(true, true);

        ConfigModel.getInstance().addObserver(this);
        computer.addObserver(this);

        // Drops every observer link added here and in refresh, including one per shown set.
        addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                computer.removeObserver(DestinationsBackupPortlet.this);
                ConfigModel.getInstance().removeObserver(DestinationsBackupPortlet.this);
                for (BackupSetDestinationComposite component : backupSetDestinations) {
                    component.getBackupSet().removeObserver(DestinationsBackupPortlet.this);
                }
            }
        });

        // Resets the shared save row so that state set by this portlet does not outlive it.
        addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                if (DestinationsBackupPortlet.this.submitForm != null) {
                    DestinationsBackupPortlet.this.submitForm.reset();
                }
            }
        });

        // Builds the initial set rows.
        refresh();
    }

    public ComputerModel getComputer() {
        return this.computer;
    }

    @Override
    public void handleModelUpdate(ComputerModel model) {
        // An update from any other computer unsubscribes the portlet from it and stops. If the
        // config no longer lists this computer as a destination, nothing is changed, because the
        // tab's updateBottom disposes the portlet in that case.
        if (model != this.computer) {
            model.removeObserver(this);
            return;
        }

        // ensure this guid is still a destination
        BackupSetsConfigMap backupSets = ConfigModel.getInstance().getConfig().serviceBackup.backup.backupSets;
        boolean destination = backupSets.isDestination(computer.getGuid());
        if (!destination) {
            return;
        }

        // hide remove button when necessary
        boolean locked = backupSets.isDestinationLocked(this.computer.getGuid());
        // A locked destination has its remove button excluded from the layout.
        this.form.layout(this.removeDestinationButton).include(!locked);

        // title
        String title = getString("title", this.computer.getDisplayName());
        setTitle(title);

        // computer address
        if (address != null) {
            String addr = this.computer.getDisplayAddress();
            SWTUtil.setText(address, addr);
        }

        // available space
        if (spaceGiven != null) {
            long offeredBytesOnTarget = this.computer.getOfferedBytesOnTarget();
            String offeredBytesValue = Formatter.getFileSizeString(offeredBytesOnTarget);
            // A negative offer means no fixed size: it reads unlimited for a Cpc computer and
            // automatic otherwise. Example: -1 on a non-Cpc computer shows the
            // spaceGiven.automatic text instead of a size.
            if (offeredBytesOnTarget < 0) {
                if (this.computer.isCpc()) {
                    offeredBytesValue = this.form.getString("spaceGiven.unlimited");
                } else {
                    offeredBytesValue = this.form.getString("spaceGiven.automatic");
                }
            }
            SWTUtil.setText(spaceGiven, offeredBytesValue);
        }

        layout(true, true);
    }

    /**
     * Asks for confirmation, then removes this guid from a copy of the config and sends it. A
     * cancelled dialog, or a false result from removeDestination, sends nothing.
     */
    protected void clickRemoveDestinationButton() {
        if (computer == null) {
            return;
        }
        String title = form.getString("warning.message.title");
        String msg = form.getString("warning.stopUsingMessage");
        String confirm = getString("Global.confirm");
        CPMessageBox mb = new CPMessageBox(getShell());
        mb.setTitle(title).setMessage(msg).setConfirm(confirm).setButtonStyle(MessageBox.ButtonStyle.OKCANCEL);
        mb.open();
        MessageBox.ButtonId result = mb.getResult();
        if (result == MessageBox.ButtonId.OK) {
            ServiceConfig sc = ConfigModel.getInstance().getConfigClone();
            boolean removed = sc.serviceBackup.backup.backupSets.removeDestination(computer.getGuid());
            if (removed) {
                log.info("User clicked 'Remove Backup Destination' for guid=" + computer.getGuid());
                // The request is sent even without a form, but receiveMessage then ignores the
                // reply.
                if (submitForm != null) {
                    submitForm.setLoading();
                }
                Services.getInstance().updateConfig(sc, responseProxy);
            }
        }
    }

    public void receiveMessage(UpdateConfigResponseMessage msg) {
        // Replies are skipped once the portlet is disposed or has no form, so the returned config
        // is not applied here in those cases.
        if (isDisposed() || submitForm == null) {
            return;
        }
        if (msg.isSuccess()) {
            ConfigModel.getInstance().setConfig(msg.getConfigXml());
            submitForm.reset();
        } else {
            submitForm.showErrors(msg.getErrors());
        }
    }

    @Override
    public void handleModelUpdate(ConfigModel model) {
        // Config changes can alter destination status, lock state and which sets use this
        // computer, so both the fields and the rows are rechecked.
        handleModelUpdate(computer);
        refresh();
    }

    @Override
    public void handleModelUpdate(BackupSetConfigModel model) {
        refresh();
    }

    /**
     * The sets to show are those that list this guid as a destination, are ready for backup and
     * have a model in ConfigModel, sorted by ascending priority. While the social network has no
     * computers, the method returns early and keeps the current rows.
     */
    public void refresh() {
        ComputerListModel computers = SocialNetworkModel.getInstance().getComputers();
        if (computers.isEmpty()) {
            // nothing to do here
            return;
        }

        // Are the correct sets displayed? i.e. are we displaying the right sets of that have this computer as a destination
        List<BackupSetConfigModel> backupSetList = new ArrayList<>();
        BackupSetsConfigMap sets = ConfigModel.getInstance().getConfig().serviceBackup.backup.backupSets;
        for (BackupSetConfig set : sets.values()) {
            if (set.isDestination(computer.getGuid()) && set.isReadyForBackup()) {
                BackupSetConfigModel setModel = ConfigModel.getInstance().getBackupSet(set.getId());
                if (setModel != null) {
                    backupSetList.add(setModel);
                }
            }
        }
        Collections.sort(backupSetList, new Comparator<BackupSetConfigModel>() {
            @Override
            public int compare(BackupSetConfigModel o1, BackupSetConfigModel o2) {
                return new Integer(o1.getPriority()).compareTo(o2.getPriority());
            }
        });

        // Rows are rebuilt only if the count differs or any id differs at the same position.
        // Example: shown ids 3,8 and proposed ids 3,8 keep the rows. If the priorities swap so
        // that the proposal is 8,3, every row is rebuilt.
        boolean changed = backupSetDestinations.size() != backupSetList.size();
        for (int i = 0; !changed && i < backupSetDestinations.size(); i++) {
            BackupSetConfigModel current = backupSetDestinations.get(i).getBackupSet();
            BackupSetConfigModel proposed = backupSetList.get(i);
            changed |= current.getId() != proposed.getId();
        }

        if (!changed) {
            // nothing to do here
            return;
        }

        // rebuild UI
        log.debug("REBUILD backup set progress bars - " + backupSetList.size()); //$NON-NLS-1$
        // Old rows are unsubscribed and disposed before the list is cleared, so a removed set
        // cannot keep notifying this portlet.
        for (BackupSetDestinationComposite component : backupSetDestinations) {
            component.getBackupSet().removeObserver(this);
            if (!component.isDisposed()) {
                component.dispose();
            }
        }
        backupSetDestinations.clear();

        for (BackupSetConfigModel set : backupSetList) {
            // Each new row's set is observed, so its updates reach
            // handleModelUpdate(BackupSetConfigModel) and trigger refresh.
            set.addObserver(this);
            BackupSetDestinationComposite row = new BackupSetDestinationComposite(setsForm.getComposite(), layoutParent, set, computer,
                    false,
                    false,
                    backupSetList.size() > 1);
            new CPGridLayoutDataBuilder(row).fill(true, false);
            row.addListener(getListener());
            backupSetDestinations.add(row);
        }

        // Hides the sets area again when no rows remain.
        form.layout(setsForm).include(backupSetDestinations.size() > 0);

        // A change in row count alters this group's height, so the owning tab lays out again.
        layoutParent.layout();
    }

}
