/*
 * Shows a lazily loaded hierarchy of TN nodes in a virtual SWT tree: the tree's own data holds an
 * invisible root node, and each TreeItem's data holds its node. SWT asks for item contents through
 * SetData events, which map an item's parent and index to a loaded child or to a placeholder
 * loading node. Expanding an unloaded node calls the subclass's onLoadChildren, which hands
 * results back through addChildren. addChildren may be called off the UI thread; it merges,
 * filters and sorts the children inside an SWTExec task before resetting item counts, while
 * filter() and column clicks rebuild items by clearing the tree and re-setting its item count.
 */
package com.renrilin.swt.tree;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.ICustomCellPainter;
import com.renrilin.swt.util.SWTExec;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

public abstract class TreeViewer<TN extends TreeNode<TN>> extends AppComposite
{

    private final static Logger log = LoggerFactory.getLogger(TreeViewer.class);

    private final Tree          tree;
    /**
     * Optional; when null, items show the node's name and no image.
     */
    private ITreeLabelProvider<TN> labelProvider;
    /**
     * Both optional; the sorter's column and direction are refreshed from the tree's sort column
     * before sorting whenever one is set.
     */
    private ITreeSorter<TN>        sorter;
    private ITreeFilter<TN>        filter;

    public TreeViewer(AppComposite parent, String id) {
        this(parent, id, SWT.BORDER);
    }

    public TreeViewer(AppComposite parent, String id, int flags) {
        super(parent, id, SWT.NONE);

        final TreeViewer<TN> self = this;

        // Create the layout for this composite
        GridFormBuilder form = new GridFormBuilder(this);
        form.layout().compact();

        // The tree
        tree = new Tree(this, flags | SWT.VIRTUAL | SWT.BORDER);
        tree.addListener(SWT.PaintItem, new Listener() {
            @Override
            public void handleEvent(Event event) {
                self.onPaintItem((TreeItem) event.item, event.gc, event.index, event.getBounds());
            }
        });
        tree.addListener(SWT.Expand, new Listener() {
            @Override
            public void handleEvent(Event e) {
                TreeItem item = (TreeItem) e.item;
                TN node = self.getNode(item);
                // The node's expanded flag is set before the hook runs so that items rebuilt later
                // by SetData reopen in the same state.
                node.setExpanded(true);
                self.onExpand(item, node);
            }
        });
        tree.addListener(SWT.Collapse, new Listener() {
            @Override
            public void handleEvent(Event e) {
                TreeItem item = (TreeItem) e.item;
                TN node = self.getNode(item);
                node.setExpanded(false);
                self.onCollapse(item, node);
            }
        });
        tree.addListener(SWT.SetData, new Listener() {

            @Override
            public void handleEvent(Event e) {
                self.onSetData((TreeItem) e.item, e.index);
            }

        });
        form.layout(tree).fill(true, true);

        // Initialize virtual tree
        TN node = createRootNode();
        tree.setData(node);
        onLoadRoots();
        // The root is stored as the tree's data so getNode(null) finds it; one top-level item is
        // announced, and SetData fills it with a loading node until the root's children arrive
        // through addChildren.
        tree.setItemCount(1); // We can add more after we load the data
    }

    protected abstract TN createRootNode();

    protected abstract TN createLoadingNode(TN parentNode);

    // Called when the treeviewer is opened for the first time
    protected abstract void onLoadRoots();

    // Called when the user expands a tree node that doesn't have any loaded data
    protected abstract void onLoadChildren(TreeItem parentItem, TN parentNode, Object next);

    /** Sets the node data in the tree item. */
    private void onSetData(TreeItem item, int index) {
        TN n;
        // For a top-level item getParentItem() is null, so the parent resolves to the root node.
        TN parentNode = getNode(item.getParentItem());

        // Get the node from the parent
        if (parentNode.isChildrenLoaded()) {
            List<TN> children = parentNode.getChildren();
            // SetData can ask for an index past the loaded list, for example after filter()
            // shrinks a list but restores the old item count; the item is then left without data.
            if (index >= children.size()) {
                return;
            }
            n = children.get(index);
            if (log.isTraceEnabled()) {
                log.trace("onSetData() " + n.getFullName());
            }
        } else {
            // The parent's children are not loaded yet, so the item shows a placeholder node built
            // by the subclass.
            n = createLoadingNode(parentNode);
            if (log.isTraceEnabled()) {
                log.trace("onSetData() " + n.getFullName() + " Loading...");
            }
        }
        final TN node = n;
        final TreeViewer<TN> self = this;

        // Set child properties
        if (node.isChildren()) {
            // An unloaded node that has children gets one child item so its expander shows, and
            // that child's SetData then yields a loading node; a loaded node with 3 children gets
            // 3 items.
            int childSize = node.isChildrenLoaded() ? node.getChildren().size() : 1;
            if (item.getItemCount() != childSize) {
                setItemCount(item, childSize);
            }
        } else if (item.getItemCount() > 0) {
            item.setItemCount(0);
        }

        // Set the data
        item.setData(node);

        // Set the label
        if (labelProvider != null) {
            int columns = tree.getColumnCount();
            if (columns > 1) {
                String[] labels = new String[columns];
                for (int i = 0; i < columns; i++) {
                    labels[i] = labelProvider.getText(node, i);
                }
                item.setText(labels);
            } else {
                String text = labelProvider.getText(node, 0);
                // Empty or missing single-column text is replaced by a fixed run of spaces, so the
                // item never gets empty text.
                if (!LangUtils.hasValue(text))
                    text = "                             ";
                item.setText(text);
            }
            item.setImage(labelProvider.getImage(node));
        } else {
            item.setText(node.getName());
        }

        // Set item expanded; deferred on Linux
        if (!SystemProperties.isOs(Os.Linux)) {
            item.setExpanded(node.isExpanded());
        } else {
            // On Linux the expanded state is applied later: SWTExec queues it on its single
            // background thread, which hands it back to the display thread with syncExec, instead
            // of setting it inside this SetData handler.
            SWTExec.run(item, new Runnable() {
                @Override public void run() {
                    item.setExpanded(node.isExpanded());
                }
            });
        }

        // Set item checked; deferred on Macintosh
        if (!SystemProperties.isOs(Os.Macintosh)) {
            onSetDataSetCheck(item, node);
        } else {
            // The check hook is deferred the same way on macOS.
            SWTExec.run(item, new Runnable() {
                @Override public void run() {
                    self.onSetDataSetCheck(item, node);
                }
            });
        }
    }

    /**
     * Hook for subclasses to set check and grayed state; the base version only logs the item's
     * current state at trace level.
     */
    protected void onSetDataSetCheck(TreeItem item, TN node) {
        if (log.isTraceEnabled()) {
            log.trace("onSetData() " + node.getFullName() + " : text=" + item.getText() + ", expanded="
                    + item.getExpanded() + ", checked=" + item.getChecked() + ", grayed=" + item.getGrayed()
                    + ", itemCount=" + item.getItemCount() + ", children=" + node.getChildren().size());
        }
    }

    /**
     * Custom painting happens only when the label provider also implements ICustomCellPainter and
     * claims this item; otherwise native drawing is left alone.
     */
    protected void onPaintItem(TreeItem treeItem, GC gc, int index, Rectangle drawArea) {
        if (labelProvider instanceof ICustomCellPainter) {
            ICustomCellPainter customPainter = (ICustomCellPainter) labelProvider;
            if (customPainter.isCustomCell(treeItem)) {
                customPainter.paintCustomCell(treeItem, gc, index, drawArea);
            }
        }
    }

    protected void onExpand(TreeItem root, TN node) {
        // Only the first expansion of an unloaded node loads; a null continuation asks for the
        // first batch.
        if (!node.isChildrenLoaded())
            onLoadChildren(root, node, null);
    }

    protected void onCollapse(TreeItem item, TN node) {

    }

    public void setLabelProvider(ITreeLabelProvider<TN> labelProvider) {
        this.labelProvider = labelProvider;
    }

    public void setFilter(ITreeFilter<TN> filter) {
        this.filter = filter;
    }

    public void setSorter(ITreeSorter<TN> sorter) {
        this.sorter = sorter;
    }

    /**
     * A null item stands for the invisible root kept in the tree's data; both casts are unchecked.
     */
    public TN getNode(TreeItem treeItem) {
        if (treeItem == null) {
            return (TN) tree.getData();
        }
        return (TN) treeItem.getData();
    }

    // Runs in background thread
    public void addChildren(TreeItem parentItem, List<TN> children) {
        // Passes no continuation and no total count, so the batch is final and the parent is
        // marked loaded in one step.
        addChildren(parentItem, children, null, null);
    }

    // Runs in background thread.
    public void addChildren(final TreeItem parentItem, final List<TN> children, final Object next,
            final Integer totalCount) {
        if (this.isDisposed()) {
            return;
        }

        final TreeViewer<TN> self = this;
        final TN parentNode = this.getNode(parentItem);
        assert (parentNode != null);
        // Returns quietly when the item carries no node, for example an item whose data was never
        // set.
        if (parentNode == null) {
            return;
        }

        // Merge the new children via the SWT executor
        SWTExec.run(tree, new Runnable() {

            @Override
            public void run() {
                // Add the new data into the parent
                parentNode.addChildren(children, totalCount);
                // With a continuation and a non-root parent, the batch is appended and the next
                // load is requested at once; filtering, sorting and marking the parent loaded wait
                // for the last batch, sent with next null. For the root (null item) the
                // continuation is ignored.
                if (next != null && parentItem != null) {
                    self.onLoadChildren(parentItem, parentNode, next);
                    return;
                }

                // Apply filters
                if (self.filter != null) {
                    parentNode.filter(self.filter);
                }

                // Apply sorting
                if (self.sorter != null && self.getTree().getSortDirection() != SWT.NONE
                        && self.getTree().getSortColumn().getData() != null) {
                    self.sorter.setAscending(self.getTree().getSortDirection() == SWT.UP);
                    self.sorter.setColumn((Enum) self.getTree().getSortColumn().getData());
                }
                parentNode.sort(sorter);

                // Mark as fully loaded
                parentNode.setChildrenLoaded(true);

                // Redraw is off while the item count changes so the update shows as one repaint.
                self.getTree().setRedraw(false);
                int size = parentNode.getChildren().size();
                // For example, a parent that showed one loading child and now has 12 children gets
                // 12 items, each filled lazily by SetData.
                setItemCount(parentItem, size);

                // When there are no children, turn off the expander
                if (size == 0) {
                    parentNode.setExpanded(false);
                    // With no children the expander is dropped and every item is cleared
                    // recursively, so SWT requests their data again.
                    self.getTree().clearAll(true);
                }
                self.getTree().setRedraw(true);

                // Notify after a short delay
                SWTExec.runLater(self.tree, new Runnable() {

                    @Override
                    public void run() {
                        self.onFinishAddingChildren(parentItem, parentNode);
                    }
                }, 50);
            }
        });
    }

    protected void onFinishAddingChildren(TreeItem parentItem, TN parentNode) {}

    public Tree getTree() {
        return tree;
    }

    /**
     * A null parent means the tree's top-level count; disposed widgets are skipped because this
     * runs from queued tasks that can outlive them.
     */
    private void setItemCount(final TreeItem parentItem, final int size) {
        if (parentItem != null) {
            if (!parentItem.isDisposed()) {
                parentItem.setItemCount(size);
            }
        } else {
            if (!tree.isDisposed()) {
                tree.setItemCount(size);
            }
        }
    }

    /**
     * Filters the loaded subtree under each top-level node, then drops all items and restores the
     * previous top-level count so SWT refills every item through SetData.
     */
    public void filter() {
        if (filter == null) {
            return;
        }

        Stopwatch sw = new Stopwatch();

        if (log.isTraceEnabled()) {
            log.trace("STARTED");
        }
        TN root = getNode(null);
        List<TN> children = root.getChildren();
        for (TN child : children) {
            filter(child);
        }
        int count = getTree().getItemCount();
        getTree().removeAll();
        getTree().setItemCount(count);
        if (log.isTraceEnabled()) {
            log.trace("DONE in " + sw);
        }
    }

    private void filter(TN parentNode) {
        // Unloaded nodes are skipped, so their children are filtered only when addChildren
        // finishes loading them.
        if (filter == null || !parentNode.isChildrenLoaded()) {
            return;
        }
        int originalSize = parentNode.getChildren().size();
        parentNode.filter(filter);
        int newSize = parentNode.getChildren().size();
        if (log.isTraceEnabled() && originalSize != newSize) {
            log.trace("  " + parentNode.getFullName() + "  " + originalSize + " to " + newSize);
        }
        List<TN> children = parentNode.getChildren();
        for (TN child : children) {
            filter(child);
        }
    }

    /**
     * Copies the tree's sort column and direction into the sorter, sorts every loaded list below
     * the top-level nodes, then rebuilds the items the same way filter() does.
     */
    public void sort() {
        if (sorter != null && tree.getSortDirection() != SWT.NONE && tree.getSortColumn().getData() != null) {
            sorter.setAscending(tree.getSortDirection() == SWT.UP);
            sorter.setColumn((Enum) tree.getSortColumn().getData());
        }
        Stopwatch sw = new Stopwatch();

        if (log.isTraceEnabled()) {
            log.trace("STARTED");
        }
        TN root = getNode(null);
        List<TN> children = root.getChildren();
        for (TN child : children) {
            sort(child);
        }
        int count = tree.getItemCount();
        tree.removeAll();
        tree.setItemCount(count);
        if (log.isTraceEnabled()) {
            log.trace("DONE in " + sw);
        }
    }

    private void sort(TN parentNode) {
        // Leaves and unloaded nodes are skipped; unloaded ones are sorted when addChildren
        // completes them.
        if (!parentNode.isChildren() || !parentNode.isChildrenLoaded()) {
            return;
        }
        parentNode.sort(sorter);
        if (log.isTraceEnabled()) {
            log.trace("  " + parentNode.getFullName());
        }
        List<TN> children = parentNode.getChildren();
        for (TN child : children) {
            sort(child);
        }
    }

    public TreeColumn addColumn(String name, int width, boolean resizable, Enum sortName, int flags) {

        final TreeViewer self = this;

        TreeColumn c = new TreeColumn(this.getTree(), flags);
        c.setText(name);
        c.setWidth(width);
        c.setResizable(resizable);
        // The enum is stored as column data; sort() and addChildren pass it to the sorter as its
        // column, and a null value leaves the sorter on its previous column.
        c.setData(sortName);

        c.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event e) {
                TreeColumn sortColumn = self.tree.getSortColumn();
                TreeColumn currentColumn = (TreeColumn) e.widget;
                int dir = self.tree.getSortDirection();
                // Clicking the current sort column flips its direction; clicking another column
                // makes it the sort column, ascending. Clicking Name, Name, then Size gives up,
                // down, then Size up.
                if (sortColumn == currentColumn) {
                    dir = dir == SWT.UP ? SWT.DOWN : SWT.UP;
                } else {
                    self.tree.setSortColumn(currentColumn);
                    dir = SWT.UP;
                }
                self.tree.setSortDirection(dir);
                self.sort();
            }
        });

        return c;
    }

}
