/*
 * Shows a realtime-watcher alert as a message item whose title and body are looked up as localized
 * strings keyed by the alert's history message, with the application name filled in. The main
 * method is a standalone harness: it creates an SWT display, loads fonts, builds a shell with a
 * background, makes an alert for the Macintosh OS code, creates the message item in the shell and
 * runs the event loop until the shell is disposed.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.alert.RealtimeWatcherAlert;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;
import com.renrilin.utils.Os;

import java.io.Serializable;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class RealtimeWatcherMessage extends MessageItem implements Serializable {

    private static final long serialVersionUID = -3061073204309500911L;

    public RealtimeWatcherMessage(Composite parent, RealtimeWatcherAlert alert) {
        super(parent, 64, alert);
    }

    @Override
    public String generateBody() {
        // The key is the alert's history message plus ".message", so a history message of "x"
        // gives the key "x.message"; generateTitle builds "x.title" from the same prefix.
        String appName = CPText.getAppName();
        return CPText.getString(alert.getHistoryMessage() + ".message", appName);
    }

    @Override
    public String generateTitle() {
        String appName = CPText.getAppName();
        return CPText.getString(alert.getHistoryMessage() + ".title", appName);
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.DEFAULT_STYLE;
    }

    public static void main(String[] args) {
        final Display display = new Display();
        CPFont.loadFonts(display, new Properties());

        Shell shell = new Shell(display, 208);
        shell.setLayout(new GridLayout());

        shell.setBackground(CPColor.BACKGROUND);
        shell.setBackgroundMode(SWT.INHERIT_NONE);
        shell.setBackgroundImage(CPImage.getImage("window_bg"));

        String osCode = Os.Macintosh.toString();
        RealtimeWatcherAlert alert = new RealtimeWatcherAlert(osCode);

        // create() is called before the layout data is set and before the shell is sized and
        // opened.
        MessageItem mi = new RealtimeWatcherMessage(shell, alert);
        mi.create();
        mi.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        shell.setSize(600, 200);
        shell.open();

        // Event loop
        while (!shell.isDisposed()) {
            // readAndDispatch returns false when no event is waiting, so the thread sleeps until
            // one arrives instead of spinning.
            if (!display.readAndDispatch())
                display.sleep();
        }
    }
}
