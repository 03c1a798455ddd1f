package com.ixlatra.desktop.components;

import com.ixlatra.desktop.events.LoadTreeChildrenEvent;
import com.ixlatra.desktop.events.Publisher;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.model.FileTreeNode;
import com.ixlatra.desktop.model.Model;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.swt.util.ICustomCellPainter;

import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TreeItem;

/**
 * CheckboxTreeViewer
 * <ul>
 * <li>listens to model changes
 * <li>supports dispatching events.
 * <li>sends an event when the tree is expanded so the contents of
 * tree nodes can be lazy loaded
 * 
 */
public class AppCheckboxTreeViewer extends CheckboxTreeViewer implements IModelObserver {

    private final Publisher publisher;
    protected IListener listener;

    /**
     * Create an AppCheckboxTreeViewer in the specified parent
     * 
     * @param parent
     * @param style
     */
    public AppCheckboxTreeViewer(Composite parent, int style) {
        super(parent, style);
        this.publisher = new Publisher();
        this.listener = new Listener(this);

        // Lets a label provider that implements ICustomCellPainter draw chosen cells itself; other
        // providers are left to default painting.
        getTree().addListener(SWT.PaintItem, new org.eclipse.swt.widgets.Listener() {
            public void handleEvent(Event event) {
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

        /*
         * Add tree listener so that we can lazy-load the tree contents.
         */
        addTreeListener(new ITreeViewerListener() {

            @Override
            public void treeCollapsed(TreeExpansionEvent event) {
                // ignore
            }

            @Override
            public void treeExpanded(TreeExpansionEvent event) {
                // Assumes every tree element is a FileTreeNode; any other element type fails this
                // cast.
                FileTreeNode node = (FileTreeNode) event.getElement();
                // Already loaded nodes send nothing, so repeated expansion does not reload
                // children.
                if (!node.isChildrenLoaded()) {
                    // set this to true so that the node says "loading"
                    node.setLoadingChildren(true);
                    // notify model to load children of this node
                    sendEvent(new LoadTreeChildrenEvent(AppCheckboxTreeViewer.this, node));
                }
            }
        });
    }

    /**
     * Registers as an observer of the new model; a previous input model is not unregistered here.
     */
    public void setInput(Model input) {
        super.setInput(input);
        input.addObserver(this);
    }

    public void addListener(IListener l, @SuppressWarnings("rawtypes") Class eventClassType) {
        publisher.addListener(l, eventClassType);
    }

    public void removeListener(IListener l) {
        publisher.removeListener(l);
    }

    public void sendEvent(IEvent event) {
        publisher.send(event);
    }

    public IListener getListener() {
        return listener;
    }

    @Override
    public void modelUpdate(Model model) {
        // Model updates can arrive after the tree widget is disposed, and refresh() would fail on
        // a disposed control.
        if (getTree().isDisposed()) {
            return;
        }
        refresh();
    }
}
