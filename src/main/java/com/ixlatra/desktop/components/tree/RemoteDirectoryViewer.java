/*
 * Shows remote directories in a single-selection tree that loads each level on demand. Expanding a
 * directory whose children are not loaded marks it as loading in the content provider and
 * publishes a LoadChildrenEvent. The listing then reaches the tree through addRemotePath, and
 * setChildrenLoaded ends the pending state. Selection changes are reduced to the selected compare
 * path and published as a ModifyEvent only when that path changes. Neither addRemotePath nor clear
 * refreshes the tree itself.
 */
package com.ixlatra.desktop.components.tree;

import com.ixlatra.desktop.events.Publisher;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.os.file.RemotePath;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.ICustomCellPainter;
import com.renrilin.utils.LangUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TreeItem;

public class RemoteDirectoryViewer extends TreeViewer {

    final private Publisher publisher = new Publisher();

    private String selected;

    /**
     * Compare paths that have had a LoadChildrenEvent sent and have not yet been answered by
     * setChildrenLoaded.
     */
    private final Set<String> loadingPaths = new HashSet<String>();

    public RemoteDirectoryViewer(Composite parent) {
        super(parent, SWT.SINGLE | SWT.BORDER);
        final RemoteDirectoryViewer self = this;
        this.setContentProvider(new RemoteDirectoryContentProvider());
        this.setLabelProvider(new RemoteDirectoryLabelProvider());
        // Lets the label provider draw over rows it marks as custom, such as the loading
        // placeholder.
        this.getTree().addListener(SWT.PaintItem, new org.eclipse.swt.widgets.Listener() {
            public void handleEvent(org.eclipse.swt.widgets.Event event) {
                IBaseLabelProvider provider = getLabelProvider();
                if (provider instanceof ICustomCellPainter) {
                    ICustomCellPainter customPainter = (ICustomCellPainter) provider;
                    TreeItem treeItem = (TreeItem) event.item;
                    if (customPainter.isCustomCell(treeItem)) {
                        customPainter.paintCustomCell(treeItem, event.gc, event.index, event.getBounds());
                    }
                }
            }
        });
        this.addTreeListener(new ITreeViewerListener() {
            public void treeCollapsed(TreeExpansionEvent event) {
            }

            public void treeExpanded(TreeExpansionEvent event) {
                Object node = event.getElement();
                RemoteDirectoryContentProvider cp = (RemoteDirectoryContentProvider) self.getContentProvider();
                // Both never-requested and loading directories count as not loaded, so pending
                // loads are tracked here and expanding again while one is pending sends nothing.
                // The directory is marked loading before the event goes out.
                boolean childrenLoaded = cp.isChildrenLoaded(node);
                // Only a RemotePath arrives here, because placeholder rows report no children and
                // so cannot be expanded.
                if (!childrenLoaded && loadingPaths.add(((RemotePath) node).getComparePath())) {
                    cp.setLoadingChildren(node);
                    self.sendEvent(new Event.LoadChildrenEvent((RemotePath) node));
                }
            }
        });
        this.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent e) {
                String previousSelected = self.selected;
                // An empty selection clears the path. A selected placeholder row also counts as no
                // selection, and any other selection type leaves the previous path in place.
                if (e.getSelection().isEmpty()) {
                    self.selected = null;
                } else if (e.getSelection() instanceof IStructuredSelection) {
                    IStructuredSelection selection = (IStructuredSelection) e.getSelection();
                    Object o = selection.getFirstElement();
                    if (o instanceof RemotePath) {
                        RemotePath path = (RemotePath) o;
                        self.selected = path.getComparePath();
                    } else {
                        self.selected = null;
                    }
                }

                // Fires only on a real change, so selecting the same directory again publishes
                // nothing.
                if (!LangUtils.equals(previousSelected, self.selected)) {
                    self.sendEvent(new FormEvent.ModifyEvent(e));
                }
            }
        });
        // The viewer itself is the input. The content provider ignores it and answers with its
        // roots, which at construction are only the loading placeholder.
        this.setInput(this);
        this.expandAll();
    }

    public String getPath() {
        return selected;
    }

    public void clear() {
        RemoteDirectoryContentProvider cp = (RemoteDirectoryContentProvider) this.getContentProvider();
        // Clearing the pending set as well lets directories be requested again after a reset.
        loadingPaths.clear();
        cp.clear();
    }

    public void addRemotePath(List<RemotePath> paths) {
        RemoteDirectoryContentProvider cp = (RemoteDirectoryContentProvider) this.getContentProvider();
        cp.addRemotePath(paths);
    }

    public void setChildrenLoaded(String path) {
        RemoteDirectoryContentProvider cp = (RemoteDirectoryContentProvider) this.getContentProvider();
        // If the provider never received this path, the directory stays unloaded and the next
        // expansion requests it again.
        loadingPaths.remove(path);
        cp.setChildrenLoaded(path);
    }

    public RemotePath getRemotePath(String path) {
        RemoteDirectoryContentProvider cp = (RemoteDirectoryContentProvider) this.getContentProvider();
        return cp.getRemotePath(path);
    }

    public void sendEvent(IEvent event) {
        publisher.send(event);
    }

    public void addListener(IListener l, Class... eventClassTypes) {
        // With no classes given, the listener gets both LoadChildrenEvent and ModifyEvent.
        if (eventClassTypes.length > 0) {
            publisher.addListener(l, eventClassTypes);
        } else {
            publisher.addListener(l, Event.LoadChildrenEvent.class, FormEvent.ModifyEvent.class);
        }
    }

    // EVENTS

    public static interface Event {

        public static interface Listener {

            void handleEvent(LoadChildrenEvent event);
        }

        public static class LoadChildrenEvent extends com.renrilin.event.Event {

            private static final long serialVersionUID = 144125109639195817L;
            private final String path;

            public LoadChildrenEvent(RemotePath remotePath) {
                super(remotePath);
                // Keeps the compare path, the same key that the provider and setChildrenLoaded
                // use.
                this.path = remotePath.getComparePath();
            }

            public String getPath() {
                return path;
            }
        }

    }

}
