/*
 * Portlet that lists the restore jobs belonging to one user, with one RestoreJobComponent row for
 * each job. It observes the restore queue from construction until it is disposed, and every queue
 * update reruns build. build filters the queue to this user's jobs and compares their ids, in
 * order, with the rows already shown. Only when they differ does it dispose all rows and recreate
 * them, giving each the backup statistics for the job's source or target, then lays out the parent
 * again.
 */
package com.ixlatra.desktop.task.restore;

import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPGridLayoutBuilder;
import com.ixlatra.desktop.layout.CPGridLayoutDataBuilder;
import com.ixlatra.desktop.model.BackupStatsCollection;
import com.ixlatra.desktop.model.BackupStatsModel;
import com.ixlatra.desktop.model.RestoreJobModel;
import com.ixlatra.desktop.model.RestoreJobQueueModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.layout.GridFormBuilder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RestoringPortlet extends StyleableGroup implements IModelObserver {

    private final UserModel user;

    private final RestoreJobQueueModel restoreQueue;

    private final BackupStatsCollection allBackupStats;

    private final AppComposite destinations;

    /**
     * Rows currently shown, in the same order as the filtered queue list they were built from;
     * build compares ids by position.
     */
    private final List<RestoreJobComponent> computerComponents = new ArrayList<RestoreJobComponent>();

    public RestoringPortlet(final AppComposite parent, final UserModel user,
        final RestoreJobQueueModel restoreQueue, final BackupStatsCollection stats) {
        super(parent, parent.getId() + "." + RestoringPortlet.class.getSimpleName(), SWT.NONE);
        setBackgroundMode(SWT.INHERIT_DEFAULT);

        this.user = user;
        this.restoreQueue = restoreQueue;
        this.restoreQueue.addObserver(this);
        // Removing the observer on dispose stops queue updates from reaching a disposed portlet.
        this.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                restoreQueue.removeObserver(RestoringPortlet.this);
            }
        });

        this.allBackupStats = stats;

        setTitleFont(CPFont.PORTLET_TITLE);
        setTitleColor(CPColor.PORTLET_TITLE);
        setBorderColor(CPColor.PORTLET_BORDER);
        setBorderWidth(1);
        setTitle(getString("title"));

        // layout
        final GridFormBuilder form = new CPGridFormBuilder(this);
        form.layout().spacing(2);

        this.destinations = form.createChild();
        new CPGridLayoutBuilder(this.destinations).compact();
        new CPGridLayoutDataBuilder(this.destinations).fill(true, false);

        build();
        layout();
    }

    public void handleModelUpdate(final RestoreJobQueueModel model) {
        build();
    }

    private void build() {
        // Filtered in place through the iterator, so the returned list must support removal.
        List<RestoreJobModel> restoreList = restoreQueue.list();
        // we only care about the restores for the user
        Iterator<RestoreJobModel> iter = restoreList.iterator();
        while (iter.hasNext()) {
            RestoreJobModel job = iter.next();
            // Jobs whose source belongs to another user id are dropped.
            if (job.getSource().getUserId() != user.getUserId()) {
                iter.remove();
            }
        }

        // compare restore list with computers list to see if any need to be built at all
        // if the restores equal the components we are showing, don't do anything
        boolean changed = computerComponents.size() != restoreList.size();
        if (!changed) {
            for (int i = 0; i < restoreList.size(); i++) {
                RestoreJobComponent component = computerComponents.get(i);
                RestoreJobModel job = restoreList.get(i);
                if (component == null || job == null || component.getRestoreId() != job.getId()) {
                    changed = true;
                    break;
                }
            }
        }

        if (!changed) {
            // nothing to do
            return;
        }

        // clear out the current restores components and recreate them. This allows us to not have
        // to worry about diffing against each item in the list.
        for (RestoreJobComponent component : computerComponents) {
            if (component.isDisposed()) {
                break;
            } else {
                component.dispose();
            }
        }
        computerComponents.clear();

        for (final RestoreJobModel ri : restoreList) {
            BackupStatsModel backupStats;
            // Local restores show the stats of their source; other restores show the stats of
            // their target.
            if (ri.isLocalRestore()) {
                backupStats = this.allBackupStats.getSourceBackupStats(ri.getSourceId());
            } else {
                backupStats = this.allBackupStats.getTargetBackupStats(ri.getTargetId());
            }

            RestoreJobComponent row = new RestoreJobComponent(this.destinations, ri, backupStats);
            new CPGridLayoutDataBuilder(row).fill(true, false);
            // Events from each row go to this portlet's listener.
            row.addListener(getListener());
            computerComponents.add(row);
        }

        // The number of rows can change, so the parent is laid out again.
        this.getParent().layout(true, true);
    }

    public interface Spacing {
        public static final int BETWEEN_DESTINATIONS = 2;
    }
}
