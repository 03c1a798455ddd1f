/*
 * Builds a bordered group widget for one backup set, nesting two titled groups: one wraps a
 * destinations composite and the other a files-to-back-up composite, each laid out by its own grid
 * form. The constructor loads the set's config from the global config model and builds both
 * sections. It then applies portlet or non-portlet styling and registers as an observer of both
 * the set config and the global model; a dispose listener removes both registrations. Each model
 * update refreshes the title and relays out the widget, and a title click runs an action that
 * opens this set's settings.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.desktop.actions.ShowSettingsBackupSetAction;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.model.BackupSetConfigModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.service.CPText;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;

public class BackupSetPortlet extends StyleableGroup implements IModelObserver, StyleableGroup.Event {

    private CPGridFormBuilder form;
    private BackupSetConfigModel config;

    // Destinations
    private StyleableGroup destinationsGroup;
    private CPGridFormBuilder destinationsForm;
    private BackupSetDestinationsComposite destinations;

    // Files To Back Up
    private StyleableGroup filesGroup;
    private CPGridFormBuilder filesToBackUpForm;
    private FilesToBackupComposite filesToBackup;

    /**
     * Stays null until the first setPortletMode call, which lets that first call apply styling
     * even when the inherited mode already equals the requested one.
     */
    private Boolean portlet = null;

    public BackupSetPortlet(Composite parent, DestinationParent layoutParent, long backupSetId, boolean portletMode) {
        super(parent, null, SWT.NONE);

        this.config = ConfigModel.getInstance().getBackupSet(backupSetId);
        this.config.addObserver(this);

        form = new CPGridFormBuilder(this);

        setTitleFont(CPFont.PORTLET_TITLE_BOLD);
        setBorderColor(CPColor.PORTLET_BORDER);
        setFillColor(CPColor.BACKUP_SET_PORTLET_BACKGROUND);
        setBackground(CPColor.BACKGROUND);
        setBorderWidth(1);

        // This name can be replaced almost at once: handleModelUpdate at the end of the
        // constructor calls refreshTitle, which clears the title unless portlet mode is on.
        if (config.hasSet() && LangUtils.hasValue(config.getSet().name.getValue())) {
            String title = config.getSet().name.getValue();
            setTitle(title);
        }

        // Registers this object for title click events, which arrive in handleEvent.
        addListener(getListener(), this);

        // DESTINATION(S)
        destinationsGroup = form.createStyleableGroup(null);
        destinationsGroup.setBackground(CPColor.BACKUP_SET_PORTLET_BACKGROUND);
        destinationsForm = new CPGridFormBuilder(destinationsGroup);
        destinationsForm.layout().margin(CPLayout.Portlet.MARGINS);
        destinationsGroup.setTitleFont(CPFont.PORTLET_TITLE);
        destinationsGroup.setTitleColor(CPColor.PORTLET_TITLE);
        destinationsGroup.setBorderColor(CPColor.BACKUP_SET_PORTLET_BORDER);
        destinationsGroup.setFillColor(CPColor._CommonColor.WHITE);
        destinationsGroup.setBorderWidth(1);

        String title = CPText.getString("Destinations.title");
        destinationsGroup.setTitle(title);

        destinations = new BackupSetDestinationsComposite(destinationsGroup, layoutParent, config);
        destinationsForm.layout(destinations).fill(true, false);

        // FILE(S) TO BACK UP
        filesGroup = form.createStyleableGroup(null);
        filesGroup.setBackground(CPColor.BACKUP_SET_PORTLET_BACKGROUND);
        filesToBackUpForm = new CPGridFormBuilder(filesGroup);
        filesToBackUpForm.layout().margin(CPLayout.Portlet.MARGINS);
        filesGroup.setTitleFont(CPFont.PORTLET_TITLE);
        filesGroup.setTitleColor(CPColor.PORTLET_TITLE);
        filesGroup.setBorderColor(CPColor.BACKUP_SET_PORTLET_BORDER);
        filesGroup.setFillColor(CPColor._CommonColor.WHITE);
        filesGroup.setBorderWidth(1);

        String title1 = filesGroup.getString("FilesToBackUp.title");
        filesGroup.setTitle(title1);

        filesToBackup = new FilesToBackupComposite(filesGroup, layoutParent, config);
        filesToBackUpForm.layout(filesToBackup).fill(true, false);

        // Must come after both groups and forms are built, since setPortletMode dereferences
        // destinationsGroup, filesGroup, both section forms and destinations.
        setPortletMode(portletMode);

        // The initial call brings the title in line with the current mode and runs a full layout
        // before any model notification arrives.
        handleModelUpdate(config);

        ConfigModel.getInstance().addObserver(this);
        final BackupSetPortlet self = this;
        // Unregisters from both observed models on dispose so that later notifications do not
        // reach a disposed widget.
        this.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent event) {
                ConfigModel.getInstance().removeObserver(self);
                config.removeObserver(self);
            }
        });
    }

    @Override
    public void setPortletMode(boolean portlet) {
        // Returns early only when the mode is unchanged and a mode was already applied; for
        // example, passing false while the inherited mode is false still restyles on the first
        // call because this.portlet is null.
        if (this.isPortletMode() == portlet && this.portlet != null) {
            return;
        }
        this.portlet = portlet;
        super.setPortletMode(portlet);
        if (portlet) {
            this.destinationsGroup.setBorderColor(CPColor.BACKUP_SET_PORTLET_BORDER);
            this.filesGroup.setBorderColor(CPColor.BACKUP_SET_PORTLET_BORDER);
            this.destinationsForm.getComposite().setBackground(CPColor.BACKUP_SET_PORTLET_BACKGROUND);
            this.filesToBackUpForm.getComposite().setBackground(CPColor.BACKUP_SET_PORTLET_BACKGROUND);
            // Portlet mode sets explicit outer margins and a spacing of 7, while the else branch
            // sets no margins and uses a spacing of 8.
            this.form.layout().compact().margin(13, 7, 13, 17).spacing(7);
        } else {
            this.destinationsGroup.setBorderColor(CPColor.PORTLET_BORDER);
            this.filesGroup.setBorderColor(CPColor.PORTLET_BORDER);
            this.destinationsForm.getComposite().setBackground(CPColor.BACKGROUND);
            this.filesToBackUpForm.getComposite().setBackground(CPColor.BACKGROUND);
            this.form.layout().compact().spacing(8);
        }
        // The destinations help is shown only outside portlet mode.
        destinations.setShowHelp(!portlet);

        // Both section composites and this group are redrawn so the new border and background
        // colors appear at once.
        destinationsForm.getComposite().redraw();
        filesToBackUpForm.getComposite().redraw();
        this.redraw();
    }

    public long getBackupSetId() {
        return config.getId();
    }

    @Override
    public void layout(boolean changed, boolean all) {
        // The horizontal-fill hints for both section forms are reapplied before every layout pass,
        // then the inherited layout runs.
        form.layout(destinationsForm).fill(true, false);
        form.layout(filesToBackUpForm).fill(true, false);
        super.layout(changed, all);
    }

    /**
     * @see com.ixlatra.desktop.interfaces.IModelObserver#handleModelUpdate(com.ixlatra.desktop.model.ConfigModel)
     */
    @Override
    public void handleModelUpdate(ConfigModel model) {
        // The global-model and set-model callbacks behave the same way: refresh the title, then
        // lay out all descendants again.
        refreshTitle();
        layout(true, true);

    }

    /**
     * @see com.ixlatra.desktop.interfaces.IModelObserver#handleModelUpdate(com.ixlatra.desktop.model.BackupSetConfigModel)
     */
    @Override
    public void handleModelUpdate(BackupSetConfigModel model) {
        refreshTitle();
        layout(true, true);

    }

    /**
     * Shows the backup set name as title in portlet mode, no title otherwise.
     */
    private void refreshTitle() {
        // The title is the set name only when a set exists and portlet mode is on; in every other
        // case it is cleared to null.
        if (config.hasSet() && isPortletMode()) {
            String correctTitle = config.getSet().name.getValue();

            final String currentTitle = getTitle();
            // The title is set only when it differs, which avoids needless title updates on
            // repeated notifications.
            if (!LangUtils.equals(correctTitle, currentTitle)) {
                setTitle(correctTitle);
            }
        } else {
            setTitle(null);
        }
    }

    /**
     * @see com.renrilin.swt.component.StyleableGroup.Event#handleEvent(com.renrilin.swt.component.StyleableGroup.Event.TitleClickEvent)
     */
    @Override
    public void handleEvent(TitleClickEvent event) {
        // Opens the settings for this set by its id through the action manager.
        if (config != null) {
            ActionManager.run(new ShowSettingsBackupSetAction(config.getId()));
        }
    }

}
