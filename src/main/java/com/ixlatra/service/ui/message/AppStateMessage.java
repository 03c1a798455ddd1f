/*
 * Builds a tray message whose string is a JSON snapshot of service state. buildMessage calls
 * toJSONString, which reads backup stats, config, model and UI state from the CPService. It writes
 * one object with status flags, version and config values, then nested objects for backup sets,
 * computers, and outbound, inbound and restore stats. StatsMessage helpers write the stats entries
 * into the open writer. If building fails for any reason, a fixed failure object is sent instead.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.Computer;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.ixlatra.service.backup.BackupStatsSummary;
import com.ixlatra.service.model.RestoreJobQueue;
import com.renrilin.backup.BackupClient;
import com.renrilin.backup.BackupServer;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.DestinationConfig;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.io.IOUtil;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.message.StringMessage;
import com.renrilin.utils.SystemProperties;

import java.io.StringWriter;
import java.util.List;

import org.json.JSONException;
import org.json.JSONWriter;

public class AppStateMessage extends StringMessage implements IJsonTrayMessage {

    private static final long serialVersionUID = -7155481182470945659L;

    private static final Logger log = LoggerFactory.getLogger(AppStateMessage.class);

    public AppStateMessage() {
    }

    /**
     * Private, so a message with content can only come from buildMessage; the public no-argument
     * constructor leaves the value empty.
     */
    private AppStateMessage(String json) {
        super(json);
    }

    public static AppStateMessage buildMessage(CPService app) {
        String json;
        try {
            json = toJSONString(app);
        } catch (Throwable e) {
            log.warn("Exception getting app state, " + e.getMessage(), e);
            // Uses the same success and error keys as the normal output, so a reader can check
            // success first.
            json = "{\"success\":false,\"error\":\"SYSTEM\"}";
        }
        return new AppStateMessage(json);
    }

    private static String toJSONString(CPService app) throws JSONException {
        final BackupStatsSummary ss = app.getBackupController().getBackupStatsSummary();
        final ServiceConfig conf = app.getConfig();
        final Enum reauthorizeError = app.getModel().getAppState().getReauthorizeError();

        // Closed in the finally block; closing a StringWriter has no effect, so toString still
        // returns the text afterwards.
        final StringWriter w = new StringWriter();
        try {
            final JSONWriter j = new JSONWriter(w);
            j.object();
            j.key("success").value(true);
            j.key("error").value(null);
            j.key("authorized").value(app.getModel().isAuthorized());
            j.key("upgrading").value(app.isUpgrading());
            j.key("backupStatus").value(ss.getBackupStatus().name());
            j.key("appBaseName").value(CPService.getAppBaseName());
            j.key("versionName").value(CPVersion.getProductVersion());
            j.key("versionNumber").value(CPVersion.getVersion());
            j.key("resumeSystemTime").value(app.getBackupController().getSchedule().getResumeSystemTime());
            j.key("websiteHost").value(conf.servicePeer.centralConfig.websiteHost.getValue());
            // proClient is the inverse of the consumer check, while productClass and orgType carry
            // the same value.
            j.key("proClient").value(!conf.orgType.isConsumer());
            j.key("productClass").value(conf.orgType.getValue());
            j.key("orgType").value(conf.orgType.getValue());
            j.key("locale").value(conf.serviceUI.locale.getValue());
            j.key("os").value(SystemProperties.getOs().getCode());
            j.key("reauthorizeError").value(reauthorizeError != null ? reauthorizeError.name() : null);
            final boolean alert = app.getModel().getAlerts().isNewDesktopAlert();
            final boolean cpdConnected = app.getUI().isConnected("CPD");
            // True only when a new desktop alert is flagged and no UI named "CPD" is connected;
            // for example, alert true with CPD connected gives false.
            j.key("alert").value(!cpdConnected && alert);
            final List<BackupSetConfig> sets = conf.serviceBackup.backup.backupSets.values();
            j.key("sets").object();
            for (final BackupSetConfig set : sets) {
                // Each backup set becomes a member keyed by its id as a string and holds its id,
                // name, priority, an empty-path-set flag and an array of destination ids.
                j.key(set.getId().toString());
                j.object();
                j.key("id").value(set.getId());
                j.key("name").value(set.getName());
                j.key("priority").value(set.priority.getValue());
                j.key("pathSetIsEmpty").value(set.backupPaths.pathSet.isEmpty());
                final JSONWriter array = j.key("destinations").array();
                final List<DestinationConfig> dests = set.destinations.values();
                for (final DestinationConfig dest : dests) {
                    array.value(dest.getId());
                }
                array.endArray();
                j.endObject();
            }
            j.endObject();
            final List<Computer> computers = app.getModel().getSocial().getComputers();
            j.key("computers").object();
            for (final Computer c : computers) {
                // Each computer is updated through the peer before it is written, so building the
                // state also changes the computer objects.
                app.getPeer().updateComputer(c);
                // Keyed by the computer GUID as a decimal string; the value is the Computer object
                // as JSONWriter renders it.
                j.key(Long.toString(c.getGuid()));
                j.value(c);
            }
            j.endObject();
            j.key("OutboundStats").object();
            List<BackupClient> clients = app.getBackupController().getBackupClients();
            for (final BackupClient client : clients) {
                // Each helper writes its entries into the currently open object, and the matching
                // endObject closes it.
                StatsMessage.addOutboundStats(j, app, client);
            }
            j.endObject();
            j.key("InboundStats").object();
            final List<BackupServer> servers = app.getBackupController().getBackupServers();
            for (final BackupServer server : servers) {
                StatsMessage.addInboundStats(j, app, server);
            }
            j.endObject();
            j.key("RestoreStats").object();
            final RestoreJobQueue queue = app.getModel().getRestoreQueue();
            final List<RestoreJob> jobs = queue.list();
            for (final RestoreJob job : jobs) {
                StatsMessage.addRestoreStats(j, app, job);
            }
            j.endObject();
            // Closes the top-level object; every object and array opened above must be closed in
            // nesting order.
            j.endObject();
        } finally {
            IOUtil.close(w);
        }
        return w.toString();
    }

    @Override
    public long getRemoteId() {
        return -7155481182470945659L;
    }

}
