/*
 * Shows a waiting dialog while the remote destinations of the device newGuid are searched for
 * migration files, first getting the data key needed to decrypt the results. reload drives the
 * flow. With no key info it sends a RestorePrivateKeyRequest, whose response fills customKeys and
 * calls reload again. If the key info lacks a data key it shows a password or key-file prompt,
 * whose events update the keys and reload. Once a data key exists it starts one search per
 * available remote computer plus a one-minute timer. The first non-empty result opens
 * MigrationFileSelectionDialog; when every destination has answered without files, or the timer
 * fires, an error box offers to replace the device instead.
 */
package com.ixlatra.desktop.view;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.CPMessageBox;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.task.restore.RestoreCustomKeyPrompt;
import com.ixlatra.desktop.task.restore.RestoreDataPasswordPrompt;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPUtil;
import com.ixlatra.service.CPText;
import com.ixlatra.service.backup.SecurityKeyInfo;
import com.ixlatra.service.migration.MigrationUtils;
import com.ixlatra.service.ui.message.ReplaceDeviceResponseMessage;
import com.ixlatra.service.ui.message.RestorePrivateKeyRequest;
import com.ixlatra.service.ui.message.RestorePrivateKeyResponse;
import com.ixlatra.service.ui.message.SearchFileVersionsResultMessage;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.manifest.FileVersionSet;
import com.renrilin.crypto.CryptoException;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.MessageBox;
import com.renrilin.swt.layout.GridFormBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class MigrationFileSearchWaitDialog extends CPDialog implements RestoreDataPasswordPrompt.Event.Listener,
        RestoreCustomKeyPrompt.Event.Listener {

    private static final Logger log = LoggerFactory.getLogger(MigrationFileSearchWaitDialog.class);

    /**
     * Display.getCurrent() returns null off the SWT UI thread, so this dialog has to be
     * constructed on that thread for the proxy to get a display.
     */
    protected final UIMessageReceiverProxy responseProxy = new UIMessageReceiverProxy(this, Display.getCurrent());

    private final Long newGuid;
    /**
     * Key info per source guid, filled from RestorePrivateKeyResponse; reload and getDataKey only
     * read the entry for newGuid, and clearing the map makes the next reload request keys again.
     */
    private Map<Long, SecurityKeyInfo> customKeys = new HashMap<Long, SecurityKeyInfo>();
    private CPGridFormBuilder form;
    private AppComposite composite;
    private Label loadingLabel;
    private GridFormBuilder securityPromptForm;
    private RestoreDataPasswordPrompt dataPasswordPrompt = null;
    private RestoreCustomKeyPrompt customKeyPrompt = null;
    /**
     * Each computer a search was sent to; its size is the number of search replies that
     * handleEvent(SearchFileVersionsResultMessage) waits for before giving up.
     */
    private List<ComputerModel> destinations = new ArrayList<ComputerModel>();
    private int responseCount = 0;

    public MigrationFileSearchWaitDialog(Shell parent, long newGuid) {
        super(parent);
        this.setText(CPText.getString("Migration.dialog.fileSearchWait.title"));
        this.newGuid = newGuid;
    }

    @Override
    public void createControls(AppComposite view) {
        // Registered before any search is sent, so no SearchFileVersionsResultMessage can arrive
        // before this dialog listens for it.
        Services.getInstance().addListener(getListener(), SearchFileVersionsResultMessage.class);
        form = new CPGridFormBuilder(view);
        form.layout().margin(15, 8, 15, 15);
        composite = new AppComposite(view);
        // The first builder only set margins on the outer view; from here on form lays out the
        // inner composite, which holds both the loading label and the prompt form.
        form = new CPGridFormBuilder(composite);
        form.layout().margin(0, 0);
        form.layout(composite).fill(true, true);
        loadingLabel = CPUtil.createLabel(composite, null, CPFont.DEFAULT);
        loadingLabel.setText(CPText.getString("Migration.dialog.fileSearchWait.label"));
        securityPromptForm = form.createForm(1);
        securityPromptForm.layout().compact();
        // The prompt form starts excluded from layout; enableSecurityPrompt and
        // disableSecurityPrompt swap it with the loading label.
        form.layout(securityPromptForm).span(3).fill(true, false).include(false);
        disableSecurityPrompt();
        reload();
    }

    @Override
    public Point getDefaultSize() {
        final Shell parent = getParent();
        final Point parentSize = parent.getSize();
        // Sized relative to the parent shell, e.g. a 1200x900 parent gives a 900x500 dialog.
        return new Point(parentSize.x - 300, parentSize.y - 400);
    }

    protected void reload() {
        if (isDisposed()) {
            return;
        }
        // Each pass starts with the loading label shown, and only the missing-data-key branch
        // switches back to the prompt.
        disableSecurityPrompt();
        SecurityKeyInfo key = customKeys.get(newGuid);
        // No key info yet: ask the service and stop; receiveMessage(RestorePrivateKeyResponse)
        // stores the reply and calls reload again.
        if (key == null) {
            RestorePrivateKeyRequest request = new RestorePrivateKeyRequest();
            request.addSource(newGuid);
            Services.getInstance().sendRequest(request, responseProxy);
            return;
        }
        // Key info exists but is still locked, so the user must supply a password or key file
        // before any search can run.
        if (key.getDataKey() == null) {
            enableSecurityPrompt();

            if (key.getSecureDataKey() != null) { // password must be chosen
                // Prompts are created once and afterwards only given the new key info, so repeated
                // reloads do not stack extra prompt widgets.
                if (dataPasswordPrompt != null) {
                    dataPasswordPrompt.setKeys(key);
                } else {
                    dataPasswordPrompt = new RestoreDataPasswordPrompt(securityPromptForm.getComposite());
                    dataPasswordPrompt.setKeys(key);
                    dataPasswordPrompt.create();
                    dataPasswordPrompt.addListener(this);
                    securityPromptForm.layout(dataPasswordPrompt).fill(true, false).indent(0, 15);
                }
                dataPasswordPrompt.setFocus();
            } else { // key-file to be selected
                if (customKeyPrompt != null) {
                    customKeyPrompt.setSecurityKeyInfo(key);
                } else {
                    customKeyPrompt = new RestoreCustomKeyPrompt(securityPromptForm.getComposite());
                    customKeyPrompt.setSecurityKeyInfo(key);
                    customKeyPrompt.create();
                    customKeyPrompt.addListener(this);
                    securityPromptForm.layout(customKeyPrompt).fill(true, false).indent(0, 15);
                }
            }
            // Needed because include flags and children changed; without the relayout the swapped
            // controls would not appear.
            layout(true, true);
            return;
        }
        // A usable data key exists now, so any prompt left from an earlier pass is disposed and
        // cleared for later reloads.
        if (customKeyPrompt != null && !customKeyPrompt.isDisposed()) {
            customKeyPrompt.dispose();
            customKeyPrompt = null;
        }
        if (dataPasswordPrompt != null && !dataPasswordPrompt.isDisposed()) {
            dataPasswordPrompt.dispose();
            dataPasswordPrompt = null;
        }

        DataKey dataKey = getDataKey();
        if (dataKey != null) {
            for (ComputerModel cm : AppModel.getInstance().getComputers().getComputerModelsClone()) {
                // Only computers that are available targets and not this machine receive a search,
                // each one adding to destinations.
                if (cm.isAvailableTarget() && !cm.isOwn()) {
                    // search each available remote destination
                    destinations.add(cm);
                    long timestamp = 0;
                    boolean includeDeleted = true;
                    FileId batchLastFileId = null;
                    int batchSize = 50;
                    boolean searchFullPath = true;
                    Services.getInstance().searchFileVersions(newGuid, cm.getGuid(),
                            MigrationUtils.getMigrationFileSearchRegex(), 0, true, getDataKey().getArray(), batchLastFileId,
                            50, true);
                }
            }

            // Started only after searches were sent; if nothing has closed the dialog a minute
            // later, the error box is shown.
            activateTimer();
        }
    }

    @Override
    public void handleEvent(RestoreCustomKeyPrompt.Event.CustomPrivateKeyEvent event) {
        // Events for a source guid without stored key info are ignored; otherwise the unlocked key
        // is stored and reload moves on to searching.
        SecurityKeyInfo key = customKeys.get(event.getSourceGuid());
        if (key != null) {
            key.setDataKey(event.getPrivateKey());
            reload();
        }
    }

    @Override
    public void handleEvent(RestoreDataPasswordPrompt.Event.ReloadEvent event) {
        // When the prompt asks for cleared keys, reload finds no entry and requests the key info
        // from the service again.
        if (event.isClearKeys()) {
            customKeys.clear();
        }
        reload();
    }

    public void handleEvent(SearchFileVersionsResultMessage msg) {
        log.debug("RCVD: SearchFileVersionsResultMessage={}", msg);
        if (isDisposed()) {
            return;
        }
        try {
            // Results come encrypted and are opened with the backup ciphers of newGuid's data key;
            // a CryptoException counts as an empty reply.
            FileVersionSet fvs = msg.getSecureFileVersionSet().toFileVersionSet(getDataKey().getBackupCiphers());
            // The first non-empty reply wins: this dialog closes and the selection dialog gets the
            // same customKeys, and the return keeps the reply out of the count.
            if (fvs != null && fvs.size() > 0) {
                MigrationFileSelectionDialog dlg = new MigrationFileSelectionDialog(MainWindow.getInstance().getShell(),
                        newGuid, customKeys);
                close();
                dlg.open();
                return;
            }
        } catch (CryptoException ce) {
            // log message and increment responseCount
            log.warn("Couldn't decrypt SecureFileVersionSet; msg={}, dataKey={}", msg, getDataKey());
        }

        responseCount++;
        // With three destinations, for example, the third empty or undecryptable reply brings up
        // the error box.
        if (responseCount >= destinations.size()) {
            displayError();
        }
    }

    public void receiveMessage(RestorePrivateKeyResponse msg) {
        log.debug("RCVD: RestorePrivateKeyResponse; msg={}", msg);
        if (isDisposed()) {
            return;
        }

        List<SecurityKeyInfo> securityKeyInfoList = msg.getSecurityKeyInfoList();
        // Every returned key info is stored, not only the one for newGuid, since the map is handed
        // on to the selection dialog.
        for (SecurityKeyInfo info : securityKeyInfoList) {
            customKeys.put(info.getSourceGuid(), info);
        }
        reload();
    }

    public void receiveMessage(ReplaceDeviceResponseMessage msg) {
        log.debug("RCVD: {}; msg={}", msg.getClass().getSimpleName(), msg);
        if (isDisposed()) {
            return;
        }

        // A failed replacement is only logged, because this dialog has usually closed by then.
        if (!msg.isSuccess()) {
            log.error("Couldn't replace device, errors={}", msg.getErrors());
        }
    }

    private void enableSecurityPrompt() {
        form.layout(securityPromptForm).include(true);
        form.layout(loadingLabel).include(false);
    }

    private void disableSecurityPrompt() {
        form.layout(securityPromptForm).include(false);
        form.layout(loadingLabel).include(true);
    }

    /**
     * Null both when no key info has arrived and when the key info is still locked.
     */
    private DataKey getDataKey() {
        SecurityKeyInfo key = customKeys.get(newGuid);
        return key != null ? key.getDataKey() : null;
    }

    private void displayError() {
        if (isDisposed()) {
            return;
        }

        CPMessageBox mb = new CPMessageBox(getShell());
        mb.setButtonStyle(MessageBox.ButtonStyle.OKCANCEL);
        mb.setButtonName(MessageBox.ButtonId.OK, "Migration.dialog.fileSearchWait.error.submitText");
        mb.setButtonName(MessageBox.ButtonId.CANCEL, "Migration.dialog.fileSearchWait.error.cancelText");
        mb.setTitle(CPText.getString("Migration.dialog.fileSearchWait.error.title"));
        mb.setMessage(CPText.getString("Migration.dialog.fileSearchWait.error.noFilesFound"));
        mb.open();
        MessageBox.ButtonId result = mb.getResult();
        // OK asks the service to replace the device, and the reply comes back through
        // receiveMessage(ReplaceDeviceResponseMessage); the wait dialog closes whichever button
        // was chosen.
        if (result == MessageBox.ButtonId.OK) {
            Services.getInstance().sendReplaceDevice(newGuid, responseProxy);
        }
        close();
        mb.close();
    }

    private void activateTimer() {
        final Display display = Display.getCurrent();
        // 1 * 60 * 1000 ms is 60000 ms, one minute; timerExec runs the task on the UI thread, and
        // the disposed check skips it if the dialog has already closed.
        display.timerExec(1 * 60 * 1000, new Runnable() {
            @Override
            public void run() {
                if (!isDisposed()) {
                    displayError();
                }
            }
        });
    }

}
