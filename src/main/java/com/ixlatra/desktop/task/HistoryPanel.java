/*
 * Shows the history log as a two-column table of date and message, with error and warning lines
 * coloured. Each time the panel is shown, it swaps the table for a running loader and calls
 * Services.getHistoryLogFile(), ignoring the return value. Rows arrive only through modelUpdate,
 * which fires because the panel observes the shared HistoryModel singleton. That method feeds the
 * model's message strings to the TableViewer, sizes the message column, scrolls to the last row
 * and hides the loader again. The nested label provider splits each raw line at its first three
 * spaces into a reformatted date and the remaining text.
 */
package com.ixlatra.desktop.task;

import com.ixlatra.desktop.AppTimer;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.components.Loader;
import com.ixlatra.desktop.events.TaskEvent;
import com.ixlatra.desktop.model.HistoryModel;
import com.ixlatra.desktop.model.Model;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.service.CPText;
import com.renrilin.event.IEvent;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.Time;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

import org.apache.logging.log4j.Level;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class HistoryPanel extends TaskPanel {

    /**
     * Holds the event type that TaskPanel.getEventClass reports for this panel; ShowPanelEvent
     * passes null to TaskEvent.
     */
    public interface Event {
        public static class ShowPanelEvent extends TaskEvent {
            private static final long serialVersionUID = 8794846007623933477L;

            public ShowPanelEvent() {
                super(null);
            }
        }
    }

    @Override
    public Class<Event.ShowPanelEvent> getEventClass() {
        return Event.ShowPanelEvent.class;
    }

    /**
     * The number of names sets the number of columns the constructor creates, here two, and the
     * label provider answers column indexes 0 and 1.
     */
    private static final String[] COL_NAMES = new String[] { CPText.getString("HistoryPanel.column.date"),
        CPText.getString("HistoryPanel.column.message") };
    /**
     * Only column 0 gets a fixed width of 112. Any column beyond the array length is packed when
     * created, and column 1 is packed again on each model update.
     */
    private static final int[] COL_WIDTHS = { 112 };
    private final TableViewer messageTable;
    private final HistoryModel messagesModel;

    private final Loader loader;

    /**
     * These hold the first letters of the log4j level names, 'E' and 'W', and getForeground
     * compares them with the first character of each line.
     */
    private static final char ERROR = Level.ERROR.toString().charAt(0);
    private static final char WARNING = Level.WARN.toString().charAt(0);


    /**
     * The model observer is registered here, but rows come only from modelUpdate.
     * setLoading(false) at the end leaves the empty table visible and the loader hidden.
     */
    public HistoryPanel(Composite parent) {
        super(parent, "button_task_history", false);
        AppTimer.begin(getClass().getSimpleName());

        setLayout(new GridLayout());

        setBackground(CPColor.BACKGROUND);
        setBackgroundMode(SWT.INHERIT_DEFAULT);

        messagesModel = HistoryModel.getInstance();
        messagesModel.addObserver(this);

        messageTable = new TableViewer(this);
        messageTable.setContentProvider(new MessageTableContentProvider());
        messageTable.setLabelProvider(new MessageTableLabelProvider());

        final Table table = messageTable.getTable();
        table.setFont(CPFont.SMALL);
        table.setLayoutData(new GridData(GridData.FILL_BOTH));

        table.setHeaderVisible(true);
        table.setLinesVisible(false);
        for (int i = 0; i < COL_NAMES.length; i++) {
            String name = COL_NAMES[i];
            TableColumn column = new TableColumn(table, SWT.LEFT);
            column.setText(name);
            if (i < COL_WIDTHS.length) {
                int width = COL_WIDTHS[i];
                column.setWidth(width);
            }
            else {
                column.pack();
            }
            column.setMoveable(false);
        }

        // The loader is added after the table, so it sits below it in the GridLayout. Only one of
        // the two is visible at a time.
        loader = new Loader(this);
        loader.setText("loading");
        loader.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
        setLoading(false);

        AppTimer.end(getClass().getSimpleName());
    }

    /**
     * Shows either the table or the loader and starts or stops the loader's animation. It then
     * lays out the panel and all descendants so the visibility change takes effect, and gives the
     * table focus once loading ends.
     */
    private void setLoading(boolean loading) {
        SWTUtil.setVisible(messageTable.getTable(), !loading);
        SWTUtil.setVisible(loader, loading);
        loader.setRunning(loading);
        layout(true, true);
        if (!loading) {
            messageTable.getTable().setFocus();
        }
    }

    @Override
    public void onShow(IEvent event) {
        super.onShow(event);
        setLoading(true);
        Services.getInstance().getHistoryLogFile();
    }

    /**
     * Updates from any model other than the HistoryModel instance are ignored.
     */
    @Override
    public void modelUpdate(Model model) {
        if (model != messagesModel) {
            return;
        }

        Table table = messageTable.getTable();

        Collection<String> messages = messagesModel.getMessages();

        // Replacing the input rebuilds every row from the collection through
        // MessageTableContentProvider.getElements.
        messageTable.setInput(messages);

        TableColumn columns[] = table.getColumns();
        // This packs the message column to its widest text. The length check keeps it from
        // indexing a column that does not exist.
        if (columns.length >= 2) {
            columns[1].pack();
        }
        // Scrolls to the last row; an empty table is skipped because getItem(-1) would throw.
        if (table.getItemCount() > 0) {
            TableItem row = table.getItem(table.getItemCount() - 1);
            table.showItem(row);
        }

        setLoading(false);
    }

    @Override
    public boolean hide() {
        return true;
    }


    /**
     * Accepts only a Collection as input: other input fails the cast and null fails on toArray. It
     * keeps no state, so dispose and inputChanged are empty.
     */
    public class MessageTableContentProvider implements IStructuredContentProvider {
        @Override
        public Object[] getElements(Object element) {
            @SuppressWarnings("rawtypes")
            Collection messages = (Collection) element;
            return messages.toArray();
        }

        @Override
        public void dispose() {
        }

        @Override
        public void inputChanged(Viewer viewer, Object old_object, Object new_object) {
        }
    }


    public class MessageTableLabelProvider extends LabelProvider implements ITableLabelProvider, ITableColorProvider {
        /**
         * One short date-and-time formatter for the default locale, shared by every row this
         * provider formats.
         */
        private final DateFormat dateFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

        @Override
        public String getColumnText(Object item, int column) {
            String message = (String) item;

            // Try and replace TAB with spaces so there is some indentation
            message = message.replaceAll("\\t", "    ");

            return getLogMessageField(column, message);
        }

        /**
         * Expects "<level> <date> <time> <text>". A space that is missing makes indexOf return -1,
         * so its offset becomes 0. For a line with no spaces all three offsets are 0, so column 0
         * is empty and column 1 shows the whole line. Any substring error falls to the outer catch
         * and yields "".
         */
        public String getLogMessageField(int column, final String logMessage) {
            try {
                // Each offset points one past a space. For a line with a one-letter level, an
                // 8-character date and the time 10:15AM, the offsets are 2, 11 and 19.
                int firstSpace = logMessage.indexOf(" ") + 1;
                int secondSpace = logMessage.indexOf(" ", firstSpace) + 1;
                int thirdSpace = logMessage.indexOf(" ", secondSpace) + 1;
                switch (column) {
                case 0:
                    String dateStringIn = logMessage.substring(firstSpace, thirdSpace);
                    String dateStringOut = null;
                    try {
                        Date date = Time.parseDateFromString("MM/dd/yy hh:mma", dateStringIn);
                        dateStringOut = dateFormatter.format(date);
                    }
                    catch (ParseException e) {
                        // With assertions enabled, a parse failure raises an AssertionError, which
                        // the outer catch (Exception) does not stop. Otherwise the unparsed text
                        // is shown as is.
                        assert false : "Unable to parse date. date=" + dateStringIn + ", locale=" + Locale.getDefault();
                        dateStringOut = dateStringIn;
                    }
                    return dateStringOut;
                case 1:
                    return logMessage.substring(thirdSpace);
                default:
                    return "";
                }
            }
            catch (Exception e) {
                return "";
            }
        }

        @Override
        public Image getColumnImage(Object item, int col) {
            return null;
        }

        @Override
        public Color getBackground(Object item, int col) {
            return null;
        }

        /**
         * Expects a non-empty string, since charAt(0) is read directly. Returning null keeps the
         * table's default colour.
         */
        @Override
        public Color getForeground(Object item, int col) {
            char level = ((String) item).charAt(0);
            if (level == ERROR || level == 'S') {
                return CPColor.SEVERE_RED;
            }
            else if (level == WARNING) {
                return CPColor.HISTORY_WARNING_YELLOW;
            }
            return null;
        }
    }
}
