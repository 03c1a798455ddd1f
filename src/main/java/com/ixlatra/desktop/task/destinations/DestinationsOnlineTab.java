/*
 * Lists the online backup targets and, for the selected one, builds a help panel with a title, an
 * optional license panel, a description and a start button. The tab observes LicenseModel from
 * construction until it is disposed. When a consumer client has the cloud target selected,
 * handleModelUpdate(LicenseModel) shows the description and button only if hosted backup is
 * authorized. The help panel is rebuilt for each selection. Its dispose listener clears the fields
 * that point into it, and the null checks in handleComputerSelected and handleModelUpdate depend
 * on that.
 */
package com.ixlatra.desktop.task.destinations;

import com.ixlatra.desktop.components.ComputerList;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.model.UserListModel;
import com.ixlatra.desktop.task.settings.SettingsAccountLicensePortlet;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.utils.SkinProperties;
import com.renrilin.backup.C42PermissionBackup;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class DestinationsOnlineTab extends AbstractDestinationsTab implements IModelObserver {
    private Button startBackupButton;
    private CPGridFormBuilder topRightForm;
    private Label topRightLogo;
    private Label title;
    private Label line3;
    private CPGridFormBuilder helpForm;
    private SettingsAccountLicensePortlet licensePortlet;

    public DestinationsOnlineTab(Composite parent) {
        super(parent, "Destinations.Online");
        final DestinationsOnlineTab self = this;

        // Registers with the shared license model; the dispose listener below removes the
        // registration, so a disposed tab is not notified.
        LicenseModel.getInstance().addObserver(this);
        this.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                LicenseModel.getInstance().removeObserver(self);
            }
        });
    }

    @Override
    protected ComputerList.IComputerListFilter getComputerListFilter() {
        return new ComputerList.IComputerListFilter() {
            @Override
            public boolean isIncluded(ComputerModel c) {
                // Checks run in order: children, unavailable targets and this machine are excluded
                // first, and cloud or server computers are then included. Other computers are
                // excluded on consumer clients. Otherwise they are included, except the user's own
                // when autoOfferSelf is set; for example, an own computer on a non-consumer client
                // with autoOfferSelf returns false.
                if (c.isChild()) {
                    return false;
                } else if (!c.isAvailableTarget()) {
                    return false;
                } else if (c.isSelf()) {
                    return false;
                } else if (c.isCpc() || c.isServer()) {
                    return true;
                } else {
                    boolean consumer = AppModel.getInstance().isConsumer();
                    if (consumer) {
                        return false;
                    } else {
                        boolean autoOfferSelf = UserListModel.getInstance().getMyUser().isAutoOfferSelf();
                        if (autoOfferSelf) {
                            return !c.isOwn();
                        }
                        return true;
                    }
                }
            }
        };
    }

    @Override
    public void handleComputerSelected(ComputerModel lComputer) {
        super.handleComputerSelected(lComputer);
        // The button may be null or disposed, because the help panel's dispose listener clears it
        // and the panel is rebuilt for each selection.
        if (startBackupButton != null && !startBackupButton.isDisposed()) {
            // disable the button if no computer is selected
            startBackupButton.setEnabled(lComputer != null);
        }
    }

    @Override
    public AppComposite createHelpComposite(ComputerModel selectedComputer) {
        if (selectedComputer == null) {
            // With no selection, no help panel is built.
            return null;
        }
        final DestinationsOnlineTab self = this;
        AppComposite help = new AppComposite(bottom, this.getId(), SWT.NONE);
        // Clears references into the panel when it is disposed, so later license updates and
        // selection changes skip widgets that no longer exist.
        help.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                self.helpForm = null;
                self.title = null;
                self.line3 = null;
                self.startBackupButton = null;
            }
        });

        helpForm = new CPGridFormBuilder(help);

        // bottomForm belongs to the base class; the help form is added to it filling the width.
        bottomForm.layout(helpForm).fill(true, false);
        title = helpForm.createLabel();
        title.setFont(CPFont.TASK_TAB);
        Color themeFontColor = SkinProperties.getInstance().getThemeFontColor();
        title.setForeground(themeFontColor);

        boolean consumer = AppModel.getInstance().isConsumer();
        if (consumer) {
            licensePortlet = new SettingsAccountLicensePortlet(helpForm.getComposite(), this, false);
            helpForm.layout(licensePortlet).fill(true, false).span(2);
        }
        line3 = helpForm.createLabel("Destinations.Online.helpDescription3", selectedComputer.getDisplayName());

        startBackupButton = helpForm.createButton("button.startBackup");
        startBackupButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                clickStartBackup();
            }
        });

        // The title text is set here only on consumer clients; otherwise the title label keeps no
        // text.
        if (consumer) {
            String txt = getString("Destinations.Online.helpTitle", selectedComputer.getDisplayName());
            title.setText(txt);
        }

        // Applies the current license state once at build time, so line3 and the button are
        // included or excluded before the form is laid out.
        handleModelUpdate(LicenseModel.getInstance());
        helpForm.layout().compact().columns(2).spacing(4, 15);
        helpForm.layout(title).fill(true, false).span(2);
        helpForm.layout(line3).align(SWT.DEFAULT, SWT.CENTER);

        return help;
    }

    @Override
    public void selectComputer(long guid) {
        // A guid of zero selects the cloud computer instead.
        if (guid == 0) {
            // go to the CPC
            guid = SocialNetworkModel.getInstance().getCpc().getGuid();
        }
        super.selectComputer(guid);
    }

    @Override
    protected void createTopRight(AppComposite composite) {
        topRightForm = new CPGridFormBuilder(composite);
        if (SystemProperties.isOs(Os.Macintosh)) {
            topRightForm.getComposite().setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
        }
        topRightLogo = topRightForm.createLabel();
        topRightForm.layout().compact().columns(2).spacing(4).margin(45, 20, 0, 0);
        topRightForm.layout(topRightLogo).align(SWT.LEFT, SWT.CENTER);

        layout(true, true);
    }

    @Override
    protected void updateTopRight(ComputerModel computer) {
        // The logo appears only for the cloud computer on a consumer client and is cleared for
        // every other selection.
        if (computer != null && computer.isCpc() && AppModel.getInstance().isConsumer()) {
            Image img = CPImage.getImage("crashplan_plus_cloud");
            topRightLogo.setImage(img);
        } else {
            topRightLogo.setImage(null);
        }
    }

    /**
     * Takes effect only when the selected computer is the cloud target on a consumer client and
     * the help panel exists; title is null once the panel has been disposed.
     */
    public void handleModelUpdate(LicenseModel model) {
        // hide then show the controls depending whether they have online backup privileges
        // also update the header text which will need to customized for the cpc
        if (getSelected() != null && getSelected().isCpc() && AppModel.getInstance().isConsumer() && title != null) {
            String titleText = getString("Destinations.Online.helpTitle", getSelected().getDisplayName());
            title.setText(titleText);

            // Without hosted backup permission, line3 and the start button are excluded from the
            // layout rather than just hidden, so they take no space.
            boolean auth = model.isAuthorized(C42PermissionBackup.Backup.HOSTED);

            helpForm.layout(line3).include(auth);
            helpForm.layout(startBackupButton).include(auth);
            this.layout(true, true);
        }
    }
}
