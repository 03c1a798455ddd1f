/*
 * Keeps tri-state check boxes on a tree in step with CheckedTreeNode models. A click on an enabled
 * node's check box goes through onCheck to checkNodes, which sets the node and all its loaded
 * descendants. It then reaches refreshChecks, which recomputes every parent bottom-up as checked,
 * grayed or neither and clears the tree items. Children loaded later take on a checked parent's
 * state in onFinishAddingChildren. onSetDataSetCheck copies a node's state onto its item; on
 * Macintosh the previous state stored on the node decides whether the item is toggled once more
 * before settling.
 */
package com.renrilin.swt.tree;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.utils.Os;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TreeItem;

public abstract class CheckboxTreeViewer<TN extends CheckedTreeNode<TN>> extends TreeViewer<TN> {
    private static final Logger log = LoggerFactory.getLogger(CheckboxTreeViewer.class);

    protected enum NodeCheckState {
        NONE, CHECKED, GRAYED
    };

    public CheckboxTreeViewer(final AppComposite parent, final String id) {
        super(parent, id, SWT.CHECK);

        final CheckboxTreeViewer<TN> self = this;

        // A detail of SWT.CHECK marks a click on the check box rather than a row selection;
        // disabled nodes, which by default are loading nodes, have the check undone at once.
        getTree().addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                if (event.detail == SWT.CHECK) {
                    TreeItem item = (TreeItem) event.item;

                    TreeNode<?> node = self.getNode(item);
                    if (node.isEnabled()) {
                        self.onCheck(item);

                    } else {
                        item.setChecked(false);
                    }
                }
            }
        });
    }

    /**
     * Loading nodes are ignored. On Macintosh the new state is recorded as the previous one, so
     * onSetDataSetCheck sees no drop from checked for this node.
     */
    protected void onCheck(TreeItem item) {
        // clicked on the checkbox
        boolean checked = item.getChecked();
        TN node = getNode(item);

        if (node.isLoadingNode()) {
            return;
        }

        if (SystemProperties.isOs(Os.Macintosh)) {
            node.setPreviouslyChecked(checked);
            node.setPreviouslyGrayed(false);
        }

        checkNodes(node, checked);

        // Must follow checkNodes so that parents are recomputed from the new child states.
        refreshChecks();
    }

    @Override
    protected void onFinishAddingChildren(TreeItem parentItem, TN parent) {
        super.onFinishAddingChildren(parentItem, parent);

        // Runs after the superclass has added the children, so a checked parent can push its state
        // onto them; the full refresh then recomputes the ancestors.
        if (parent.isChecked()) {
            checkNodes(parent, true);
        }

        refreshChecks();
    }

    /**
     * Children not yet loaded are left alone and receive the state later through
     * onFinishAddingChildren. Grayed flags are not touched here.
     */
    protected void checkNodes(TN parent, boolean checked) {
        if (parent.isChecked() != checked) {
            parent.setChecked(checked);
        }

        if (parent.isChildren() && parent.isChildrenLoaded()) {
            List<TN> children = parent.getChildren();
            for (TN child : children) {
                checkNodes(child, checked);
            }
        }
    }

    public boolean isChecked(TN node) {
        return node != null && node.isChecked();
    }

    @Override
    protected void onSetDataSetCheck(TreeItem item, TN node) {
        boolean actualChecked = node.isChecked() || node.isGrayed();
        boolean prevChecked = node.isPreviouslyChecked() || node.isPreviouslyGrayed();

        // True only on Macintosh when the item goes from checked or grayed to neither; the item is
        // then set to the opposite state and back.
        final boolean hack = SystemProperties.isOs(Os.Macintosh) && !actualChecked && prevChecked;

        item.setChecked(actualChecked);
        item.setGrayed(node.isGrayed());

        if (hack) {
            item.setChecked(!actualChecked);
            item.setChecked(actualChecked);
        }

        // Stores what was just shown, for the next comparison.
        if (SystemProperties.isOs(Os.Macintosh)) {
            node.setPreviouslyChecked(actualChecked);
            node.setPreviouslyGrayed(node.isGrayed());
        }

        super.onSetDataSetCheck(item, node);
    }

    protected void refreshChecks() {
        Stopwatch sw = new Stopwatch();
        if (log.isTraceEnabled()) {
            log.trace("START");
        }

        // start at the root node
        TN node = getNode(null);
        refreshChecks(node);

        // clearAll(true) resets items at every level to default attributes, so their check marks
        // must be set again from the recomputed nodes.
        getTree().clearAll(true);
        if (log.isTraceEnabled()) {
            log.trace("DONE in " + sw);
        }
    }

    /**
     * Post-order. A node with loaded children becomes CHECKED only if it has at least one child
     * and all of them are CHECKED, GRAYED if any child is CHECKED or GRAYED, and NONE otherwise;
     * e.g. child states CHECKED, NONE, NONE give checks 1 and GRAYED. A node without loaded
     * children keeps its flags and reports CHECKED or NONE from its own checked flag, never
     * GRAYED.
     */
    protected NodeCheckState refreshChecks(TN node) {
        if (node.isChildren() && node.isChildrenLoaded()) {
            int checks = 0;

            List<TN> children = node.getChildren();
            try {
                boolean gray = false;

                for (TN child : children) {
                    NodeCheckState state = refreshChecks(child);

                    if (state == NodeCheckState.CHECKED) {
                        checks++;

                    } else if (state == NodeCheckState.GRAYED) {
                        gray = true;
                    }
                }

                // An empty loaded child list fails the isEmpty test, so such a node is set to
                // unchecked.
                if (checks == children.size() && !children.isEmpty()) {
                    // all my children are checked

                    node.setChecked(true);
                    node.setGrayed(false);

                    return NodeCheckState.CHECKED;

                } else if (checks > 0 || gray) {
                    // some of my children are checked

                    node.setChecked(false);
                    node.setGrayed(true);

                    return NodeCheckState.GRAYED;

                } else {
                    // no children are checked

                    node.setChecked(false);
                    node.setGrayed(false);

                    return NodeCheckState.NONE;
                }

            } finally {
                // Runs after the result is chosen, so it logs the node's updated flags.
                if (log.isTraceEnabled()) {
                    log.trace("  " + node.getName() + " - " + checks + "/" + children.size() + ", checked="
                            + node.isChecked() + ", grayed=" + node.isGrayed());
                }
            }

        } else {
            // no loaded children, determine by state.
            if (node.isChecked()) {
                // The root is not logged here.
                if (node.getParent() != null && log.isTraceEnabled()) {
                    log.trace("  " + node.getFullName() + " - checked");
                }
                return NodeCheckState.CHECKED;
            }

            if (node.getParent() != null && log.isTraceEnabled()) {
                log.trace("  " + node.getFullName() + " - unchecked");
            }
            return NodeCheckState.NONE;
        }
    }
}
