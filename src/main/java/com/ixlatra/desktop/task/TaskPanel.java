/*
 * Base for task panels: a HideablePanel that also observes models, carries an image name, and has
 * subclasses name their event class. When scrollable is true, the panel wraps a FillLayout
 * AppComposite in a vertical ScrolledComposite. Children then belong in getContents(), whose
 * minimum size is recomputed on resize and on each layout call. When scrollable is false,
 * getContents() returns null and subclasses add children to the panel itself.
 */
package com.ixlatra.desktop.task;

import com.ixlatra.desktop.events.TaskEvent;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.view.HideablePanel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public abstract class TaskPanel extends HideablePanel implements IModelObserver {
    private final String imageName;
    private final ScrolledComposite scrolled;
    private final AppComposite contents;

    public TaskPanel(Composite parent, String imageName, boolean scrollable) {
        this(parent, null, imageName, scrollable);
    }

    /**
     * The panel takes its parent's style bits, and id may be null, as the three-argument
     * constructor passes. The GridLayout set first stays only for non-scrollable panels.
     */
    public TaskPanel(Composite parent, String id, String imageName, boolean scrollable) {
        super(parent, id, parent.getStyle());
        final TaskPanel self = this;
        this.imageName = imageName;
        setLayout(new GridLayout());
        if (scrollable) {
            setLayout(new FillLayout());
            scrolled = new ScrolledComposite(this, SWT.V_SCROLL);
            scrolled.setExpandHorizontal(true);
            scrolled.setExpandVertical(true);
            // getId() is called only after super(), so the contents composite shares the panel's
            // id.
            this.contents = new AppComposite(scrolled, getId(), 0);

            scrolled.setContent(contents);

            // keep the minimum size in step with the client width
            scrolled.addControlListener(new ControlAdapter() {
                @Override
                public void controlResized(ControlEvent event) {
                    // Constraining the width to the client area and leaving the height free yields
                    // the height the contents need at that width.
                    Rectangle c = self.scrolled.getClientArea();
                    Point p = self.contents.computeSize(c.width, SWT.DEFAULT);
                    self.scrolled.setMinSize(p);
                }
            });

            // make the contents fill up the available space
            contents.setLayout(new FillLayout());
        }
        else {
            scrolled = null;
            contents = null;
        }
    }

    /**
     * @see org.eclipse.swt.widgets.Control#layout(boolean, boolean)
     */
    @Override
    public void layout(boolean changed, boolean all) {
        // After the normal layout, this sets the minimum width and height to the contents'
        // unconstrained preferred size. That replaces the width-bound minimum set by the resize
        // listener until the next resize.
        super.layout(changed, all);

        if (scrolled != null) {
            scrolled.layout(changed, all);
            contents.layout(changed, all);

            Point p = contents.computeSize(SWT.DEFAULT, SWT.DEFAULT);
            scrolled.setMinWidth(p.x);
            scrolled.setMinHeight(p.y);
        }
    }

    /**
     * Each subclass returns the TaskEvent subclass tied to it; HistoryPanel returns its
     * ShowPanelEvent.
     */
    public abstract Class<? extends TaskEvent> getEventClass();

    public String getImageName() {
        return imageName;
    }

    /**
     * Returns null for panels built with scrollable false.
     */
    public AppComposite getContents() {
        return contents;
    }
}
