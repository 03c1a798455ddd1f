/*
 * Shows a settings dialog where the user chooses which network interfaces are excluded. The dialog
 * edits a cloned pattern list and saves it back through the service. createControls lists the
 * stored exclusion patterns as unchecked rows and, unless the setting is locked, asks the service
 * for the live interfaces. receiveMessage then adds each interface not already excluded as a
 * checked row and fills in descriptions. Checkbox toggles move patterns in or out of the working
 * copy, and isModified decides whether OK is enabled. Submitting sends a cloned config, and the
 * UpdateConfigResponseMessage handler stores the returned config and closes.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.NetworkInterfacesRequestMessage;
import com.ixlatra.service.ui.message.NetworkInterfacesResponseMessage;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.renrilin.config.item.PatternListConfigItem;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.OsPatternList;

import java.text.MessageFormat;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class SettingsNetworkInterfacesDialog extends CPDialog implements FormEvent.Listener, IModelObserver {

    // Responses from the service are delivered through this proxy on the UI thread
    protected final UIMessageReceiverProxy responseProxy = new UIMessageReceiverProxy(this, Display.getCurrent());

    private CPGridFormBuilder form;
    private Table table;
    private SubmitForm submit;
    /**
     * Working copy of the stored exclusion list; every checkbox change edits it, and it replaces
     * the config value only when submitted.
     */
    private OsPatternList excludedPatterns;

    /**
     * Ordinals 0 and 1 are the indexes of the two columns created in createControls, name first
     * and description second.
     */
    private enum Column {
        NAME, DESCRIPTION
    }

    public SettingsNetworkInterfacesDialog(Shell parent) {
        super(parent);
        setText(CPText.getString("Settings.Network.Interfaces.title"));
    }

    @Override
    public void createControls(AppComposite view) {
        // The anonymous listener below needs the dialog, and inside an anonymous class this refers
        // to the adapter, so the dialog is captured here.
        final SettingsNetworkInterfacesDialog self = this;

        // create form builder
        form = new CPGridFormBuilder(view);
        form.addListeners(this);

        PatternListConfigItem configItem = ConfigModel.getInstance().getConfig().serviceBackup.networkInterfacesExcluded;

        // Top message
        String msgName = configItem.isLocked() ? "Settings.Network.Interfaces.lockedMessage"
                : "Settings.Network.Interfaces.message";
        final Label lbl = form.createLabel(msgName, CPText.getAppName());
        form.layout(lbl).fill(true, false);

        // When the setting is locked the rows get no checkboxes, so the table only shows the
        // stored patterns and cannot change them.
        final int includeChecks  = configItem.isLocked() ? 0 : SWT.CHECK;
        table = new Table(view, 0x800 | includeChecks);
        form.layout(table).fill(true, true).indentY(8);
        table.setHeaderVisible(false);

        // Index 0 holds the interface name or pattern, and index 1 the description filled in when
        // the service replies.
        new TableColumn(table, SWT.NONE);
        new TableColumn(table, SWT.NONE);

        // install the submit button
        submit = new SubmitForm(view, "button.ok", SubmitForm.CancelMode.CANCEL);
        submit.addListeners(this);
        submit.setEnabled(isModified());

        // add listeners
        table.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Only checkbox toggles count; plain row selection changes nothing. A checked row
                // means the interface is included, so checking removes its pattern from the
                // exclusions and unchecking adds it back.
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

        // Cloned so that edits leave the stored config untouched until a successful submit, and so
        // isModified has two lists to compare.
        excludedPatterns = (OsPatternList) configItem.getValue().clone();
        // populate the table with the excluded patterns
        List<String> patterns = excludedPatterns.getPatternStrings();
        // Stored patterns start unchecked, meaning excluded; their description column stays empty
        // until the reply supplies one.
        for ( String pattern : patterns) {
            final TableItem item = new TableItem(table, SWT.NONE);
            item.setChecked(false);
            item.setText(0, pattern);
        }
        // set table column widths
        for (final TableColumn tableColumn : table.getColumns()) {
            // pack sizes each column to its current content; it is repeated after the reply adds
            // rows.
            tableColumn.pack();
        }

        // Re-evaluated now that the working copy holds the stored patterns.
        submit.setEnabled(isModified());

        // A locked setting cannot be edited, so the interface list is not fetched and the button
        // is not put into its loading state.
        if (!configItem.isLocked()) {
            // request data from the server
            submit.setLoading();
            final NetworkInterfacesRequestMessage msg = new NetworkInterfacesRequestMessage();
            Services.getInstance().sendRequest(msg, responseProxy);
        }
    }

    @Override
    public Point getDefaultSize() {
        return new Point(550, 350);
    }

    public void receiveMessage(NetworkInterfacesResponseMessage msg) {
        // The reply arrives asynchronously, and the dialog may already be closed, so no widget is
        // touched in that case.
        if (getShell().isDisposed() || isDisposed()) {
            return;
        }
        if (!msg.isSuccess()) {
            submit.showErrors(msg.getErrors());
            return;
        }

        List<NetworkInterfacesResponseMessage.Interface> values = msg.getInterfaces();
        for ( NetworkInterfacesResponseMessage.Interface value : values) {
            // An interface matched by an exclusion pattern is already represented by a pattern
            // row, so no second row is added for it.
            if (!excludedPatterns.match(value.getName())) {
                final TableItem item = new TableItem(table, SWT.NONE);
                item.setChecked(true);
                item.setText(Column.NAME.ordinal(), value.getName());
                // add description
                String desc = getDescription(value);
                item.setText(Column.DESCRIPTION.ordinal(), desc);
            } else {
                // Add description to the already listed excluded item
                TableItem[] items = table.getItems();
                // Only a row whose text equals the interface name exactly gets the description; a
                // pattern row that matches the name without being equal to it keeps an empty
                // description.
                for (TableItem item : items) {
                    if (value.getName().equals(item.getText(Column.NAME.ordinal()))) {
                        String desc = getDescription(value);
                        item.setText(Column.DESCRIPTION.ordinal(), desc);
                    }
                }
            }
        }
        // set table column widths
        for (final TableColumn tableColumn : table.getColumns()) {
            tableColumn.pack();
        }
        // Ends the loading state started in createControls and re-applies the modified check.
        submit.reset();
        submit.setEnabled(isModified());
    }

    private static String getDescription(NetworkInterfacesResponseMessage.Interface value) {
        final String desc;
        if (LangUtils.hasValue(value.getDisplayName())) {
            desc = MessageFormat.format("{0} ({1})", value.getDisplayName(), value.getAddresses());
        } else {
            desc = value.getAddresses();
        }
        return desc;
    }

    /**
     * True while the working copy differs from the stored config value under OsPatternList.equals;
     * the OK button's enabled state follows it.
     */
    private boolean isModified() {
        final boolean equal = ConfigModel.getInstance().getConfig().serviceBackup.networkInterfacesExcluded.getValue().equals(
                excludedPatterns);

        return !equal;
    }

    /**
     * Submitting with nothing changed just closes. Otherwise a clone of the whole config carries
     * the new list, so every other setting is sent back unchanged.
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
        // The lock is checked again on the current config, so a locked list is never overwritten
        // with this dialog's copy.
        if (!ConfigModel.getInstance().getConfig().serviceBackup.networkInterfacesExcluded.isLocked()) {
            sc.serviceBackup.networkInterfacesExcluded.setValue(excludedPatterns);
        }
        // send over the new config to the server
        submit.setLoading();
        final Services services = Services.getInstance();
        // The listener is registered before the update is sent. The dialog is passed as context so
        // that its own reply can be recognised.
        services.addListener(getListener(), UpdateConfigResponseMessage.class);
        services.updateConfig(sc, this);
    }

    /**
     * Form modify events need no handling; changes come only through the table listener.
     */
    public void handleEvent(FormEvent.ModifyEvent event) {
    }

    public void handleEvent(FormEvent.CancelEvent event) {
        close();
    }

    /**
     * Update responses can reach any registered listener, so the context is compared by identity
     * with this dialog.
     */
    public void handleEvent(UpdateConfigResponseMessage msg) {
        final Object requestor = msg.getContext();
        if (requestor != this) {
            return; // this message wasn't requested by this dialog
        }
        if (msg.isSuccess()) {
            // On success the config XML returned by the service becomes the local model, so later
            // isModified checks compare against the saved value.
            ConfigModel.getInstance().setConfig(msg.getConfigXml());
            close();
        } else {
            submit.showErrors(msg.getErrors());
        }
    }

}
