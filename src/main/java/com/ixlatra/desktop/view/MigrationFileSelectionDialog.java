/*
 * Lets the user choose another computer that holds the source archive's backup, find the migration
 * files stored there, and pick one backed-up version to restore. reload() first makes sure a
 * decrypted data key for newGuid sits in the customKeys map, either by requesting key info or by
 * showing a password or custom-key prompt. Choosing a destination records destGuid and starts a
 * file search. Each search hit triggers a child-version query whose results fill the table as
 * dated rows. Submitting hands the chosen FileVersion, destGuid and key to
 * MigrationProgressDialog, while Skip sends a replace-device request instead.
 */
package com.ixlatra.desktop.view;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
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
import com.ixlatra.service.ui.message.GetChildrenFileVersionsResultMessage;
import com.ixlatra.service.ui.message.ReplaceDeviceResponseMessage;
import com.ixlatra.service.ui.message.RestorePrivateKeyRequest;
import com.ixlatra.service.ui.message.RestorePrivateKeyResponse;
import com.ixlatra.service.ui.message.SearchFileVersionsResultMessage;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.FileVersionSet;
import com.renrilin.crypto.CryptoException;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.HorizontalRule;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Listens to its own submit form, to both security prompts and to service result messages, so the
 * message and prompt callbacks below are the dialog's only inputs after createControls.
 */
public class MigrationFileSelectionDialog extends CPDialog implements FormEvent.Listener,
        RestoreDataPasswordPrompt.Event.Listener, RestoreCustomKeyPrompt.Event.Listener, IModelObserver {

    private static final Logger log = LoggerFactory
            .getLogger(MigrationFileSelectionDialog.class);

    /* Response Handler */
    protected final UIMessageReceiverProxy responseProxy = new UIMessageReceiverProxy(
            this, Display.getCurrent());

    /* source backup archive */
    private final Long newGuid;

    /* user selected destination from which to restore */
    private long destGuid;
    /**
     * Built in the same order as the combo's items, so a combo selection index is also an index
     * into this list.
     */
    private List<ComputerModel> destinations;

    /* custom keys */
    private Map<Long, SecurityKeyInfo> customKeys = new HashMap<Long, SecurityKeyInfo>();

    /* Form parts */
    private CPGridFormBuilder form;
    /**
     * Parent of every migration widget, so those widgets can be laid out and shown or hidden
     * together under migrationForm.
     */
    private AppComposite composite;
    private CPGridFormBuilder migrationForm;
    private Label messageLabel;
    private Label destinationsLabel;
    private Combo destinationsCombo;
    private HorizontalRule destinationsSeparator;
    private Label migrationTableHeader;
    private Label migrationTableFooter;
    private Table migrationTable;
    /**
     * Holds whichever security prompt is needed and is excluded from layout unless a data key is
     * missing.
     */
    private GridFormBuilder securityPromptForm;

    /* Security Prompts */
    private RestoreDataPasswordPrompt dataPasswordPrompt = null;
    /**
     * Both prompts are created lazily, reused while the key is still missing, and disposed and
     * nulled once a data key is available.
     */
    private RestoreCustomKeyPrompt customKeyPrompt = null;

    private SubmitForm submit;

    /**
     * The map passed in becomes the dialog's key cache and is later filled or cleared in place; a
     * null map is replaced in createControls.
     */
    public MigrationFileSelectionDialog(Shell parent, long newGuid, Map<Long, SecurityKeyInfo> customKeys) {
        super(parent);

        setText(CPText.getString("Migration.dialog.fileSelection.title"));
        this.newGuid = newGuid;
        this.customKeys = customKeys;
    }

    @Override
    public void createControls(AppComposite view) {
        // A null map is swapped for an empty one so the later get, put and clear calls need no
        // null checks.
        if (this.customKeys == null) {
            this.customKeys = new HashMap<Long, SecurityKeyInfo>();
        }

        // Subscribes to both file-version result types, which arrive at the two handleEvent
        // overloads for those messages.
        Services.getInstance().addListener(getListener(), SearchFileVersionsResultMessage.class,
                GetChildrenFileVersionsResultMessage.class);

        form = new CPGridFormBuilder(view);
        form.layout().margin(15, 8, 15, 15);

        composite = new AppComposite(view);
        migrationForm = new CPGridFormBuilder(composite);
        migrationForm.layout().margin(0, 0);
        form.layout(composite).fill(true, true);

        // Must run before configureMigrationView, which reads destinations to fill the combo and
        // check whether it is empty.
        buildDestinations();
        configureMigrationView();

        // The prompt area spans three columns and starts excluded, so it takes no space until
        // enableSecurityPrompt includes it.
        securityPromptForm = migrationForm.createForm(1);
        securityPromptForm.layout().compact();
        migrationForm.layout(securityPromptForm).span(3).fill(true, false).include(false);

        // Submit Button
        submit = new SubmitForm(view, "Migration.dialog.fileSelection.confirm", SubmitForm.CancelMode.CANCEL, 1, 4);
        form.layout(submit).span(2);
        submit.addListeners(this);
        // The first custom button becomes Skip; pressing it sends a replace-device request for the
        // source archive through responseProxy, and receiveMessage(ReplaceDeviceResponseMessage)
        // then closes the dialog or shows an error.
        final Button skipButton = submit.getCustomButton(0);
        skipButton.setText("Skip");
        skipButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                Services.getInstance().sendReplaceDevice(newGuid, responseProxy);
            }

        });

        // Hiding the prompt area and then reloading starts key retrieval, so a data key is
        // normally in place before the user picks a destination.
        disableSecurityPrompt();
        reload();
    }

    /**
     * Build up the list of destinations we can park files on. All available
     * targets other than this computer fall into this camp.
     */
    private void buildDestinations() {
        this.destinations = new ArrayList<ComputerModel>();
        for (ComputerModel cm : AppModel.getInstance().getComputers().getComputerModelsClone()) {
            // Only computers that are available targets and not this machine are kept.
            if (cm.isAvailableTarget() && !cm.isOwn()) {
                destinations.add(cm);
            }
        }
    }

    /**
     * Set up the dialog's table and header to allow user selection of file
     * version set.
     */
    private void configureMigrationView() {
        messageLabel = CPUtil.createLabel(composite, null, CPFont.DEFAULT);
        messageLabel.setText(CPText.getString("Migration.dialog.fileSelection.message"));

        destinationsLabel = CPUtil.createLabel(composite, null, CPFont.DEFAULT);
        destinationsLabel.setText(CPText.getString("Migration.dialog.fileSelection.label"));
        destinationsCombo = new Combo(composite, SWT.READ_ONLY);
        destinationsCombo.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                // Clearing or deselecting the combo also fires this listener with index -1, and
                // the bounds check makes that a no-op.
                final int selectedIndex = destinationsCombo.getSelectionIndex();
                int length = destinationsCombo.getItemCount();
                if (selectedIndex < 0 || selectedIndex >= length) {
                    return;
                }

                ComputerModel selectedDestination = destinations.get(selectedIndex);
                if (selectedDestination == null) {
                    return;
                }
                // Picking the source archive itself as the destination is ignored.
                if (newGuid.longValue() == selectedDestination.getGuid()) {
                    return;
                }

                onDestinationSelected(selectedDestination);
            }

        });
        form.layout(destinationsCombo).fill(true, false);

        destinationsSeparator = new HorizontalRule(composite);
        form.layout(destinationsSeparator).fill(true, false);

        migrationTableHeader = CPUtil.createLabel(composite, null, CPFont.DEFAULT);
        migrationTableHeader.setText(CPText.getString("Migration.dialog.fileSelection.table.header"));

        // Single selection with a single date column; each row's data is the FileVersion it shows.
        migrationTable = new Table(composite, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
        migrationTable.setFont(CPFont.DEFAULT);
        migrationTable.setLinesVisible(false);
        migrationTable.setHeaderVisible(true);

        TableColumn c = new TableColumn(migrationTable, SWT.NONE);
        c.setText(getString("Migration.dialog.fileSelection.table.columns.backedUpOn"));
        c.pack();

        migrationTable.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Submit is enabled only while a row is selected.
                boolean selected = migrationTable.getSelectionIndex() >= 0;
                submit.setEnabled(selected);
                onFileSelected();
            };
        });
        form.layout(migrationTable).fill(true, true);

        migrationTableFooter = CPUtil.createLabel(composite, null, CPFont.DEFAULT);
        form.layout(migrationTableFooter).visible(false);

        // With no destinations the combo stays empty, so no search can start and the dialog offers
        // only Skip or Cancel.
        if (destinations.size() <= 0) {
            log.info("No destinations configured/specified, can't continue with persona migration import");
        } else {
            for (ComputerModel cm : destinations) {
                destinationsCombo.add(cm.getDisplayName());
            }
        }
    }

    @Override
    public Point getDefaultSize() {
        // For example, a 1000x800 parent gives an 800x500 dialog.
        Shell parent = getParent();
        Point parentSize = parent.getSize();
        return new Point(parentSize.x - 200, parentSize.y - 300);
    }

    @Override
    public void handleEvent(RestoreCustomKeyPrompt.Event.CustomPrivateKeyEvent event) {
        // Events for a guid with no cached entry are ignored; otherwise the decoded key is stored
        // on the shared entry, and reload then finds the key and disposes the prompts.
        SecurityKeyInfo key = customKeys.get(Long.valueOf(event.getSourceGuid()));
        if (key != null) {
            key.setDataKey(event.getPrivateKey());
            reload();
        }
    }

    @Override
    public void handleEvent(RestoreDataPasswordPrompt.Event.ReloadEvent event) {
        if (isDisposed()) {
            return;
        }

        // Clearing the cache makes reload find no entry for newGuid and request key info again.
        if (event.isClearKeys()) {
            customKeys.clear();
        }

        reload();
    }

    /**
     * Handle the file search results by requesting the children file versions
     * of each matching file.
     */
    public void handleEvent(SearchFileVersionsResultMessage msg) {
        log.debug("RCVD: {}={}", msg.getClass().getSimpleName(), msg);
        if (isDisposed()) {
            return;
        }

        try {
            // check file version set
            List<FileVersion> fvs = msg.getSecureFileVersionSet().toFileVersionSet(getDataKey().getBackupCiphers()).getFileVersions();
            if (!fvs.isEmpty()) {
                // One child query per matching file, each asking for up to 50 versions from
                // timestamp 0 with deleted entries included and no batch cursor; every answer
                // appends rows, so several matches add up in one table.
                for (FileVersion fileVersion : fvs) {
                    long timestamp = 0;
                    boolean includeDeleted = true;
                    FileId batchLastFileId = null;
                    int batchSize = 50;
                    Services.getInstance().getChildrenFileVersions(newGuid, destGuid, fileVersion.getBackupFile().getFileId(),
                            timestamp, includeDeleted, batchLastFileId, batchSize);
                }
            } else {
                // An empty match list shows the no-results message and leaves the dialog open.
                displayNoResults();
                return;
            }
        } catch (CryptoException ce) {
            log.info("Couldn't decrypt SecureFileVersionSet; msg={}, dataKey={}", msg, getDataKey());
            return;
        }
    }

    /**
     * Once we fire off a child request, start populating the table here.
     * 
     * @param msg
     */
    public void handleEvent(GetChildrenFileVersionsResultMessage msg) {
        if (isDisposed()) {
            return;
        }
        log.debug("RCVD: {}; msg={}", msg.getClass().getSimpleName(), msg);

        // A failed query shows the shared error message instead of adding rows.
        if (msg.getBackupQueryData().hasError()) {
            log.info("Couldn't get children file versions for destination; guid={}, error={}", msg
                    .getBackupQueryData().getTargetId(), msg.getBackupQueryData().getErrorCode());
            displayError();
            return;
        }
        try {
            // Uses a 12-hour hh with an AM/PM marker, so 09:30 and 21:30 show apart.
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
            // Without a data key the response is dropped and no rows are added.
            if (getDataKey() != null) {
                FileVersionSet fvs = msg.getSecureFileVersionSet().toFileVersionSet(getDataKey().getBackupCiphers());
                if ((fvs == null) || fvs.getFileVersions().size() < 1) {
                    log.debug("FileVersionSet was empty or null on response");
                } else {
                    for (FileVersion fv : fvs.getFileVersions()) {
                        long timestamp = fv.getVersion().getTimestamp();
                        Date date = new Date(timestamp);
                        TableItem item = new TableItem(migrationTable, SWT.NONE);
                        // Storing the FileVersion on the row lets the submit handler read it back
                        // without searching again.
                        item.setData(fv);
                        item.setText(0, sdf.format(date));
                    }
                    // Columns are repacked after each batch so the widest date fits.
                    for (int i = 0; i < migrationTable.getColumnCount(); i++) {
                        migrationTable.getColumn(i).pack();
                    }
                    // Clears the loading state set when the destination was chosen.
                    submit.reset();
                }
            }

        } catch (CryptoException ce) {
            log.info("Exception finding persona migration file versions, closing dialog");
            log.debug("Couldn't decrypt file versions; msg={}", msg, ce);
            close();
        } catch (Exception e) {
            log.info("Exception finding persona migration file versions, closing dialog");
            log.debug("Exception handling GetChildrenFileVersionsResultMessage; msg={}", msg, e);
            close();
        }
    }

    /**
     * Upon the user submitting the selected file version, start the file
     * download and reconstruction process.
     */
    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        // Submitting with no row selected does nothing.
        int idx = migrationTable.getSelectionIndex();
        if (idx < 0) {
            return;
        }

        submit.clearLoading();

        TableItem item = migrationTable.getItem(idx);
        FileVersion fv = (FileVersion) item.getData();
        // The progress dialog receives the chosen version, the destination guid, the data key and
        // the source guid; this dialog closes before it opens.
        MigrationProgressDialog dlg = new MigrationProgressDialog(MainWindow
                .getInstance().getShell(), fv, destGuid, getDataKey(), newGuid);
        close();
        dlg.open();
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        /* noop */
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
        close();
    }

    /**
     * Key info arrives here in answer to the request sent by reload.
     */
    public void receiveMessage(RestorePrivateKeyResponse msg) {
        if (isDisposed()) {
            return;
        }
        log.debug("RCVD: RestorePrivateKeyResponse; msg={}", msg);

        List<SecurityKeyInfo> securityKeyInfoList = msg.getSecurityKeyInfoList();
        for (SecurityKeyInfo info : securityKeyInfoList) {
            // Entries are cached by their source guid, so a repeated guid overwrites the earlier
            // entry.
            customKeys.put(info.getSourceGuid(), info);
        }
        // Must come before reload, because reload returns at once while submit is still loading.
        submit.reset();
        reload();
    }

    /**
     * Response to a replace device request. Shows an error on failure,
     * otherwise closes the dialog.
     * 
     * @param msg
     *        Replace device response message
     */
    public void receiveMessage(ReplaceDeviceResponseMessage msg) {
        if (isDisposed()) {
            return;
        }
        log.debug("RCVD: {}; msg={}", msg.getClass().getSimpleName(), msg);

        // On failure the dialog stays open with the error shown; on success it closes.
        if (!msg.isSuccess()) {
            log.info("Couldn't replace device; errors={}", msg.getErrors());
            displayError();
        } else {
            close();
        }
    }

    public void onDestinationSelected(ComputerModel selectedDestination) {
        log.debug("onDestinationSelected; selectedDestination={}", selectedDestination);
        // Without a data key no search can be decrypted, so the choice is undone; the resulting
        // combo event carries index -1 and is ignored.
        if (getDataKey() == null) {
            destinationsCombo.deselectAll();
            return;
        }

        // Old rows are cleared and submit is disabled and put into loading before the new search
        // begins.
        migrationTable.removeAll();
        migrationTableFooter.setVisible(false);
        submit.setEnabled(false);
        submit.setLoading();

        // destGuid must be set before the search, because the search result handler uses it for
        // each child query.
        this.destGuid = selectedDestination.getGuid();
        Services.getInstance().searchFileVersions(newGuid, destGuid, MigrationUtils.getMigrationFileSearchRegex(),
                0L, true, getDataKey().getArray(), null, 50, true);

        layout(true, true);
    }

    public void onFileSelected() {
        int idx = migrationTable.getSelectionIndex();
        // A lost selection hides the footer and disables submit again.
        if (idx < 0) {
            migrationTableFooter.setVisible(false);
            submit.setEnabled(false);
            return;
        }

        submit.setEnabled(true);
        layout(true, true);
    }

    protected void reload() {
        // Skipped while submit is loading, so callers that want a reload must reset the loading
        // state first.
        if (isDisposed() || submit.isLoading()) {
            return;
        }
        disableSecurityPrompt();

        // Three cases follow: no entry requests key info, an entry without a data key shows a
        // prompt, and an entry with a data key removes the prompts.
        SecurityKeyInfo key = customKeys.get(newGuid);
        if (key == null) {
            // request private key info
            RestorePrivateKeyRequest request = new RestorePrivateKeyRequest();
            request.addSource(newGuid);
            // The response re-enters reload through receiveMessage(RestorePrivateKeyResponse),
            // which by then has cached the entry.
            Services.getInstance().sendRequest(request, responseProxy);
            return;
        }

        if (key.getDataKey() == null) {
            enableSecurityPrompt();

            // A secure data key means a password can unlock it, so the password prompt is used;
            // otherwise the user must supply the custom key directly.
            if (key.getSecureDataKey() != null) {
                if (dataPasswordPrompt != null) {
                    dataPasswordPrompt.setKeys(key);
                } else {
                    dataPasswordPrompt = new RestoreDataPasswordPrompt(securityPromptForm.getComposite());
                    dataPasswordPrompt.setKeys(key);
                    // Created and wired once, then only given the new key on later reloads.
                    dataPasswordPrompt.create();
                    dataPasswordPrompt.addListener(this);
                    securityPromptForm.layout(dataPasswordPrompt).fill(true, false).indent(0, 15);
                }
                dataPasswordPrompt.setFocus();
            } else {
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
            layout(true, true);
            return;
        }

        // Prompts are disposed and nulled, so a later missing key builds fresh ones.
        if (customKeyPrompt != null && !customKeyPrompt.isDisposed()) {
            customKeyPrompt.dispose();
            customKeyPrompt = null;
        }
        if (dataPasswordPrompt != null && !dataPasswordPrompt.isDisposed()) {
            dataPasswordPrompt.dispose();
            dataPasswordPrompt = null;
        }
    }

    /**
     * Show the data password entry widgets, as there is no cached password for
     * this backup.
     */
    private void enableSecurityPrompt() {
        // Swaps the prompt in and the destination and table widgets out; disableSecurityPrompt
        // toggles the same seven widgets the other way.
        migrationForm.layout(securityPromptForm).include(true);
        migrationForm.layout(destinationsLabel).include(false);
        migrationForm.layout(destinationsCombo).include(false);
        migrationForm.layout(destinationsSeparator).include(false);
        migrationForm.layout(migrationTableHeader).include(false);
        migrationForm.layout(migrationTable).include(false);
        migrationForm.layout(migrationTableFooter).include(false);
    }

    /**
     * Hide data password widgets, for loading file versions and such.
     */
    private void disableSecurityPrompt() {
        migrationForm.layout(securityPromptForm).include(false);
        migrationForm.layout(destinationsLabel).include(true);
        migrationForm.layout(destinationsCombo).include(true);
        migrationForm.layout(destinationsSeparator).include(true);
        migrationForm.layout(migrationTableHeader).include(true);
        migrationForm.layout(migrationTable).include(true);
        migrationForm.layout(migrationTableFooter).include(true);
    }

    private void displayError() {
        if (isDisposed()) {
            return;
        }
        submit.reset();
        // Both failure paths that call this, a failed child query and a failed replace-device
        // request, show the same no-files-found text.
        String message = CPText.getString("Migration.dialog.fileSelection.error.noFilesFound");
        submit.showErrors(message);
        return;
    }

    private DataKey getDataKey() {
        // Null until key info for the source archive is cached and that entry holds a decrypted
        // data key.
        SecurityKeyInfo key = customKeys.get(newGuid);
        return key != null ? key.getDataKey() : null;
    }

    /**
     * No matches found for the file search. We can pop up the error icon here,
     * warn the user and keep the dialog open without much irritation.
     */
    private void displayNoResults() {
        if (isDisposed()) {
            return;
        }
        submit.reset();
        // Uses a different message key from displayError, the one for an empty search.
        submit.showErrors(CPText.getString("Migration.dialog.fileSearchWait.error.noFilesFound"));
    }
}
