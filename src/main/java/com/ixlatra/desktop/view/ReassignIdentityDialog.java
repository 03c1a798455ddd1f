/*
 * Lets the user pick another of their computers and send a replace-device request for it. It first
 * requests the user's computer usages and fills a table with each of the user's other computers,
 * how long ago it last had activity, and its archive sizes per target; if backup sets are ready,
 * it then asks for confirmation, naming the number of target computers and their total remote
 * manifest size, and closes on refusal. Selecting a row enables submit and explains the choice.
 * Submitting sends the request and observes the own computer and the license, closing the dialog
 * when that computer's guid changes or the user is logged out; the observers are removed when the
 * form is disposed.
 */
package com.ixlatra.desktop.view;

import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.actions.LaunchBrowserAction;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.CPMessageBox;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.BackupClientStatsModel;
import com.ixlatra.desktop.model.BackupStatsCollection;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.ReplaceDeviceResponseMessage;
import com.ixlatra.service.ui.message.UserComputerUsagesResponseMessage;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.MessageBox;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.ActionManager;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class ReassignIdentityDialog extends CPDialog implements FormEvent.Listener, IModelObserver {

    /**
     * Receives the usages and replace-device replies; Display.getCurrent() returns a display only
     * on the SWT UI thread, so the dialog must be created there.
     */
    protected final UIMessageReceiverProxy responseProxy = new UIMessageReceiverProxy(this, Display.getCurrent());
    private CPGridFormBuilder form;
    private Label message1Label;
    private Label message2Label;
    private Link help;
    private Table computerTable;
    private SubmitForm submit;
    /**
     * Own computer's guid captured at submit. It is 0 before that, but no observer is registered
     * until submit, so handleModelUpdate never compares against 0.
     */
    private long oldGuid;

    public ReassignIdentityDialog(Shell parent) {
        super(parent, null);
        setText(CPText.getString("ReassignIdentity.title"));
    }

    @Override
    public void createControls(AppComposite app) {
        form = new CPGridFormBuilder(app);
        form.layout().spacing(15).margin(30, 30);

        message1Label = form.createLabel("ReassignIdentity.message1");
        form.layout(message1Label).span(2).fill(true, false);

        // SINGLE selection means getSelectionIndex identifies at most one row, which both the
        // selection handler and submit treat as the chosen computer.
        computerTable = new Table(app, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER);
        computerTable.setLinesVisible(false);
        computerTable.setHeaderVisible(true);

        String titles[] = new String[] { getString("ReassignIdentity.Computers.name"),
                getString("ReassignIdentity.Computers.lastConnected"),
                getString("ReassignIdentity.Computers.archives") };
        TableColumn c;
        for (String title : titles) {
            c = new TableColumn(computerTable, SWT.NONE);
            c.setText(title);
            c.pack();
        }

        computerTable.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Selecting a row enables submit and also refreshes the explanation label for the
                // chosen computer.
                boolean selected = computerTable.getSelectionIndex() >= 0;
                submit.setEnabled(selected);
                onComputerSelected();
            }
        });
        form.layout(computerTable).fill(true, true);

        message2Label = form.createLabel();
        form.layout(message2Label).span(2).fill(true, false).visible(false);

        help = form.createLink("ReassignIdentity.help");
        form.layout(help).span(2).fill(true, false);
        help.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                boolean secure = false;
                // Passes the clicked link's target text to the browser action, with secure held
                // false.
                ActionManager.run(new LaunchBrowserAction(e.text, true, secure));
            }
        });

        submit = new SubmitForm(app, "button.ok", SubmitForm.CancelMode.CANCEL);
        form.layout(submit).span(2);
        submit.addListeners(this);
        // Submit stays in the loading state until the usages response arrives and receiveMessage
        // either resets it or shows the errors.
        submit.setLoading();

        // The request is sent last, after the table and submit exist, because the response handler
        // writes into both.
        Services.getInstance().sendUserComputerUsagesRequest(responseProxy);
    }

    /**
     * With no selection it hides the second message and disables submit; otherwise it names the
     * selected computer in that message and re-lays out the dialog so the newly shown label gets
     * space.
     */
    protected void onComputerSelected() {
        int selectionIndex = computerTable.getSelectionIndex();
        if (selectionIndex < 0) {
            form.layout(message2Label).visible(false);
            submit.setEnabled(false);
            return;
        }
        TableItem item = computerTable.getItem(selectionIndex);
        // Each row's data is the ComputerModel stored when the table was filled.
        ComputerModel cm = (ComputerModel) item.getData();
        String msg = getString("ReassignIdentity.message2", cm.getDisplayName());
        message2Label.setText(msg);
        form.layout(message2Label).span(2).fill(true, false).visible(true);

        submit.setEnabled(true);
        layout(true, true);
    }

    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        int selectionIndex = computerTable.getSelectionIndex();
        if (selectionIndex < 0) {
            return;
        }
        TableItem item = computerTable.getItem(selectionIndex);
        ComputerModel cm = (ComputerModel) item.getData();
        // The selected row's guid is sent, not the own computer's.
        Services.getInstance().sendReplaceDevice(cm.getGuid(), responseProxy);
        submit.setLoading();

        final ReassignIdentityDialog self = this;
        final ComputerModel myComputer = SocialNetworkModel.getInstance().getMyComputer();
        // The guid is recorded before the observers are attached, so the first ComputerModel
        // update is compared against the identity held at submit.
        this.oldGuid = myComputer.getGuid();
        myComputer.addObserver(this);
        LicenseModel.getInstance().addObserver(this);
        // Ties the observer registrations to the form composite's lifetime; without this listener
        // the models would keep notifying a dialog that has closed.
        form.getComposite().addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(DisposeEvent event) {
                myComputer.removeObserver(self);
                LicenseModel.getInstance().removeObserver(self);
            }
        });
    }

    public void handleModelUpdate(ComputerModel model) {
        // A guid differing from the one recorded at submit closes the dialog; updates that keep
        // the same guid are ignored.
        if (model.getGuid() != oldGuid) {
            close();
        }
    }

    public void handleModelUpdate(LicenseModel model) {
        boolean loggedIn = AppModel.getInstance().isLoggedInAndAuthorized();
        if (!loggedIn) {
            close();
        }
    }
    
    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
        close();
    }

    @Override
    public Point getDefaultSize() {
        Shell parent = getParent();
        Point parentSize = parent.getSize();
        return new Point(parentSize.x - 200, parentSize.y - 300);
    }

    public void receiveMessage(UserComputerUsagesResponseMessage msg) {
        // Drops a response that arrives after the dialog or its table has been disposed.
        if (getShell().isDisposed() || computerTable.isDisposed()) {
            return;
        }
        if (!msg.isSuccess()) {
            submit.showErrors(msg.getErrors());
            return;
        }
        // One timestamp is used for all rows so their elapsed times are measured from the same
        // moment.
        long now = System.currentTimeMillis();
        int userId = SocialNetworkModel.getInstance().getMyUser().getUserId();
        // Only the current user's computers are listed, and this machine is skipped; a computer
        // with no matching usage keeps an empty last-connected cell and gets an empty archives
        // cell.
        List<ComputerModel> computers = SocialNetworkModel.getInstance().getComputers().getUserComputers(userId);
        for (ComputerModel cm : computers) {
            if (cm.isSelf()) {
                continue;
            }
            TableItem item = new TableItem(computerTable, SWT.NONE);
            item.setData(cm);
            item.setText(0, cm.getDisplayName());

            Long lastBackup = findLastBackup(cm.getGuid(), msg.getUsages());
            if (lastBackup != null) {
                long since = now - lastBackup.longValue();
                String duration = CPText.getElapsedTimeString(since, true);
                item.setText(1, duration);
            }
            String archives = buildArchiveDetails(cm.getGuid(), msg.getUsages());
            item.setText(2, archives);
        }
        // Columns are packed again after filling, so their widths fit the row text and not only
        // the titles.
        computerTable.getColumn(0).pack();
        computerTable.getColumn(1).pack();
        computerTable.getColumn(2).pack();
        submit.reset();

        ServiceConfig sc = ConfigModel.getInstance().getConfig();
        // Shown only when backup sets are ready. E.g. two other target computers with remote
        // manifests of 1 GB and 3 GB give a count of 2, a total of 4 GB and the plural text; a
        // count of 0 or 1 uses the single text.
        if (sc.serviceBackup.backup.backupSets.isReadyForBackup()) {
            int destinationCount = 0;
            long bytes = 0;

            List<ComputerModel> allComputers = SocialNetworkModel.getInstance().getComputers().getComputerModelsClone();
            for (ComputerModel c : allComputers) {
                if (!c.isSelf() && c.isTarget()) {
                    BackupClientStatsModel stats = BackupStatsCollection.getInstance().getTargetBackupStats(c.getGuid());
                    long used = stats.getRemoteManifestSize();
                    bytes += used;
                    destinationCount++;
                }
            }
            String archiveSize = CPFormatter.getFileSizeString(bytes);

            String title = form.getString("warning.dataLost");
            String dlgMsgName = (destinationCount > 1 ? "warning.adoptMessage.plural" : "warning.adoptMessage.single");
            String dlgMsg = form.getString(dlgMsgName, destinationCount, archiveSize);

            String confirm = getString("Global.confirm");

            CPMessageBox mb = new CPMessageBox(getShell());
            mb.setTitle(title).setMessage(dlgMsg).setConfirm(confirm).setButtonStyle(MessageBox.ButtonStyle.OKCANCEL);
            mb.open();
            MessageBox.ButtonId result = mb.getResult();
            // Any result other than OK, including dismissing the box, closes the dialog before
            // anything is submitted.
            if (result != MessageBox.ButtonId.OK) {
                close();
            }
        }
    }

    public void receiveMessage(ReplaceDeviceResponseMessage msg) {
        if (getShell().isDisposed() || computerTable.isDisposed()) {
            return;
        }

        // On success nothing changes here; the dialog closes through handleModelUpdate when the
        // own computer's guid differs from oldGuid, and submit stays loading until then.
        if (!msg.isSuccess()) {
            submit.showErrors(msg.getErrors());
            return;
        }
    }

    /**
     * Returns the newest lastActivity time among usages whose source is sourceGuid, or null when
     * none is above 0. E.g. matching activities at 1000 and 5000 ms return 5000, while a single
     * matching entry at 0 returns null.
     */
    private Long findLastBackup(long sourceGuid, List<TargetComputerUsage> usages) {
        long max = 0L;
        for (TargetComputerUsage usage : usages) {
            if ((usage.getSourceGuid() == sourceGuid)
                    && (usage.getLastActivity() != null && usage.getLastActivity().getTime() > max)) {
                max = usage.getLastActivity().getTime();
            }
        }
        return (max > 0 ? Long.valueOf(max) : null);
    }

    /**
     * Joins "size @ target name" for each usage of sourceGuid, separated by ", ". Usages with null
     * or non-positive bytes, or whose target guid is not a known computer, are skipped, so a
     * source without such archives yields an empty string.
     */
    private String buildArchiveDetails(long sourceGuid, List<TargetComputerUsage> usages) {
        StringBuilder sb = new StringBuilder();
        for (TargetComputerUsage usage : usages) {
            if (usage.getSourceGuid() != sourceGuid) {
                continue;
            }
            Long archiveBytes = usage.getArchiveBytes();
            if (archiveBytes == null || archiveBytes.longValue() <= 0L) {
                continue;
            }
            String size = CPFormatter.getFileSizeString(archiveBytes.longValue());
            ComputerModel target = SocialNetworkModel.getInstance().getComputers().getComputer(usage.getTargetGuid());
            if (target == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(size).append(" @ ").append(target.getDisplayName());
        }
        return sb.toString();
    }

}
