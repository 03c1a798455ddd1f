/*
 * Declares start and finish hooks, a per-entry callback returning a boolean, and report
 * parameters.
 */
package com.renrilin.backup.manifest;

public interface ArchiveMetadataEntryHandler {

    public void startResponse();

    public void finishResponse();

    public boolean handleManifestEntry(FMFReportEntry fmfReportEntry);

    public ReportParams getReportParams();

}
