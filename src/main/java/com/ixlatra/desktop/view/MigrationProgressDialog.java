/*
 * Runs and displays a migration restore: once its controls are built it sends a restore request
 * for the given file version, destination, data key and new guid, then reacts to asynchronous
 * service messages. The response carries a RestoreJob, and the RestoreJobModel with the same id in
 * the app's restore queue is observed to drive the progress bar, while USMT messages replace the
 * status text. When the import starts, the dialog also observes the own computer and the license,
 * so it closes if the computer's guid or the login state changes. Failures at any stage go through
 * displayError, which offers a return to file selection.
 */
package com.ixlatra.desktop.view;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.CPMessageBox;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.RestoreJobModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPUtil;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.ControlRestoreMessage;
import com.ixlatra.service.ui.message.MigrationImportStartedMessage;
import com.ixlatra.service.ui.message.MigrationImportStoppedMessage;
import com.ixlatra.service.ui.message.MigrationRestoreRequestMessage;
import com.ixlatra.service.ui.message.MigrationRestoreResponseMessage;
import com.ixlatra.service.ui.message.USMTMessage;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.MessageBox;
import com.renrilin.swt.component.ProgressBar;
import com.renrilin.swt.layout.FormEvent;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class MigrationProgressDialog extends CPDialog implements FormEvent.Listener, IModelObserver {
    private static final Logger log = LoggerFactory.getLogger(MigrationProgressDialog.class);
    /**
     * Receives the replies to requests sent by this dialog; it is built with Display.getCurrent(),
     * which returns a display only on the SWT UI thread, so the dialog must be created there.
     */
    protected final UIMessageReceiverProxy responseProxy = new UIMessageReceiverProxy(this, Display.getCurrent());
    /**
     * Set from the restore response and later read by the import-stopped handler, the
     * RestoreJobModel handler and displayError, so those paths rely on a response having arrived
     * first.
     */
    private RestoreJob restoreJob;
    private RestoreJobModel restoreJobModel;

    private CPGridFormBuilder form;
    private AppComposite composite;
    private CPGridFormBuilder migrationForm;
    private Label mainLabel;
    private Label statusLabel;
    private ProgressBar progress;

    private FileVersion fv;
    private Long destGuid;
    private Long newGuid;
    private DataKey dataKey;

    /**
     * Only stores the restore parameters; nothing is sent until createControls calls startRestore,
     * so no reply can arrive before the widgets it updates exist.
     */
    public MigrationProgressDialog(Shell parent, FileVersion fv, long destGuid, DataKey dataKey, long newGuid) {
        super(parent);
        setText(CPText.getString("Migration.dialog.fileSelection.title"));
        this.fv = fv;
        this.destGuid = destGuid;
        this.dataKey = dataKey;
        this.newGuid = newGuid;
    }

    @Override
    public void createControls(AppComposite view) {
        // Registered before startRestore sends the request, so the import and USMT messages that
        // follow it already have a listener.
        Services.getInstance().addListener(getListener(), MigrationRestoreResponseMessage.class,
                MigrationImportStartedMessage.class, MigrationImportStoppedMessage.class, USMTMessage.class);

        form = new CPGridFormBuilder(view);
        form.layout().margin(15, 8, 15, 15);

        composite = new AppComposite(view);
        migrationForm = new CPGridFormBuilder(composite);
        migrationForm.layout().margin(0, 0);
        form.layout(composite).fill(true, true);

        mainLabel = CPUtil.createLabel(composite, null, CPFont.DEFAULT);
        mainLabel.setText(CPText.getString("Migration.dialog.fileImportProgress.mainLabel"));

        statusLabel = CPUtil.createLabel(composite, null, CPFont.DEFAULT);
        statusLabel.setSize(50, -1);
        statusLabel.setText(CPText.getString("Migration.dialog.fileImportProgress.statusLabel.default"));
        progress = new ProgressBar(composite);
        // The bar starts hidden and is shown only when a RestoreJobModel update reports an
        // unfinished, problem-free job.
        form.layout(progress).fill(true, false).visible(false);

        startRestore();
    }

    private void startRestore() {
        MigrationRestoreRequestMessage request = new MigrationRestoreRequestMessage(fv, destGuid, dataKey, newGuid);
        Services.getInstance().sendRequest(request, responseProxy);
    }

    @Override
    public Point getDefaultSize() {
        Shell parent = getParent();
        Point parentSize = parent.getSize();
        return new Point(parentSize.x - 300, parentSize.y - 400);
    }

    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
        close();
    }

    public void receiveMessage(MigrationRestoreResponseMessage msg) {
        log.debug("RCVD: MigrationRestoreResponseMessage; msg={}", msg);
        // This isDisposed check, like those in the other handlers, drops messages that arrive
        // after the dialog has closed, because the widgets they touch are gone by then.
        if (isDisposed()) {
            return;
        }

        restoreJob = msg.getRestoreJob();
        // The model is looked up before the success check; displayError still needs restoreJob,
        // whose source id becomes the guid for the file selection dialog.
        setRestoreModel(restoreJob);
        if (!msg.isSuccess()) {
            log.info("Restore job failed to start, check service logs; msg={}", msg);
            displayError();
        }
    }

    public void handleEvent(MigrationImportStartedMessage msg) {
        log.debug("RCVD: {}; msg={}", msg.getClass().getSimpleName(), msg);
        if (isDisposed()) {
            return;
        }

        progress.setVisible(false);
        // From here on the ComputerModel and LicenseModel handlers can close the dialog when the
        // own computer's guid or the login state changes.
        SocialNetworkModel.getInstance().getMyComputer().addObserver(this);
        LicenseModel.getInstance().addObserver(this);
    }

    public void handleEvent(MigrationImportStoppedMessage msg) {
        if (isDisposed()) {
            return;
        }
        log.debug("RCVD: {}; msg={}", msg.getClass().getSimpleName(), msg);

        if (!msg.isSuccess()) {
            displayError();
        } else {
            // On a successful import, a REMOVE control action is sent for this restore id; the
            // dialog itself stays open.
            Services.getInstance().controlRestore(restoreJob.getRestoreId(), ControlRestoreMessage.Action.REMOVE);
        }
    }

    /**
     * Linear search of the restore queue by restore id; if no entry matches, restoreJobModel stays
     * unset and no progress model is observed.
     */
    private void setRestoreModel(RestoreJob restoreJob) {
        for (final RestoreJobModel rjm : AppModel.getInstance().getRestoreJobQueueModel().list()) {
            if (restoreJob.getRestoreId() == rjm.getId()) {
                rjm.addObserver(this);
                restoreJobModel = rjm;
                break;
            }
        }
    }

    public void handleEvent(USMTMessage msg) {
        if (isDisposed()) {
            return;
        }
        log.debug("RCVD: {}; msg={}", msg.getClass().getSimpleName(), msg);
        String message = msg.getMessage();
        // A null message is skipped so the last status text stays visible.
        if (message != null) {
            statusLabel.setText(msg.getMessage());
        }
    }

    public void handleModelUpdate(final RestoreJobModel model) {
        if (isDisposed()) {
            return;
        }
        // The dialog may observe more than one RestoreJobModel over time, so updates for any other
        // id are ignored.
        if (restoreJobModel.getId() != model.getId()) {
            return;
        }

        // The problem count comes from the model but the failed checksum count from the RestoreJob
        // received in the response; any positive value in either shows the error prompt instead of
        // progress.
        if (restoreJobModel.getProblemCount() <= 0 && restoreJob.getFailedChecksumCount() <= 0) {
            if (!restoreJobModel.isCompleted()) {
                if (!progress.isVisible()) {
                    progress.setVisible(true);
                }
                double ratio = restoreJobModel.getCompletionRatio();
                progress.setCompleteRatio(ratio);
            } else {
                progress.setVisible(false);
            }
        } else {
            displayError();
        }
    }

    public void handleModelUpdate(ComputerModel model) {
        if (isDisposed()) {
            return;
        }
        // Compares the updated model with whatever getMyComputer returns now and closes when the
        // guids differ.
        if (model.getGuid() != SocialNetworkModel.getInstance().getMyComputer().getGuid()) {
            close();
        }
    }

    public void handleModelUpdate(LicenseModel model) {
        if (isDisposed()) {
            return;
        }
        boolean loggedIn = AppModel.getInstance().isLoggedInAndAuthorized();
        // Closes once the user is no longer logged in and authorized.
        if (!loggedIn) {
            close();
        }
    }

    /**
     * OK reopens file selection for the restore job's source guid; any other result closes both
     * this dialog and the message box.
     */
    private void displayError() {
        if (isDisposed()) {
            return;
        }
        CPMessageBox mb = new CPMessageBox(getShell());
        mb.setButtonStyle(MessageBox.ButtonStyle.OKCANCEL);
        mb.setButtonName(MessageBox.ButtonId.OK, "Migration.dialog.fileSearchWait.error.submitText");
        mb.setButtonName(MessageBox.ButtonId.CANCEL, "Migration.dialog.fileSearchWait.error.cancelText");
        mb.setTitle(CPText.getString("Migration.dialog.fileImportProgress.error.title"));
        mb.setMessage(CPText.getString("Migration.dialog.fileImportProgress.error.message"));
        mb.open();

        MessageBox.ButtonId result = mb.getResult();
        if (result == MessageBox.ButtonId.OK) {
            long newGuid = restoreJob.getSourceId();
            // The new dialog is parented to the main window's shell rather than this dialog's, and
            // it is opened only after this dialog has closed.
            MigrationFileSelectionDialog dlg = new MigrationFileSelectionDialog(
                                                                                MainWindow.getInstance().getShell(),
                                                                                newGuid, null);
            close();
            dlg.open();
        } else {
            close();
            mb.close();
        }
    }

}
