/*
 * Opens a configured or literal HTTP URL in the system browser. When auto-login is requested, it
 * first shows a wait cursor, asks Services for a web login key, and launches only when the key
 * response arrives. It then appends a query built from the key and this computer's GUID.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.view.MainWindow;
import com.ixlatra.service.ui.message.WebLoginKeyResponseMessage;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.program.Program;

/**
 * This action can be used to launch an HTTP URL in the preferred/default web browser.
 */
public class LaunchBrowserAction extends AbstractAction {

    private static final Logger log = LoggerFactory.getLogger(LaunchBrowserAction.class);

    private final String urlName;
    private final boolean autoLogin;
    private final boolean secure;
    private final Object[] params;

    /**
     * The wait cursor is created only on the auto-login path and is disposed once the key response
     * is handled.
     */
    private Cursor wait = null;

    public LaunchBrowserAction(String urlName, boolean autoLogin, boolean secure, Object... params) {
        super();
        this.urlName = urlName;
        this.autoLogin = autoLogin;
        this.secure = secure;
        this.params = params;
    }

    @Override
    public void run() {
        if (!autoLogin) {
            launch(null);
        } else {
            // The cursor is an SWT resource, so it is kept in a field and disposed in handleEvent.
            wait = new Cursor(MainWindow.getInstance().getShell().getDisplay(), SWT.CURSOR_WAIT);
            MainWindow.getInstance().getShell().setCursor(wait);
            Services services = Services.getInstance();
            // The listener is registered before the request, so the response cannot be missed;
            // handleEvent removes it again.
            services.addListener(this, WebLoginKeyResponseMessage.class);
            services.getWebLoginKey(this);
        }
    }

    /**
     * Handles the login-key response. On failure, autoLoginString stays null and the plain URL
     * opens. For a consumer with key K and computer GUID 42, the suffix is
     * "?cid=app.loginForm&user=K&computer=42". For a business, it is "?tt=K&computer=42".
     */
    public void handleEvent(WebLoginKeyResponseMessage msg) {
        Services.getInstance().removeListener(this);
        String autoLoginString = null;
        if (msg.isSuccess()) {
            ComputerModel thisComputer = SocialNetworkModel.getInstance().getMyComputer();
            if (AppModel.getInstance().isConsumer()) { // Consumer
                autoLoginString = "?cid=app.loginForm&user=" + msg.getKey() + "&computer=" + thisComputer.getGuid();
            } else { // Business
                autoLoginString = "?tt=" + msg.getKey() + "&computer=" + thisComputer.getGuid();
            }
        }
        launch(autoLoginString);
        // Restores the default cursor only if run created the wait cursor.
        if (wait != null) {
            wait.dispose();
            wait = null;
            MainWindow.getInstance().getShell().setCursor(null);
        }
    }

    private void launch(String autoLoginString) {
        // Any value starting with "http" (also "https") is used as is. Otherwise it is treated as
        // a name and resolved by ConfigModel with the secure flag and params.
        String baseUrl = isAlreadyUrl(urlName) ? urlName : ConfigModel.getInstance().getUrl(urlName, secure, params);
        String url = baseUrl;
        if (LangUtils.hasValue(autoLoginString)) {
            url += autoLoginString;
        }
        // Log without the login key
        log.info(getClass().getSimpleName() + " - " + baseUrl);
        // Program.launch returns false when the system cannot open the URL, and that case is only
        // logged.
        boolean launched = Program.launch(url);
        if (!launched) {
            log.warn("Unable to launch " + baseUrl);
        }
    }

    private boolean isAlreadyUrl(String url) {
        return LangUtils.hasValue(url) && url.startsWith("http");
    }
}
