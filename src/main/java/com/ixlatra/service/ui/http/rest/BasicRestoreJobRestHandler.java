/*
 * Lists the jobs in the model's restore queue as JSON, or returns one job by numeric id. Each
 * RestoreJob is copied into a BasicRestoreJob before serialization, so the response carries only
 * that class's fields, with long values written as strings. Both paths read the queue through
 * app.getModel().getRestoreQueue() at request time and change nothing.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.BadRequestException;
import com.ixlatra.service.ui.http.HttpHandlerException;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.UnauthorizedException;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreType;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class BasicRestoreJobRestHandler extends ARestHandler {
    private static final long serialVersionUID = -1585919042489818931L;

    private static final Logger log = LoggerFactory.getLogger(BasicRestoreJobRestHandler.class);

    private final Gson gson;

    public BasicRestoreJobRestHandler(final CPService app, final HttpTokenAuthorizer authorizer) {
        super(app, authorizer);
        final RestJsonBuilder jsonBuilder = new RestJsonBuilder();

        this.gson = jsonBuilder.create();
    }

    @Override
    protected void checkAuthorized(HttpServletRequest request) throws UnauthorizedException {
        // Do Nothing
    }

    @Override
    public HttpResponse get(final String id, QueryParams queryParams) throws HttpHandlerException {
        log.info("GET {}", id);

        // get all the restore jobs
        if (!LangUtils.hasValue(id)) {
            List<BasicRestoreJob> sets = new ArrayList<BasicRestoreJob>();
            // Every queued job is returned in the order list() gives; there is no filtering by
            // state.
            final List<RestoreJob> jobs = app.getModel().getRestoreQueue().list();

            for (RestoreJob job : jobs) {
                BasicRestoreJob set = new BasicRestoreJob(job);
                sets.add(set);
            }

            String json = gson.toJson(sets);
            return new HttpResponse(json);

        } else {
            try {
                // A non-numeric id such as "x1" throws NumberFormatException, which the catch
                // reports as a BadRequestException.
                long idLong = Long.parseLong(id);
                // get restore job by its id
                RestoreJob job = app.getModel().getRestoreQueue().get(idLong);
                // The queue returns null for an unknown id, which is reported as a bad request
                // rather than as an empty body.
                if (job == null) {
                    throw new BadRequestException("Unable to get restore job, no job for the given id. id=" + id);
                }
                BasicRestoreJob set = new BasicRestoreJob(job);
                String json = gson.toJson(set);
                return new HttpResponse(json);
            } catch (NumberFormatException nfe) {
                throw new BadRequestException("Unable to get restore job, id is not a number. id=" + id);
            }
        }
    }

    /**
     * Reduced view of a restore job, with long values written as strings.
     */
    private static final class BasicRestoreJob {
        private String restoreId;
        private String sourceId;
        private String targetId;
        private String acceptingGuid;
        private RestoreType restoreType;
        private String resumeTime;
        private String completedTimeInMillis;
        private boolean completed;
        private boolean canceled;
        private int problemCount;
        private int numFilesToRestore;
        private String numBytesToRestore;
        private int numFilesRestored;
        private String numBytesRestored;

        /**
         * Copies every field once at construction, turning each long into its decimal string. For
         * example, 5000000000 bytes becomes "5000000000". Ints, booleans and the RestoreType enum
         * keep their own types.
         */
        public BasicRestoreJob(RestoreJob job) {
            restoreId = Long.toString(job.getRestoreId());
            sourceId = Long.toString(job.getSourceId());
            targetId = Long.toString(job.getTargetId());
            acceptingGuid = Long.toString(job.getAcceptingGuid());
            restoreType = job.getRestoreType();
            resumeTime = Long.toString(job.getResumeTime());

            // The completion time is a boxed Long that may be null. In that case the field stays
            // null instead of becoming a string.
            Long completedMillis = job.getCompletedTimeInMillis();
            if (completedMillis != null) {
                completedTimeInMillis = Long.toString(completedMillis);
            }
            completed = job.isCompleted();
            canceled = job.isCanceled();
            problemCount = job.getProblemCount();
            numFilesToRestore = job.getNumFilesToRestore();
            numBytesToRestore = Long.toString(job.getNumBytesToRestore());
            numFilesRestored = job.getNumFilesRestored();
            numBytesRestored = Long.toString(job.getNumBytesRestored());
        }
    }
}
