/*
 * Shows a backup archive as a lazily loaded checkbox tree and turns the user's checks into restore
 * groups. Each load is an asynchronous request through Services; the reply comes back as a result
 * message to one of the handleEvent overloads. Each handler checks the source and target ids and
 * the error code, decrypts the data if needed, and hands the new child nodes to the base viewer.
 * Checked files and folders go into restorePathSet at versionTimestamp, and single chosen versions
 * go into versionExceptions. Each selected path gets a FileContents request whose result fills
 * sizeCache and drives the totals shown on the panel. reload or search must run first, since every
 * query asserts that source and target ids are set.
 */
package com.ixlatra.desktop.task.restore;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.FileTreeNode.SpecialNode;
import com.ixlatra.desktop.task.restore.RestoreTreeSorter.Column;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.ixlatra.service.ui.message.ABackupQueryMessage;
import com.ixlatra.service.ui.message.ASecureFileVersionsResultMessage;
import com.ixlatra.service.ui.message.AddRestoreResponseMessage;
import com.ixlatra.service.ui.message.GetAllVersionsResultMessage;
import com.ixlatra.service.ui.message.GetChildrenFileVersionsResultMessage;
import com.ixlatra.service.ui.message.GetFileContentsResultMessage;
import com.ixlatra.service.ui.message.SearchFileVersionsResultMessage;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.FileVersionSet;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.BackupQueryErrorCode;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.crypto.CryptoException;
import com.renrilin.exception.DebugException;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.io.path.RestorePath;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.tree.CheckboxTreeViewer;
import com.renrilin.swt.tree.ITreeFilter;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsPatternList;
import com.renrilin.utils.SystemProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The viewer is its own filter (isIncluded) and receives the service result messages it registers
 * for in its constructor.
 */
public class RestoreTreeViewer extends CheckboxTreeViewer<RestoreTreeNode> implements ITreeFilter<RestoreTreeNode> {

    private static final Logger log = LoggerFactory.getLogger(RestoreTreeViewer.class);

    /**
     * Totals for the current selection; done stays true only while every selected path has a
     * completed FileContents entry in the cache.
     */
    public static class FileTotals {
        int dirs;
        int files;
        long bytes;
        boolean done = true;
    }

    /**
     * Receives service messages on the widget's display thread, passing them to this viewer.
     */
    protected final UIMessageReceiverProxy responseProxy;

    private final RestorePanel restorePanel;
    /**
     * Set to -1 by clear; any value below 1 here or in targetId makes isClear true.
     */
    private long sourceId;
    private long targetId;
    /**
     * Point in time whose file versions are listed and at which restorePathSet is restored.
     */
    private long versionTimestamp;
    private boolean includeDeleted;
    private boolean includeHidden;
    /**
     * True while a chain of folders is being expanded automatically after reload or clear; set
     * false once a level holds a file, a special node or more than one child.
     */
    private boolean autoExpanding;
    /**
     * Lets a reply that carries only a parent file id find the TreeItem to fill; entries are added
     * in onLoadChildren and onFinishAddingChildren.
     */
    private final Map<FileId, TreeItem> treeItems;
    private final PathSet restorePathSet;
    /**
     * Keyed by the id of the file that owns the version, so each file has at most one chosen
     * version.
     */
    private final Map<FileId, RestoreTreeNode> versionExceptions;
    /**
     * Holds FileContents per selected path id; a placeholder is stored before its request is sent,
     * so an entry that is not done means a request is still pending.
     */
    private final Map<FileId, FileContents> sizeCache;

    public RestoreTreeViewer(AppComposite parent, RestorePanel panel) {
        super(parent, null);
        // The anonymous resize listener below needs this reference to reach getTree.
        final RestoreTreeViewer self = this;
        autoExpanding = true;
        treeItems = new HashMap<FileId, TreeItem>();
        restorePathSet = new PathSet();
        versionExceptions = new HashMap<FileId, RestoreTreeNode>();
        sizeCache = new HashMap<FileId, FileContents>();

        responseProxy = new UIMessageReceiverProxy(this, parent.getDisplay());
        restorePanel = panel;

        // Hidden files are filtered by isIncluded below unless includeHidden is set.
        setFilter(this);
        setLabelProvider(new RestoreTreeLabelProvider(panel));
        setSorter(new RestoreTreeSorter());

        String s = getString("RestoreFileTreeViewer.name");
        final TreeColumn nameColumn = addColumn(s, getColumnSize(Column.NAME), true, Column.NAME,
                SWT.LEFT);

        s = getString("RestoreFileTreeViewer.size");
        final TreeColumn sizeColumn = addColumn(s, getColumnSize(Column.SIZE), true, Column.SIZE, SWT.RIGHT);

        s = getString("RestoreFileTreeViewer.lastBackedUp");
        final TreeColumn lastBackedUpColumn = addColumn(s, getColumnSize(Column.LAST_BACKED_UP), true,
                Column.LAST_BACKED_UP, SWT.LEFT);

        getTree().setHeaderVisible(true);
        getTree().setSortColumn(nameColumn);
        getTree().setSortDirection(SWT.UP);

        // Only on Windows is the name column resized to take the space the two fixed columns
        // leave.
        if (SystemProperties.isOs(Os.Windows)) {
            // Let the name column fill the remaining width on Windows
            getTree().addControlListener(new ControlAdapter() {
                @Override
                public void controlResized(ControlEvent e) {
                    Tree tree = self.getTree();
                    Rectangle area = parent.getClientArea();
                    Point treeSize = tree.computeSize(SWT.DEFAULT, SWT.DEFAULT);
                    ScrollBar vBar = tree.getVerticalBar();
                    int trimWidth = tree.computeTrim(0, 0, 0, 0).width;
                    int scrollBarWidth = vBar.getSize().x;
                    // Client width less the tree trim and one scroll bar width. Example: 600 - 4 -
                    // 17 = 579.
                    int width = area.width - trimWidth - scrollBarWidth;
                    // When the content is taller than the visible area the bar width is taken off
                    // once more, so 579 becomes 562. The name column then gets 562 - 55 - 122 =
                    // 385.
                    if (treeSize.y > area.height + tree.getHeaderHeight()) {
                        Point vBarSize = vBar.getSize();
                        width -= vBarSize.x;
                    }
                    int nameWidth = width - sizeColumn.getWidth() - lastBackedUpColumn.getWidth();
                    nameColumn.setWidth(nameWidth);
                }
            });
        }

        // Results for these message types are delivered through the proxy's listener; the
        // handleEvent overloads below take four of them.
        Services.getInstance().addListener(getListener(), SearchFileVersionsResultMessage.class,
                GetChildrenFileVersionsResultMessage.class, GetAllVersionsResultMessage.class,
                GetFileContentsResultMessage.class, AddRestoreResponseMessage.class);
    }

    /**
     * Starting widths in pixels per OS; a column not listed here gets 0.
     */
    private static int getColumnSize(Column column) {
        final Os os = SystemProperties.getOs();
        if (column.equals(Column.NAME)) {
            if (os.equals(Os.Macintosh)) {
                return 205;
            } else if (os.equals(Os.Linux)) {
                return 300;
            } else {
                return 280;
            }

        } else if (column.equals(Column.SIZE)) {
            if (os.equals(Os.Linux)) {
                return 65;
            } else {
                return 55;
            }

        } else if (column.equals(Column.LAST_BACKED_UP)) {
            return 122;
        }

        return 0;
    }

    /**
     * Sets the ids to -1 so isClear is true and every later query asserts; empties both selections
     * and the size cache, then unchecks every node.
     */
    public void clear() {
        log.info(getClass().getSimpleName() + " CLEARED!");
        autoExpanding = true;
        sourceId = -1;
        targetId = -1;
        restorePathSet.clear();
        versionExceptions.clear();
        sizeCache.clear();

        // A null item stands for the root, the same way getParentItem maps the root id to null.
        final RestoreTreeNode root = getNode(null);
        checkNodes(root, false);
        refreshChecks();
    }

    public boolean isClear() {
        return sourceId < 1 || targetId < 1;
    }

    /**
     * Returns at once when either id is below 1 or when all five arguments equal the current
     * state, so a repeated call keeps the tree and the user's checks.
     */
    public void reload(long sourceId, long targetId, long versionTimestamp, boolean includeDeleted,
            boolean includeHidden) {
        if (sourceId < 1 || targetId < 1) {
            return; // No Archive
        }

        if (sourceId == this.sourceId && targetId == this.targetId && versionTimestamp == this.versionTimestamp
                && includeDeleted == this.includeDeleted && includeHidden == this.includeHidden) {
            return; // No changes to tree
        }

        autoExpanding = true;
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.versionTimestamp = versionTimestamp;
        this.includeDeleted = includeDeleted;
        this.includeHidden = includeHidden;
        restorePathSet.clear();
        versionExceptions.clear();
        sizeCache.clear();

        // Rebuilds the tree with no search node, then asks for the first batch of root children.
        createRoot(false); // Search node not allowed on root
        if (restorePanel.isArchiveAvailable()) {
            getChildren(FileId.ROOT_ID, null);
        } else {
            // Special case for no Archive
            List<RestoreTreeNode> empty = new ArrayList<RestoreTreeNode>();
            // With no archive the root gets an empty child list and count 0 instead of a query.
            addChildren(null, empty, null, 0);
        }
    }

    /**
     * Adds one group with every selected path at versionTimestamp, then one single-path group per
     * chosen version at that version's own timestamp.
     */
    public void addRestoreGroups(RestoreJob job) {
        // Add the selected paths at the current version timestamp
        job.addRestoreGroup(restorePathSet, versionTimestamp);

        // Add each of the exceptions...
        for (FileId exceptionFileId : versionExceptions.keySet()) {
            RestoreTreeNode exceptionNode = versionExceptions.get(exceptionFileId);
            // A version node has no FileVersion, so the restore path comes from the parent file's
            // FileVersion for that version.
            RestorePath path = exceptionNode.getParent().getFileVersion().getRestorePath(exceptionNode.getVersion());
            PathSet exceptionPathSet = new PathSet();
            exceptionPathSet.addPath(path);
            job.addRestoreGroup(exceptionPathSet, exceptionNode.getVersion().getTimestamp());
        }
    }

    // FIRST
    private void getChildren(FileId id, FileId batchNextFileId) {
        assert !isClear();

        int batchSize = DesktopProperties.getInstance().getTreeBatchSize();
        Services.getInstance().getChildrenFileVersions(sourceId, targetId, id, versionTimestamp, includeDeleted,
                batchNextFileId, batchSize);
    }

    // SECOND
    public void handleEvent(GetChildrenFileVersionsResultMessage msg) {
        if (!isEventForUs(msg)) {
            return;
        }
        if (checkForQueryError(msg.getBackupQueryData())) {
            return;
        }
        FileVersionSet fileVersionSet = decryptSet(msg);
        if (fileVersionSet == null) {
            return;
        }

        FileId parentId = msg.getBackupQueryData().getFileId();
        TreeItem parentItem = getParentItem(parentId);
        // A disposed item means the parent has left the tree, so the batch is dropped.
        if (parentItem != null && parentItem.isDisposed()) {
            assert false;
            treeItems.remove(parentItem);
            return;
        }
        RestoreTreeNode parentNode = getNode(parentItem);
        if (parentNode == null) {
            assert parentNode != null;
            return;
        }

        List<FileVersion> fileVersions = fileVersionSet.getFileVersions();
        List<RestoreTreeNode> nodeChildren = new ArrayList<RestoreTreeNode>(fileVersions.size());
        for (FileVersion fv : fileVersions) {
            RestoreTreeNode newNode = new RestoreTreeNode(parentNode, fv);
            nodeChildren.add(newNode);
        }

        // The next batch id is passed on so the base viewer can ask for the rest through
        // onLoadChildren.
        addChildren(parentItem, nodeChildren, msg.getBatchNextFileId(), null);
    }

    /**
     * Asks for every stored version of a file or bundle, which is how version nodes come to exist.
     */
    private void getVersions(FileId id) {
        assert !isClear();
        Services.getInstance().getAllVersions(sourceId, targetId, id);
    }

    // THIRD CASE
    public void handleEvent(GetAllVersionsResultMessage msg) {
        if (!isEventForUs(msg)) {
            return;
        }
        if (checkForQueryError(msg.getBackupQueryData())) {
            return;
        }
        VersionSet versionSet = msg.getVersionSet();

        FileId parentId = msg.getBackupQueryData().getFileId();
        TreeItem parentItem = getParentItem(parentId);
        RestoreTreeNode parentNode = getNode(parentItem);

        List<Version> versions = versionSet.getVersions();
        List<RestoreTreeNode> nodeChildren = new ArrayList<RestoreTreeNode>(versions.size());
        for (Version v : versions) {
            RestoreTreeNode newNode = new RestoreTreeNode(parentNode, v);
            nodeChildren.add(newNode);
        }

        addChildren(parentItem, nodeChildren);
    }

    /**
     * Stores the filters, then builds a case-insensitive pattern that matches the text anywhere.
     * Example: "report" gives "(?i).*report.*". The text is inserted without escaping, so regex
     * characters in it keep their meaning. The tree is replaced by a single search node, and the
     * first batch is requested with the backup's key bytes.
     */
    public void search(String search, boolean includeHidden, boolean includeDeleted) {
        assert !isClear();

        this.includeHidden = includeHidden;
        this.includeDeleted = includeDeleted;
        String pattern = ".*" + search + ".*";
        pattern = "(?i)" + pattern;
        DataKey key = restorePanel.getPrivateKey(restorePanel.getBackupId());
        createRoot(true);
        int batchSize = DesktopProperties.getInstance().getTreeBatchSize();
        Services.getInstance().searchFileVersions(sourceId, targetId, pattern, versionTimestamp, this.includeDeleted,
                key.array(), null, batchSize, false);
    }

    /**
     * Uses the same pattern as search but starts at batchNextFileId; it also rebuilds the root, so
     * the earlier batch's items are replaced rather than extended.
     */
    protected void searchNextBatch(String search, FileId batchNextFileId) {
        assert !isClear();

        String pattern = ".*" + search + ".*";
        pattern = "(?i)" + pattern;
        DataKey key = restorePanel.getPrivateKey(restorePanel.getBackupId());
        createRoot(true);
        int batchSize = DesktopProperties.getInstance().getTreeBatchSize();
        Services.getInstance().searchFileVersions(sourceId, targetId, pattern, versionTimestamp, this.includeDeleted,
                key.array(), batchNextFileId, batchSize, false);
    }

    /**
     * Search results always go under the first top-level item, the search node, with no parent
     * lookup. A reply that is not done gets a REFINE_SEARCH node appended.
     */
    public void handleEvent(SearchFileVersionsResultMessage msg) {
        if (!isEventForUs(msg)) {
            return;
        }
        if (checkForQueryError(msg.getBackupQueryData())) {
            return;
        }
        FileVersionSet fileVersionSet = decryptSet(msg);
        if (fileVersionSet == null) {
            return;
        }

        TreeItem parentItem = getTree().getItem(0);
        RestoreTreeNode parentNode = getNode(parentItem);
        parentNode.doneSearching();

        List<FileVersion> fileVersions = fileVersionSet.getFileVersions();
        List<RestoreTreeNode> nodeChildren = new ArrayList<RestoreTreeNode>(fileVersions.size());
        for (FileVersion fv : fileVersions) {
            RestoreTreeNode newNode = new RestoreTreeNode(parentNode, fv);
            nodeChildren.add(newNode);
        }
        if (!msg.isDone()) {
            RestoreTreeNode refineSearchNode = new RestoreTreeNode(parentNode, SpecialNode.REFINE_SEARCH);
            nodeChildren.add(refineSearchNode);
        }

        if (!nodeChildren.isEmpty()) {
            parentNode.setExpanded(true);
        }
        addChildren(parentItem, nodeChildren, null, null);
        // Forces the virtual items to be fetched and drawn again so the new children and labels
        // appear.
        getTree().clearAll(true);
    }

    /**
     * The reply fills sizeCache through the GetFileContentsResultMessage handler.
     */
    private void getFileContents(FileId id) {
        assert !isClear();

        Services.getInstance().getFileContents(sourceId, targetId, id, versionTimestamp, includeDeleted);
    }

    /**
     * Replaces the placeholder for that id with the received contents and recomputes the totals.
     */
    public void handleEvent(GetFileContentsResultMessage event) {
        if (!isEventForUs(event)) {
            return;
        }
        if (checkForQueryError(event.getBackupQueryData())) {
            return;
        }
        FileContents contents = event.getFileContents();
        sizeCache.put(contents.getFileId(), contents);
        updateFileContents();
    }

    /**
     * Drops all items and restorePathSet, though versionExceptions is left as is. The root is a
     * LOADING node stored as the tree's data.
     */
    private void createRoot(boolean search) {
        restorePathSet.clear();
        getTree().removeAll();
        RestoreTreeNode rootNode = createRootNode();
        getTree().setData(rootNode);

        if (restorePanel.isArchiveAvailable()) {
            if (search) {
                // In search mode the root gets a single search child already marked loaded, so no
                // folder query is made for it.
                RestoreTreeNode child = new RestoreTreeNode(rootNode, SpecialNode.SEARCH);
                rootNode.addChildren(Arrays.asList(child), 1);
                rootNode.setChildrenLoaded(true);
            }
            getTree().setItemCount(1); // Must be 1 or loading doesn't happen
        }
    }

    /**
     * True when the first top-level node is the search node, so the tree is showing search
     * results.
     */
    public boolean isSearch() {
        if (getTree().getItemCount() > 0 && !isClear()) {
            TreeItem item = getTree().getItem(0);
            RestoreTreeNode node = getNode(item);
            return (node != null && node.isSearchNode());
        }
        return false;
    }

    public boolean isSearching() {
        if (getTree().getItemCount() > 0 && !isClear()) {
            TreeItem item = getTree().getItem(0);
            RestoreTreeNode node = getNode(item);
            return (node != null && node.isSearchNode() && node.isSearching());
        }
        return false;
    }

    /**
     * The root id maps to a null item, which the base viewer treats as the root.
     */
    private TreeItem getParentItem(FileId parentId) {
        if (parentId.equals(FileId.ROOT_ID)) {
            return null;
        } else {
            return treeItems.get(parentId);
        }
    }

    /**
     * Only source and target are compared, so a late reply for the same archive but another
     * timestamp or search is still accepted.
     */
    private boolean isEventForUs(ABackupQueryMessage event) {
        boolean sourceMatch = event.getBackupQueryData().getSourceId() == sourceId;
        boolean targetMatch = event.getBackupQueryData().getTargetId() == targetId;
        return sourceMatch && targetMatch;
    }

    /**
     * Returns true and puts the tree in the error state when the query carries an error code, so
     * the caller must stop.
     */
    private boolean checkForQueryError(BackupQueryData query) {
        BackupQueryErrorCode errorCode = query.getErrorCode();
        if (errorCode != null) {
            setRestoreError(errorCode);
            return true;
        }
        return false;
    }

    /**
     * Gives the panel the code, then rebuilds an empty root with count 0 so no further loading is
     * started.
     */
    private void setRestoreError(BackupQueryErrorCode errorCode) {
        restorePanel.setBackupQueryErrorCode(errorCode);
        createRoot(false);
        List<RestoreTreeNode> empty = new ArrayList<RestoreTreeNode>();
        addChildren(null, empty, null, 0);
    }

    @Override
    protected void onLoadRoots() {
        // not supported
    }

    /**
     * Records the item so the reply can find it. Folders that are not bundles load children in
     * batches, while files and bundles load their list of versions.
     */
    @Override
    protected void onLoadChildren(TreeItem parentItem, RestoreTreeNode parentNode, Object batchNextFileId) {
        FileId fileId = parentNode.getFileVersion().getFileId();
        treeItems.put(fileId, parentItem);

        if (parentNode.getFileVersion().isDirectoryAndNotBundle()) {
            getChildren(fileId, (FileId) batchNextFileId);
        } else { // Just Files and Bundle are versioned
            getVersions(fileId);
        }
    }

    /**
     * Loading and search nodes cannot be checked; redrawing the checks brings back their earlier
     * state.
     */
    @Override
    protected void onCheck(TreeItem item) {
        RestoreTreeNode node = getNode(item);
        if (node.isLoadingNode() || node.isSearchNode()) {
            refreshChecks();
            getTree().clearAll(true);
        } else {
            // Read before super.onCheck, which carries the check down to child nodes.
            final boolean checked = item.getChecked();
            super.onCheck(item);

            FileVersion fileVersion = node.getFileVersion(); // Could be null if Version
            RestoreTreeNode parent = node.getParent();
            if (fileVersion != null) {
                // File or folder checked
                RestorePath path = fileVersion.getRestorePath();
                path.setSelected(checked);
                // The true flag lets the new path replace paths already held for its children.
                restorePathSet.addPath(path, true); // override children if re-adding
                if (log.isTraceEnabled()) {
                    log.trace("add path - " + path.getComparePath());
                }

                // Remove any exceptions that no longer apply
                Iterator<RestoreTreeNode> exceptionIter = versionExceptions.values().iterator();
                while (exceptionIter.hasNext()) {
                    RestoreTreeNode exception = exceptionIter.next();
                    if (!exception.isChecked()) {
                        exceptionIter.remove();
                        if (log.isTraceEnabled()) {
                            log.trace("remove version - " + fileVersion.getFileId());
                        }
                    }
                }
            } else if (node.getVersion() != null) {
                FileId fileId = parent.getFileVersion().getFileId();
                if (checked) {
                    // Version checked
                    versionExceptions.put(fileId, node);
                    if (log.isTraceEnabled()) {
                        log.trace("add version - " + fileId);
                    }
                } else {
                    // Version unchecked
                    RestoreTreeNode remove = versionExceptions.remove(fileId);
                    if (remove != null && log.isTraceEnabled()) {
                        log.trace("remove version - " + fileId);
                    }
                }

                RestorePath path = parent.getFileVersion().getRestorePath();
                restorePathSet.removePath(path);
                if (log.isTraceEnabled()) {
                    log.trace("remove path - " + path.getComparePath());
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("RestoreSelection: paths=" + restorePathSet + ", versions=" + versionExceptions);
            }
            // Cancels size requests no longer needed and starts ones for new paths before the
            // totals are computed.
            syncSizeCacheWithPathSet();
            updateFileContents();
        }
    }

    @Override
    protected void checkNodes(RestoreTreeNode parent, boolean checked) {
        // Uncheck sibling Version before check, but after parent check is complete
        if (parent.getVersion() != null && checked) {
            List<RestoreTreeNode> children = parent.getParent().getChildren();
            for (RestoreTreeNode child : children) {
                if (child != parent) {
                    child.setChecked(false);
                }
            }
        }
        if (parent.isChecked() != checked) {
            parent.setChecked(checked);
        }
        if (parent.isChildren() && parent.isChildrenLoaded()) {
            int checks = 0;
            List<RestoreTreeNode> children = parent.getChildren();
            for (RestoreTreeNode child : children) {
                if (child.getVersion() != null && child.getVersion().isDeleted()) {
                    continue;
                }
                if (child.getVersion() != null && checks > 0 && checked) { // Node may have checked Version
                    break;
                }
                checkNodes(child, checked);
                checks++;
            }
        }
    }

    /**
     * Pending requests for ids no longer in restorePathSet are cancelled. Their ids are gathered
     * first and removed afterwards, so the values view is not changed while it is iterated.
     * Completed entries stay even when deselected.
     */
    private void syncSizeCacheWithPathSet() {
        if (isClear()) {
            return;
        }
        List<FileId> exclude = new ArrayList<FileId>();

        Collection<FileContents> contentsCollection = sizeCache.values();
        for (FileContents contents : contentsCollection) {
            if (contents.isDone()) {
                continue;
            }
            FileId id = contents.getFileId();
            boolean needed = restorePathSet.exists(id);
            if (!needed) {
                Services.getInstance().fileContentsInterrupt(sourceId, targetId, id);
                if (log.isDebugEnabled()) {
                    log.debug("CANCEL FileContents for " + id);
                }
                exclude.add(id);
            }
        }

        for (FileId fileId : exclude) {
            sizeCache.remove(fileId);
        }

        for (Path path : restorePathSet.getAllPaths()) {
            FileContents contents = sizeCache.get(path.getFileId());
            if (contents == null) {
                log.info("Retrieve FileContents for " + path);
                // The placeholder is stored before the request so a second call does not send it
                // twice.
                sizeCache.put(path.getFileId(), new FileContents(path.getFileId()));
                getFileContents(path.getFileId());
            }
        }
    }

    private void updateFileContents() {
        FileTotals totals = this.calculateFileContentsTotals();
        restorePanel.setFileCountLabel(totals);
    }

    /**
     * Selected paths add their counts and deselected paths subtract theirs. Example: a checked
     * folder with 10 files and 5000 bytes holding an unchecked folder with 3 files and 1000 bytes
     * gives 7 files and 4000 bytes.
     */
    public FileTotals calculateFileContentsTotals() {
        FileTotals totals = new FileTotals();

        if (isClear()) {
            return totals;
        }

        for (Path path : restorePathSet.getAllPaths()) {
            FileContents fileContents = sizeCache.get(path.getFileId());
            if (fileContents != null) {
                if (path.isSelected()) {
                    totals.dirs += fileContents.getNumDirectories();
                    totals.files += fileContents.getNumFiles();
                    totals.bytes += fileContents.getSize();
                } else {
                    totals.dirs -= fileContents.getNumDirectories();
                    totals.files -= fileContents.getNumFiles();
                    totals.bytes -= fileContents.getSize();
                }
                // Any path whose contents are pending or not cached yet marks the totals as not
                // done.
                if (!fileContents.isDone()) {
                    totals.done = false;
                }
            } else {
                totals.done = false;
            }
        }

        // Each chosen version counts as one file of its source length.
        for (RestoreTreeNode node : versionExceptions.values()) {
            totals.files++; // increment single file
            totals.bytes += node.getVersion().getSourceLength();
        }
        // Subtraction can take a sum below zero when a deselected path's counts arrive before its
        // parent's, so each total is clamped at 0.
        totals.dirs = Math.max(totals.dirs, 0);
        totals.files = Math.max(totals.files, 0);
        totals.bytes = Math.max(totals.bytes, 0);
        return totals;
    }

    @Override
    protected RestoreTreeNode createRootNode() {
        // The root starts as a LOADING node; real entries are added under it as replies arrive.
        return new RestoreTreeNode(null, SpecialNode.LOADING);
    }

    @Override
    protected RestoreTreeNode createLoadingNode(RestoreTreeNode parentNode) {
        return new RestoreTreeNode(parentNode, SpecialNode.LOADING);
    }

    /**
     * Returns null when the caller must stop. With no keys entered at all it stays silent until a
     * password is given; with keys entered but none for this backup, or on a CryptoException, it
     * also sets the tree's error state.
     */
    private FileVersionSet decryptSet(ASecureFileVersionsResultMessage msg) {
        SecureFileVersionSet secureSet = msg.getSecureFileVersionSet();
        try {
            DataKey key = restorePanel.getPrivateKey(msg.getBackupQueryData().getBackupId());
            if (key == null) {
                if (restorePanel.isPrivateKeysEmpty()) {
                    // Need to enter password
                    return null;
                } else {
                    DebugException d = new DebugException("No private key. " + msg);
                    log.warn(d.getMessage(), d);
                    setRestoreError(BackupQueryErrorCode.CRYPTO_EXCEPTION);
                    return null;
                }
            }
            return secureSet.toFileVersionSet(key.getBackupCiphers());
        } catch (CryptoException e) {
            DebugException d = new DebugException("CryptoException handling " + msg + ", " + e, e);
            log.warn(d.getMessage(), d);
            setRestoreError(BackupQueryErrorCode.CRYPTO_EXCEPTION);
            return null;
        }
    }

    /**
     * While autoExpanding and the level is the root or holds one child, each child folder is
     * expanded and its children requested, which chains through nested single folders. The first
     * file or special node ends auto-expansion for good.
     */
    @Override
    protected void onFinishAddingChildren(TreeItem parentItem, RestoreTreeNode parentNode) {
        super.onFinishAddingChildren(parentItem, parentNode);

        boolean expandChildren = (parentItem == null || parentNode.getChildren().size() == 1);
        if (autoExpanding && parentNode.isChildren() && expandChildren) {
            assert parentNode.isChildrenLoaded();
            // Search results or a single folder can reach here with a parent not yet in the map,
            // so it is added.
            if (parentItem != null && !treeItems.containsKey(parentNode.getFileVersion().getFileId())) {
                // In single folder or Search mode, need to put root in map
                treeItems.put(parentNode.getFileVersion().getFileId(), parentItem);
            }
            List<RestoreTreeNode> children = parentNode.getChildren();
            int size = children.size();
            for (int i = 0; i < size; i++) {
                RestoreTreeNode childNode = children.get(i);
                if (childNode.getFileVersion() == null || !childNode.isDirectory()) {
                    autoExpanding = false;
                    break;
                }
                FileId id = childNode.getFileVersion().getFileId();
                // The item is found by the same index as the node, so item order must match the
                // child list.
                TreeItem childItem = (parentItem == null) ? getTree().getItem(i) : parentItem.getItem(i);
                treeItems.put(id, childItem);
                childNode.setExpanded(true);
                getChildren(id, null); // FIRST
            }
        } else {
            autoExpanding = false;
        }
    }

    /**
     * Cancels pending size requests when the viewer is hidden.
     */
    public void hide() {
        cancelAllIncompleteFileContentJobs();
    }

    /**
     * Pending entries are removed as they are cancelled, so the next sync sends them again.
     */
    private void cancelAllIncompleteFileContentJobs() {
        if (isClear() || sizeCache.isEmpty()) {
            return;
        }
        Iterator<FileContents> iter = sizeCache.values().iterator();
        while (iter.hasNext()) {
            FileContents contents = iter.next();
            if (!contents.isDone()) {
                if (log.isDebugEnabled()) {
                    log.debug("CANCEL get file contents for " + contents.getFileId());
                }
                iter.remove();
                Services.getInstance().fileContentsInterrupt(sourceId, targetId, contents.getFileId());
            }
        }
    }

    /**
     * Nodes without a FileVersion, such as special and version nodes, always show; other nodes are
     * hidden when their source path matches the configured hidden-file patterns, unless
     * includeHidden is set.
     */
    @Override
    public boolean isIncluded(RestoreTreeNode node) {
        if (includeHidden || node.getFileVersion() == null) {
            return true;
        }

        OsPatternList patternList = ConfigModel.getInstance().getConfig().serviceBackup.hiddenFiles.getValue();
        String path = node.getFileVersion().getSourcePath();
        return !patternList.match(path);
    }

}
