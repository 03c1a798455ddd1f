/*
 * Bordered group showing one backup archive: its location, optionally its owner and computer, its
 * size and the time since its last backup. editable picks an editable Location field, which can
 * browse and forwards form events, or a read-only FileLink; compact drops the owner and computer
 * rows. setArchive reads the Properties through BackupServerProperties and resolves names from the
 * user and computer list singletons. It then lays out the parent again. main shows a sample
 * archive in a test window.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.desktop.CPDesktop;
import com.ixlatra.desktop.components.FileLink;
import com.ixlatra.desktop.components.Location;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.UserListModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.service.CPText;
import com.renrilin.backup.manifest.BackupServerProperties;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.Time;

import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Label;

public class BackupArchiveDetailsPortlet extends StyleableGroup {

    /**
     * The constructor makes exactly one of location and fileLink non-null, and the other methods
     * branch on which one exists.
     */
    private Location location;
    private FileLink fileLink;

    /**
     * owner and computer stay null in compact mode; setArchive writes them only through
     * SWTUtil.setText.
     */
    private Label owner;
    private Label computer;
    private Label size;
    private Label lastBackup;

    public BackupArchiveDetailsPortlet(AppComposite parent, String id, boolean editable, boolean compact) {
        super(parent, id, SWT.NONE);

        // style
        setBackgroundMode(SWT.INHERIT_DEFAULT);
        setTitleFont(CPFont.PORTLET_TITLE);
        setTitleColor(CPColor.PORTLET_TITLE);
        setBorderColor(CPColor.PORTLET_BORDER);
        setBorderWidth(1);

        GridFormBuilder form = new CPGridFormBuilder(this);
        final int margin = 15;
        // Two columns pair each caption label with its value; the last margin argument is 20 and
        // the other three are 15.
        form.layout().spacing(2).margin(margin, margin, margin, margin + 5).columns(2);

        form.createLabel("ArchiveDetails.location");
        if (editable) {
            this.location = new Location(this, true);
            form.layout(location).fill(true, false);
        }
        else {
            this.fileLink = new FileLink(this);
            form.layout(fileLink).fill(true, false);
        }

        if (!compact) {
            form.createLabel("ArchiveDetails.owner");
            owner = form.createLabel();

            form.createLabel("ArchiveDetails.computer");
            computer = form.createLabel();
        }

        form.createLabel("ArchiveDetails.size");
        size = form.createLabel();

        form.createLabel("ArchiveDetails.lastBackup");
        lastBackup = form.createLabel();

        // The skipped label spans both columns after the last row.
        Label lbl = form.skip();
        form.layout(lbl).span(2);

        layout(true, true);
    }

    public void addFormListeners(FormEvent.Listener... listeners) {
        if (this.location != null) {
            location.addFormListeners(listeners);
        }
    }

    /**
     * getParent().layout is needed because the new label text changes this group's preferred size
     * inside the enclosing form.
     */
    public void setArchive(Properties archiveProps) {
        BackupServerProperties archive = new BackupServerProperties(archiveProps);

        String value = archive.getLocation();
        if (location != null) {
            location.setFile(value);
        }
        else {
            fileLink.setFile(value);
        }

        // Label Owner
        value = getOwnerName(archive);
        SWTUtil.setText(owner, value);

        // Label Computer
        value = getComputerName(archive);
        SWTUtil.setText(computer, value);

        // Label Size
        value = Formatter.getFileSizeString(Long.valueOf(archive.getSize()));
        size.setText(value);

        // Label LastBackup
        value = getLastBackup(archive);
        lastBackup.setText(value);

        getParent().layout(true, true);
    }

    /**
     * A timestamp of zero or less shows the pending text. Otherwise the elapsed milliseconds go
     * into the "ago" string, for example 604800000 for a backup made a week ago.
     */
    private String getLastBackup(BackupServerProperties conflictArchive) {
        String backupStatusText = getString("status.lastBackup.pending");
        if (conflictArchive.getLastBackupTimestamp() > 0) {
            long lastBackupTimeDiff = Time.getNowInMillis() - conflictArchive.getLastBackupTimestamp();
            String duration = CPText.getElapsedTimeString(lastBackupTimeDiff);
            backupStatusText = getString("ago", duration);
        }
        return backupStatusText;
    }

    /**
     * Gives "<display name> - <guid>" when the computer list knows the guid. For an unknown guid
     * such as 1234123412341234, it gives just the number.
     */
    private String getComputerName(BackupServerProperties conflictArchive) {
        long guid = conflictArchive.getGuid();
        ComputerModel c = ComputerListModel.getInstance().getComputer(guid);
        if (c != null) {
            return c.getDisplayName() + " - " + guid;
        }
        return Long.toString(guid);
    }

    /**
     * Gives "<display name> - <username>", or the bare username if no user matches.
     */
    private static String getOwnerName(BackupServerProperties conflictArchive) {
        String username = conflictArchive.getUsername();
        UserModel user = UserListModel.getInstance().getUserByUsername(username);
        if (user != null) {
            return user.getDisplayName() + " - " + username;
        }
        return username;
    }

    public String getArchiveLocaiton() {
        return location != null ? location.getFile() : fileLink.getFile();
    }

    /**
     * Returns false for a read-only portlet; AttachArchiveDialog closes itself when this returns
     * false.
     */
    public boolean browse() {
        if (this.location != null) {
            return this.location.browse();
        }
        return false;
    }

    public static void main(String[] args) {
        CPDesktop.setupTestApp();

        AppComposite app = AppComposite.createApp();

        Properties props = new Properties();
        String dateStr = null;

        props.setProperty("location", "/backups/51");
        props.setProperty("username", "testuser");
        props.setProperty("email", "test@mail.example");
        props.setProperty("guid", "1234123412341234");
        props.setProperty("size", "12341234");
        // one week ago
        dateStr = Time.getTimeString(Time.getNowInMillis() - 604800000L);
        props.setProperty("lastBackupTimestamp", dateStr);

        BackupArchiveDetailsPortlet dlg = new BackupArchiveDetailsPortlet(app, null, false, false);
        dlg.setArchive(props);

        app.getShell().setSize(400, 300);
        app.run();
    }
}
