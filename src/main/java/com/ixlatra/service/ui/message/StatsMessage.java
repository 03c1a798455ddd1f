/*
 * Builds a JSON snapshot of backup activity from the running service and carries it as a string
 * message. buildMessage calls toJSONString, which writes one top-level object with overall status
 * plus three nested maps: outbound stats for each backup client, inbound stats for each backup
 * server, and restore stats for each job in the restore queue. Each add helper writes one keyed
 * object into whichever JSON object is currently open, so it must be called between an object()
 * and its matching endObject(). If anything is thrown while building, it is logged and replaced by
 * a fixed failure payload.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.Computer;
import com.ixlatra.common.config.ServiceBackupConfig;
import com.ixlatra.common.util.CPClientRule;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.service.CPService;
import com.ixlatra.service.backup.BackupController;
import com.ixlatra.service.backup.BackupStatsSummary;
import com.ixlatra.service.model.RestoreJobQueue;
import com.renrilin.auth.ILicense;
import com.renrilin.backup.BackupClient;
import com.renrilin.backup.BackupServer;
import com.renrilin.backup.C42PermissionBackup;
import com.renrilin.backup.RunWindow;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.BackupSetsConfigMap;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.backup.save.BackupServerStats;
import com.renrilin.backup.save.FileTodo;
import com.renrilin.backup.save.FileTodoStats;
import com.renrilin.io.IOUtil;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.message.StringMessage;
import com.renrilin.os.metadata.ResourceFile;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONWriter;

public class StatsMessage extends StringMessage implements IJsonTrayMessage {

    private static final long serialVersionUID = 4670319495574431170L;

    private static final Logger log = LoggerFactory.getLogger(StatsMessage.class);

    /**
     * The public no-arg constructor passes nothing to the parent; buildMessage uses the private
     * String constructor to supply the built JSON.
     */
    public StatsMessage() {
    }

    private StatsMessage(String json) {
        super(json);
    }

    public static StatsMessage buildMessage(CPService app) {
        // Catches Throwable, so Errors as well as exceptions from building the snapshot are
        // logged. In that case the message carries the fixed payload with success false and error
        // "SYSTEM" instead of a partial document.
        String json;
        try {
            json = toJSONString(app);
        } catch (Throwable e) {
            log.warn("Exception getting app state, " + e.getMessage(), e);
            json = "{\"success\":false,\"error\":\"SYSTEM\"}";
        }
        return new StatsMessage(json);
    }

    /**
     * Writes everything in one pass into a StringWriter. Every object() must be matched by an
     * endObject() before the text is read, or JSONWriter throws JSONException and buildMessage
     * falls back to the failure payload.
     */
    private static String toJSONString(CPService app) throws JSONException {

        final BackupController bc = app.getBackupController();

        final BackupStatsSummary ss = bc.getBackupStatsSummary();

        StringWriter w = new StringWriter();
        try {
            JSONWriter j = new JSONWriter(w);
            j.object();

            j.key("success").value(true);
            // On this path error is always null, whereas the failure payload in buildMessage sets
            // it to "SYSTEM".
            j.key("error").value((Object) null);

            j.key("backupStatus").value(ss.getBackupStatus().name());
            // The resume time comes from the controller's schedule and is written as is, without
            // conversion.
            j.key("resumeSystemTime").value(bc.getSchedule().getResumeSystemTime());

            // Keys inside OutboundStats are computer GUIDs rendered as strings. A client whose
            // target computer is unknown writes no entry, so this map can have fewer entries than
            // there are clients.
            j.key("OutboundStats").object(); // {
            List<BackupClient> clients = bc.getBackupClients();
            for (BackupClient client : clients) {
                addOutboundStats(j, app, client);
            }
            j.endObject(); // }

            j.key("InboundStats").object(); // {
            // Same layout for servers: entries are keyed by source computer GUID, and unknown
            // sources are skipped.
            List<BackupServer> servers = bc.getBackupServers();
            for (BackupServer server : servers) {
                addInboundStats(j, app, server);
            }
            j.endObject(); // }

            j.key("RestoreStats").object(); // {
            // One entry per job returned by the model's restore queue, keyed by restore id.
            RestoreJobQueue queue = app.getModel().getRestoreQueue();
            List<RestoreJob> jobs = queue.list();
            for (RestoreJob job : jobs) {
                addRestoreStats(j, app, job);
            }
            j.endObject(); // }

            j.endObject();
        } finally {
            // Closing a StringWriter does not discard its buffer, so reading w after the finally
            // block still returns the full text.
            IOUtil.close(w);
        }

        return w.toString();
    }

    /**
     * Writes one object keyed by the target computer's GUID, holding connection and state flags,
     * sizes and rates, and then one nested object for each backup set. It returns before writing
     * anything when the service has no Computer for the client's target id, which keeps the
     * caller's object balanced. When a computer is found, the peer is asked to update it before
     * any values are read.
     */
    public static void addOutboundStats(JSONWriter j, CPService app, BackupClient c) throws JSONException {
        final BackupSetsConfigMap sets = app.getConfig().serviceBackup.backup.backupSets;

        final BackupClientStats stats = c.getStats();
        Computer computer = app.getComputer(c.getTargetId());
        if (computer == null) {
            return;
        }
        app.getPeer().updateComputer(computer);
        ArchiveMaintenanceStats archiveMaintStats = stats.getArchiveMaintenanceStats();
        ArchiveMaintenanceStats cacheMaintStats = stats.getCacheMaintenanceStats();
        ILicense lic = app.getModel().getLicense();

        j.key(Long.toString(computer.getGuid())).object(); // {
        j.key("guid").value(computer.getGuid());
        j.key("backupReady").value(stats.isBackupReady());
        j.key("backingUp").value(stats.isBackingUp());
        j.key("outOfSpace").value(stats.isOutOfSpace());
        // Maintenance stats may be null, and a null is reported as not running; the same rule
        // applies to cache maintenance.
        j.key("maintaining").value(archiveMaintStats != null && archiveMaintStats.isRunning());
        j.key("maintainingCache").value(cacheMaintStats != null && cacheMaintStats.isRunning());
        j.key("validating").value(stats.isValidating());
        j.key("connected").value(computer.isConnected());

        j.key("remoteArchiveSize").value(stats.getRemoteManifestSize());
        j.key("completedRateInBytesPerSec").value(stats.getSessionCompletedRateInBytesPerSec());
        j.key("backupNotReadyCode").value(stats.getBackupNotReadyCode());
        j.key("disconnectedCode").value(computer.getDisconnectedCode().name());
        j.key("sendRateInBytesPerSec").value(stats.getSendRateInBytesPerSec());
        // subscriptionExpired is written only when isCpc is true and the org type is consumer. Its
        // value is true when the license lacks hosted backup authorization.
        if (computer.isCpc() && app.getConfig().orgType.isConsumer()) {
            j.key("subscriptionExpired").value(!lic.isAuthorized(C42PermissionBackup.Backup.HOSTED));
        }

        Collection<FileTodoStats> todoStats = stats.getAllFileTodoStats();
        // One nested object per FileTodoStats entry, keyed by its backup set id.
        for (FileTodoStats fts : todoStats) {
            // Each FileTodoStats must have a matching set in the config map, because the result is
            // dereferenced without a null check.
            BackupSetConfig set = sets.get(fts.getBackupSetId());
            // Scan stats may be null; they are passed to the rule helpers as they are, and below
            // they count as not scanning.
            ScanStats ss = app.getBackupController().getBackupSetsManager().getScanStats(set.getId());
            ServiceBackupConfig conf = app.getConfig().serviceBackup;
            long nextBackup = CPClientRule.getNextBackup(fts, lic);
            FileTodo sendingFts = fts.getSendingFileTodo();
            FileTodo analyzingFts = fts.getAnalyzingFileTodo();

            j.key(set.getId().toString()); // {
            j.object();
            j.key("setId").value(set.getId().toString());

            CPRule.BackupStatus backupStatus =
                CPClientRule.getComputerBackupStatus(computer,
                                                     set,
                                                     ss,
                                                     fts,
                                                     lic,
                                                     conf.minutesUntilWarning.getValue().intValue(),
                                                     conf.minutesUntilSevere.getValue().intValue());
            j.key("status").value(backupStatus.name());

            j.key("scanning").value(ss != null && ss.isScanning());
            j.key("selectedForBackup").value(fts.isSelectedForBackup());
            j.key("paused").value(fts.isPaused());
            // Converts the remaining time into an absolute time from Time.getNowInMillis(); for
            // example, 90000 ms remaining at a now of 1000000 gives 1090000. A zero or negative
            // remaining time writes the string "0" rather than a number.
            long remainingResumeInMillis = fts.getRemainingResumeInMillis();
            if (remainingResumeInMillis > 0) {
                long resumeTime = Time.getNowInMillis() + remainingResumeInMillis;
                j.key("resumeTime").value(resumeTime);
            } else {
                j.key("resumeTime").value("0");
            }

            j.key("completedRatio").value(CPClientRule.getBackupCompletedRatio(ss, fts));
            j.key("nextBackupTime").value(nextBackup);
            j.key("lastBackupTime").value(fts.getLastBackupTimestamp());
            j.key("lastCompletedBackupTime").value(fts.getLastCompletedBackupTimestamp());

            j.key("sendingFileTodo").object(); // {
            j.key("doneSending").value(sendingFts != null && sendingFts.isDoneSending());
            j.key("completionRatio").value(sendingFts == null ? 0 : sendingFts.getCompletionRatio());
            j.key("file").value(getTodoFilename(sendingFts));
            j.endObject(); // }

            j.key("analyzingFileTodo").object(); // {
            j.key("doneAnalyzing").value(analyzingFts != null && analyzingFts.isDoneSending());
            j.key("completionRatio").value(analyzingFts == null ? 0 : analyzingFts.getCompletionRatio());
            j.key("file").value(getTodoFilename(analyzingFts));
            j.endObject(); // }

            // The estimate uses the client's session completion rate, the same figure written
            // above as completedRateInBytesPerSec.
            j.key("estimatedTimeRemainingInSec").value(fts.getEstimatedTimeRemaining(true, stats.getSessionCompletedRateInBytesPerSec()));

            j.key("numRemainingFiles").value(CPRule.getRemainingFilesToBackup(ss, fts, true));
            j.key("numRemainingBytes").value(fts.getNumRemainingSourceBytesAdjustedWithTodo());
            j.key("numBytesScanned").value(fts.getNumBytesScanned());
            j.key("numFilesScanned").value(fts.getNumFilesScanned());

            // scheduledTime starts as the raw start-of-day string from the run window.
            // withinSchedule defaults to true and is checked against the window only when the
            // window is not always-run.
            RunWindow window = set.backupRunWindow.getValue();
            String timeValue = window.getStartTimeOfDay();
            boolean withinSchedule = true;
            try {
                if (!window.isAlwaysRun()) {
                    withinSchedule = window.within();
                }

                // Parses the time as HH:mm and reformats it in the default locale's short time
                // style, so 14:30 may become 2:30 PM. On a ParseException the warning is logged,
                // the raw string is kept, and any withinSchedule result already computed stands.
                Date d = Time.parseDateFromString("HH:mm", timeValue);
                DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
                timeValue = df.format(d);
            } catch (ParseException e) {
                log.warn(e.getMessage(), e);
            }

            j.key("withinSchedule").value(withinSchedule);
            j.key("scheduledTime").value(timeValue);

            j.endObject(); // }
        }
        // Closes the computer object opened at the GUID key, after all of its set objects.
        j.endObject(); // }
    }

    /**
     * Writes one object for each known source computer, keyed by its GUID, and skips unknown
     * sources before anything is written. Unlike the outbound side there is no breakdown per set.
     * Completion is derived here from the scanned and remaining byte counts.
     */
    public static void addInboundStats(JSONWriter j, CPService app, BackupServer s) throws JSONException {
        BackupServerStats stats = s.getStats();
        Computer computer = app.getComputer(s.getSourceId());
        if (computer == null) {
            return;
        }
        app.getPeer().updateComputer(computer);
        ArchiveMaintenanceStats archiveMaintStats = stats.getArchiveMaintenanceStats();
        // Completed bytes are scanned bytes minus remaining bytes, floored at 0; for example, 1000
        // scanned with 1200 remaining gives -200, which becomes 0.
        long size = stats.getNumBytesScanned() - stats.getNumRemainingSourceBytesAdjustedWithTodo();
        long completedSize = Math.max(size, 0);
        long numBytesScanned = stats.getNumBytesScanned();
        // The ratio is computed only when scanned bytes are positive, which avoids dividing by
        // zero; otherwise it is 0. It is capped at 1.
        double completedRatio = numBytesScanned > 0 ? Math.min(MathUtils.getRatio(completedSize, numBytesScanned), 1) : 0;

        j.key(Long.toString(computer.getGuid())).object(); // {
        j.key("guid").value(computer.getGuid());
        j.key("backupReady").value(stats.isBackupReady());
        j.key("backingUp").value(stats.isBackingUp());
        j.key("scanning").value(stats.isScanning());
        j.key("outOfSpace").value(stats.isOutOfSpace());
        j.key("maintaining").value(archiveMaintStats != null && archiveMaintStats.isRunning());
        j.key("validating").value(stats.isValidating());
        j.key("connected").value(computer.isConnected());

        j.key("archiveSize").value(stats.getManifestSize());
        j.key("lastBackupTime").value(stats.getLastBackupTimestamp());
        j.key("completedRatio").value(completedRatio);
        j.key("numRemainingFiles").value(stats.getNumRemainingFilesToBackup());
        j.key("numRemainingBytes").value(stats.getNumRemainingSourceBytesAdjustedWithTodo());
        j.key("numFilesScanned").value(stats.getNumFilesScanned());
        j.key("numBytesScanned").value(stats.getNumBytesScanned());
        j.key("numFilesBackedUp").value(stats.getNumFilesBackedUp());

        j.key("receiveRateInBytesPerSec").value(stats.getReceiveRateInBytesPerSec());
        j.key("completedRateInBytesPerSec").value(stats.getSessionCompletedRateInBytesPerSec());

        j.key("backupNotReadyCode").value(stats.getBackupNotReadyCode());
        j.key("disconnectedCode").value(computer.getDisconnectedCode().name());

        j.endObject(); // }
    }

    private static String getTodoFilename(FileTodo todo) {
        String filename = null;
        if (todo != null) {
            BackupFile bfile = todo.getBackupFile();
            if (bfile != null) {
                File file = bfile.getSourceFile();
                if (file instanceof ResourceFile) {
                    file = ((ResourceFile) file).getActualFile();
                }
                filename = CPFormatter.getPath(file);
            }
        }
        return filename;
    }

    /**
     * Writes one object per restore job, keyed by its restore id. restoring is false when the
     * controller has no stats for the job's target and source pair.
     */
    public static void addRestoreStats(JSONWriter j, CPService app, RestoreJob job) throws JSONException {
        RestoreStats stats = app.getBackupController().getRestoreStats(job.getTargetId(), job.getSourceId());

        j.key(Long.toString(job.getRestoreId())).object(); // {
        j.key("id").value(job.getRestoreId());
        j.key("targetGuid").value(job.getTargetId());
        j.key("sourceGuid").value(job.getSourceId());
        j.key("restoring").value(stats != null && stats.isRestoring());
        j.endObject(); // }
    }

    /**
     * Like every message here, the remote id is the class's serialVersionUID.
     */
    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
