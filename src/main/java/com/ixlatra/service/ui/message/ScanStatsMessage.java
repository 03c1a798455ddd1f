/*
 * Carries ScanStats, and its JSON form is the nested stats object rather than the whole message.
 * toJson serializes through RestJsonBuilder with the path fields excluded, then writes counts read
 * from the ScanStats getters into the scanStats object. The scan started and stopped events
 * inherit this behaviour.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.backup.path.ScanStats;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class ScanStatsMessage extends AbstractServiceResponseMessage implements IHttpMessage, IWebSocketEventMessage, IHttpNoAuthLegacyMessage {
    private static final long serialVersionUID = -4846503168890530044L;

    /**
     * These are JSON member names: SCAN_STATS_FIELD finds the nested object, the two path names
     * are excluded, and the rest are keys that toJson writes.
     */
    @VisibleForTesting
    protected static final String SCAN_STATS_FIELD = "scanStats";
    protected static final String CURRENT_SCAN_PATH_FIELD = "curScanPath";
    protected static final String SCAN_PATHS_FIELD = "scanPaths";
    protected static final String NUM_FILES_FIELD = "numFiles";
    protected static final String NUM_DIRECTORIES_FIELD = "numDirectories";
    protected static final String NUM_IGNORED_FIELD = "numIgnored";
    protected static final String NUM_SYMLINKS_FIELD = "numSymlinks";
    protected static final String TOTAL_FILES = "totalFiles";
    protected static final String TOTAL_SIZE_FIELD = "totalSize";

    private ScanStats scanStats;

    public ScanStatsMessage() {
    }

    public ScanStatsMessage(ScanStats scanStats) {
        this.scanStats = scanStats;
    }

    public ScanStats getScanStats() {
        return scanStats;
    }

    @Override
    public String toJson() {
        RestJsonBuilder jsonBuilder = new RestJsonBuilder();
        jsonBuilder.excludeFields(CURRENT_SCAN_PATH_FIELD, SCAN_PATHS_FIELD);
        final JsonObject json = jsonBuilder.create().toJsonTree(this).getAsJsonObject();
        final JsonElement scanStatsJsonElement = json.get(SCAN_STATS_FIELD);
        // If the tree has no scanStats member, the whole message JSON is returned without the
        // added counts.
        if (scanStatsJsonElement != null) {
            final JsonObject scanStatsJson = json.get(SCAN_STATS_FIELD).getAsJsonObject();
            // The values come from the getters, and addProperty replaces any member already
            // serialized under the same name.
            scanStatsJson.addProperty(NUM_FILES_FIELD, scanStats.getNumFiles());
            scanStatsJson.addProperty(NUM_DIRECTORIES_FIELD, scanStats.getNumDirectories());
            scanStatsJson.addProperty(NUM_SYMLINKS_FIELD, scanStats.getNumSymlinks());
            scanStatsJson.addProperty(NUM_IGNORED_FIELD, scanStats.getNumIgnored());
            scanStatsJson.addProperty(TOTAL_FILES, scanStats.getTotalFiles());
            // The total size is written as a string, so 1048576 becomes "1048576", while the other
            // counts stay numbers.
            scanStatsJson.addProperty(TOTAL_SIZE_FIELD, "" + scanStats.getTotalSize());
            // Only the nested object is returned, so the caller gets the stats without the base
            // response fields.
            return scanStatsJson.toString();
        }
        return json.toString();
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        ScanStatsMessage msg = (ScanStatsMessage) o;
        this.scanStats = msg.scanStats;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
