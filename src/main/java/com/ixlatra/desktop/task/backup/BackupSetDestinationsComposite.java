/*
 * Builds the destination list for one backup set: a row for each destination computer and for each
 * suggested computer, plus, on consumer installs, a help block of three links that open the
 * destinations tabs. It observes the set config, the computer list, the global config and each
 * computer that has a row, and each of those notifications calls refresh. refresh recomputes which
 * computers to show and rebuilds the rows only when that list, or the count of safe destinations,
 * has changed; it then toggles the help block and the help label. The dispose listener removes all
 * of these observers, including the per-row ones.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.common.util.CPRule;
import com.ixlatra.desktop.actions.ShowDestinationsAction;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPFormBuilder;
import com.ixlatra.desktop.layout.CPFormLayoutDataBuilder;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPGridLayoutBuilder;
import com.ixlatra.desktop.layout.CPGridLayoutDataBuilder;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.BackupSetConfigModel;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.task.destinations.DestinationsPanel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.renrilin.backup.C42PermissionBackup;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;

public class BackupSetDestinationsComposite extends AppComposite implements IModelObserver {
    private static final Logger log = LoggerFactory.getLogger(BackupSetDestinationsComposite.class);

    public interface Spacing {
        public static final int BETWEEN_DESTINATIONS = 2;
    };

    /**
     * Threshold used twice in refresh: fewer configured destinations than this makes cloud or
     * server computers eligible as suggestions, and fewer safe destinations than this keeps the
     * help block shown.
     */
    private static final int SUGGESTED_TARGETS = 2;

    private final DestinationParent parentPanel;

    /**
     * Count of safe destinations at the last rebuild; it is null until the first rebuild, so in
     * consumer mode the first refresh that passes the early exit always rebuilds.
     */
    private Integer previousTargetCount;

    private BackupSetConfigModel config;

    private final GridFormBuilder form;
    private final AppComposite destinations;
    private final CPFormBuilder helpForm;
    /**
     * Rows currently shown, in the order of the computer list that built them; refresh compares
     * the new list against this one position by position.
     */
    private final List<BackupSetDestinationComposite> computerComponents = new ArrayList<BackupSetDestinationComposite>();
    private Label icon, fees, icon2, fees2, icon3, fees3;
    private Link name, name2, name3;

    private final Label helpLabel;

    private boolean showHelp = true;

    public BackupSetDestinationsComposite(AppComposite parent, DestinationParent panel, BackupSetConfigModel conf) {
        super(parent, "Backup.Set.Destinations", SWT.NONE);
        setBackgroundMode(SWT.INHERIT_DEFAULT);
        this.config = conf;
        this.parentPanel = panel;
        // Observers are registered before any widgets exist. The dispose listener below undoes
        // each one and unregisters the row computers by walking computerComponents at dispose
        // time.
        config.addObserver(this);
        SocialNetworkModel.getInstance().getComputers().addObserver(this);
        ConfigModel.getInstance().addObserver(this);
        addListener(SWT.Dispose, new Listener() {
            public void handleEvent(Event event) {
                config.removeObserver(BackupSetDestinationsComposite.this);
                SocialNetworkModel.getInstance().getComputers().removeObserver(BackupSetDestinationsComposite.this);
                ConfigModel.getInstance().removeObserver(BackupSetDestinationsComposite.this);
                for (BackupSetDestinationComposite component : computerComponents) {
                    component.getComputer().removeObserver(BackupSetDestinationsComposite.this);
                }
            }
        });

        form = new CPGridFormBuilder(this);
        setBackground(CPColor.BACKGROUND);

        // The row container and the help label start hidden; refresh sets their visibility once
        // the rows are known.
        destinations = form.createChild(null, 0);
        destinations.setBackground(CPColor.BACKGROUND);
        SWTUtil.setVisible(destinations, false);
        helpLabel = form.createLabel("Settings.Backup.Destinations.help");
        helpLabel.setBackground(CPColor.BACKGROUND);
        SWTUtil.setVisible(helpLabel, false);

        // Only consumer installs get the help block. Elsewhere helpForm is null, and every help
        // step in layout and refresh is skipped.
        if (AppModel.getInstance().isConsumer()) {
            helpForm = new CPFormBuilder(form.createChild("help"));
            helpForm.getComposite().setBackground(CPColor.BACKGROUND);

            icon = helpForm.createLabel();
            icon.setImage(CPImage.getImage("icon_friend"));

            name = helpForm.createLink();
            // Each name is wrapped in an anchor tag so the Link shows clickable text; selecting it
            // opens the matching destinations tab.
            String myFriend = MessageFormat.format("<a>{0}</a>", helpForm.getString("friend.name"));
            SWTUtil.setText(name, myFriend);
            name.setFont(CPFont.DEFAULT);
            name.setForeground(CPColor.SOFT_BLACK_TEXT);

            fees = helpForm.createLabel("friend.fees");
            fees.setFont(CPFont.SMALL);
            fees.setForeground(CPColor.FADED_TEXT);

            name.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event e) {
                    ActionManager.run(new ShowDestinationsAction(DestinationsPanel.Tab.FRIEND));
                }
            });

            icon2 = helpForm.createLabel();
            icon2.setImage(CPImage.getImage("icon_computer"));

            name2 = helpForm.createLink();
            String myComputer = MessageFormat.format("<a>{0}</a>", helpForm.getString("mycomputer.name"));
            SWTUtil.setText(name2, myComputer);
            name2.setFont(CPFont.DEFAULT);
            name2.setForeground(CPColor.SOFT_BLACK_TEXT);

            fees2 = helpForm.createLabel("mycomputer.fees");
            fees2.setFont(CPFont.SMALL);
            fees2.setForeground(CPColor.FADED_TEXT);

            name2.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event event) {
                    ActionManager.run(new ShowDestinationsAction(DestinationsPanel.Tab.COMPUTER));
                }
            });

            icon3 = helpForm.createLabel();
            icon3.setImage(CPImage.getImage("icon_folder_removable_drive"));

            name3 = helpForm.createLink();
            String txt = MessageFormat.format("<a>{0}</a>", helpForm.getString("folder.name"));
            SWTUtil.setText(name3, txt);
            name3.setFont(CPFont.DEFAULT);
            name3.setForeground(CPColor.SOFT_BLACK_TEXT);

            fees3 = helpForm.createLabel("folder.fees");
            fees3.setFont(CPFont.SMALL);
            fees3.setForeground(CPColor.FADED_TEXT);

            name3.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event event) {
                    ActionManager.run(new ShowDestinationsAction(DestinationsPanel.Tab.EXTERNAL_DRIVE));
                }
            });
        } else {
            helpForm = null;
        }

        layoutControls();
        refresh();
    }

    @Override
    public void layoutControls() {
        form.layout().compact();

        // Rows are packed with no spacing on Mac and with 4 pixels elsewhere.
        final int spacing = SystemProperties.isOs(Os.Macintosh) ? 0 : 4;
        new CPGridLayoutBuilder(destinations).compact().spacing(spacing);
        form.layout(destinations).fill(true, false);
        form.layout(helpLabel).fill(true, false);
        if (helpForm != null) {
            helpForm.layout().compact().margin(0, 0, 0, 15);
            helpForm.setFormLayoutDataBuilder(new CPFormLayoutDataBuilder().spacing(5, 0));
            form.layout(helpForm).fill(true, false);
        }

        // On Linux and Windows each link sits one pixel above its icon's top edge; other systems
        // keep it aligned at zero.
        int nameTopAdjustment = 0;
        if (SystemProperties.isOs(Os.Linux)) {
            nameTopAdjustment = -1;
        } else if (SystemProperties.isOs(Os.Windows)) {
            nameTopAdjustment = -1;
        }

        if (helpForm != null) {

            // Each help row places the link to the right of its icon and the fee label to the
            // right of the link. The second and third icons sit 8 pixels below the icon above
            // them, so the rows stack in a fixed order.
            helpForm.layout(name).after(icon, null).top(new FormAttachment(icon, nameTopAdjustment, SWT.TOP));
            helpForm.layout(fees).after(name);
            helpForm.layout(icon2).top(new FormAttachment(icon, 8, SWT.BOTTOM));
            helpForm.layout(name2).after(icon2, null).top(new FormAttachment(icon2, nameTopAdjustment, SWT.TOP));
            helpForm.layout(fees2).after(name2);
            helpForm.layout(icon3).top(new FormAttachment(icon2, 8, SWT.BOTTOM));
            helpForm.layout(name3).after(icon3, null).top(new FormAttachment(icon3, nameTopAdjustment, SWT.TOP));
            helpForm.layout(fees3).after(name3);
        }
        // Lays out this composite only; the parent panel is laid out again when refresh rebuilds
        // the rows.
        layoutView(false);
    }

    /**
     * Turning help off also stops suggested computers being added for a set that is not the
     * default, and can show the help label when no rows remain.
     */
    public void setShowHelp(boolean showHelp) {
        this.showHelp = showHelp;
        refresh();
    }

    /**
     * SWT layout with both flags set flushes cached sizes for this composite and all its
     * descendants; pass true when the overall height may change, so the parent panel adjusts as
     * well.
     */
    public void layoutView(boolean parent) {
        super.layout(true, true);
        if (parent) {
            parentPanel.layout();
        }
    }

    // **********************
    // Observers
    // **********************

    public void handleModelUpdate(ComputerModel model) {
        refresh();
    }

    public void handleModelUpdate(BackupSetConfigModel model) {
        refresh();
    }

    public void handleModelUpdate(ComputerListModel model) {
        refresh();
    }

    public void handleModelUpdate(ConfigModel model) {
        refresh();
    }

    public void refresh() {

        final ComputerListModel computers = SocialNetworkModel.getInstance().getComputers();
        // Until the set exists and the computer list is non-empty, nothing is touched, and any
        // rows keep showing whatever was last built.
        if (!config.hasSet() || computers.isEmpty()) {
            return;
        }
        // Configured destinations come first; guids that the computer list does not know are
        // skipped.
        List<ComputerModel> computerList = new ArrayList<ComputerModel>();
        List<Long> targetGuids = config.getSet().destinations.keySet();
        for (Long guid : targetGuids) {
            ComputerModel computer = computers.getComputer(guid);
            if (computer != null) {
                computerList.add(computer);
            }
        }

        final boolean hosted = LicenseModel.getInstance().isAuthorized(C42PermissionBackup.Backup.HOSTED);
        final boolean proe = ConfigModel.getInstance().getConfig().orgType.isEnterprise();
        // Cloud or server computers may be suggested for enterprise orgs, for hosted-backup
        // licenses, or when the set has fewer than two destinations.
        final boolean showCpcDestination = proe || hosted || targetGuids.size() < SUGGESTED_TARGETS;

        for (ComputerModel cm : computers.getComputerModelsClone()) {
            // Skips computers that cannot be targets or are already destinations. A cloud computer
            // or server is suggested when the flag above allows it, and any available target is
            // suggested while the set has no destinations; in both cases only while help is shown
            // or the set is the default. Example: with destination A and available computers C
            // (cloud) and F (neither cloud nor server), the list becomes A and C, because the set
            // is not empty.
            if (!cm.isAvailableTarget() || targetGuids.contains(cm.getGuid())) {
                continue;
            }

            final boolean showCpc = (cm.isCpc() || cm.isServer()) && showCpcDestination;
            if (showCpc || targetGuids.isEmpty()) {
                if (showHelp || config.isDefault()) {
                    computerList.add(cm);
                }
            }
        }

        // Sorted with the set-aware comparator so that positions can be compared with the existing
        // rows below.
        Collections.sort(computerList, new BackupDestinationComparator(config.getSet()));

        int targets = 0;
        // The rows are kept only when the new list has the same length and, at each position, the
        // same computer guid and authority guid as the current rows.
        boolean changed = computerComponents.size() != computerList.size();
        if (!changed) {
            for (int i = 0; !changed && i < computerComponents.size(); ++i) {
                final ComputerModel current = computerComponents.get(i).getComputer();
                final ComputerModel proposed = computerList.get(i);
                changed |= current.getGuid() != proposed.getGuid();
                changed |= !LangUtils.equals(current.getAuthorityGuid(), proposed.getAuthorityGuid());
            }
        }

        // In consumer mode, counts listed computers that are destinations of this set with SAFE
        // target status; a count different from the last rebuild forces a rebuild even when the
        // list is the same.
        if (helpForm != null) {
            for (ComputerModel computer : computerList) {
                final CPRule.BackupStatus sts = AppModel.getInstance().getTargetStatus(config.getId(), computer.getGuid());
                final boolean destination = config.isDestination(computer.getGuid());
                targets += destination && sts == CPRule.BackupStatus.SAFE ? 1 : 0;
            }
            changed |= previousTargetCount == null || previousTargetCount != targets;
        }

        if (helpForm != null) {
            // The help block stays in the layout while fewer than two destinations are safe and
            // help is on; this runs on every refresh, including those that keep the rows.
            form.layout(helpForm).include(targets < SUGGESTED_TARGETS && showHelp);
        }

        if (!changed) {
            return;
        }

        log.debug("REBUILD Destination Portlets (" + config.getSet().getId() + ") - " + computerList.size());

        // Old rows are detached from their computers before disposal, so no computer that is no
        // longer shown keeps this composite as an observer.
        this.previousTargetCount = targets;
        for (BackupSetDestinationComposite component : computerComponents) {
            component.getComputer().removeObserver(this);
            if (!component.isDisposed()) {
                component.dispose();
            }
        }
        computerComponents.clear();

        // Each row's computer is observed so its updates trigger refresh, and the row is given
        // this composite's getListener() result.
        for (ComputerModel computer : computerList) {
            computer.addObserver(this);
            BackupSetDestinationComposite row =
                    new BackupSetDestinationComposite(destinations, parentPanel, config, computer, true, true, false);
            new CPGridLayoutDataBuilder(row).fill(true, false);
            row.addListener(getListener());
            computerComponents.add(row);
        }

        // The row container is shown only when there is at least one row, and the plain help label
        // only when there are no rows and help is off.
        SWTUtil.setVisible(destinations, computerComponents.size() > 0);
        SWTUtil.setVisible(helpLabel, computerComponents.size() <= 0 && !showHelp);

        // The parent panel is laid out too, because the number of rows changes the height; this is
        // skipped while the composite is hidden.
        if (isVisible()) {
            layoutView(true);
        }
    }

}
