/*
 * Builds the Network settings tab as a three-column SWT form: a label column, a WAN column and a
 * LAN column. It shows this computer's internal and external addresses and connection-discovery
 * status, plus proxy settings, WAN and LAN bandwidth rates, message buffer sizes and QoS
 * traffic-class combos. The constructor lays out the widgets and registers the tab as an observer
 * of the config model, this computer and the cpc computer. The two handleModelUpdate overloads
 * copy model state into the widgets, and revert reapplies that state. isModified compares the
 * widgets with the stored config, and save writes only unlocked or enabled values into the config
 * supplied by the submit event. Both QoS combos share qosList, where list index i holds the value
 * of combo item i, and the last combo item is reserved for entering a custom DSCP value.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.config.ServiceBackupConfig;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.net.ConnectionDiscoveryStatus;
import com.ixlatra.desktop.AppTimer;
import com.ixlatra.desktop.actions.CommandAction;
import com.ixlatra.desktop.components.BandwidthSelector;
import com.ixlatra.desktop.components.CPInputDialog;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.SystemModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.view.MainWindow;
import com.ixlatra.service.CPText;
import com.ixlatra.service.text.ConnectionDiscoveryStatusText;
import com.renrilin.bandwidth.BandwidthDatarateServiceManager;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.form.ConfigFormFieldCheckbox;
import com.renrilin.swt.form.ConfigFormFieldText;
import com.renrilin.swt.form.ConfigFormFieldTextInteger;
import com.renrilin.swt.form.converter.DisplayBinaryKiloBytesNotBytes;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Settings tab for network options; the layout is built once in the constructor, and later changes
 * flow in through the handleModelUpdate overloads and out through save.
 */
public class SettingsNetworkTab extends AppComposite implements ISettingsTab {

    private static final Logger log = LoggerFactory.getLogger(SettingsNetworkTab.class);

    /**
     * Label prefix for custom traffic-class values added to the combos; a user entry of 47 is
     * masked to 46 and shown as "DSCP-46".
     */
    private static final String DSCP_PREFIX = "DSCP-";
    /**
     * Size argument passed to createTextInput for each of the four message buffer text fields.
     */
    private static final int MSG_BUFFER_TEXT_SIZE = 40;
    /**
     * Fixed width, with default height, for the row labels of the rate and buffer rows so the rows
     * line up.
     */
    private static final int LABEL_WIDTH = 225;
    private final ConfigModel config;
    private final ComputerModel thisComputer;
    /**
     * Its connection state, via ComputerListModel.isConnected, decides whether the connection
     * discovery button can be enabled.
     */
    private final ComputerModel cpcComputer;
    private final CPGridFormBuilder form;

    /**
     * The WAN rate selectors are highBandwidthSelector and lowBandwidthSelector; the lan-prefixed
     * ones fill the LAN column of the same rows.
     */
    private final BandwidthSelector lowBandwidthSelector;
    private final BandwidthSelector highBandwidthSelector;
    private final BandwidthSelector lanLowBandwidthSelector;
    private final BandwidthSelector lanHighBandwidthSelector;
    /**
     * Both combos hold the four fixed items, any added "DSCP-n" items, and a final custom-entry
     * item; combo item i maps to qosList entry i.
     */
    private final Combo lanBandwidthQOS;
    private final Combo wanBandwidthQOS;
    /**
     * Read-only address and status fields, filled by handleModelUpdate(ComputerModel) only when
     * the update concerns this computer.
     */
    private final Text internalAddress;
    private final Text externalAddress;
    private final Text connectionDiscoveryStatus;
    private final Button connectionDiscoveryButton;

    /**
     * Form fields that bind a widget to a config value; they are assigned once in the constructor
     * and then read and refreshed by isModified, save, revert and handleModelUpdate.
     */
    private ConfigFormFieldCheckbox proxyEnabled;
    private ConfigFormFieldText proxyUrl;
    private ConfigFormFieldTextInteger wanInboundMessageBufferSize;
    private ConfigFormFieldTextInteger wanOutboundMessageBufferSize;
    private ConfigFormFieldTextInteger lanInboundMessageBufferSize;
    private ConfigFormFieldTextInteger lanOutboundMessageBufferSize;

    /**
     * Traffic-class values in combo item order; it grows in addQOS whenever a value is missing,
     * and both combos are kept in step with it.
     */
    private List<Integer> qosList = new ArrayList<Integer>();

    public SettingsNetworkTab(final Composite tabFolder, final AppComposite parent, final AppModel appModel) {
        super(tabFolder, "Settings.Network", SWT.NONE);
        // Paired with AppTimer.end at the end of the constructor to time how long the tab takes to
        // build, keyed by the simple class name.
        AppTimer.begin(getClass().getSimpleName());
        // Captured so the anonymous listeners below can reach the tab's fields and helper methods.
        final SettingsNetworkTab settingsTab = this;

        // The parent is cast to FormEvent.Listener for the main form and for each child form; with
        // assertions off, a parent of the wrong type fails at the cast with ClassCastException
        // instead.
        assert parent instanceof FormEvent.Listener;

        /* Setup the qosList */
        this.qosList.add(2);
        // Positions match the first four combo items: low → 2, normal → 0, reliability → 4,
        // throughput → 8; reordering either list breaks the mapping.
        this.qosList.add(0);
        this.qosList.add(4);
        this.qosList.add(8);

        this.config = appModel.getConfigModel();
        // Registers this tab as an observer on all three models, so their updates reach the
        // matching handleModelUpdate overload.
        this.config.addObserver(this);
        this.thisComputer = appModel.getSocial().getMyComputer();
        this.thisComputer.addObserver(this);
        this.cpcComputer = appModel.getSocial().getCpc();
        this.cpcComputer.addObserver(this);
        final ServiceConfig sc = config.getConfig();

        this.form = new CPGridFormBuilder(this);
        this.form.addListeners((FormEvent.Listener) parent);
        // == Create the layout for this whole tab
        this.form.layout().columns(3).margin(15, CPLayout.MARGIN_TOP_TABS, 15, -1).spacing(5, 5);

        this.form.createLabel("ipaddress.internalLabel");
        this.internalAddress = form.createTextInputReadOnly();
        this.form.layout(this.internalAddress).fill(true, false).span(2);
        // The Mac background is set so the read-only field blends with the settings panel; on
        // other systems the field is shifted left 6 pixels instead.
        if (SystemProperties.isOs(Os.Macintosh)) {
            this.internalAddress.setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
        }

        if (!SystemProperties.isOs(Os.Macintosh)) {
            this.form.layout(this.internalAddress).indentX(-6);
        }
        this.form.createLabel("ipaddress.externalLabel");
        this.externalAddress = form.createTextInputReadOnly();
        this.form.layout(this.externalAddress).fill(true, false).span(2);
        if (SystemProperties.isOs(Os.Macintosh)) {
            this.externalAddress.setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
        }
        if (!SystemProperties.isOs(Os.Macintosh)) {
            this.form.layout(this.externalAddress).indentX(-6);
        }

        // Starts disabled; handleModelUpdate(ComputerModel) enables it once the cpc computer is
        // connected and discovery is not running.
        this.connectionDiscoveryButton = this.form.createButton("Settings.Network.connectionDiscoveryButton");
        this.connectionDiscoveryButton.setEnabled(false);
        this.connectionDiscoveryButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                ActionManager.run(new CommandAction("startConnectionDiscovery", false));
            }
        });

        // Occupies the two columns to the right of the discovery button, which takes the label
        // column in this row.
        this.connectionDiscoveryStatus = this.form.createTextInputReadOnly();
        this.form.layout(this.connectionDiscoveryStatus).fill(true, false).span(2);
        if (SystemProperties.isOs(Os.Macintosh)) {
            this.connectionDiscoveryStatus.setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
        } else {
            this.form.layout(this.connectionDiscoveryStatus).indentX(-6);
        }

        // Uses the OS reported for the service, not the local one; the interface and wireless rows
        // exist only when that OS is Mac or Windows.
        final Os os = SystemModel.getInstance().getServiceOs();
        if (os == Os.Macintosh || os == Os.Windows) {
            this.form.createLabel("Settings.Network.Interfaces.label");
            Button btn = this.form.createButton("button.configure");
            btn.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(final SelectionEvent e) {
                    final SettingsNetworkInterfacesDialog dlg = new SettingsNetworkInterfacesDialog(
                            MainWindow.getInstance().getShell());
                    dlg.open();
                }
            });
            // Leaves the third column empty so the next label starts a new row.
            this.form.skip();

            this.form.createLabel("Settings.Network.Wireless.label");
            btn = this.form.createButton("button.configure");
            btn.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(final SelectionEvent e) {
                    final SettingsNetworkWirelessDialog dlg = new SettingsNetworkWirelessDialog(MainWindow.getInstance()
                            .getShell());
                    dlg.open();
                }
            });
            this.form.skip();
        }

        this.form.createLabel("Settings.Network.Proxy.enabled");
        Button btn = this.form.createCheckbox();
        this.proxyEnabled = new ConfigFormFieldCheckbox(//
                sc.servicePeer.useProxy, //
                btn);
        this.form.skip();
        // Keeps the proxy URL field enabled only while the checkbox is ticked and the URL setting
        // is not locked; revert and handleModelUpdate apply the same rule.
        btn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                settingsTab.proxyUrl.getControl().setEnabled(
                        settingsTab.proxyEnabled.getValue() && !settingsTab.proxyUrl.isLocked());
            }
        });

        this.form.createLabel("Settings.Network.Proxy.url");
        Text txt = this.form.createTextInput(50);
        this.proxyUrl = new ConfigFormFieldText(//
                sc.servicePeer.remotePACFileUrl, //
                txt);
        this.form.layout(txt).span(2).fill(true, false);
        final BandwidthDatarateServiceManager.ServiceType dtrServiceType = appModel.getDTRServiceType();
        // Bandwidth rows are shown unless the DTR service type is SITE; a null type counts as
        // shown.
        boolean shouldIncludeBandwidthLimiting = (dtrServiceType == null) ? true
                : dtrServiceType != BandwidthDatarateServiceManager.ServiceType.SITE;

        // Four empty cells fill one blank spacer row plus the label column of the next row, so the
        // WAN and LAN headers land in columns two and three; when the rows are excluded, the
        // headers are excluded as well and no padding is added.
        if (shouldIncludeBandwidthLimiting) {
            this.form.skip();
            this.form.skip();
            this.form.skip();
            this.form.skip();
        }
        Label wanLabel = this.form.createLabel("WAN");
        form.layout(wanLabel).indent(15, 0);
        // Both header labels join the HiddenLan group, so hiding the group for business installs
        // also removes the WAN header.
        form.layout().addGroupControls(Controls.HiddenLan, wanLabel);
        form.layout(wanLabel).include(shouldIncludeBandwidthLimiting);
        Label lanLabel = this.form.createLabel("LAN");
        form.layout(lanLabel).indent(15, 0);
        this.form.layout().addGroupControls(Controls.HiddenLan, lanLabel);
        form.layout(lanLabel).include(shouldIncludeBandwidthLimiting);
        // Mac selectors and combos are nudged 2 pixels left; other systems use no indent.
        int xIndent = SystemProperties.isOs(Os.Macintosh) ? -2 : 0;

        // == High Bandwidth
        String name = this.form.getString("bandwidthRate.high");
        Label lbl = this.form.createLabel();
        lbl.setText(name);
        form.layout(lbl).size(LABEL_WIDTH, -1);
        form.layout(lbl).include(shouldIncludeBandwidthLimiting);
        // The WAN selector comes first so it falls in the WAN column, and the LAN selector follows
        // in the LAN column of the same row.
        this.highBandwidthSelector = this.form.createBandwidthSelector(name);
        this.form.layout(this.highBandwidthSelector).indent(xIndent, 0);
        this.form.layout(this.highBandwidthSelector).include(shouldIncludeBandwidthLimiting);
        this.lanHighBandwidthSelector = this.form.createBandwidthSelector(name);
        this.form.layout(this.lanHighBandwidthSelector).indent(xIndent, 0);
        this.form.layout(this.lanHighBandwidthSelector).include(shouldIncludeBandwidthLimiting);

        // == Low Bandwidth
        name = this.form.getString("bandwidthRate.low");
        lbl = this.form.createLabel();
        lbl.setText(name);
        form.layout(lbl).size(LABEL_WIDTH, -1);
        form.layout(lbl).include(shouldIncludeBandwidthLimiting);
        this.lowBandwidthSelector = this.form.createBandwidthSelector(name);
        this.form.layout(this.lowBandwidthSelector).indent(xIndent, 0);
        this.form.layout(this.lowBandwidthSelector).include(shouldIncludeBandwidthLimiting);
        this.lanLowBandwidthSelector = this.form.createBandwidthSelector(name);
        this.form.layout(this.lanLowBandwidthSelector).indent(xIndent, 0);
        this.form.layout(this.lanLowBandwidthSelector).include(shouldIncludeBandwidthLimiting);

        // == Outbound message buffer size

        lbl = this.form.createLabel("outboundMessageBufferSize");
        this.form.layout(lbl).size(LABEL_WIDTH, -1);

        // == WAN
        GridFormBuilder childForm = this.form.createForm(2);
        childForm.addListeners((FormEvent.Listener) parent);
        childForm.layout().compact();
        Text outboundBufferText = childForm.createTextInput(MSG_BUFFER_TEXT_SIZE);
        // The filter accepts numbers from 1 to 99999; an empty field gives a null value, which
        // validate reports.
        new TextFilter(outboundBufferText).setMinNum(1).setMaxNum(99999);
        this.wanOutboundMessageBufferSize = new ConfigFormFieldTextInteger(sc.servicePeer.outboundMessageBufferSize,
                new DisplayBinaryKiloBytesNotBytes(), outboundBufferText);
        lbl = childForm.createLabel("!KB");
        childForm.layout(lbl).indent(6, 0);

        // == LAN
        childForm = this.form.createForm(2);
        childForm.addListeners((FormEvent.Listener) parent);
        childForm.layout().compact();
        outboundBufferText = childForm.createTextInput(MSG_BUFFER_TEXT_SIZE);
        new TextFilter(outboundBufferText).setMinNum(1).setMaxNum(99999);
        this.lanOutboundMessageBufferSize = new ConfigFormFieldTextInteger(
                sc.servicePeer.siteLocalOutboundMessageBufferSize, new DisplayBinaryKiloBytesNotBytes(),
                outboundBufferText);
        lbl = childForm.createLabel("!KB");
        childForm.layout(lbl).indent(6, 0);
        // Only the LAN child form's KB label is grouped here; the LAN text fields are added to the
        // group further down.
        this.form.layout().addGroupControls(Controls.HiddenLan, lbl);

        // == Inbound message buffer size

        lbl = this.form.createLabel("inboundMessageBufferSize");
        this.form.layout(lbl).size(LABEL_WIDTH, -1);

        // == WAN
        childForm = this.form.createForm(2);
        childForm.addListeners((FormEvent.Listener) parent);
        childForm.layout().compact();
        final Text inboundBufferText = childForm.createTextInput(MSG_BUFFER_TEXT_SIZE);
        new TextFilter(inboundBufferText).setMinNum(1).setMaxNum(99999);
        this.wanInboundMessageBufferSize = new ConfigFormFieldTextInteger(sc.servicePeer.inboundMessageBufferSize,
                new DisplayBinaryKiloBytesNotBytes(), inboundBufferText);
        lbl = childForm.createLabel("!KB");
        childForm.layout(lbl).indent(6, 0);

        // == LAN

        childForm = this.form.createForm(2);
        childForm.addListeners((FormEvent.Listener) parent);
        childForm.layout().compact();
        // The reused variable now holds the LAN inbound buffer field, not an outbound one.
        outboundBufferText = childForm.createTextInput(MSG_BUFFER_TEXT_SIZE);
        new TextFilter(outboundBufferText).setMinNum(1).setMaxNum(99999);
        this.lanInboundMessageBufferSize = new ConfigFormFieldTextInteger(
                sc.servicePeer.siteLocalInboundMessageBufferSize, new DisplayBinaryKiloBytesNotBytes(),
                outboundBufferText);
        lbl = childForm.createLabel("!KB");
        childForm.layout(lbl).indent(6, 0);
        this.form.layout().addGroupControls(Controls.HiddenLan, lbl);

        // == LAN/WAN DSCP selection

        this.form.createNoteLabel("bandwidthQOS.label");

        // Five items; the last one, at getItemCount() - 1, opens the custom DSCP dialog, and added
        // DSCP values are inserted just before it.
        this.wanBandwidthQOS = this.form.createCombo("Settings.Network.bandwidthQOS.low",
                "Settings.Network.bandwidthQOS.normal", "Settings.Network.bandwidthQOS.reliability",
                "Settings.Network.bandwidthQOS.throughput", "Settings.Network.bandwidthQOS.dscp");
        this.form.layout(this.wanBandwidthQOS).indent(xIndent, 2);
        this.lanBandwidthQOS = this.form.createCombo("Settings.Network.bandwidthQOS.low",
                "Settings.Network.bandwidthQOS.normal", "Settings.Network.bandwidthQOS.reliability",
                "Settings.Network.bandwidthQOS.throughput", "Settings.Network.bandwidthQOS.dscp");
        this.form.layout(this.lanBandwidthQOS).indent(xIndent, 2);

        final ModifyListener qosModifyListener = new ModifyListener() {
            @Override
            public void modifyText(final ModifyEvent e) {
                final Combo combo = (Combo) e.widget;
                // setIgnoreEvents sets this flag while handleModelUpdate selects items from code,
                // so loading config values never opens the dialog.
                final Object data = e.widget.getData("IGNORE_EVENTS");
                if (data != null && data instanceof Boolean && ((Boolean) data)) {
                    // Skip handling the event
                    return;
                }

                final int selectedIndex = combo.getSelectionIndex();
                // Only the custom-entry item needs action here; other selections are simply read
                // later by isModified and save.
                if (selectedIndex == combo.getItemCount() - 1) {
                    // Custom DSCP value
                    final TextFilter filter = new TextFilter();
                    // Accepts 0 to 254 with at most three characters.
                    filter.setMinNum(0).setMaxNum(254).setMaxChars(3);

                    final CPInputDialog dlg = new CPInputDialog(settingsTab.getShell());
                    dlg.setName(CPText.getString("Settings.Network.bandwidthQOS.customDSCP")).setFilter(filter);
                    dlg.open();

                    final String result = dlg.getResult();
                    boolean added = false;
                    if (LangUtils.hasValue(result)) {
                        try {
                            // Clearing the lowest bit keeps values even: 47 becomes 46, and 1
                            // becomes 0, which is already at index 1, so "normal" is selected.
                            final int qos = Integer.valueOf(result) & 0xFE;
                            // addQOS inserts the value into both combos, and only the combo that
                            // fired is then moved onto it; if that select raises another modify
                            // event, its index is not the last, so the listener does nothing.
                            settingsTab.addQOS(qos);
                            settingsTab.setSelectedBandwidthQOS(qos, combo);
                            added = true;
                        } catch (final NumberFormatException exception) {
                            log.warn("Unable to add DSCP to QOS combo.", e);
                        }
                    }
                    // A cancelled, empty or unparsable entry restores the stored traffic class, so
                    // the combo does not stay on the custom-entry item.
                    if (!added) {
                        if (combo == settingsTab.lanBandwidthQOS) {
                            final Integer qos = ConfigModel.getInstance().getConfig().serviceBackup.lanTcpTrafficClass
                                    .getValue();
                            settingsTab.setSelectedBandwidthQOS(qos, settingsTab.lanBandwidthQOS);
                        } else {
                            final Integer qos = ConfigModel.getInstance().getConfig().serviceBackup.wanTcpTrafficClass
                                    .getValue();
                            settingsTab.setSelectedBandwidthQOS(qos, settingsTab.wanBandwidthQOS);
                        }
                    }
                }
            }
        };

        this.lanBandwidthQOS.addModifyListener(qosModifyListener);
        this.wanBandwidthQOS.addModifyListener(qosModifyListener);

        // Every LAN-column control belongs to one group, so a single setVisible call can hide the
        // whole column.
        this.form.layout().addGroupControls(
                Controls.HiddenLan,
                lanHighBandwidthSelector,
                lanLowBandwidthSelector,
                lanOutboundMessageBufferSize.getControl(),
                lanInboundMessageBufferSize.getControl(),
                lanBandwidthQOS);

        // Business installs hide the LAN column and its headers.
        if (AppModel.getInstance().isBusiness()) {
            form.layout().setVisible(Controls.HiddenLan, false);
        }

        AppTimer.end(getClass().getSimpleName());
    }

    /**
     * Sets or clears the IGNORE_EVENTS flag on both QoS combos together; handleModelUpdate clears
     * it in a finally block so the combos never stay muted after an exception.
     */
    private void setIgnoreEvents(final boolean ignore) {
        if (ignore) {
            this.lanBandwidthQOS.setData("IGNORE_EVENTS", Boolean.valueOf(true));
            this.wanBandwidthQOS.setData("IGNORE_EVENTS", Boolean.valueOf(true));
        } else {
            this.lanBandwidthQOS.setData("IGNORE_EVENTS", null);
            this.wanBandwidthQOS.setData("IGNORE_EVENTS", null);
        }
    }

    /**
     * Returns true if the user changed a setting, otherwise false.
     */
    @Override
    public boolean isModified() {
        // Checks each setting in turn, and the first difference throws SettingModifiedException,
        // which is caught below and returns true. Any other Throwable, such as a null config
        // value, also counts as modified. Reaching the end returns false.
        final ServiceConfig sc = config.getConfig();
        final ServiceBackupConfig sbc = sc.serviceBackup;
        try {
            // == High Bandwidth limit

            final float highBandwidthRate = this.highBandwidthSelector.getRate();
            // Rates are compared as exact floats, so any change in the selector's rate counts as
            // modified.
            if (highBandwidthRate != sbc.highBandwidthRate.getValue().floatValue()) {
                throw new SettingModifiedException("highBandwidthRate");
            }

            // == Low Bandwidth limit
            final float lowBandwidthRate = this.lowBandwidthSelector.getRate();
            if (lowBandwidthRate != sbc.lowBandwidthRate.getValue().floatValue()) {
                throw new SettingModifiedException("lowBandwidthRate");
            }

            // == LAN High Bandwidth limit
            final float lanHighBandwidthRate = this.lanHighBandwidthSelector.getRate();
            if (lanHighBandwidthRate != sbc.lanHighBandwidthRate.getValue().floatValue()) {
                throw new SettingModifiedException("lanHighBandwidthRate");
            }

            // == LAN Low Bandwidth limit
            final float lanLowBandwidthRate = this.lanLowBandwidthSelector.getRate();
            if (lanLowBandwidthRate != sbc.lanLowBandwidthRate.getValue().floatValue()) {
                throw new SettingModifiedException("lanLowBandwidthRate");
            }

            // == Proxy Enabled
            if (this.proxyEnabled.isModified()) {
                throw new SettingModifiedException("useProxy");
            }

            // == Proxy URL
            if (this.proxyUrl.isModified()) {
                throw new SettingModifiedException("remotePACFileUrl");
            }

            // == Message Buffer Size
            if (this.wanOutboundMessageBufferSize.isModified() && !this.wanOutboundMessageBufferSize.isEmpty()) {
                throw new SettingModifiedException("wanOutboundMessageBufferSize");
            }

            if (this.wanInboundMessageBufferSize.isModified() && !this.wanInboundMessageBufferSize.isEmpty()) {
                throw new SettingModifiedException("wanInboundMessageBufferSize");
            }

            if (this.lanOutboundMessageBufferSize.isModified() && !this.lanOutboundMessageBufferSize.isEmpty()) {
                throw new SettingModifiedException("lanOutboundMessageBufferSize");
            }

            if (this.lanInboundMessageBufferSize.isModified() && !this.lanInboundMessageBufferSize.isEmpty()) {
                throw new SettingModifiedException("lanInboundMessageBufferSize");
            }

            // == Bandwidth QOS (LAN)
            Integer configTrafficClass = sbc.lanTcpTrafficClass.getValue();
            // A combo left on the custom-entry item reads as 0, so it counts as modified unless
            // the stored class is 0.
            int selectedTrafficClass = getSelectedBandwidthQOS(this.lanBandwidthQOS);

            if (configTrafficClass.intValue() != selectedTrafficClass) {
                throw new SettingModifiedException("lanBandwidthQOS");
            }

            // == Bandwidth QOS (WAN)
            configTrafficClass = sbc.wanTcpTrafficClass.getValue();
            selectedTrafficClass = getSelectedBandwidthQOS(this.wanBandwidthQOS);

            // The selected int is boxed for equals, which compares values the same way the LAN
            // check above does.
            if (!configTrafficClass.equals(selectedTrafficClass)) {
                throw new SettingModifiedException("wanBandwidthQOS");
            }

            return false;
        } catch (final SettingModifiedException pe) {
            if (log.isTraceEnabled()) {
                log.trace(pe.getName() + " modified");
            }
            return true;
        } catch (final Throwable e) {
            if (log.isTraceEnabled()) {
                log.trace(e.getMessage());
            }
            return true;
        }
    }

    @Override
    public boolean isBackupDataLost() {
        // this tab does not delete backup data
        return false;
    }

    @Override
    public void reset() {
        // do nothing
    }

    @Override
    public void revert() {
        // Reloads the computer fields first, then the config values including rates and QoS
        // selections, with combo events muted.
        handleModelUpdate(thisComputer);
        handleModelUpdate(config);

        // Calls update(true), where handleModelUpdate calls update(false) on the same fields.
        this.proxyEnabled.update(true);
        this.proxyUrl.update(true);

        this.wanOutboundMessageBufferSize.update(true);
        this.wanInboundMessageBufferSize.update(true);
        this.lanOutboundMessageBufferSize.update(true);
        this.lanInboundMessageBufferSize.update(true);

        // Reapplies the proxy URL enablement rule, because revert may change the checkbox without
        // firing its selection listener.
        this.proxyUrl.getControl().setEnabled(this.proxyEnabled.getValue() && !this.proxyUrl.isLocked());
    }

    @Override
    public void save(final SettingsPanel.Event.SettingsSubmitEvent event) {
        // Returns early when nothing differs, so no config is created through the event.
        if (!this.isModified()) {
            return;
        }

        // Values are written into the config supplied by the event, not into the model's live
        // config.
        final ServiceConfig sc = event.createConfig();

        // handleModelUpdate disables a selector when its setting is locked, so locked rates are
        // never written.
        if (this.highBandwidthSelector.isEnabled()) {
            final float highBandwidthRate = this.highBandwidthSelector.getRate();
            sc.serviceBackup.highBandwidthRate.setValue(highBandwidthRate);
        }

        if (this.lowBandwidthSelector.isEnabled()) {
            final float lowBandwidthRate = this.lowBandwidthSelector.getRate();
            sc.serviceBackup.lowBandwidthRate.setValue(lowBandwidthRate);
        }

        if (this.lanHighBandwidthSelector.isEnabled()) {
            final float highBandwidthRate = this.lanHighBandwidthSelector.getRate();
            sc.serviceBackup.lanHighBandwidthRate.setValue(highBandwidthRate);
        }

        if (this.lanLowBandwidthSelector.isEnabled()) {
            final float lowBandwidthRate = this.lanLowBandwidthSelector.getRate();
            sc.serviceBackup.lanLowBandwidthRate.setValue(lowBandwidthRate);
        }

        // Combo enablement mirrors the lock on the traffic-class setting, as set in
        // handleModelUpdate.
        if (this.lanBandwidthQOS.isEnabled()) {
            final int qos = getSelectedBandwidthQOS(this.lanBandwidthQOS);
            sc.serviceBackup.lanTcpTrafficClass.setValue(qos);
        }

        if (this.wanBandwidthQOS.isEnabled()) {
            final int qos = getSelectedBandwidthQOS(this.wanBandwidthQOS);
            sc.serviceBackup.wanTcpTrafficClass.setValue(qos);
        }

        // Form fields are skipped when locked, so locked values stay as they are in the new
        // config.
        if (!this.proxyEnabled.isLocked()) {
            sc.servicePeer.useProxy.setValue(this.proxyEnabled.getValue());
        }

        if (!this.proxyUrl.isLocked()) {
            sc.servicePeer.remotePACFileUrl.setValue(this.proxyUrl.getValue());
        }

        if (!this.wanOutboundMessageBufferSize.isLocked()) {
            sc.servicePeer.outboundMessageBufferSize.setValue(this.wanOutboundMessageBufferSize.getValue());
        }

        if (!this.wanInboundMessageBufferSize.isLocked()) {
            sc.servicePeer.inboundMessageBufferSize.setValue(this.wanInboundMessageBufferSize.getValue());
        }

        if (!this.lanOutboundMessageBufferSize.isLocked()) {
            sc.servicePeer.siteLocalOutboundMessageBufferSize.setValue(this.lanOutboundMessageBufferSize
                    .getValue());
        }
        if (!this.lanInboundMessageBufferSize.isLocked()) {
            sc.servicePeer.siteLocalInboundMessageBufferSize.setValue(this.lanInboundMessageBufferSize
                    .getValue());
        }

    }

    @Override
    public void validate(final Set<CPErrors.Error> errors) {
        // A null value in any of the four buffer fields, for example from an empty text box, adds
        // a single MISSING_MESSAGE_BUFFER_SIZE error.
        if (this.wanOutboundMessageBufferSize.getValue() == null
                || this.wanInboundMessageBufferSize.getValue() == null
                || this.lanOutboundMessageBufferSize.getValue() == null
                || this.lanInboundMessageBufferSize.getValue() == null) {
            errors.add(new CPErrors.Error(CPErrors.PreferencesPanel.MISSING_MESSAGE_BUFFER_SIZE));
        }
    }

    /**
     * Maps the combo index to its qosList value; for example, index 2 (reliability) gives 4. No
     * selection (-1) or the custom-entry item gives 0, and the assertion fails when assertions are
     * on.
     */
    private int getSelectedBandwidthQOS(final Combo bandwidthQOS) {
        final int selected = bandwidthQOS.getSelectionIndex();
        if (selected < 0 || selected >= (bandwidthQOS.getItemCount() - 1)) {
            assert (false) : "Invalid Combo selected index.";
            return 0;
        }
        return this.qosList.get(selected).intValue();
    }

    /**
     * Finds qos in qosList, adding it to both combos when missing, and selects it only if it is
     * not already selected. For example, 46 with the default list is appended at index 4,
     * "DSCP-46" is inserted at combo position 4, and the custom entry moves to 5.
     */
    private void setSelectedBandwidthQOS(final int qos, final Combo bandwidthQOS) {
        int index = this.qosList.indexOf(qos);
        if (index < 0) {
            index = addQOS(qos);
        }
        // The target index must fall before the custom-entry item; otherwise qosList and the combo
        // items no longer line up.
        assert !(index < 0 | index >= (bandwidthQOS.getItemCount() - 1)) : "Invalid index, qosList is out of sync with Combo.";
        if (index != bandwidthQOS.getSelectionIndex()) {
            bandwidthQOS.select(index);
        }
    }

    /**
     * Returns the existing index for a value already listed, so duplicates are never added. A new
     * value goes at the end of qosList and at position getItemCount() - 1 in both combos, just
     * before the custom entry, which keeps list index and combo index equal.
     */
    private int addQOS(final int qos) {
        int i = this.qosList.indexOf(qos);
        if (i < 0) {
            // We have not seen this value before, store it as an option in
            // the combo
            this.qosList.add(Integer.valueOf(qos));
            i = this.qosList.size() - 1;
            lanBandwidthQOS.add(DSCP_PREFIX + qos, lanBandwidthQOS.getItemCount() - 1);
            wanBandwidthQOS.add(DSCP_PREFIX + qos, wanBandwidthQOS.getItemCount() - 1);
        }
        return i;
    }

    /**
     * Enables the discovery button only while the cpc computer is connected. For an update about
     * this computer it also refreshes the address and status fields and keeps the button disabled
     * while discovery is running; a null status counts as not running. For updates about any other
     * computer, only the connection state decides.
     */
    public void handleModelUpdate(final ComputerModel model) {
        boolean discoveryEnabled = ComputerListModel.getInstance().isConnected(cpcComputer);
        boolean myComputer = (thisComputer.getGuid() == model.getGuid());
        if (myComputer) {
            final String fullAddress = model.getFullAddress();
            SWTUtil.setText(internalAddress, fullAddress);

            final String publicDisplayAddress = model.getDisplayPublicAddress();
            SWTUtil.setText(externalAddress, publicDisplayAddress);

            final ConnectionDiscoveryStatus status = model.getConnectionDiscoveryStatus();
            discoveryEnabled = discoveryEnabled && (status == null || !status.isRunning());
            // The status line is built for null as well as non-null status, so the field is
            // refreshed even before discovery has ever run.
            final String statusText = ConnectionDiscoveryStatusText.getStatusLine(status);
            SWTUtil.setText(connectionDiscoveryStatus, statusText);
        }
        connectionDiscoveryButton.setEnabled(discoveryEnabled);
    }

    /**
     * Reads from the tab's own config field rather than from the model argument. Each widget takes
     * its stored value and is disabled when that setting is locked.
     */
    public void handleModelUpdate(final ConfigModel model) {
        try {
            // Mutes the QoS combo listener so the select calls below do not open the custom DSCP
            // dialog.
            setIgnoreEvents(true);

            final ServiceConfig sc = config.getConfig();
            final ServiceBackupConfig sbc = sc.serviceBackup;

            final float highRate = sbc.highBandwidthRate.getValue().floatValue();
            this.highBandwidthSelector.setRate(highRate);
            this.highBandwidthSelector.setEnabled(!(sbc.highBandwidthRate.isLocked()));

            final float lowRate = sbc.lowBandwidthRate.getValue().floatValue();
            this.lowBandwidthSelector.setRate(lowRate);
            this.lowBandwidthSelector.setEnabled(!(sbc.lowBandwidthRate.isLocked()));

            final float lanHighRate = sbc.lanHighBandwidthRate.getValue().floatValue();
            this.lanHighBandwidthSelector.setRate(lanHighRate);
            this.lanHighBandwidthSelector.setEnabled(!(sbc.lanHighBandwidthRate.isLocked()));

            final float lanLowRate = sbc.lanLowBandwidthRate.getValue().floatValue();
            this.lanLowBandwidthSelector.setRate(lanLowRate);
            this.lanLowBandwidthSelector.setEnabled(!(sbc.lanLowBandwidthRate.isLocked()));

            this.proxyEnabled.update(false);
            this.proxyUrl.update(false);
            // Proxy URL enablement depends on the checkbox value that was just loaded, so it has
            // to follow update(false).
            this.proxyUrl.getControl().setEnabled(this.proxyEnabled.getValue() && !this.proxyUrl.isLocked());

            this.wanOutboundMessageBufferSize.update(false);
            this.wanInboundMessageBufferSize.update(false);
            this.lanOutboundMessageBufferSize.update(false);
            this.lanInboundMessageBufferSize.update(false);

            Integer qos = sbc.lanTcpTrafficClass.getValue();
            // A stored class that is not in qosList yet, such as 46, is added to both combos as
            // "DSCP-46" before it is selected.
            setSelectedBandwidthQOS(qos, this.lanBandwidthQOS);
            this.lanBandwidthQOS.setEnabled(!(sbc.lanTcpTrafficClass.isLocked()));
            qos = sbc.wanTcpTrafficClass.getValue();
            setSelectedBandwidthQOS(qos, this.wanBandwidthQOS);
            this.wanBandwidthQOS.setEnabled(!(sbc.wanTcpTrafficClass.isLocked()));

        } finally {
            setIgnoreEvents(false);
        }

    }

    /**
     * Key for the control group whose visibility is switched as one; it holds the LAN column
     * controls and the WAN and LAN headers.
     */
    private enum Controls {
        HiddenLan;
    }

}
