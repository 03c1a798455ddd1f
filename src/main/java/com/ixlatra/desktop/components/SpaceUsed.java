/*
 * Shows the archive size of one computer's backup in a read-only text field beside a Compact
 * button, and keeps both current by observing a backup stats model. The constructor takes the
 * target or source stats for the computer's GUID from the shared BackupStatsCollection. It
 * registers as an observer, unregisters on dispose, and fills the view once right away. Each
 * handleModelUpdate overload builds the display text from the size, the percent empty and the
 * maintenance status, then enables the button according to CPClientRule. Clicking the button sends
 * a "backup.maint" command carrying the target flag and the source and target GUIDs.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.common.util.CPClientRule;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.desktop.actions.CommandAction;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.BackupClientStatsModel;
import com.ixlatra.desktop.model.BackupServerStatsModel;
import com.ixlatra.desktop.model.BackupStatsCollection;
import com.ixlatra.desktop.model.BackupStatsModel;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.service.text.ArchiveMaintenanceStatus;
import com.renrilin.backup.manifest.CompactStats;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

public class SpaceUsed extends AppComposite implements IModelObserver {

    private static final Logger log = LoggerFactory.getLogger(SpaceUsed.class);

    /**
     * True when this view shows the target side. It selects which stats model is fetched, which
     * update overload runs first, and the first argument of the maintenance command.
     */
    private final boolean target;
    private final ComputerModel computer;
    /**
     * Model observed for the widget's whole lifetime; it is fetched once in the constructor and
     * never replaced.
     */
    private final BackupStatsModel backupStats;
    private final CPGridFormBuilder form;
    private final Text spaceUsed;
    private final Button compactButton;

    public SpaceUsed(final AppComposite parent, final ComputerModel lComputer, final boolean lTarget) {
        super(parent, parent.getId(), SWT.NONE);
        this.setBackground(parent.getBackground());
        final SpaceUsed self = this;
        this.computer = lComputer;
        this.target = lTarget;

        form = new CPGridFormBuilder(this);
        form.layout().compact().columns(2);

        spaceUsed = form.createTextInputReadOnly();
        form.layout(spaceUsed).fill(true, false).indent(0, 1);

        compactButton = form.createButton("button.compact");
        compactButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                self.clickCompactButton();
            }
        });

        final BackupStatsCollection bs = BackupStatsCollection.getInstance();
        // Target mode reads the target stats and source mode reads the source stats, both keyed by
        // this computer's GUID.
        this.backupStats = target ? bs.getTargetBackupStats(computer.getGuid()) : bs.getSourceBackupStats(computer.getGuid());

        // The dispose listener below removes this observer again, so the model stops notifying
        // this composite once it is disposed.
        backupStats.addObserver(this);
        addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                self.backupStats.removeObserver(self);
            }
        });

        // Fills the text and button state before the first model notification arrives. Target mode
        // casts to the client model and source mode to the server model, so the stats for each
        // side must be of that type or the cast throws.
        if (target) {
            handleModelUpdate((BackupClientStatsModel) backupStats);
        } else {
            handleModelUpdate((BackupServerStatsModel) backupStats);
        }
    }

    /**
     * Nothing is sent when there is no computer. When the model has no stats yet, only a warning
     * is logged.
     */
    protected void clickCompactButton() {
        if (computer == null) {
            return;
        }
        final BackupStats stats = backupStats.getStats();
        if (stats != null) {
            final long sourceGuid = stats.getSourceId();
            final long targetGuid = stats.getTargetId();
            log.info("BackupDestination: User clicked 'Compact' for sourceGuid=" + sourceGuid + ", targetGuid="
                    + targetGuid);
            // Builds a space-separated command; for example, target mode with source GUID 12 and
            // target GUID 34 gives "backup.maint true 12 34".
            final String cmd = String.format("%s %b %d %d", "backup.maint", target, sourceGuid, targetGuid);
            ActionManager.run(new CommandAction(cmd));
        } else {
            log.warn("NULL BackupStats when clicking 'Compact' for guid=" + computer.getGuid());
        }
    }

    /**
     * Starts from the formatted manifest size and appends the percent-empty text when compaction
     * stats exist. While maintenance runs or is queued, a non-empty status line replaces the whole
     * text.
     */
    public void handleModelUpdate(BackupServerStatsModel model) {
        long size = backupStats.getManifestSize();
        String sizeUsedText = CPFormatter.getFileSizeString(size);
        // add maintenance info to the string
        final ArchiveMaintenanceStats mstats = backupStats.getArchiveMaintenanceStats();
        if (mstats != null) {

            // The ArchiveMaintenanceStats contains the CompactStats result
            // That tells the percentEmpty we display here
            final CompactStats cstats = mstats.getCompactStats();
            if (cstats != null) {
                final String scrapPercent = cstats.getScrapPercent();
                final String percentEmpty = ArchiveMaintenanceStatus.getString("percentEmpty",
                        scrapPercent);
                sizeUsedText += " " + percentEmpty;
            }

            // add any (additional) maintenance status
            if (backupStats.isMaintaining() || backupStats.isQueueued()) {
                final String maintStatus = ArchiveMaintenanceStatus.getStatusLine(mstats);
                if (LangUtils.hasValue(maintStatus)) {
                    sizeUsedText = maintStatus;
                }
            }
        }
        SWTUtil.setText(spaceUsed, sizeUsedText);
        final boolean compactAvailable = CPClientRule.isCompactMaintenanceAvailable(model.getStats());
        compactButton.setEnabled(compactAvailable);
        // The parent is laid out again because a new text length or button state can change the
        // size this composite needs.
        getParent().layout(true, true);
    }

    /**
     * Builds the text like the server overload but from the remote manifest size. Two status
     * checks follow in order, so the later one wins: first the cache maintenance status line, then
     * the archive maintenance status line.
     */
    public void handleModelUpdate(BackupClientStatsModel model) {
        final boolean connected = ComputerListModel.getInstance().isConnected(computer);

        final ArchiveMaintenanceStats mstats = model.getArchiveMaintenanceStats();

        final long size = model.getRemoteManifestSize();
        String sizeUsedText = CPFormatter.getFileSizeString(size);
        // add maintenance info to the string
        if (mstats != null) {
            // The ArchiveMaintenanceStats contains the CompactStats result
            // That tells the percentEmpty we display here
            final CompactStats cstats = mstats.getCompactStats();
            if (cstats != null) {
                final String scrapPercent = cstats.getScrapPercent();
                final String percentEmpty = ArchiveMaintenanceStatus.getString("percentEmpty",
                        scrapPercent);
                sizeUsedText += " " + percentEmpty;
            }
        }
        // this may take precedence over the above percentage string
        if (model.isMaintainingCache()) {
            // Because this runs after the percent text is added, a non-empty cache status line
            // replaces both the size and the percentage.
            final ArchiveMaintenanceStats maintStats = model.getCacheMaintenanceStats();
            final String maintStatus = ArchiveMaintenanceStatus.getStatusLine(maintStats);
            if (LangUtils.hasValue(maintStatus)) {
                sizeUsedText = maintStatus;
            }
        }
        // only if connected as well
        if (connected && (backupStats.isMaintaining() || backupStats.isQueueued())) {
            // Reached only when the computer is connected and archive maintenance is running or
            // queued. Otherwise the size text or cache status stays in place.
            final String maintStatus = ArchiveMaintenanceStatus.getStatusLine(mstats);
            if (LangUtils.hasValue(maintStatus)) {
                sizeUsedText = maintStatus;
            }
        }
        SWTUtil.setText(spaceUsed, sizeUsedText);

        // Compact stays clickable only while the rule accepts the model's current stats.
        final boolean compactAvailable = CPClientRule.isCompactMaintenanceAvailable(model.getStats());
        compactButton.setEnabled(compactAvailable);
        getParent().layout(true, true);
    }
}
