/*
 * Resizes the main application shell, either to a width and height given as two integer arguments
 * or to CPLayout.WINDOW_SIZE.
 */
package com.ixlatra.desktop.command;

import com.ixlatra.common.IBackupApp;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.view.MainWindow;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import org.eclipse.swt.graphics.Point;

/**
 * Used to change the main Application window size. Without arguments the
 * default size is restored.
 */
public class WindowSizeCommand implements IDesktopCommand {
    private static final Logger log = LoggerFactory.getLogger(WindowSizeCommand.class);

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        Point size = CPLayout.WINDOW_SIZE;
        // Only exactly two arguments are parsed. For example, "800 600" gives Point(800, 600). A
        // non-numeric value is logged, and the default size is applied instead.
        if (args.length == 2) {
            try {
                int x = Integer.parseInt(args[0]);
                int y = Integer.parseInt(args[1]);
                size = new Point(x, y);
            } catch (NumberFormatException e) {
                log.warn("Unable to parse 'window.size' command." + e.getMessage(), e);
            }
        }
        MainWindow.getInstance().getShell().setSize(size);
    }

    @Override
    public void init(IBackupApp app) {
        // do nothing
    }

}
