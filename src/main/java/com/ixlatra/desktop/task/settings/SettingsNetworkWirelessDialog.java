/*
 * Shows a settings dialog for choosing which wireless networks are excluded. The dialog edits a
 * cloned pattern list and sends it back as part of the service config. createControls lists the
 * stored patterns as unchecked rows and, when the setting is not locked, requests the visible
 * networks. receiveMessage adds each network not already excluded as a checked row and then
 * enables the Add button. Both the Add button and the row checkboxes change the working copy, and
 * isModified gates OK. Submitting sends a cloned config, and the UpdateConfigResponseMessage
 * handler stores the returned config and closes.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.CPInputDialog;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.ixlatra.service.ui.message.WirelessNetworksRequestMessage;
import com.ixlatra.service.ui.message.WirelessNetworksResponseMessage;
import com.renrilin.config.item.PatternListConfigItem;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.OsPatternList;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class SettingsNetworkWirelessDialog extends CPDialog implements FormEvent.Listener, IModelObserver {

    // Responses from the service are delivered through this proxy on the UI thread
    protected final UIMessageReceiverProxy responseProxy = new UIMessageReceiverProxy(this, Display.getCurrent());

    private CPGridFormBuilder form;
    private Table table;
    private SubmitForm submit;
    private Button addButton;
    /**
     * Working copy of the stored exclusion list, edited by checkbox toggles and the Add button and
     * written into the config only on submit.
     */
    private OsPatternList excludedPatterns;

    public SettingsNetworkWirelessDialog(Shell parent) {
        super(parent);
        setText(CPText.getString("Settings.Network.Wireless.title"));
    }

    @Override
    public void createControls(AppComposite view) {
        // Captured because this inside the anonymous listeners below would refer to the adapter,
        // not the dialog.
        final SettingsNetworkWirelessDialog self = this;

        // create form builder
        form = new CPGridFormBuilder(view);
        form.addListeners(this);

        PatternListConfigItem configItem = ConfigModel.getInstance().getConfig().serviceBackup.wirelessNetworksExcluded;

        // Top message
        String msgName = configItem.isLocked() ? "Settings.Network.Wireless.lockedMessage"
                : "Settings.Network.Wireless.message";
        final Label lbl = form.createLabel(msgName, CPText.getAppName());
        form.layout(lbl).fill(true, false);

        // Without the check style a locked list is shown read-only.
        final int includeChecks  = configItem.isLocked() ? 0 : SWT.CHECK;
        table = new Table(view, 0x800 | includeChecks);
        form.layout(table).fill(true, true).indentY(8);
        table.setHeaderVisible(false);

        // install the submit button
        submit = new SubmitForm(view, "button.ok", SubmitForm.CancelMode.CANCEL, 1, 4);
        submit.addListeners(this);
        submit.setEnabled(isModified());

        // Custom button 0 of the submit bar is relabelled as the Add button for entering a network
        // name by hand.
        addButton = submit.getCustomButton(0);
        String buttonText = CPText.getString("button.add");
        addButton.setText(buttonText);

        addButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                final CPInputDialog dlg = new CPInputDialog(self.getShell());
                dlg.setName(CPText.getString("Settings.Network.Wireless.addCustom"));
                dlg.open();
                String ssid = dlg.getResult();
                // Input without a value, as judged by LangUtils.hasValue, adds nothing. A name
                // that is entered is added to the exclusions and shown unchecked, like a stored
                // pattern.
                if(LangUtils.hasValue(ssid)) {
                    self.excludedPatterns.addPattern(ssid);
                    final TableItem item = new TableItem(self.table, SWT.NONE);
                    item.setChecked(false);
                    item.setText(0, ssid);
                    self.submit.setEnabled(self.isModified());
                }
            }
        });
        // Stays disabled until receiveMessage succeeds, so it never becomes usable while the
        // setting is locked or when the request fails.
        addButton.setEnabled(false);

        // add listeners
        table.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Only checkbox toggles count. A checked row means included, so checking removes
                // the pattern from the exclusions and unchecking adds it.
                if (e.detail == SWT.CHECK && e.item instanceof TableItem) {
                    TableItem item = (TableItem) e.item;
                    String pattern = item.getText(0);
                    if (item.getChecked()) {
                        self.excludedPatterns.removePattern(pattern);
                    } else {
                        self.excludedPatterns.addPattern(pattern);
                    }
                    self.submit.setEnabled(self.isModified());
                }
            }
        });

        // Cloned so edits stay local until a successful submit and so isModified has two lists to
        // compare.
        excludedPatterns = (OsPatternList) configItem.getValue().clone();
        // populate the table with the excluded patterns
        List<String> patterns = excludedPatterns.getPatternStrings();
        // Stored patterns start unchecked, meaning excluded.
        for ( String pattern : patterns) {
            final TableItem item = new TableItem(table, SWT.NONE);
            item.setChecked(false);
            item.setText(0, pattern);
        }
        // set table column widths
        for (final TableColumn tableColumn : table.getColumns()) {
            tableColumn.pack();
        }

        submit.setEnabled(isModified());

        // A locked setting is neither fetched nor extended, which also keeps the Add button
        // disabled.
        if (!configItem.isLocked()) {
            // request data from the server
            submit.setLoading();
            final WirelessNetworksRequestMessage msg = new WirelessNetworksRequestMessage();
            Services.getInstance().sendRequest(msg, responseProxy);
        }
    }

    @Override
    public Point getDefaultSize() {
        return new Point(550, 350);
    }

    public void receiveMessage(WirelessNetworksResponseMessage msg) {
        // The reply is asynchronous and the dialog may already be closed, so nothing is touched in
        // that case.
        if (getShell().isDisposed() || isDisposed()) {
            return;
        }
        if (!msg.isSuccess()) {
            submit.showErrors(msg.getErrors());
            return;
        }

        List<String> values = msg.getValues();
        for ( String value : values) {
            // Networks matched by an exclusion pattern are already shown as pattern rows; every
            // other network appears checked, that is, included.
            if (!excludedPatterns.match(value)) {
                final TableItem item = new TableItem(table, SWT.NONE);
                item.setChecked(true);
                item.setText(0, value);
            }
        }

        // Clears the loading state set in createControls and makes manual additions possible.
        submit.reset();
        addButton.setEnabled(true);
    }

    /**
     * True while the working copy differs from the stored config value under OsPatternList.equals;
     * it drives the OK button.
     */
    private boolean isModified() {
        final boolean equal = ConfigModel.getInstance().getConfig().serviceBackup.wirelessNetworksExcluded.getValue().equals(
                excludedPatterns);

        return !equal;
    }

    /**
     * Submitting with nothing changed just closes. Otherwise the new list goes out inside a clone
     * of the whole config.
     */
    public void handleEvent(FormEvent.SubmitEvent event) {
        // Check if submit button is enabled
        if (!submit.isSubmitEnabled()) {
            return;
        }
        // Check to see if anything was modified
        if (!isModified()) {
            close();
            return;
        }
        // Get a clone of the local config to prepare for sending over
        final ServiceConfig sc = ConfigModel.getInstance().getConfigClone();
        // The lock is rechecked on the current config, so a locked list is never overwritten.
        if (!ConfigModel.getInstance().getConfig().serviceBackup.wirelessNetworksExcluded.isLocked()) {
            sc.serviceBackup.wirelessNetworksExcluded.setValue(excludedPatterns);
        }
        // send over the new config to the server
        submit.setLoading();
        final Services services = Services.getInstance();
        // Registered before sending, with the dialog as context, so the reply can be matched in
        // the handler below.
        services.addListener(getListener(), UpdateConfigResponseMessage.class);
        services.updateConfig(sc, this);
    }

    /**
     * Form modify events need no handling; edits come through the table and Add listeners.
     */
    public void handleEvent(FormEvent.ModifyEvent event) {
    }

    public void handleEvent(FormEvent.CancelEvent event) {
        close();
    }

    /**
     * Other dialogs may receive update responses too, so only a response whose context is this
     * dialog is acted on.
     */
    public void handleEvent(UpdateConfigResponseMessage msg) {
        final Object requestor = msg.getContext();
        if (requestor != this) {
            return; // this message wasn't requested by this dialog
        }
        if (msg.isSuccess()) {
            // On success the returned config XML replaces the local model before the dialog
            // closes. On failure the dialog stays open and shows the errors.
            ConfigModel.getInstance().setConfig(msg.getConfigXml());
            close();
        } else {
            submit.showErrors(msg.getErrors());
        }
    }

}
