/*
 * Shows the computers that back up to this machine as one row per source, or a set of help links
 * when there are none. The portlet observes the social network model, this machine's own computer
 * model and every source it shows, and all their updates go to a handleModelUpdate overload. Most
 * updates call buildComputersForm, which rebuilds the rows only when the sorted list of source
 * GUIDs has changed. A change to this machine only refreshes the backup code link. layoutControls
 * runs after every update and shows either the source list or the help form, then lays out the
 * parent panel.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.desktop.actions.AttachArchiveAction;
import com.ixlatra.desktop.actions.ShowSettingsAction;
import com.ixlatra.desktop.actions.ShowSettingsBackupInboundDialogAction;
import com.ixlatra.desktop.actions.ToggleInboundBackupAction;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPFormBuilder;
import com.ixlatra.desktop.layout.CPFormLayoutDataBuilder;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.task.settings.SettingsPanel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.service.CPText;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.ImageButton;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.layout.LayoutData;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

/**
 * Portlet listing the source computers that back up to this one,
 * with help links shown when there are none.
 */
public class BackupSourcesPortlet extends StyleableGroup implements IModelObserver {

    private static final Logger log = LoggerFactory.getLogger(BackupSourcesPortlet.class);
    /**
     * The identifier passed to the superclass is built from the simple names of the panel class
     * and this class, joined by a dot.
     */
    public static final String ID = BackupPanel.class.getSimpleName() + "." + BackupSourcesPortlet.class.getSimpleName();

    private final AppModel appModel;
    private final SocialNetworkModel social;
    private final DestinationParent parentPanel;
    private final GridFormBuilder form;
    private final GridFormBuilder sourcesForm;
    private final BackupSourcesMenu menu;
    private final ImageButton menuButton;
    private final CPFormBuilder helpForm;
    private final Label dIcon;
    private final Link disable;
    private final Label bcIcon;
    private final Link backupCode;
    private final Label attachIcon;
    private final Link attach;

    /**
     * Holds the rows now on screen, in the sorted order of their computers. buildComputersForm
     * compares it with the freshly sorted model list to decide whether to rebuild. Whether it is
     * empty decides if the list or the help form is shown.
     */
    private final List<BackupSourceLine> computers = new ArrayList<BackupSourceLine>();

    public BackupSourcesPortlet(AppComposite parent, DestinationParent panel, AppModel app) {
        super(parent, ID, parent.getStyle());
        // The anonymous listener below uses self to reach the menu field.
        final BackupSourcesPortlet self = this;
        this.appModel = app;
        this.social = app.getSocial();
        // Two observer registrations: the social model delivers network changes, and this
        // machine's computer model delivers backup code changes. The list starts empty, because
        // rows are only added when a model update calls buildComputersForm.
        this.social.addObserver(this);
        this.social.getMyComputer().addObserver(this);
        this.parentPanel = panel;
        setTitleFont(CPFont.PORTLET_TITLE);
        setTitleColor(CPColor.PORTLET_TITLE);
        setBorderColor(CPColor.PORTLET_BORDER);
        setBorderWidth(1);
        setTitle(getString("title"));

        // The same context menu is attached to the portlet and to the sources composite, and the
        // down-arrow button opens it as well.
        menu = new BackupSourcesMenu(getShell());
        setMenu(menu.getMenu());
        CPGridFormBuilder parentForm = new CPGridFormBuilder(this);
        parentForm.layout().compact();

        menuButton = parentForm.createImageButton(CPImage.getButtonSkin("icon_down"));
        menuButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                self.menu.setVisible(true);
            }
        });
        parentForm.layout(menuButton).align(SWT.RIGHT, SWT.TOP);

        form = parentForm.createForm(1);
        parentForm.layout(form).fill(true, true);

        sourcesForm = form.createForm(1);
        sourcesForm.getComposite().setMenu(getMenu()); // So we can right click anywhere on the list, it'll still open the menu

        // Shown when there are no source computers
        helpForm = new CPFormBuilder(form.createChild());
        // Only consumer mode gets the backup code link. Otherwise bcIcon and backupCode stay null,
        // and layoutControls and handleModelUpdate check for that before using them.
        if (appModel.isConsumer()) {
            bcIcon = helpForm.createLabel();
            bcIcon.setImage(CPImage.getImage("icon_backup_code"));
            String code = social.getMyComputer().getBackupCode();
            // When there is no code yet, an empty argument is passed so the link text still
            // formats. handleModelUpdate refreshes the text when this machine's model reports a
            // code.
            Object[] objects = LangUtils.hasValue(code) ? new Object[] { code } : new Object[] { "" };
            backupCode = helpForm.createLink("backupCode", objects);
            backupCode.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // Opens the settings on the general tab first and then the inbound backup
                    // dialog, in that order.
                    ActionManager.run(new ShowSettingsAction(SettingsPanel.Tabs.GENERAL));
                    ActionManager.run(new ShowSettingsBackupInboundDialogAction());
                }
            });
            backupCode.setFont(CPFont.DEFAULT);
            backupCode.setForeground(CPColor.SOFT_BLACK_TEXT);
        } else {
            bcIcon = null;
            backupCode = null;
        }
        attachIcon = helpForm.createLabel();
        attachIcon.setImage(CPImage.getImage("icon_folder_removable_drive"));
        attach = helpForm.createLink("attach");
        attach.setFont(CPFont.DEFAULT);
        attach.setForeground(CPColor.SOFT_BLACK_TEXT);
        attach.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                ActionManager.run(new AttachArchiveAction());
            }
        });

        dIcon = helpForm.createLabel();
        dIcon.setImage(CPImage.getImage("icon_disable"));
        disable = helpForm.createLink("disable");
        disable.setFont(CPFont.DEFAULT);
        disable.setForeground(CPColor.SOFT_BLACK_TEXT);
        disable.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                ActionManager.run(new ToggleInboundBackupAction());
            }
        });

        // The first layout runs with the list still empty, so the help form is what shows until a
        // model update arrives.
        layoutControls();
    }

    @Override
    public void layoutControls() {
        LayoutData.Margin m = CPLayout.Portlet.MARGINS;
        form.layout().margin(m.left, 0, m.right, 20).spacing(2);

        // Rows are spaced 5 pixels apart on Mac and 9 elsewhere.
        int spacing = SystemProperties.isOs(Os.Macintosh) ? 5 : 9;
        sourcesForm.layout().compact().spacing(spacing);
        // The sources form is first excluded and is then included again only when rows exist. The
        // menu button is hidden when the list is empty.
        form.layout(sourcesForm).fill(true, false).include(false);
        boolean sourcesExist = LangUtils.hasElements(computers);
        menuButton.setVisible(sourcesExist);
        form.layout(sourcesForm).include(sourcesExist);

        // Exactly one of sourcesForm and helpForm is included at any time.
        form.layout(helpForm).include(!sourcesExist).fill(true, false);
        helpForm.layout().compact();
        helpForm.setFormLayoutDataBuilder(new CPFormLayoutDataBuilder().spacing(5, 0));
        // Attachments are set only while the help form is visible, and they stack from the top.
        // The backup code link goes at the top (consumer only). The attach link goes 8 pixels
        // below it, or at the top edge when there is no code link. The disable link goes 8 pixels
        // below attach.
        if (!sourcesExist) {
            boolean consumer = appModel.isConsumer();
            if (consumer) {
                helpForm.layout(bcIcon).include(true).leftEdge(backupCode);
                helpForm.layout(backupCode).include(true).after(bcIcon, null).topEdge().rightEdge();
            }
            helpForm.layout(attachIcon).leftEdge(attach);
            if (backupCode != null) {
                helpForm.layout(attach).after(attachIcon, null).top(new FormAttachment(backupCode, 8, SWT.BOTTOM)).rightEdge();
            } else {
                helpForm.layout(attach).after(attachIcon, null).topEdge();
            }
            helpForm.layout(dIcon).leftEdge(disable);
            helpForm.layout(disable).after(dIcon, null).top(new FormAttachment(attach, 8, SWT.BOTTOM));
        }
        // Passes true so the parent panel is laid out too, and a change in this portlet's height
        // reaches the enclosing panel.
        layoutView(true);
    }

    /**
     * Lays out this portlet and, if asked, the parent panel too.
     */
    public void layoutView(boolean panel) {
        // Passing true, true also lays out every descendant, not just the direct children.
        super.layout(true, true);
        if (panel) {
            // The parent panel first lays out the parent of each registered control, then its own
            // composite.
            parentPanel.layout();
        }
    }

    public void handleModelUpdate(SocialNetworkModel model) {
        buildComputersForm();
    }

    public void handleModelUpdate(ComputerModel model) {
        // A change to this machine can only alter the backup code text. A change to any other
        // computer may change which computers are sources, so it triggers a rebuild check.
        if (model.isSelf()) {
            if (this.backupCode != null) {
                String code = model.getBackupCode();
                String appName = CPText.getAppName();
                Object[] objects = LangUtils.hasValue(code) ? new Object[] { code } : new Object[] { "" };
                // Formats the same "backupCode" string key the constructor used, with the new code
                // as its argument.
                String txt = helpForm.getString("backupCode", objects);
                SWTUtil.setText(backupCode, txt);
                // The layout is redone because the new text can change the link's height.
                layoutControls();
            }
        } else {
            buildComputersForm();
        }
    }

    public void handleModelUpdate(UserModel model) {
        buildComputersForm();
    }

    private void buildComputersForm() {
        List<ComputerModel> computerList = new ArrayList<ComputerModel>();
        // Keeps only computers marked as sources, leaving out this machine itself.
        List<ComputerModel> modelComputerList = social.getComputers().getComputerModelsClone();
        for (ComputerModel cm : modelComputerList) {
            if (!cm.isSource() || cm.isSelf()) {
                continue;
            }

            computerList.add(cm);
        }
        // Sorting by ComputerModel's natural order lets the index-by-index comparison below line
        // up with the existing rows.
        Collections.sort(computerList);

        // A rebuild happens when the counts differ or when any position holds a different GUID.
        // For example, the rows [A, B] against the list [A, C] rebuild at index 1. The same GUIDs
        // in the same order keep the existing rows.
        boolean changed = computers.size() != computerList.size();
        if (!changed) {
            for (int i = 0; !changed && i < computers.size(); i++) {
                ComputerModel current = computers.get(i).getComputer();
                ComputerModel proposed = computerList.get(i);
                changed |= (current.getGuid() != proposed.getGuid());
            }
        }

        if (changed) {
            log.debug("REBUILD Backup Sources list - " + computers.size());
            // Each old row's computer first stops being observed and the row is then disposed, so
            // a computer that is no longer listed stops reaching this portlet.
            for (BackupSourceLine component : computers) {
                component.getComputer().removeObserver(this);
                if (!component.isDisposed()) {
                    component.dispose();
                }
            }
            computers.clear();

            for (ComputerModel cm : computerList) {
                // Child computers get no row and are not observed.
                if (cm.isChild()) {
                    continue;
                }

                // Each shown computer is observed, so its updates arrive at
                // handleModelUpdate(ComputerModel) and cause another rebuild check.
                cm.addObserver(this);
                BackupSourceLine row = new BackupSourceLine(sourcesForm.getComposite(), parentPanel, cm, true);
                sourcesForm.layout(row).fill(true, false);
                // Each row passes its events on to this portlet's listener.
                row.addListener(getListener());
                computers.add(row);
            }
        }
        // The layout is redone whether or not the rows changed.
        layoutControls();
    }
}
