/*
 * Shows the known computers in a one-column table and reports which one the user picks. It
 * observes ComputerListModel and, on each update, rebuilds its own filtered and sorted copy in
 * computers, which is also the viewer's input. It then observes every listed ComputerModel, so a
 * change to any one of them only repaints the rows. Clicks and selectComputer both notify the
 * registered SelectionListeners, passing null when nothing is selected. A dispose listener drops
 * all of these observer registrations.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.service.CPText;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class ComputerList extends AppComposite implements IModelObserver {
    private static final Logger log = LoggerFactory.getLogger(ComputerList.class);

    private final TableViewer tableViewer;
    /**
     * The viewer's input list; it is changed in place, so the table shows changes only after
     * tableViewer.refresh.
     */
    private final List<ComputerModel> computers = new ArrayList<ComputerModel>();
    /**
     * Null means every computer from the model is listed.
     */
    private IComputerListFilter filter;

    /**
     * Last computer picked by a click, used to detect a second click on the same row.
     */
    private ComputerModel selected = null;

    private final List<SelectionListener> listeners = new ArrayList<SelectionListener>();

    public ComputerList(AppComposite parent) {
        super(parent);
        // The anonymous listeners below reach the component through this alias, since this inside
        // them would mean the listener.
        final ComputerList self = this;

        setBackground(CPColor.BACKGROUND);
        setBackgroundMode(SWT.INHERIT_DEFAULT);
        setLayout(new FillLayout());

        tableViewer = new TableViewer(this, 68116);
        tableViewer.setContentProvider(new ContentProvider());
        tableViewer.setLabelProvider(new LabelProvider());
        tableViewer.setInput(computers);

        final Table table = tableViewer.getTable();
        table.setHeaderVisible(false);
        table.setLinesVisible(false);
        table.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                Object o = e.item;
                if (o == null) {
                    return;
                }
                TableItem ti = (TableItem) o;
                ComputerModel computer = (ComputerModel) ti.getData();

                // Have they de-selected?
                if (computer == null || (self.selected != null && self.selected.getGuid() == computer.getGuid())) {
                    self.tableViewer.getTable().deselectAll();
                    self.selected = null;
                } else {
                    // Selecting another item
                    self.selected = computer;
                }

                for (SelectionListener l : self.listeners) {
                    l.handleComputerSelected(self.selected);
                }
            }
        });

        // a single wide column holds the whole row content
        TableColumn column = new TableColumn(table, SWT.LEFT);
        column.setWidth(1000);

        // Removed again in the dispose listener below, together with each per-computer
        // registration.
        ComputerListModel.getInstance().addObserver(this);
        addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                ComputerListModel.getInstance().removeObserver(self);
                for (ComputerModel c : self.computers) {
                    c.removeObserver(self);
                }
            }
        });
    }

    /**
     * Linear scan by guid over the listed computers only, not over the whole model.
     */
    public boolean hasComputer(long guid) {
        for (ComputerModel c : computers) {
            if (guid == c.getGuid()) {
                return true;
            }
        }
        return false;
    }

    public void addSelectionListener(SelectionListener l) {
        listeners.add(l);
    }

    public void removeSelectionListener(SelectionListener l) {
        listeners.remove(l);
    }

    /**
     * Rebuilds only when the filtered, sorted list differs from the current one. For example, if
     * the model gains a computer the filter rejects, the lists stay equal and nothing is redrawn.
     */
    public void handleModelUpdate(ComputerListModel model) {

        List<ComputerModel> all = model.getComputerModelsClone();
        List<ComputerModel> modelComputers = new ArrayList<ComputerModel>();
        for (ComputerModel c : all) {
            if (filter != null && !filter.isIncluded(c)) {
                continue;
            }
            modelComputers.add(c);
        }

        // Sorting by the models' natural order makes the equality check below independent of the
        // order in which the model returns them.
        Collections.sort(modelComputers);

        if (modelComputers.equals(computers)) {
            return;
        }
        log.debug("REBUILD Friend Available Destinations - " + modelComputers.size());

        // Old entries are removed one by one and unobserved, so no dropped ComputerModel keeps
        // notifying this list.
        while (!computers.isEmpty()) {
            (computers.remove(0)).removeObserver(this);
        }

        for (ComputerModel cm : modelComputers) {
            add(cm);
        }
        tableViewer.refresh(true);

        // nothing selected, so tell the listeners
        int index = tableViewer.getTable().getSelectionIndex();
        // With no row selected, selectComputer(-1) fails the guid > 0 check and tells every
        // listener null.
        if (index < 0) {
            this.selectComputer(-1);
        }
    }

    /**
     * Returns the live list, not a copy; changing it bypasses the observer bookkeeping done in
     * add.
     */
    public List<ComputerModel> getComputers() {
        return computers;
    }

    /**
     * The only path that adds to computers, which keeps each listed model observed.
     */
    private void add(ComputerModel c) {
        computers.add(c);
        c.addObserver(this);
    }

    /**
     * One computer changed, so its icon or name may differ, but the set of rows is the same and a
     * refresh is enough.
     */
    public void handleModelUpdate(ComputerModel model) {
        tableViewer.refresh(true);
    }

    public int size() {
        return computers.size();
    }

    public boolean isEmpty() {
        return computers.isEmpty();
    }

    /**
     * Reads the table's current selection rather than the selected field, and returns null when no
     * row is selected.
     */
    public ComputerModel getSelected() {
        int index = tableViewer.getTable().getSelectionIndex();
        if (index < 0) {
            return null;
        }
        TableItem item = tableViewer.getTable().getItem(index);
        Object data = item.getData();
        return (ComputerModel) data;
    }

    /**
     * Clears the selection, then selects the row whose guid matches and tells the listeners about
     * that computer. A guid of zero or less, or one not listed, leaves nothing selected, and the
     * listeners get null.
     */
    public void selectComputer(long guid) {
        Table table = tableViewer.getTable();
        table.deselectAll();
        this.selected = null;
        if (guid > 0) {
            TableItem[] items = table.getItems();
            for (TableItem item : items) {
                ComputerModel computer = (ComputerModel) item.getData();
                if (computer.getGuid() == guid) {
                    table.setSelection(item);
                    for (SelectionListener l : listeners) {
                        l.handleComputerSelected(computer);
                    }
                    return;
                }
            }
        }
        for (SelectionListener l : listeners) {
            l.handleComputerSelected(null);
        }
    }

    public void setFilter(IComputerListFilter filter) {
        this.filter = filter;
    }

    public IComputerListFilter getFilter() {
        return this.filter;
    }

    @SuppressWarnings("rawtypes")
    public class ContentProvider implements IStructuredContentProvider {

        public Object[] getElements(Object element) {
            // The input is the computers list passed to setInput, so each refresh gets an array of
            // its current elements.
            Collection elements = (Collection) element;
            return elements.toArray();
        }

        public void dispose() {
            // nothing
        }

        public void inputChanged(Viewer viewer, Object old_object, Object new_object) {
            // nothing
        }

    }

    public class LabelProvider extends org.eclipse.jface.viewers.LabelProvider implements ITableLabelProvider,
    ITableColorProvider {

        public Image getColumnImage(Object item, int col) {
            ComputerModel cm = (ComputerModel) item;
            // The icon reflects the connection state, queried from the shared list model each time
            // the row is painted.
            boolean connected = ComputerListModel.getInstance().isConnected(cm);
            return CPImage.getConnectedImage(connected);
        }

        public String getColumnText(Object item, int column) {
            ComputerModel cm = (ComputerModel) item;
            // The user's own computer gets the localized Global.thisOne text appended after a
            // space.
            String thisOne = cm.isSelf() ? " " + CPText.getString("Global.thisOne") : "";
            return cm.getDisplayName() + thisOne;
        }

        public Color getBackground(Object item, int col) {
            return null;
        }

        public Color getForeground(Object item, int col) {
            return null;
        }

    }

    public interface SelectionListener {
        void handleComputerSelected(ComputerModel computer);
    }

    public interface IComputerListFilter {
        boolean isIncluded(ComputerModel computer);
    }
}
