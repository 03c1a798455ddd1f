/*
 * Response that carries the restore jobs as a list; fromObject copies the base fields first and
 * then takes the other message's list object instead of copying its entries.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.RestoreJob;

import java.util.ArrayList;
import java.util.List;

public class RestoreJobsResponseMessage extends AbstractServiceResponseMessage implements IHttpMessage,
                IWebSocketEventMessage,
                IHttpNoAuthLegacyMessage {
    private static final long serialVersionUID = -8312516088398718817L;

    private List<RestoreJob> jobs;

    public RestoreJobsResponseMessage() {
        super();
        // getJobs returns this empty list until setJobs or fromObject replaces it.
        jobs = new ArrayList<RestoreJob>();
    }

    public List<RestoreJob> getJobs() {
        return jobs;
    }

    public void setJobs(List<RestoreJob> jobs) {
        this.jobs = jobs;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        RestoreJobsResponseMessage msg= (RestoreJobsResponseMessage) o;
        this.jobs=msg.jobs;
    }
}
