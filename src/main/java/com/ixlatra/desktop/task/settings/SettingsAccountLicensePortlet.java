/*
 * Builds a settings panel that shows the account's license or subscription, fills it from
 * singleton models, and refreshes it when those models notify it as an observer. The constructor
 * picks which widgets to create from two flags. Consumer mode (from AppModel) gets plan,
 * buy/manage link, status and expiry rows, plus a key field when editing. Other modes get an
 * issued-by row, plus two server address inputs when editing and the configured authority does not
 * hide its address. Widgets that are not built stay null, and the methods check for null or
 * consumer mode before using them. The owning settings page reads input through the getters and
 * calls isModified, validate and revert.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.license.CPLicense;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.common.util.CPValidation;
import com.ixlatra.desktop.actions.LaunchBrowserAction;
import com.ixlatra.desktop.components.KeyText;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.service.CPText;
import com.renrilin.net.InetAddressUtil;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;

import java.util.Date;
import java.util.Set;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

public class SettingsAccountLicensePortlet extends StyleableGroup implements IModelObserver {

    /**
     * Width given to left-column labels in consumer mode, passed with -1 as the height so the
     * labels line up in one column.
     */
    private static final int LABEL_WIDTH = 70;

    private CPGridFormBuilder form;
    private GridFormBuilder planForm;
    /**
     * Each final widget is assigned exactly once in every constructor branch and is null when the
     * current mode does not create it.
     */
    private final Label plan;
    private final KeyText key;
    private final Label issuedBy;
    private final Text serverPrimaryAddress;
    private final Text serverSecondaryAddress;
    private final Label status;
    private final Label expires;
    private final Link buyLink;

    /**
     * Kept so the status and expiry rows can be included or excluded from the layout later; only
     * set in consumer mode.
     */
    private Label expiresLabel;
    private Label statusLabel;

    /**
     * Negation of editMode, so outside edit mode the link stays visible as a manage link even for
     * paid licenses.
     */
    private boolean showManageLink;
    /**
     * Laid out again after license updates, because rows appear or disappear and text widths
     * change.
     */
    private Composite layoutParent;

    public SettingsAccountLicensePortlet(Composite parent, Composite layoutParent, boolean editMode) {
        super(parent);
        // The anonymous listeners below need the portlet itself, and `this` inside them would be
        // the listener.
        final SettingsAccountLicensePortlet self = this;
        boolean consumer = AppModel.getInstance().isConsumer();
        showManageLink = !editMode;
        this.layoutParent = layoutParent;

        setFillColor(CPColor._CommonColor.WHITE);
        setTitleFont(CPFont.PORTLET_TITLE);
        setTitleColor(CPColor.PORTLET_TITLE);
        setBorderColor(CPColor.PORTLET_BORDER);
        setBorderWidth(1);

        String titleName = consumer ? "Settings.Account.subscription.title" : "Settings.Account.license.title";
        setTitle(CPText.getString(titleName));

        SocialNetworkModel.getInstance().getMyUser().addObserver(this);
        LicenseModel.getInstance().addObserver(this);

        // Removes the observers registered above when the widget is disposed, so the models stop
        // calling into disposed widgets.
        addDisposeListener(new DisposeListener() {

            public void widgetDisposed(DisposeEvent arg0) {
                LicenseModel.getInstance().removeObserver(self);
                SocialNetworkModel.getInstance().getMyUser().removeObserver(self);
            }
        });

        // only need to observe these if they are used
        if (editMode) {
            ConfigModel.getInstance().addObserver(this);
            addDisposeListener(new DisposeListener() {

                public void widgetDisposed(DisposeEvent arg0) {
                    ConfigModel.getInstance().removeObserver(self);
                }
            });
        }

        form = new CPGridFormBuilder(this);
        // Two columns give label/value pairs; the right margin gets 4 extra pixels.
        form.layout().columns(2).margin(CPLayout.Portlet.MARGINS.left, CPLayout.Portlet.MARGINS.top, CPLayout.Portlet.MARGINS.right + 4, CPLayout.Portlet.MARGINS.bottom);

        if (consumer) {
            Label productLabel = form.createLabel("Settings.Account.license.product");
            form.layout(productLabel).size(LABEL_WIDTH, -1);
            // Nested three-column row holding the plan name, a spacer that takes the spare width,
            // and the link, which pushes the link to the right edge.
            planForm = form.createForm(3);
            planForm.getComposite().setBackground(CPColor._CommonColor.WHITE);
            planForm.layout().compact();
            form.layout(planForm).fill(true, false);
            plan = planForm.createLabel();
            Label skip = planForm.skip();
            planForm.layout(skip).fill(true, false);
            buyLink = planForm.createLink("Settings.Account.license.buyLink");
            buyLink.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    boolean secure = true;
                    ActionManager.run(new LaunchBrowserAction(e.text, secure, true));
                }
            });

            statusLabel = form.createLabel("Settings.Account.subscription.status");
            form.layout(statusLabel).size(LABEL_WIDTH, -1);
            status = form.createLabel();

            expiresLabel = form.createLabel("Settings.Account.subscription.expires");
            form.layout(expiresLabel).size(LABEL_WIDTH, -1);
            expires = form.createLabel();

            if (editMode) {
                form.createLabel("Settings.Account.license.key");
                // KeyText is built directly on the form composite rather than through the form, so
                // addListeners must forward listeners to it separately.
                key = new KeyText(form.getComposite());
            } else {
                key = null;
            }
            issuedBy = null;
        } else {
            plan = null;
            status = null;
            expires = null;
            key = null;
            buyLink = null;

            form.createLabel("Settings.Account.license.issuedBy");
            issuedBy = form.createLabel();

            // Non-consumer mode watches the computer model so the issued-by text follows its
            // address.
            SocialNetworkModel.getInstance().getCpc().addObserver(this);
            SocialNetworkModel.getInstance().getMyUser().addObserver(this);

            addDisposeListener(new DisposeListener() {

                public void widgetDisposed(DisposeEvent arg0) {
                    SocialNetworkModel.getInstance().getCpc().removeObserver(self);
                    SocialNetworkModel.getInstance().getMyUser().removeObserver(self);
                }
            });

        }

        // A missing authority counts as not hidden, so the address fields are shown.
        final AuthorityLocation authority = ConfigModel.getInstance().getConfig().servicePeer.authority.getValue();
        boolean showAddress;
        if (authority != null) {
            showAddress = !authority.isHideAddress();
        } else {
            showAddress = true;
        }
        // Both address inputs are created together or not at all, which validate relies on when it
        // reads the secondary field under the primary's null check.
        if (!consumer && showAddress && editMode) {
            form.createLabel("Settings.Account.license.serverAddress");
            serverPrimaryAddress = form.createTextInput(150);

            form.createLabel("Settings.Account.license.serverSecondaryAddress");
            serverSecondaryAddress = form.createTextInput(150);
        } else {
            serverPrimaryAddress = null;
            serverSecondaryAddress = null;
        }

        // Fills the license rows at once; this returns early unless in consumer mode with a
        // license present.
        handleModelUpdate(LicenseModel.getInstance());
    }

    public void addListeners(FormEvent.Listener... listeners) {
        form.addListeners(listeners);
        if (key != null) {
            key.addListeners(listeners);
        }
    }

    /**
     * Returns null when the field was not built, so callers can tell an absent field from an empty
     * one.
     */
    public String getKey() {
        if (key != null) {
            return key.getKey();
        }
        return null;
    }

    public String getServerPrimaryAddress() {
        if (serverPrimaryAddress != null) {
            return serverPrimaryAddress.getText();
        }
        return null;
    }

    public String getServerSecondaryAddress() {
        if (serverSecondaryAddress != null) {
            return serverSecondaryAddress.getText();
        }
        return null;
    }

    /**
     * The primary text is only overwritten when the config has an address, so a blank config
     * leaves what the user typed. The secondary text is always overwritten, null included. Both
     * fields are disabled while the authority setting is locked.
     */
    public void handleModelUpdate(ConfigModel model) {
        if (serverPrimaryAddress != null) {
            AuthorityLocation authority = model.getConfig().servicePeer.authority.getValue();
            String address = authority != null ? authority.getFullAddress() : null;
            if (LangUtils.hasValue(address)) {
                SWTUtil.setText(serverPrimaryAddress, address);
            }
            serverPrimaryAddress.setEnabled(!model.getConfig().servicePeer.authority.isLocked());

            if (serverSecondaryAddress != null) {
                String secondaryAddress = authority != null ? authority.getSecondaryAddress() : null;
                SWTUtil.setText(serverSecondaryAddress, secondaryAddress);
                serverSecondaryAddress.setEnabled(!model.getConfig().servicePeer.authority.isLocked());
            }
        }
    }

    /**
     * Updates the consumer rows from the current license. In any other mode, or with no license,
     * nothing changes.
     */
    public void handleModelUpdate(LicenseModel model) {
        CPLicense lic = (CPLicense) model.getLicense();

        // Only consumer now
        if (!AppModel.getInstance().isConsumer() || lic == null) {
            return;
        }

        assert plan != null; // should always be set, but check since its not @nullable
        String productName = model.getName();
        if (AppModel.getInstance().isEnterprise()) {
            String skinName = getString("Product.B42_PRO");
            if (!(skinName.startsWith("!") && skinName.endsWith("!"))) {
                productName = skinName;
                // a name wrapped in '!' means the lookup failed, so the model's name is kept then
            }
        }
        SWTUtil.setText(plan, productName);

        // Trial or free licenses show the buy text; others show the account URL text. The link is
        // visible when buying applies or outside edit mode, so a paid license in edit mode hides
        // it.
        boolean buy = model.isTrial() || model.isFree();
        String text;
        if (buy) {
            text = "Settings.Account.license.buyLink";
        } else {
            text = "Settings.Account.url";
        }
        buyLink.setVisible(buy || showManageLink);
        buyLink.setText(CPText.getString(text));

        String sts = lic.isExpired() ? CPText.getString("Settings.Account.subscription.status.expired")
                : CPText.getString("Settings.Account.subscription.status.active");
        SWTUtil.setText(status, sts);

        if (key != null) {
            // Shows the key only for an authorized, paid license; otherwise the field is cleared.
            // An empty field also keeps isKeyModified false.
            boolean show = model.isAuthorized() && !model.isTrial() && !model.isFree();
            if (show) {
                key.setKey(model.getKey());
            } else {
                key.setKey("");
            }
        }

        // Status and expiry rows are shown only when the license has an expiry date; with none,
        // both rows are left out of the layout and the old expiry text is not touched.
        boolean expiring = lic.getExpireDate() != null;

        form.layout(expiresLabel).include(expiring);
        form.layout(expires).include(expiring);
        form.layout(statusLabel).include(expiring);
        form.layout(status).include(expiring);

        if (lic.getExpireDate() != null) {
            String date = CPFormatter.formatDate(new Date(lic.getExpireDate()));
            String duration = "";
            // The parenthesised part counts from the expiry instant. For example, expiry at
            // 1,000,000 ms and now at 1,500,000 ms gives 500,000 ms formatted with "ago"; a future
            // expiry gives the time left with "remaining".
            if (lic.isExpired()) {
                String d = CPText.getElapsedTimeString(Time.getNowInMillis() - lic.getExpireDate(), true);
                duration = '(' + CPText.getString("ago", d) + ')';
            } else {
                String d = CPText.getElapsedTimeString(lic.getExpireDate() - Time.getNowInMillis(), true);
                duration = '(' + CPText.getString("remaining", d) + ')';
            }
            SWTUtil.setText(expires, date + ' ' + duration);
        }

        // Both this group and the outer composite are laid out again, with the changed flag set,
        // so included rows and new text sizes take effect.
        layout(true, true);
        layoutParent.layout(true, true);
    }

    public void handleModelUpdate(ComputerModel model) {
        refreshIssuedBy();
    }

    public void handleModelUpdate(UserModel model) {
        refreshIssuedBy();
    }

    /**
     * Clears the text first so stale values never remain. Then it shows "org + address" through
     * the formatted string when both exist, or whichever one has a value, or stays blank.
     */
    private void refreshIssuedBy() {
        // not used in non managed/consumer
        if (issuedBy == null) {
            return;
        }
        UserModel myUser = SocialNetworkModel.getInstance().getMyUser();
        ComputerModel cpc = SocialNetworkModel.getInstance().getCpc();
        issuedBy.setText("");
        if ((cpc == null) || (myUser == null)) {
            return;
        }

        String orgName = myUser.getOrgName();
        String cpcAddress = cpc.getFullAddress();

        if (LangUtils.hasValue(orgName) && LangUtils.hasValue(cpcAddress)) {
            String value = CPText.getString("Settings.Account.license.issuedBy.value", orgName, cpcAddress);
            issuedBy.setText(value);
        } else if (LangUtils.hasValue(orgName)) {
            issuedBy.setText(orgName);
        } else if (LangUtils.hasValue(cpcAddress)) {
            issuedBy.setText(cpcAddress);
        }
    }

    /**
     * True when either the address inputs or the key input differ from the models.
     */
    public boolean isModified() {
        boolean modified = isConfigModified() || isKeyModified();
        return modified;
    }

    /**
     * Only a non-empty input that differs from the model key counts, so clearing the field is
     * never reported as a change.
     */
    public boolean isKeyModified() {
        boolean modified = false;
        if (key != null) {
            String inputKey = key.getKey();
            String modelKey = LicenseModel.getInstance().getKey();
            modified |= LangUtils.hasValue(inputKey) && !inputKey.equals(modelKey);
        }
        return modified;
    }

    /**
     * Input is trimmed before comparing. For the secondary address, a missing model value is
     * treated as empty text, so an empty input matches a config with no secondary address.
     */
    public boolean isConfigModified() {
        boolean modified = false;
        if (serverPrimaryAddress != null) {
            String inputAddress = serverPrimaryAddress.getText().trim();
            AuthorityLocation authority = ConfigModel.getInstance().getConfig().servicePeer.authority.getValue();
            String modelAddress = authority != null ? authority.getFullAddress() : null;
            modified |= !LangUtils.equals(inputAddress, modelAddress);
        }
        if (serverSecondaryAddress != null) {
            String inputAddress = serverSecondaryAddress.getText().trim();
            AuthorityLocation authority = ConfigModel.getInstance().getConfig().servicePeer.authority.getValue();
            String modelAddress = authority != null ? authority.getSecondaryAddress() : null;
            modified |= !LangUtils.equals(inputAddress, modelAddress != null ? modelAddress : "");
        }
        return modified;
    }

    /**
     * Reloads both the address fields and the license rows from the models, discarding unsaved
     * input.
     */
    public void revert() {
        handleModelUpdate(ConfigModel.getInstance());
        handleModelUpdate(LicenseModel.getInstance());
    }

    /**
     * Adds one error per failed check to the caller's set. An empty key is allowed, a primary
     * address is required, and a secondary address is optional. Addresses are trimmed to host and
     * port before validation.
     */
    public void validate(Set<CPErrors.Error> errors) {
        if (key != null) {
            String licKey = key.getKey();
            if (LangUtils.hasValue(licKey) && !CPValidation.isValidRegistrationKey(licKey)) {
                errors.add(new CPErrors.Error(CPErrors.AccountInformation.LICENSE_KEY_INVALID));
            }
        }

        if (serverPrimaryAddress != null) {
            if (!LangUtils.hasValue(serverPrimaryAddress.getText())) {
                errors.add(new CPErrors.Error(CPErrors.AccountInformation.SERVER_ADDRESS_MISSING));
            } else {
                String primaryAddress = serverPrimaryAddress.getText();
                primaryAddress = InetAddressUtil.getTrimmedHostPort(primaryAddress);
                if (!InetAddressUtil.isValidAddress(primaryAddress, true, false)) {
                    errors.add(new CPErrors.Error(CPErrors.AccountInformation.SERVER_ADDRESS_INVALID));
                }

            }

            // The secondary field is non-null here because it is created together with the primary
            // field.
            if (LangUtils.hasValue(serverSecondaryAddress.getText())) {
                String secondaryAddress = serverSecondaryAddress.getText();
                secondaryAddress = InetAddressUtil.getTrimmedHostPort(secondaryAddress);
                if (!InetAddressUtil.isValidAddress(secondaryAddress, true, false)) {
                    errors.add(new CPErrors.Error(CPErrors.AccountInformation.SERVER_SECONDARY_ADDRESS_INVALID));
                }
            }
        }
    }
}
