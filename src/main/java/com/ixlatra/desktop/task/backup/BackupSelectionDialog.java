/*
 * Lets the user change which paths of a backup set are selected, editing a working clone of the
 * set's PathSet while keeping another clone as the unchanged baseline. Each tree check rewrites
 * the working set, then the set is diffed against the baseline to find whether any originally
 * selected path would be dropped, and the submit button is enabled only while the two differ. As
 * tree children load, autoSelectionPaths drives checking and expanding nodes, losing each entry
 * once matched. Saving either writes the working set into the model or sends a cloned service
 * config to the service, whose response closes the dialog when it has no errors. The dialog
 * observes the config model until disposal and closes if the model's path set stops matching the
 * baseline.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.CPMessageBox;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.BackupSetConfigModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.config.item.PathSetConfigItem;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.io.path.PathSet;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.ClientCommonFolders;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.MessageBox;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.tree.ITreeFilter;
import com.renrilin.utils.DeltaList;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Dialog for managing the list of files to backup.
 */
public class BackupSelectionDialog extends CPDialog implements FormEvent.Listener,
                                                   BackupSelectionTreeViewer.Event.Listener,
                                                   ITreeFilter<BackupSelectionTreeNode>,
                                                   IModelObserver {

    private static final Logger log = LoggerFactory.getLogger(BackupSelectionDialog.class);

    /**
     * Default dialog width in pixels used by getDefaultSize.
     */
    private static final int WIDTH = 650;

    /**
     * True sends the edited config to the service on save and labels the button "save"; false only
     * writes into the model and labels it "ok".
     */
    private final boolean saveConfig;
    private final BackupSetConfigModel config;

    /**
     * Mirrors the show-hidden checkbox; isIncluded reads it to decide whether hidden, unselected
     * paths are shown.
     */
    private boolean hidden = false;

    /**
     * Working copy that tree checks edit; it is not written back anywhere until save.
     */
    private final PathSet newBackupPaths;
    /**
     * Baseline taken at construction; isModified, isRemovedPath and handleModelUpdate all compare
     * against it.
     */
    private final PathSet originalPathSet;
    /**
     * Paths still waiting to be matched to tree nodes as children load; entries are removed once
     * matched, and the field stays null until createControls runs.
     */
    private Collection<Path> autoSelectionPaths = null;
    /**
     * Set when a check change would deselect an originally selected path, which makes save ask for
     * confirmation; nothing sets it back to false.
     */
    private boolean removedFiles = false;

    // my controls
    private CPGridFormBuilder form = null;
    private BackupSelectionTreeViewer treeViewer = null;
    private Button hiddenButton;

    private SubmitForm submitForm;

    protected final UIMessageReceiverProxy responseProxy;

    private GridFormBuilder legend;

    private class ChangeFileSelectionDialog {

    }

    public BackupSelectionDialog(final Shell parent, final BackupSetConfigModel config, final boolean saveConfig) {
        super(parent, null, SWT.APPLICATION_MODAL | SWT.BORDER | SWT.TITLE | SWT.RESIZE);
        this.saveConfig = saveConfig;
        this.config = config;
        this.config.addObserver(this);
        // Initialize newBackupPaths with the original pathSet
        this.originalPathSet = (PathSet) this.config.getPathSet().getValue().clone();
        this.newBackupPaths = (PathSet) originalPathSet.clone();
        // Built with the parent's display and passed to updateConfig as the receiver of its
        // response.
        this.responseProxy = new UIMessageReceiverProxy(this, parent.getDisplay());
        setText(CPText.getString("Settings.Backup.Selection.title"));
    }

    @Override
    public void createControls(final AppComposite app) {
        final BackupSelectionDialog self = this;
        form = new CPGridFormBuilder(app);
        form.layout().columns(2);

        // handle backup file auto selection
        autoSelectionPaths = newBackupPaths.getAllPaths();

        // rules may be null; the loop below and the isExcludedForHost call
        // further down both check for that.
        final PathSelectionRules rules = ConfigModel.getInstance().getPathSelectionRules(config, newBackupPaths);
        // Drops paths the selection rules exclude, so auto-selection never checks or expands
        // toward them.
        final Iterator<Path> iter = autoSelectionPaths.iterator();
        while (iter.hasNext()) {
            final Path path = iter.next();
            if (rules != null && rules.isExcluded(path)) {
                iter.remove();
            }
        }
        if (autoSelectionPaths.isEmpty()) {
            // make sure we always have some autoSelectionPaths so we don't endless expand
            final Path path = new Path(ClientCommonFolders.getUserHome() + "/expand", true);
            path.setSelected(false);
            autoSelectionPaths.add(path);
        }

        // The viewer is given the working set, so its check state reflects edits rather than the
        // model.
        treeViewer = new BackupSelectionTreeViewer(app, config, newBackupPaths);
        treeViewer.setLabelProvider(new BackupSelectionTreeLabelProvider());
        // This dialog's isIncluded decides which nodes the viewer shows.
        treeViewer.setFilter(this);
        treeViewer.addEventListener(this);

        hiddenButton = form.createCheckbox();
        hiddenButton.setBackground(getShell().getBackground());
        hiddenButton.setText(getString("Settings.Backup.Selection.showHidden"));
        hiddenButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(final SelectionEvent e) {
                // Filter and sort are rerun right away so hidden nodes appear or vanish as soon as
                // the box is toggled.
                hidden = hiddenButton.getSelection();
                treeViewer.filter();
                treeViewer.sort();
            }
        });
        // warning legend for paths excluded on this host
        if (rules != null && rules.isExcludedForHost()) {
            // A compact two-column form, aligned right, holding the warning icon followed by its
            // label.
            legend = form.createForm(2);
            legend.layout().compact().spacing(2);
            form.layout(legend).align(SWT.RIGHT, SWT.CENTER);
            legend.createImage(CPImage.getImage("icon_warning_file"));
            legend.createLabel("Settings.Backup.Selection.hostExcludedWarning");
        }

        final String buttonName = saveConfig ? "button.save" : "button.ok";
        submitForm = new SubmitForm(form.getComposite(), buttonName, SubmitForm.CancelMode.CANCEL);
        // Stays disabled until a check change or modify event makes isModified true.
        submitForm.setEnabled(false);
        submitForm.addListeners(this);

        // layout
        form.layout(submitForm).fill(true, false).span(2);
        // The tree fills the remaining space in both directions, while the submit row only fills
        // horizontally.
        form.layout(treeViewer).fill(true, true).span(2);

        // stop observing the config model once the dialog is disposed
        app.addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(final DisposeEvent e) {
                config.removeObserver(self);
            }
        });
    }

    @Override
    public Point getDefaultSize() {
        // Height is the parent's client area less 50; a parent 900 pixels tall gives a 650 by 850
        // dialog.
        final Rectangle displayArea = getParent().getClientArea();
        return new Point(WIDTH, displayArea.height - 50);
    }

    @Override
    public void handleEvent(final BackupSelectionTreeViewer.Event.TreeCheckEvent e) {
        final BackupSelectionTreeNode node = (BackupSelectionTreeNode) e.getSource();
        final Path path = node.getPath();
        // Updates the node's own Path in place before the working set is changed.
        path.setSelected(e.isChecked());

        // Add this path as a replacement path. Any dependent paths will be cleaned up by the PathSet
        final Path copy = new Path(path.getComparePath(), path.isDirectory());
        copy.setSelected(path.isSelected());

        final boolean overrideChildPaths = true;
        newBackupPaths.addPath(copy, overrideChildPaths);
        boolean removalExists = false;
        // Both removal and addition entries of the delta are checked with isRemovedPath, since
        // either may hold a path that was selected originally and is not selected now.
        DeltaList<Path> deltaList = newBackupPaths.buildDeltaList(originalPathSet);
        final List<Path> removals = deltaList.getRemovals();
        for (final Path removal : removals) {
            if (isRemovedPath(removal)) {
                removalExists = true;
                break;
            }
        }
        if (!removalExists) {
            final List<Path> additions = deltaList.getAdditions();
            for (final Path addition : additions) {
                if (isRemovedPath(addition)) {
                    removalExists = true;
                    break;
                }
            }
        }
        // With no such path the submit form is reset; otherwise removedFiles stays true for the
        // rest of the dialog's life.
        if (!removalExists) {
            submitForm.reset();
        } else {
            removedFiles = true;
        }
        if (log.isTraceEnabled()) {
            log.trace("AddPath - " + copy + " -- " + newBackupPaths);
        }
        submitForm.setEnabled(isModified());
    }

    /**
     * A path is considered removed if it is selected in the original path set but not in the new one.
     */
    private boolean isRemovedPath(final Path path) {
        // Example: a folder selected in the baseline and unchecked now gives current false and
        // previous true, so it counts as removed; a newly selected folder does not.
        final boolean current = newBackupPaths.isSelected(path);
        final boolean previous = originalPathSet.isSelected(path);
        return (!current && previous);
    }

    /**
     * Returns true when the working set does not match the baseline according to PathSet.matches.
     */
    public boolean isModified() {
        boolean equal = true;
        final PathSet oldPathSet = originalPathSet;
        if (newBackupPaths == null) {
            return (oldPathSet == null);
        }
        equal = newBackupPaths.matches(oldPathSet);
        return !equal;
    }

    @Override
    public boolean isIncluded(final BackupSelectionTreeNode node) {
        // Special nodes without a path, and nodes whose path has no parent, are always shown.
        if (node.getPath() == null || node.getPath().getParentPath() == null) {
            return true;
        }

        final Path file = node.getPath();
        // Only this exact compare path, with its trailing slash, is hidden, ignoring case.
        if (file.getComparePath().equalsIgnoreCase("/Volumes/")) {
            // hide the mac volumes directory
            return false;
        }
        // Check the filter
        final boolean parentSelected = node.getParent() != null && node.getParent().isChecked();
        // A node whose parent is checked does not count as selected here, so its children still go
        // through the hidden filter below.
        final boolean selected = (node.isChecked() || node.getPath().isSelected()) && !parentSelected;

        // Selected paths are always shown
        if (selected) {
            return true;
        }

        // Hide hidden user files that aren't already selected
        if (!hidden) {
            // Hidden state comes from the node's RemotePath, not from the Path in the working set.
            final boolean hiddenPath = node.getRemotePath().isHidden();
            if (hiddenPath) {
                return false;
            }
        }

        return true;
    }

    /*=========================================================================
     * Tree Auto Selection
     *========================================================================*/
    @Override
    public synchronized void handleEvent(final BackupSelectionTreeViewer.Event.ChildrenAddedTreeEvent e) {
        final BackupSelectionTreeNode addedNode = e.getNode();
        // Stops once no pending paths remain or the node has no children, which ends the chain of
        // expansions.
        if (!LangUtils.hasElements(autoSelectionPaths) || !addedNode.isChildren()) {
            return;
        }

        assert addedNode.isChildrenLoaded();

        final List<BackupSelectionTreeNode> children = addedNode.getChildren();
        final int count = children.size();
        for (int i = 0; i < count; i++) {
            final BackupSelectionTreeNode child = children.get(i);
            final Path addedPath = child.getPath();

            if (addedPath == null) {
                continue;
            }

            // Auto check and auto expand
            final String prefix = treeViewer.getClass().getSimpleName() + ".autoSelect()  ";
            boolean parent = false;
            // Check for any complete matches while checking for parent matches
            final List<Path> removals = new ArrayList<Path>();
            for (final Path selPath : autoSelectionPaths) {
                final boolean equal = selPath.getComparePath().equals(addedPath.getComparePath());
                // Check if the selected path is a dependent of this node
                parent |= (!equal
                        && selPath.getComparePath().startsWith(addedPath.getComparePath())
                        && addedPath.isDirectory());
                if (equal) {
                    // Check the child node and remove this path
                    treeViewer.setNodeChecked(child, selPath.isSelected());
                    removals.add(selPath);
                    if (log.isDebugEnabled()) {
                        log.debug(prefix + selPath.getComparePath() + ", DONE, check=" + selPath.isSelected());
                    }
                }
            }
            if (parent) {
                // This is a parent, expand it and request children
                child.setExpanded(true);
                // Takes the tree item at index i under the event's item, or at the root when the
                // event has no item, so the tree items must be in the same order as the children
                // list.
                final TreeItem item = e.getItem() != null ? e.getItem().getItem(i) : treeViewer.getTree().getItem(i);
                treeViewer.getChildrenPaths(item, child);
                if (log.isDebugEnabled()) {
                    log.debug(prefix + child.getComparePath() + "  (expand)");
                }
            }
            for (final Path path : removals) {
                autoSelectionPaths.remove(path);
            }
        }
    }

    /*=========================================================================
     * UI Message Handling
     *========================================================================*/

    public void handleModelUpdate(final BackupSetConfigModel model) {
        // Closes the dialog when the model's path set is gone or no longer matches the baseline,
        // for example after it was changed elsewhere.
        final PathSetConfigItem configPathSet = config.getPathSet();
        if (configPathSet == null || !configPathSet.getValue().matches(originalPathSet)) {
            close();
        }
    }

    /*=========================================================================
     * Save/Cancel Controls
     *========================================================================*/

    @Override
    public void handleEvent(final FormEvent.SubmitEvent event) {
        save();
    }

    @Override
    public void handleEvent(final FormEvent.ModifyEvent event) {
        submitForm.setEnabled(isModified());
    }

    @Override
    public void handleEvent(final FormEvent.CancelEvent event) {
        close();
    }

    /**
     * Runs in order: confirmation for removals, close if nothing changed, model-only update when
     * saveConfig is false, otherwise an asynchronous service update.
     */
    public void save() {
        // If files will be removed, warn the user.
        if (removedFiles) {
            final String title = form.getString("panel.backupFileSelection.saveChanges.title");
            final String msg = form.getString("Settings.Backup.Selection.removeWarning");
            final String confirm = form.getString("Global.confirm");

            final CPMessageBox mb = new CPMessageBox(getShell());
            mb.setTitle(title).setMessage(msg).setConfirm(confirm).setButtonStyle(MessageBox.ButtonStyle.OKCANCEL).open();
            // Cancel leaves the dialog open with the edits intact.
            if (mb.getResult() == MessageBox.ButtonId.CANCEL) {
                return;
            }

        }

        if (!isModified()) {
            close();
            return;
        }

        if (!saveConfig) {
            // Just update the model
            config.getSet().backupPaths.pathSet.setValue(newBackupPaths);

            config.notifyUpdate();

            close();
            return;
        }

        // The form shows loading until the service response reaches receiveMessage and showErrors.
        submitForm.setLoading();

        final ServiceConfig sc = ConfigModel.getInstance().getConfigClone();
        // The backup set is looked up by the model's id inside a cloned service config, so only
        // that clone is edited before being sent.
        final BackupSetConfig set = sc.serviceBackup.backup.backupSets.get(config.getId());
        if (set == null) {
            // the backup set no longer exists
            close();
            return;
        }
        set.backupPaths.pathSet.setValue(newBackupPaths);
        Services.getInstance().updateConfig(sc, responseProxy);
    }

    public void receiveMessage(final UpdateConfigResponseMessage msg) {
        // Errors are shown first, and showErrors closes the dialog when the list is empty; the
        // returned config XML is applied to ConfigModel only on success.
        showErrors(msg.getErrors());
        if (msg.isSuccess()) {
            ConfigModel.getInstance().setConfig(msg.getConfigXml());
        }
    }

    @Override
    public void showErrors(final Collection<CPErrors.Error> errors) {
        // With errors the dialog stays open showing them; an empty list closes it.
        submitForm.showErrors(errors);
        if (errors.isEmpty()) {
            close();
            return;
        }
    }

}
