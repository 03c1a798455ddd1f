package com.ixlatra.desktop.actions;

import com.renrilin.utils.LangUtils;

import org.eclipse.swt.program.Program;

public class LaunchFileBrowserAction extends AbstractAction {

    private static final String PREFIX_FILE = "file://";
    private final String path;

    public LaunchFileBrowserAction(String path) {
        if (LangUtils.hasValue(path)) {
            if (!path.startsWith(PREFIX_FILE)) {
                path = PREFIX_FILE + path;
            }
            this.path = path;
        } else {
            this.path = null;
        }
    }

    @Override
    public void run() {
        // When path is null, run does nothing.
        if (LangUtils.hasValue(path)) {
            Program.launch(path);
        }
    }
}
