/*
 * Checks whether a local folder can hold, or already holds, a backup archive for a device. get
 * validates the folder, rejects it if the backup controller already uses that drive path, then
 * looks for an archive under path/deviceGuid/ and returns its properties. Each failure goes
 * through createErrorResponse, which returns a JSON error code with an HTTP status instead of
 * throwing.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.common.CPErrors;
import com.ixlatra.service.CPService;
import com.ixlatra.service.backup.InvalidArchiveException;
import com.ixlatra.service.ui.http.HttpHandlerException;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.io.FileUtility;
import com.renrilin.io.WriteAccessTest;
import com.renrilin.io.path.Path;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.Volume;
import com.renrilin.os.file.MacRootRemotePath;
import com.renrilin.os.mac.util.VolumeEnumerator;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.google.gson.Gson;

import java.io.File;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

public class LocalArchiveRestHandler extends ARestHandler {

    private static final long serialVersionUID = 4542796092063834509L;

    private static final Logger log = LoggerFactory.getLogger(LocalArchiveRestHandler.class);

    private final Gson gson;

    public LocalArchiveRestHandler(CPService app, HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);
        this.gson = new RestJsonBuilder().create();
    }

    @Override
    public HttpResponse get(String id, QueryParams queryParams) throws HttpHandlerException {
        String pathStr = queryParams.getString("path");
        long deviceGuid = queryParams.getLong("deviceGuid");

        boolean isMac = SystemProperties.isOs(Os.Macintosh);
        // Only the exact string "/" counts as root. On macOS that path is replaced by a
        // MacRootRemotePath named after the volume whose root directory is "/". If several volumes
        // match, the last one in the list wins.
        boolean isRoot = "/".equals(pathStr);

        Path path = new Path(pathStr, true);
        if (isMac && isRoot) {
            List<Volume> roots = VolumeEnumerator.getVolumes();
            for (Volume v : roots) {
                if (v.getRootDir().getAbsolutePath().equals("/")) {
                    String rootName = v.getName();
                    path = new MacRootRemotePath(rootName, new File("/"));
                }
            }
        }

        File file = new File(path.getSafePath());
        // The folder must be a directory, exist, and be readable and writable by its file flags.
        // It must then also pass a real WriteAccessTest, and any Throwable from that test gives
        // the same INVALID_MANIFEST_PATH error as failing the flags.
        if (FileUtility.isDirectory(file) && file.exists() && file.canRead() && file.canWrite()) {
            try {
                WriteAccessTest test = new WriteAccessTest(path.getSafePath());
                test.performTest();
            } catch (Throwable e) {
                return createErrorResponse(HttpServletResponse.SC_BAD_REQUEST, CPErrors.Global.INVALID_MANIFEST_PATH);
            }
        } else {
            return createErrorResponse(HttpServletResponse.SC_BAD_REQUEST, CPErrors.Global.INVALID_MANIFEST_PATH);
        }
        // The in-use check uses the path's compare form, while the file checks and the archive
        // lookup use its safe form.
        if (this.app.getBackupController().isDrivePathUsed(path.getComparePath())) {
            return createErrorResponse(HttpServletResponse.SC_BAD_REQUEST, CPErrors.Global.DRIVE_PATH_ALREADY_USED);
        }
        try {
            // Example: a safe path of "/Volumes/Backup" with device guid 42 gives the archive path
            // "/Volumes/Backup/42/".
            String archivePath = path.getSafePath() + "/" + deviceGuid + "/";
            Properties archiveProperties = this.app.getBackupController().findArchive(archivePath);
            LocalArchiveResponse response = new LocalArchiveResponse();
            // A null or empty result keeps the empty Properties set by the response constructor.
            // The JSON therefore always contains an archiveProperties object, possibly empty.
            if (LangUtils.hasElements(archiveProperties)) {
                response.archiveProperties = archiveProperties;
            }
            String json = this.gson.toJson(response, LocalArchiveResponse.class);
            return new HttpResponse(json);
        } catch (InvalidArchiveException e) {
            log.warn(e.getMessage());
            return createErrorResponse(HttpServletResponse.SC_BAD_REQUEST, CPErrors.Import.INVALID_ARCHIVE);
        } catch (Throwable e) {
            log.warn(e.toString(), e);
            return createErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, CPErrors.Global.SYSTEM);
        }
    }

    private HttpResponse createErrorResponse(int status, Enum... errors) {
        LocalArchiveResponse response = new LocalArchiveResponse();
        response.addError(errors);
        String json = this.gson.toJson(response, LocalArchiveResponse.class);
        return new HttpResponse(status, json);
    }

    private static final class LocalArchiveResponse extends ARestResponse {

        private Properties archiveProperties;

        private LocalArchiveResponse() {
            this.archiveProperties = new Properties();
        }

    }

}
