/*
 * Walks the user through Twitter's OAuth PIN authorization inside a dialog and passes the
 * resulting access token to the service. createControls lays out a message, a PIN row, a submit
 * row and an embedded browser, then refreshRequestToken fetches a request token and loads its
 * authorization page into the browser. On submit, handleEvent exchanges the typed PIN and that
 * same request token for an access token and sends it as a SetupTwitterRequestMessage; the reply
 * comes back through responseProxy to receiveMessage. Every failure path fetches a fresh request
 * token so the user can authorize again.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.CPErrors;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.SystemModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.SetupTwitterRequestMessage;
import com.ixlatra.service.ui.message.SetupTwitterResponseMessage;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.utils.LangUtils;

import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class SettingsBackupTwitterSetupDialog extends CPDialog implements FormEvent.Listener {

    private static final Logger log = LoggerFactory.getLogger(SettingsBackupTwitterSetupDialog.class);

    protected final UIMessageReceiverProxy responseProxy;

    /**
     * Replaced by a new, consumer-configured instance on every refreshRequestToken call; the PIN
     * exchange must use the same instance that produced requestToken.
     */
    private Twitter twitter = new TwitterFactory().getInstance();
    /**
     * Set by refreshRequestToken and read by the submit handler for the PIN exchange.
     */
    private RequestToken requestToken;

    private CPGridFormBuilder form;
    private Text pin;
    private Browser browser;
    private SubmitForm submit;

    /**
     * Throws before any widget exists when SystemModel has no consumer info, so callers must
     * handle TwitterException rather than get an empty dialog.
     */
    public SettingsBackupTwitterSetupDialog(Shell parent) throws TwitterException {
        super(parent, null);
        this.responseProxy = new UIMessageReceiverProxy(this, parent.getDisplay());

        SystemModel sys = SystemModel.getInstance();
        if (!sys.isTwitterConsumer()) {
            throw new TwitterException("Missing consumer info.");
        }

        setText(CPText.getString("Settings.Backup.Twitter.Authorization.title"));
    }

    @Override
    public Point getDefaultSize() {
        return new Point(800, 520);
    }

    @Override
    public void createControls(AppComposite app) {
        app.setBackground(CPColor._CommonColor.LIGHT_GRAY);

        final int COLUMNS = 2;

        form = new CPGridFormBuilder(app);
        form.addListeners(this);
        form.layout().columns(COLUMNS).compact();

        Label lbl = form.createLabel("Settings.Backup.Twitter.Authorization.message", CPText.getAppName());
        form.layout(lbl).fill(false, false).indent(15, 15).size(525, -1);

        GridFormBuilder topForm = form.createForm(COLUMNS);
        form.layout(topForm).indent(100, 25);
        lbl = topForm.createLabel("Settings.Backup.Twitter.Authorization.pin");
        pin = topForm.createTextInput(75);
        topForm.addListeners(this);

        submit = new SubmitForm(form.getComposite(), "button.ok", SubmitForm.CancelMode.CANCEL);
        form.layout(submit).span(COLUMNS).fill(true, false).indent(15, 0);
        submit.addListeners(this);
        // Submit starts disabled; the ModifyEvent handler enables it once the PIN field has text.
        submit.setEnabled(false);

        browser = new Browser(app, SWT.NONE);
        form.layout(browser).span(COLUMNS).fill(true, true);

        // Runs after the browser exists because refreshRequestToken loads the authorization page
        // into it.
        refreshRequestToken();

        layout(true, true);
    }

    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        String pinText = pin.getText();
        // A blank PIN does nothing: no request is made and no error is shown.
        boolean modified = LangUtils.hasValue(pinText);
        if (!modified) {
            return;
        }

        try {
            // Surrounding whitespace is trimmed from the PIN before the exchange.
            AccessToken at = twitter.getOAuthAccessToken(requestToken, pinText.trim());

            // Show loading indicators and send message
            submit.setLoading();

            SetupTwitterRequestMessage msg = new SetupTwitterRequestMessage((int) at.getUserId(), at.getScreenName(), at
                    .getToken(), at.getTokenSecret());
            // The reply arrives later in receiveMessage through responseProxy, which was built
            // with the parent's display.
            Services.getInstance().sendRequest(msg, responseProxy);
        } catch (TwitterException e) {
            // A 401 from the exchange is shown as a bad PIN; any other failure is logged and shown
            // as a general setup error.
            if (e.getStatusCode() == 401) {
                submit.showErrors(Arrays.asList(new CPErrors.Error(CPErrors.PreferencesPanel.TWITTER_BAD_PIN)));
            } else {
                log.warn(e.toString(), e);
                submit.showErrors(Arrays.asList(new CPErrors.Error(CPErrors.PreferencesPanel.TWITTER_SETUP)));
            }

            // Reset dialog
            refreshRequestToken();
        }
    }

    /**
     * Creates a client with the consumer key and secret from SystemModel, requests a token and
     * shows its authorization URL. Any TwitterException is only logged, so the previous client,
     * token and page stay in place.
     */
    private void refreshRequestToken() {
        try {
            SystemModel sys = SystemModel.getInstance();
            if (!sys.isTwitterConsumer()) {
                throw new TwitterException("Missing consumer info.");
            }
            twitter = new TwitterFactory().getInstance();
            twitter.setOAuthConsumer(sys.getTwitterConsumerKey(), sys.getTwitterConsumerSecret());
            requestToken = twitter.getOAuthRequestToken();

            browser.setFocus();

            String url = requestToken.getAuthorizationURL();
            browser.setUrl(url);
        } catch (TwitterException e) {
            log.warn(e.toString(), e);
        }
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        String pinText = pin.getText();
        boolean modified = LangUtils.hasValue(pinText);

        // Submit is enabled exactly when the PIN field has a value, and reset is called on the
        // submit row whenever it does.
        submit.setEnabled(modified);
        if (modified) {
            submit.reset();
        }
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
        close();
    }

    /**
     * With errors, they are shown and a new request token is fetched; with none, the dialog
     * closes.
     */
    public void receiveMessage(SetupTwitterResponseMessage response) {
        List<CPErrors.Error> errors = response.getErrors();
        if (!errors.isEmpty()) {
            submit.showErrors(errors);
            refreshRequestToken();
        } else {
            close();
        }
    }
}
