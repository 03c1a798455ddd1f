/*
 * Draws a vertical stack of clickable task rows on a double-buffered canvas, one 38-pixel row per
 * TaskPanel in the order the panels were added. A mouse press maps its y coordinate to a row. It
 * then either publishes a new instance of that panel's event class or, when the panel is already
 * visible, hands that instance to the panel's onShow. handleEvent sets which row is highlighted
 * and repaints. Painting reads the panel list, the selected index and the shadow and bold flags.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.events.TaskEvent;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.model.Model;
import com.ixlatra.desktop.task.TaskPanel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.view.MainWindow;
import com.ixlatra.service.CPText;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.ImageSkin;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.view.AppCanvas;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class TaskList extends AppCanvas implements IModelObserver {

    private static final int X_INDENT = 20;
    private static final int TASK_HEIGHT = 38;
    private static final int TASK_WIDTH = 300;

    private static final Logger log = LoggerFactory.getLogger(TaskList.class);
    private final List<TaskPanel> taskPanelList = new ArrayList<TaskPanel>();
    /**
     * Row index drawn as selected; -1 means no row is selected.
     */
    private int selectedIndex = -1;
    private boolean shadowOn = true;
    /**
     * Starts true, but paintControl turns it off once any title is wider than the space beside its
     * icon, and nothing here turns it back on.
     */
    private boolean boldSelectedTab = true;

    public TaskList(Composite parent) {
        super(parent, SWT.DOUBLE_BUFFERED);
        this.setCursor(new Cursor(parent.getDisplay(), SWT.CURSOR_HAND));
        final TaskList self = this;
        final GridLayout dlGridLayout = new GridLayout();
        dlGridLayout.horizontalSpacing = 0;
        dlGridLayout.verticalSpacing = 0;
        dlGridLayout.marginHeight = 0;
        dlGridLayout.marginWidth = 0;
        dlGridLayout.numColumns = 1;
        this.setLayout(dlGridLayout);
        this.addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                self.paintControl(e);
            }
        });

        this.addMouseListener(new MouseListener() {
            public void mouseDoubleClick(MouseEvent event) {
            }

            public void mouseDown(MouseEvent event) {
                // Integer division picks the row: a press at y = 80 gives 80 / 38 = 2, the third
                // row. Presses below the last row fail the range check and are ignored.
                int selected = event.y / TASK_HEIGHT;
                if (selected >= 0 && selected < self.taskPanelList.size()) {
                    try {
                        TaskPanel panel = self.taskPanelList.get(selected);
                        Class cls = panel.getEventClass();
                        // The panel's event class needs a public no-argument constructor. A
                        // failure to create it, or an exception from sendEvent or onShow, is
                        // caught and logged.
                        IEvent taskEvent = (IEvent) cls.newInstance();
                        if (!panel.isVisible()) {
                            self.sendEvent(taskEvent);
                        } else {
                            panel.onShow(taskEvent);
                        }
                    } catch (Exception e) {
                        log.error("Cannot load task event", e);
                    }
                }
            }

            public void mouseUp(MouseEvent event) {
            }

        });
    }

    public int size() {
        return taskPanelList.size();
    }

    /**
     * Adds a row at the bottom; nothing is repainted or resized here.
     */
    public void addTaskPanel(TaskPanel panel) {
        this.taskPanelList.add(panel);
    }

    public void setShadowOn(boolean shadowOn) {
        this.shadowOn = shadowOn;
    }

    public void addListener(IListener l) {
        // Registers the listener for TaskEvent only.
        this.addListener(l, TaskEvent.class);
    }

    void paintControl(PaintEvent event) {
        GC gc = event.gc;
        SWTUtil.enableAntialiasForText(gc);
        gc.setForeground(CPColor.TASK);
        // Rows are painted from the last up to the first, starting at the last row's top. With 3
        // panels, y starts at 76 and drops by 38 each pass, so the selected row's shadow, drawn 6
        // pixels down, lands on a row already painted.
        int y = TASK_HEIGHT * (taskPanelList.size() - 1);
        for (int i = taskPanelList.size() - 1; i >= 0; i--) {
            TaskPanel panel = taskPanelList.get(i);
            ImageSkin.ButtonSkin skin = CPImage.getButtonSkin(panel.getImageName());
            Image img = CPImage.getImage(panel.getImageName());
            // Centres the icon vertically: a 24-pixel-high image gets (38 - 24) / 2 = 7.
            int imgYOffset = (TASK_HEIGHT - img.getImageData().height) / 2;
            if (selectedIndex == i) {
                if (shadowOn) {
                    gc.drawImage(CPImage.getImage(CPImage.TAB_DS), 5, y + 6);
                }
                gc.setBackground(CPColor.BACKGROUND);
                gc.fillRoundRectangle(5, y, TASK_WIDTH, TASK_HEIGHT, 15, 17);
                gc.drawImage(skin.hover.middle, X_INDENT, y + imgYOffset);
            } else {
                gc.drawImage(skin.enabled.middle, X_INDENT, y + imgYOffset);
            }
            if (selectedIndex == i && boldSelectedTab) {
                gc.setFont(CPFont.getBold("font.task"));
            } else {
                gc.setFont(CPFont.TASK_TAB);
            }
            String title = CPText.getString(panel.getId() + ".title");
            Point point = gc.textExtent(title);

            // The title starts 7 pixels right of the icon: with a 24-pixel-wide icon, 7 + 20 + 24
            // = 51.
            int titleX = 7 + X_INDENT + img.getImageData().width;
            int titleY = y + (TASK_HEIGHT - point.y) / 2;
            if (SystemProperties.isOs(Os.Windows)) {
                titleY += 2;
            }
            int textMaxWidth = this.getSize().x - titleX;
            // One overflowing title switches bold off for the remaining rows of this paint and for
            // every later paint.
            if (point.x > textMaxWidth) {
                boldSelectedTab = false;
            }
            gc.drawString(title, titleX, titleY, true);

            y -= TASK_HEIGHT;
        }
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        // Height is 38 per row plus 5, so 3 panels give 119. The width hint is passed back
        // unchanged.
        return new Point(wHint, TASK_HEIGHT * taskPanelList.size() + 5);
    }

    public void handleEvent(MainWindow.Event.TaskSelectedEvent event) {
        // Any negative index clears the selection. The index is not checked against the row count,
        // and a value past the end matches no row when painting.
        if (event.getTaskListIndex() >= 0) {
            selectedIndex = event.getTaskListIndex();
        } else {
            selectedIndex = -1;
        }
        redraw();
    }

    public void modelUpdate(Model model) {
    }

    public int getTaskIndex(TaskPanel panel) {
        // Returns -1 when the panel is not in the list.
        return taskPanelList.indexOf(panel);
    }

    public void disposeTask(TaskPanel task) {
        if (task == null) {
            return;
        }
        // Later rows move up one index; the panel is disposed only after it leaves the list.
        taskPanelList.remove(task);
        task.dispose();
    }

}
