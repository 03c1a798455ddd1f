/*
 * Answers a copy job request with the job, its start time, a source-missing flag and the archive
 * properties. setJob captures the job's start time in a separate field, and fromObject writes that
 * field back onto the received job. This keeps the job's start time in step with the value that
 * travelled in the message.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.io.CopyJob;

import java.util.Properties;

public class CopyJobResponseMessage extends AbstractServiceResponseMessage implements IHttpMessage {

    static private final long serialVersionUID = -4443486194575923030L;

    private CopyJob job = null;
    /**
     * Stays 0 until setJob is given a non-null job or fromObject copies it.
     */
    private long startedInMillis = 0;
    private boolean sourceMissing = false;
    private Properties archiveProperties = new Properties();

    public CopyJobResponseMessage() {

    }

    public CopyJob getJob() {
        return job;
    }

    public void setJob(CopyJob job) {
        this.job = job;
        if (job != null) {
            // The start time is copied from the job now, so it survives even if the job object
            // itself does not carry it.
            this.startedInMillis = job.getStartedInMillis();
        }
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object object) {
        // Let the superclass copy its response fields before this class copies its own.
        super.fromObject(object);
        CopyJobResponseMessage msg = (CopyJobResponseMessage) object;
        this.job = msg.job;
        // This shares the other message's Properties instance, unlike setArchiveProperties, which
        // copies the entries.
        this.archiveProperties = msg.archiveProperties;
        this.sourceMissing = msg.sourceMissing;
        this.startedInMillis = msg.startedInMillis;
        if (this.job != null) {
            // Puts the carried start time back on the job. For example, 5000 copied in from msg
            // becomes job.getStartedInMillis() as well.
            this.job.setStartedInMillis(msg.startedInMillis);
        }
    }

    @Override
    public String toString() {
        return super.toString() + job;
    }

    public void setArchiveProperties(Properties archiveProperties) {
        // Replaces the contents instead of the reference; a null argument makes putAll throw
        // NullPointerException.
        this.archiveProperties.clear();
        this.archiveProperties.putAll(archiveProperties);
    }

    public Properties getArchiveProperties() {
        return archiveProperties;
    }

    public void setSourceMissing(boolean sourceMissing) {
        this.sourceMissing = sourceMissing;
    }

    public boolean isSourceMissing() {
        return sourceMissing;
    }

}
