/*
 * Shows a URL in an embedded SWT browser inside its own top-level window, titled by the loaded
 * page. open blocks, running a display event loop until that window closes. It records in AppModel
 * whether a browser could be created. main is a standalone launcher that opens the configured help
 * URL.
 */
package com.ixlatra.desktop;

import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.service.CPText;
import com.renrilin.i18n.Text;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.TitleEvent;
import org.eclipse.swt.browser.TitleListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class HelpDialog {

    private static final Logger log = LoggerFactory.getLogger(HelpDialog.class);

    /**
     * Used only to size and place the help window; it may be null, and the new shell is not its
     * child.
     */
    private final Shell parentShell;

    public HelpDialog(Shell parentShell) {
        this.parentShell = parentShell;
    }

    public void open(String location) {
        final Shell shell = new Shell(SWT.BORDER | SWT.TITLE | SWT.CLOSE | SWT.RESIZE);
        shell.setLayout(new FillLayout());
        shell.setBackgroundMode(SWT.INHERIT_DEFAULT);
        shell.setForeground(new Color(shell.getDisplay(), 0, 0, 0));
        shell.setBackground(new Color(shell.getDisplay(), 255, 255, 255));
        shell.setImages(CPImage.getApplicationImages());

        try {
            final Browser b = new Browser(shell, SWT.NONE);
            // The window title follows each page title the browser reports.
            b.addTitleListener(new TitleListener() {
                @Override
                public void changed(TitleEvent event) {
                    shell.setText(event.title);
                }
            });
            b.setUrl(location);

            AppModel.getInstance().setBrowserAvailable(true);

            shell.layout(true, true);

            // The window is 30 pixels smaller than the parent each way and centred on its client
            // area, with 12 added to the height. For example, an 800x600 parent with a 780x560
            // client area gives a 770x570 window with x = 390 - 385 = 5 and y = 572/2 - 285 = 1,
            // both added to the parent's location.
            if (parentShell != null) {
                Point parentSize = parentShell.getSize();
                Point mySize = new Point(parentSize.x - 30, parentSize.y - 30);
                shell.setSize(mySize);

                Rectangle displayArea = parentShell.getClientArea();
                int x = displayArea.width / 2 - mySize.x / 2;
                int y = (displayArea.height + 12) / 2 - mySize.y / 2;
                Point loc = new Point(parentShell.getLocation().x + x, parentShell.getLocation().y + y);
                shell.setLocation(loc);
            }

            shell.open();
            final Display display = shell.getDisplay();
            // This is a nested event loop; control returns to the caller only after the help shell
            // is disposed.
            while (!shell.isDisposed()) {
                if (!display.readAndDispatch()) {
                    display.sleep();
                }
            }
        } catch (SWTException e) {
            e.printStackTrace();
        } catch (SWTError e) {
            // An SWTError here means no browser could be created on this platform.
            AppModel.getInstance().setBrowserAvailable(false);
            log.warn("Unable to show help browser. Not available on plateform. " + e.getMessage(), e);
        }
    }

    public static void main(String[] args) {
        Text.setInstance(CPText.getTextInstance());
        // An AppModel is built before AppModel.getInstance is used below.
        new AppModel();
        final Display display = Display.getDefault();
        CPFont.loadFonts(display, new Properties());
        boolean secure = false;
        HelpDialog dlg = new HelpDialog(null);
        String location = AppModel.getInstance().getConfigModel().getUrl("url.helpArchiveEncryptionKey", false);
        dlg.open(location);
    }
}
