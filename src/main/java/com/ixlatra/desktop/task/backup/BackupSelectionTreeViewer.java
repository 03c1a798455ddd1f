/*
 * Shows a checkbox tree of paths that can be picked for a backup set, filled asynchronously from
 * the service. The constructor asks Services for the root paths, and later requests fetch children
 * in batches; every request passes the same receiver proxy. Replies come back through the two
 * receiveMessage overloads, which turn RemotePath values into BackupSelectionTreeNode objects and
 * hand them to addChildren. After each batch is added, the tri-state check marks are recomputed
 * over the whole tree and a ChildrenAddedTreeEvent is sent, while user checks send a
 * TreeCheckEvent. Selection rules are rebuilt from the config model on every request, combining
 * the saved config with the extra new paths.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.model.BackupSetConfigModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.FileTreeNode;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.ixlatra.service.ui.message.GetChildrenPathsResultMessage;
import com.ixlatra.service.ui.message.GetRootPathsResponseMessage;
import com.renrilin.backup.config.BackupPathsConfig;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.io.path.PathSet;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessageReceiver;
import com.renrilin.os.file.RemotePath;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.tree.CheckboxTreeViewer;
import com.renrilin.utils.OsPatternList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.swt.widgets.TreeItem;

public class BackupSelectionTreeViewer extends CheckboxTreeViewer<BackupSelectionTreeNode> {
    private static final Logger log = LoggerFactory.getLogger(BackupSelectionTreeViewer.class);

    /**
     * Created lazily by getReceiver and then reused, so every root and children request replies to
     * the same proxy bound to this viewer and its display.
     */
    protected UIMessageReceiverProxy responseProxy = null;

    private final Long backupSetId;
    private final BackupSetConfigModel config;

    /**
     * Passed in alongside the saved config; every request combines them with the config when
     * building the selection rules.
     */
    private final PathSet newBackupPaths;

    public BackupSelectionTreeViewer(AppComposite parent, BackupSetConfigModel config, PathSet newBackupPaths) {
        super(parent, null);
        this.backupSetId = config.getId();
        this.config = config;
        this.newBackupPaths = newBackupPaths;

        final PathSelectionRules rules = ConfigModel.getInstance().getPathSelectionRules(this.config,
                this.newBackupPaths);

        // Roots are not added here; the reply arrives later at
        // receiveMessage(GetRootPathsResponseMessage), which adds them.
        Services.getInstance().getRootPaths(backupSetId, rules, getReceiver());
    }

    private IMessageReceiver getReceiver() {
        if (responseProxy == null) {
            responseProxy = new UIMessageReceiverProxy(this, getDisplay());
        }
        return responseProxy;
    }

    /**
     * Left empty because roots are requested once in the constructor and added when that reply
     * arrives.
     */
    @Override
    protected void onLoadRoots() {
        // nothing to do here
    }

    /**
     * Requests the next batch of a node's children. The offset is the number of children the node
     * already holds and the count is the desktop tree batch size, so with 100 children held and a
     * batch size of 100 the request starts at 100. The parent item is sent as the request context
     * so the reply can be matched back to it.
     */
    @Override
    protected void onLoadChildren(TreeItem parentItem, BackupSelectionTreeNode parentNode, Object next) {
        int currentSize = parentNode.getChildren().size();
        int batchSize = DesktopProperties.getInstance().getTreeBatchSize();
        final PathSelectionRules rules = ConfigModel.getInstance().getPathSelectionRules(config,
                newBackupPaths);

        Services.getInstance().getChildrenPaths(backupSetId, rules,
                parentNode.getPath(),
                currentSize, batchSize, getReceiver(), parentItem);
    }

    @Override
    protected void onCheck(TreeItem item) {
        BackupSelectionTreeNode node = getNode(item);
        // Loading placeholders and ignored nodes cannot be checked, so their clicks go no further:
        // the base class is not called and no event is sent.
        if (node.isLoadingNode() || node.isIgnore()) {
            return;
        }
        // Read before delegating so the event reports the state the item held when the check
        // arrived.
        boolean checked = item.getChecked();
        super.onCheck(item);
        sendEvent(new Event.TreeCheckEvent(node, checked));
    }

    @Override
    protected void onFinishAddingChildren(TreeItem parentItem, BackupSelectionTreeNode parent) {
        // New children can change how their ancestors are shown, so gray marks are recomputed for
        // the whole tree before listeners hear which item grew.
        refreshChecks(); // TODO refresh this only if needed
        sendEvent(new Event.ChildrenAddedTreeEvent(parentItem, parent));
    }

    /**
     * Starts loading a node's children from offset zero when they are not loaded yet. If the item
     * has no node attached, the given node is stored as its data first, so the reply handler can
     * find it through getNode.
     */
    public void getChildrenPaths(TreeItem parent, BackupSelectionTreeNode node) {
        if (parent.getData() == null) {
            parent.setData(node);
        }

        if (!node.isChildrenLoaded()) {
            final PathSelectionRules rules = ConfigModel.getInstance().getPathSelectionRules(config,
                    newBackupPaths);
            int batchSize = DesktopProperties.getInstance().getTreeBatchSize();

            Services.getInstance().getChildrenPaths(backupSetId, rules,
                    node.getPath(),
                    0, batchSize, getReceiver(), parent);
        }
    }

    private PathSelectionRules getPathSelectionRules() {
        BackupPathsConfig backupPaths = config.getSet().backupPaths;
        OsPatternList systemExcludes = ConfigModel.getInstance().getConfig().serviceBackup.backup.systemExcludes.getValue();
        OsPatternList hostSystemExcludes = ConfigModel.getInstance().getConfig().serviceBackup.backup.hostSystemExcludes.getValue();

        return new PathSelectionRules(backupPaths.pathSet.getValue(), backupPaths.userExcludes.getValue(),
                systemExcludes, hostSystemExcludes);
    }

    /**
     * Computes a node's tri-state recursively from its loaded children and returns it for the
     * parent's count. An unchecked node with any checked or grayed child becomes grayed, even when
     * every child is checked: three checked children under an unchecked parent give GRAYED, not
     * CHECKED. With no checked or grayed children, the gray mark is cleared and the node's own
     * check picks CHECKED or NONE. Nodes whose children are not loaded report only their own
     * check.
     */
    @Override
    protected NodeCheckState refreshChecks(BackupSelectionTreeNode node) {
        if (node.isChildren() && node.isChildrenLoaded()) {
            int checks = 0;
            List<BackupSelectionTreeNode> children = node.getChildren();
            try {
                boolean gray = false;
                for (BackupSelectionTreeNode child : children) {
                    NodeCheckState state = refreshChecks(child);
                    if (state == NodeCheckState.CHECKED) {
                        checks++;
                    } else if (state == NodeCheckState.GRAYED) {
                        gray = true;
                    }
                }
                if (checks == children.size() && checks > 0) {
                    if (!node.isChecked() && !node.isGrayed()) {
                        node.setGrayed(true);
                    }
                    return !node.isGrayed() ? NodeCheckState.CHECKED : NodeCheckState.GRAYED;
                } else if (checks > 0 || gray) {
                    if (!node.isChecked() && !node.isGrayed()) {
                        node.setGrayed(true);
                    }
                    return !node.isGrayed() ? NodeCheckState.CHECKED : NodeCheckState.GRAYED;
                } else {
                    if (node.isGrayed()) {
                        node.setGrayed(false);
                    }
                    return node.isChecked() ? NodeCheckState.CHECKED : NodeCheckState.NONE;
                }
            } finally {
                // Runs after whichever branch returned, logging the checked count against the
                // child total.
                if (log.isTraceEnabled()) {
                    log.trace("  " + node.getComparePath() + " - " + checks + "/" + children.size() + ", grayed="
                            + node.isGrayed());
                }
            }
        } else {
            if (node.isChecked()) {
                // The root, which has no parent, is left out of the trace output.
                if (node.getParent() != null && log.isTraceEnabled()) {
                    log.trace("  " + node.getComparePath() + " - checked");
                }
                return NodeCheckState.CHECKED;
            } else {
                if (node.getParent() != null && log.isTraceEnabled()) {
                    log.trace("  " + node.getComparePath() + " - unchecked");
                }
                return NodeCheckState.NONE;
            }
        }
    }

    /**
     * Root paths become parentless nodes added at the top level in one call; no more-marker is
     * passed, so roots are not fetched in batches.
     */
    public void receiveMessage(GetRootPathsResponseMessage msg) {
        List<BackupSelectionTreeNode> nodeChildren = new ArrayList<>();
        Collection<RemotePath> pathChildren = msg.getRoots();
        for (RemotePath child : pathChildren) {
            BackupSelectionTreeNode newNode = new BackupSelectionTreeNode(child, null);
            nodeChildren.add(newNode);
        }
        addChildren(null, nodeChildren);
    }

    public void receiveMessage(GetChildrenPathsResultMessage msg) {
        TreeItem parentItem = (TreeItem) msg.getContext();
        // A reply can arrive after the tree or the requesting item has been disposed, and such
        // replies are dropped.
        if (getTree().isDisposed() || (parentItem != null && parentItem.isDisposed())) {
            return;
        }
        BackupSelectionTreeNode parentNode = getNode(parentItem);
        Collection<RemotePath> pathChildren = msg.getChildren();
        List<BackupSelectionTreeNode> nodeChildren = new ArrayList<>(pathChildren.size());
        for (RemotePath child : pathChildren) {
            BackupSelectionTreeNode newNode = new BackupSelectionTreeNode(child, parentNode);
            nodeChildren.add(newNode);
        }
        // Compares the children held plus this batch with the service's total. With 100 held, 50
        // received and a total of 200, the sum of 150 differs, so more becomes true and the base
        // viewer can request another batch. When the numbers match, more stays null.
        int size = parentNode.getChildren().size() + nodeChildren.size();
        Object more = null;
        if (size != msg.getTotalCount()) {
            more = true;
        }
        addChildren(parentItem, nodeChildren, more, msg.getTotalCount());
    }

    @Override
    public BackupSelectionTreeNode createLoadingNode(BackupSelectionTreeNode parent) {
        return new BackupSelectionTreeNode(parent, FileTreeNode.SpecialNode.LOADING);
    }

    /**
     * The root is also a LOADING special node with no parent, standing in until the roots reply is
     * added.
     */
    @Override
    protected BackupSelectionTreeNode createRootNode() {
        return new BackupSelectionTreeNode(null, FileTreeNode.SpecialNode.LOADING);
    }

    /**
     * Applies the check through checkNodes, then recomputes gray marks over the whole tree so the
     * ancestors reflect the change.
     */
    public void setNodeChecked(BackupSelectionTreeNode node, boolean selected) {
        checkNodes(node, selected);
        refreshChecks();
    }

    // ///////////////
    // Events
    // ///////////////

    public interface Event {

        /**
         * Sent from onCheck; the source is the node whose check changed, and checked is the item's
         * state at that moment.
         */
        static class TreeCheckEvent implements IEvent {
            private final Object source;
            private final boolean checked;

            public TreeCheckEvent(Object source, boolean checked) {
                this.source = source;
                this.checked = checked;
            }

            @Override
            public String getName() {
                return this.getClass().getSimpleName();
            }

            @Override
            public Object getSource() {
                return source;
            }

            public boolean isChecked() {
                return checked;
            }

        }

        /**
         * Sent after a batch of children is added; it carries both the tree item and its node, so
         * listeners do not have to look one up from the other.
         */
        static class ChildrenAddedTreeEvent implements IEvent {
            private final TreeItem item;
            private final BackupSelectionTreeNode node;

            public ChildrenAddedTreeEvent(TreeItem item, BackupSelectionTreeNode node) {
                this.item = item;
                this.node = node;
            }

            @Override
            public String getName() {
                return this.getClass().getSimpleName();
            }

            @Override
            public Object getSource() {
                return node;
            }

            public TreeItem getItem() {
                return item;
            }

            public BackupSelectionTreeNode getNode() {
                return node;
            }
        }

        interface Listener {

            void handleEvent(TreeCheckEvent event);

            void handleEvent(ChildrenAddedTreeEvent event);

            IListener getListener();
        }
    }

    /**
     * Registers the same IListener for both event classes, so one listener object receives both
     * check and children-added events.
     */
    public void addEventListener(Event.Listener listener) {
        addListener(listener.getListener(), Event.TreeCheckEvent.class);
        addListener(listener.getListener(), Event.ChildrenAddedTreeEvent.class);
    }
}
