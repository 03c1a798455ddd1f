/*
 * Opens the help dialog on a location. The location is either given literally or resolved from a
 * URL name through the config model.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.HelpDialog;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.view.MainWindow;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.widgets.Shell;

public class ShowHelpAction extends AbstractAction {

    private final String urlName;
    private final Object[] params;
    private final String location;

    /**
     * When location is true, urlName is taken as the literal location and params are dropped.
     * Otherwise it is a URL name that is resolved later with params.
     */
    public ShowHelpAction(String urlName, boolean location, Object... params) {
        super();
        if (location) {
            this.location = urlName;
            this.urlName = null;
            this.params = null;
        } else {
            this.location = null;
            this.urlName = urlName;
            this.params = params;
        }
    }

    @Override
    public void run() {
        boolean secure = false;
        Shell shell = MainWindow.getInstance().getShell();
        final HelpDialog dlg = new HelpDialog(shell);
        // The name is resolved with secure always false. If urlName is empty, the literal location
        // is used, and that is null when the name was meant to be resolved.
        String loc = LangUtils.hasValue(urlName) ? AppModel.getInstance().getConfigModel().getUrl(urlName, secure, params)
                : location;
        dlg.open(loc);
    }
}
