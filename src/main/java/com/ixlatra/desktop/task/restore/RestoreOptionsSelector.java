/*
 * Shows the current restore choices (which version, where to restore to, overwrite or rename,
 * which permissions) as one sentence with links in a text composite, and lets the user change them
 * by clicking those links. Clicks are handled in handleEvent, which updates the fields, sometimes
 * opening a directory or date-time dialog, and then calls refresh. refresh rebuilds the sentence
 * from the fields and lays out both this composite and the separate layout parent. The constructor
 * runs reset only after the text composite exists, because reset ends in refresh, which writes
 * into it. Changing the version fires a VersionTimestampChangedEvent, and listeners added without
 * event classes are subscribed to that event.
 */
package com.ixlatra.desktop.task.restore;

import com.ixlatra.desktop.components.DateTimeDialog;
import com.ixlatra.desktop.components.RemoteDirectoryDialog;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.SystemModel;
import com.ixlatra.desktop.utils.FileUtils;
import com.ixlatra.service.CPText;
import com.renrilin.event.IListener;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.TextComposite;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;

import java.text.DateFormat;
import java.util.Date;

public class RestoreOptionsSelector extends AppComposite {

    // -- CHILD COMPONENTS -------------------------------------------------------------------------------
    private final CPGridFormBuilder form;
    private final TextComposite text;

    // -- FIELDS -----------------------------------------------------------------------------------------
    private long versionTimestamp = 0l;
    /**
     * Null means each file goes back to its original location; otherwise this is the destination
     * directory shown in the sentence.
     */
    private String restorePath = null;
    private boolean overwrite = false;
    /**
     * Only picks the wording for a non-null path in the sentence: the default text or the specific
     * location text.
     */
    private boolean defaultRestorePathSelected = true;
    /**
     * Last directory picked with the browse dialog. The dialog opens there, and any unrecognised
     * "restorePath..." link switches back to it; reset seeds it with the default restore path.
     */
    private String browseRestorePath;
    private boolean useOriginalPermissions;

    /**
     * Composite that refresh lays out again after the sentence changes length, besides this one.
     */
    private final AppComposite layoutParent;

    // -- CONSTRUCTION -----------------------------------------------------------------------------------
    public RestoreOptionsSelector(final AppComposite parent, final AppComposite layoutParent) {
        super(parent, null, parent.getStyle());
        this.layoutParent = layoutParent;

        this.form = new CPGridFormBuilder(this);
        this.form.layout().compact();

        this.text = this.form.createTextComposite(null);
        this.form.layout(this.text).fill(true, false);
        // Link clicks in the text are handled by handleEvent below.
        this.text.addListener(getListener());

        // Must come after the text composite is created, since reset calls refresh, which sets its
        // text.
        reset();
    }

    // -- OPERATIONS -------------------------------------------------------------------------------------
    public void reset() {
        versionTimestamp = 0l;
        browseRestorePath = SystemModel.getInstance().getDefaultRestorePath();
        restorePath = browseRestorePath;
        overwrite = false;
        // Original permissions are the default on every OS except Windows, where the user's
        // permissions are the default.
        useOriginalPermissions = !SystemProperties.isOs(Os.Windows);
        refresh();
    }

    // -- ACCESSORS //
    public String getRestorePath() {
        return this.restorePath;
    }

    public long getVersionTimestamp() {
        return this.versionTimestamp;
    }

    public boolean isOverwrite() {
        return this.overwrite;
    }

    public boolean isUseOriginalPermissions() {
        return this.useOriginalPermissions;
    }

    public interface Event {

        public class VersionTimestampChangedEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = 4912823600141274028L;

            public VersionTimestampChangedEvent(final Object source) {
                super(source);
            }
        }

        public interface Listener {
            void handleEvent(VersionTimestampChangedEvent event);
        }
    }

    // -- EVENTS
    // --------------------------------------------------------------------------------------
    public void handleEvent(final TextComposite.Event.TextComponentLinkClickEvent event) {
        // Each href names one choice embedded as a link in the sentence; an href matching no
        // branch changes nothing but still leads to refresh.
        if (event.getHref().equals("overwrite")) {
            this.overwrite = true;
        } else if (event.getHref().equals("rename")) {
            this.overwrite = false;
        } else if (event.getHref().equals("original")) {
            this.useOriginalPermissions = true;
        } else if (event.getHref().equals("user")) {
            this.useOriginalPermissions = false;
        } else if (event.getHref().startsWith("restorePath")) {
            if (event.getHref().equals("restorePathDefault")) {
                this.restorePath = SystemModel.getInstance().getDefaultRestorePath();
                defaultRestorePathSelected = true;
            } else if (event.getHref().equals("restorePathOriginal")) {
                this.restorePath = null;
                defaultRestorePathSelected = false;
            } else if (event.getHref().equals("restorePathBrowse")) {
                RemoteDirectoryDialog dialog =
                    new RemoteDirectoryDialog(getShell(), "RestorePanel.RestoreOptionsSelector.directory",
                        browseRestorePath);
                dialog.open();
                String selectedDirectory = dialog.getResult();
                // A null result means nothing was chosen, so the path and both flags stay as they
                // were.
                if (selectedDirectory != null) {
                    browseRestorePath = selectedDirectory;
                    restorePath = selectedDirectory;
                    defaultRestorePathSelected = false;
                }
            } else {
                // Any other "restorePath..." href returns to the last browsed directory.
                restorePath = browseRestorePath;
                defaultRestorePathSelected = false;
            }
        } else if (event.getHref().equals("versionSpecified")) {
            // The dialog's starting time is derived from the current time by
            // Time.getEndOfDayDatePart.
            long initialTime = Time.getEndOfDayDatePart(Time.getNow(), true).getTime();
            DateTimeDialog versionDateTime = new DateTimeDialog(getShell(), initialTime);
            versionDateTime.open();
            // Stored as returned; getVersionString treats a value of zero or less, or one in the
            // future, as the latest version.
            this.versionTimestamp = versionDateTime.getResult();

            // Sent after every dialog, even if the timestamp is unchanged.
            sendEvent(new Event.VersionTimestampChangedEvent(this));
        } else if (event.getHref().equals("versionLatest")) {
            this.versionTimestamp = 0;
            sendEvent(new Event.VersionTimestampChangedEvent(this));
        }

        // Every click, recognised or not, rebuilds the sentence.
        refresh();
    }

    // -- PRIVATE
    // ---------------------------------------------------------------------------------------------------
    private void refresh() {
        final String appName = CPText.getAppName();
        final String version = this.getVersionString();
        final String path = this.getRestorePathName();
        String rename = getString(this.overwrite ? "RestorePanel.RestoreOptionsSelector.overwrite"
            : "RestorePanel.RestoreOptionsSelector.rename");
        String permissions = "";
        String key = this.useOriginalPermissions ? "RestorePanel.RestoreOptionsSelector.originalPermissions"
            : "RestorePanel.RestoreOptionsSelector.userPermissions";
        permissions = " " + getString(key);

        // The template gets five arguments in this order: app name, version phrase, path phrase,
        // overwrite-or-rename phrase, and the permissions phrase with a leading space.
        final String completed = getString("RestorePanel.RestoreOptionsSelector.text", appName, version, path, rename,
            permissions);
        this.text.setText(completed);
        // The sentence length can change, so the text, this composite and the layout parent are
        // all laid out again.
        text.layout(true, true);
        text.pack();
        this.layout(true, true);
        this.layoutParent.layout(true, true);
    }

    private String getRestorePathName() {
        // A null path gets the original-location wording, with no path inserted.
        if (restorePath == null) {
            return getString("RestorePanel.RestoreOptionsSelector.restorePath.originalLocation");
        } else {
            // The path is shortened and passed through transformMacRoot before it goes into the
            // location text.
            String pathName = FileUtils.getAbbreviatedPath(this.restorePath);
            pathName = SystemModel.transformMacRoot(pathName);
            String stringName = "RestorePanel.RestoreOptionsSelector.restorePath.specificLocation";
            if (defaultRestorePathSelected) {
                stringName = "RestorePanel.RestoreOptionsSelector.restorePath.default";
            }
            return getString(stringName, pathName);
        }
    }

    private String getVersionString() {
        boolean latest = false;
        String datetime = "";
        // Example: a timestamp of 0 formats no date and gives the latest text with an empty date;
        // a timestamp an hour from now is formatted but still counts as latest; a past timestamp
        // gives the specified-version text with a medium date and short time.
        if (this.versionTimestamp > 0) {
            final Date date = new Date(this.versionTimestamp);
            if (date.getTime() > Time.getNowInMillis()) {
                latest = true;
            }
            final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
            datetime = dateFormat.format(date);
        }

        String version = "RestorePanel.RestoreOptionsSelector.versionLatest";
        if (this.versionTimestamp > 0 && !latest) {
            version = "RestorePanel.RestoreOptionsSelector.versionSpecified";
        }

        return getString(version, datetime);
    }

    @Override
    public void addListener(IListener l, Class... eventClassTypes) {
        // With no event classes given, the listener is registered for VersionTimestampChangedEvent
        // only.
        if (eventClassTypes.length > 0) {
            super.addListener(l, eventClassTypes);
        } else {
            super.addListener(l, Event.VersionTimestampChangedEvent.class);
        }
    }

}
